package com.samsung.uieffect.pte.old;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Wraps java.util.Timer. Ticks run on a thread named after the timer, not on the UI thread.
 */
public class PageTimer {
	private CallBack mCallBack;				// 타이머를 호출한 뷰의 콜백
	private Timer mTimer;					// 타이머 객체
	private MyTimerTask mTimerTask;			// 타이머 테스크 상속 멤버
	private boolean mTimerRunning;			// 타이머의 실행 여부
	private String mName;					// 타이머 이름
	private int mDelay;						// 타이머 실행 딜레이
	private int mPeriod;					// 실행 시간 단위

	/**
	 * 페이지 타이머 생성자
	 * @param callBack 타이머를 호출한 CallBack
	 * @param name 타이머 이름
	 * @param delay 시작 딜레이
	 * @param period 실행 시간 단위
	 */
	PageTimer(CallBack callBack, String name, int delay, int period) {
		mCallBack = callBack;
		mTimerRunning = false;
		mName = name;
		mDelay = delay;
		mPeriod = period;
	}
	
	// 타이머 시작
	void startTimer() {
		// A start while running is ignored. A failed schedule is logged and leaves the timer
		// marked stopped.
		if(mTimerRunning == false) {
			try {
				mTimerTask = new MyTimerTask();
				// Each start makes a new Timer, because a cancelled Timer cannot be scheduled
				// again.
				mTimer = new Timer(mName);
				mTimer.schedule(mTimerTask, mDelay, mPeriod);
				mTimerRunning = true;
			} catch (Exception e) {
				Log.e("PageTimer", e.toString());
			}
		}
	}
	
	// 타이머 종료
	void endTimer() {
		if(mTimerRunning == true) {
			// A tick already running may still finish after cancel, so callbacks check isRunning.
			mTimer.cancel();
			mTimer.purge();
			mTimerRunning = false;			
		}
	}
	
	public Boolean isRunning() {
		return mTimerRunning;
	}
	
	/**
	 * 페이지 타이머 콜백 인터페이스
	 * 각 Callback 뷰마다 이 인터페이스를 상속받아 콜백 호출시 실 작업을 수행함.
	 */
	public interface CallBack {
		void onTimer(String name);
	}

	/**
	 * 페이지 타이머 상속 타이머 테스크 클래스
	 * 실제 콜백 수행 작업 구분을 위해 수행되는 메소드
	 */
	class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			// 타이머 이름으로 콜백함수 실행
			if(mCallBack != null)
				mCallBack.onTimer(mName);
			else
				Log.e("PageTimer", "CallBack interface is not defined");
		}
	}
}
