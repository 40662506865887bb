/*
 * Carries the outcome of a sync: a Status plus optional message, summary and detail text. Each
 * Status has a recoverable flag and string resources for the message and the action to offer.
 */
package com.mirivio.samsung.android.util;

import com.mirivio.samsung.android.R;

public class SyncResult {
	public enum Status {
		Success(true),
		UpdateRecommended(true),
		UpdateRequired(true),
		NoConnection(false, R.string.no_connection_message),
		InternalMemoryLow(false, R.string.internal_memory_low_message, R.string.internal_memory_low_action),
		GeneralError(false, R.string.general_error_message);

		private boolean recoverable;
		private int messageRes;
		private int actionRes;

		/**
		 * Statuses built this way have no resources: messageRes and actionRes stay 0.
		 */
		Status(boolean recoverable) {
			this.recoverable = recoverable;
		}

		/**
		 * Statuses without their own action use default_action.
		 */
		Status(boolean recoverable, int messageRes) {
			this(recoverable, messageRes, R.string.default_action);
		}

		Status(boolean recoverable, int messageRes, int actionRes) {
			this.recoverable = recoverable;
			this.messageRes = messageRes;
			this.actionRes = actionRes;
		}

		public int getMessageRes() {
			return messageRes;
		}

		public int getActionRes() {
			return actionRes;
		}

		public boolean isRecoverable() {
			return recoverable;
		}
	}

	/**
	 * The message stays empty unless the two-argument constructor sets it; summary and detail stay
	 * null until set.
	 */
	private String message = "";
	private String detail;
	private String summary;
	private Status status;

	public SyncResult(Status status) {
		this.status = status;
	}

	public SyncResult(Status status, String message) {
		this.status = status;
		this.message = message;
	}

	public Status getStatus() {
		return status;
	}

	public void setSummaryAndDetail(String summary, String detail) {
		this.summary = summary;
		this.detail = detail;
	}

	public String getMessage() {
		return message;
	}

	public String getDetail() {
		return detail;
	}

	public String getSummary() {
		return summary;
	}

}
