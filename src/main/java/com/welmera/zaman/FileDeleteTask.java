/*
 * Each execute starts a new thread, so several deletions can run at once and report in any order.
 */
package com.welmera.zaman;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes a file on a thread of its own, then reports to its listener on the main thread.
 */
public class FileDeleteTask
{
	private final DeleteCompletionListener listener;
	/**
	 * Bound to the main looper, so onDeleteComplete runs on the main thread whichever thread
	 * called execute.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public FileDeleteTask(DeleteCompletionListener listener)
	{
		this.listener = listener;
	}

	public void execute(final String path)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// File.delete returns false rather than throwing when the file is missing or can't
				// be removed.
				final boolean deleted = new File(path).delete();
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						listener.onDeleteComplete(deleted);
					}
				});
			}
		}).start();
	}
}
