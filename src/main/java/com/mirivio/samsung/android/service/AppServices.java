package com.mirivio.samsung.android.service;

import com.mirivio.samsung.android.download.DownloadNotifier;

/**
 * Starts and stops the app-wide services at application start and end.
 */
public class AppServices
{
	private static final AppServices instance = new AppServices();

	public static AppServices getInstance()
	{
		return instance;
	}

	public void start(final android.app.Application application)
	{
		DownloadNotifier.getInstance().start(application);
	}

	public void stop()
	{
		DownloadNotifier.getInstance().stop();
	}
}
