/*
 * Runs as an AsyncTask: the deletes happen on a background thread and the result reaches the
 * listener on the main thread.
 */
package com.belvotor.laguiwanfalslengkap;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports whether it is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteListener
	{
		void onResult(boolean deleted);
	}

	private final DeleteListener listener;

	public FileDeleter(DeleteListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// True when no paths are given. &= does not short-circuit, so every path is tried.
		// File.delete returns false for an absent file, so a missing file counts as a failure.
		boolean deleted = true;
		for (String path : paths)
			deleted &= new File(path).delete();
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		if (listener != null)
			listener.onResult(deleted);
	}
}
