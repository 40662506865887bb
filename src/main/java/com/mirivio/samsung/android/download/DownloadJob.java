package com.mirivio.samsung.android.download;

/**
 * The progress of one download: bytes done out of the total.
 */
public class DownloadJob
{
	private final int current;
	private final int total;

	public DownloadJob(final int current, final int total)
	{
		this.current = current;
		this.total = total;
	}

	public int getCurrent()
	{
		return current;
	}

	public int getTotal()
	{
		return total;
	}
}
