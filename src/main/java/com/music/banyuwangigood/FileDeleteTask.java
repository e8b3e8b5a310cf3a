package com.music.banyuwangigood;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, execute(path), and tells its callback on the main thread
 * whether the file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onDeleted(boolean fileDeleted);
	}
	private final DeleteCallback callback;
	public FileDeleteTask(DeleteCallback callback)
	{this.callback = callback;}
	@Override
	protected Boolean doInBackground(String... paths)
	{return new File(paths[0]).delete();}
	@Override
	protected void onPostExecute(Boolean fileDeleted)
	{callback.onDeleted(fileDeleted);}
}
