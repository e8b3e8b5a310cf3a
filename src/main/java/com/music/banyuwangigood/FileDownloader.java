/*
 * Runs each request on the IntentService worker thread. It skips the network when the target
 * exists and OVERWRITE is off; otherwise it checks the HTTP status and the optional list of
 * refused MIME types, then streams the body to disk while a volatile flag set by onDestroy can
 * stop it. The file is removed on cancel or I/O failure. Every broadcast is built by result, which
 * copies FROM_URI and AUDIO_CACHE_FILENAME from the request.
 */
package com.music.banyuwangigood;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI over HTTP into TO_PATH and tells how it goes with local broadcasts, each with
 * FROM_URI and AUDIO_CACHE_FILENAME: DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED.
 */
public class FileDownloader extends IntentService
{
	private static final String EXTRA = "com.music.banyuwangigood.extra.",
			BROADCAST = "com.music.banyuwangigood.FileDownloader.broadcast.";
	/**
	 * Minimum gap between PROGRESS broadcasts; since lastProgress starts at 0, the first chunk
	 * always sends one.
	 */
	private static final long PROGRESS_INTERVAL_MILLIS = 500L;
	private volatile boolean cancelled;
	public FileDownloader()
	{super("FileDownloader");}
	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) {return;}
		String url = intent.getStringExtra(EXTRA + "FROM_URI");
		String path = intent.getStringExtra(EXTRA + "TO_PATH");
		File file = new File(path);
		send(result("DOWNLOADING", intent).putExtra(EXTRA + "TO_PATH", path));
		// Without OVERWRITE a file already at TO_PATH is kept as it is.
		if (intent.getBooleanExtra(EXTRA + "OVERWRITE", false) || !file.exists())
		{
			HttpURLConnection connection = null;
			try
			{
				connection = (HttpURLConnection)new URL(url).openConnection();
				String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
				if (accept != null) {connection.setRequestProperty("Accept", accept);}
				// Any status other than 200 ends with ERROR and leaves an existing file at TO_PATH
				// in place.
				int code = connection.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK)
				{
					sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
					return;
				}
				String contentType = connection.getContentType();
				ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
				if ((contentType != null) && (unacceptable != null))
				{
					// Keeps the media type before any parameters, lowercased: "Audio/MPEG;
					// charset=x" becomes "audio/mpeg". The list is matched exactly, so its entries
					// must be lowercase to match.
					String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
					if (unacceptable.contains(mimeType))
					{
						sendError(intent, "Unacceptable content type " + mimeType);
						return;
					}
				}
				// total is -1 when the server gives no length, and is sent as is in PROGRESS.
				long total = connection.getContentLengthLong(), done = 0L, lastProgress = 0L;
				File parent = file.getParentFile();
				if (parent != null) {parent.mkdirs();}
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(file);
				try
				{
					byte[] buffer = new byte[8192];
					// The flag is checked before each read, so a cancel takes effect at the next
					// chunk boundary.
					for (int count; !cancelled && ((count = in.read(buffer)) != -1); )
					{
						out.write(buffer, 0, count);
						done += count;
						long now = System.currentTimeMillis();
						if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS)
						{
							lastProgress = now;
							send(result("PROGRESS", intent).putExtra(EXTRA + "TO_PATH", path)
									.putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
						}
					}
				}
				finally
				{
					in.close();
					out.close();
				}
				if (cancelled)
				{
					file.delete();
					send(result("CANCELLED", intent));
					return;
				}
			}
			catch (IOException error)
			{
				// Runs for any IOException from connecting on, so with OVERWRITE an existing file
				// at TO_PATH is removed even when the connection itself failed.
				file.delete();
				sendError(intent, error.toString());
				return;
			}
			finally
			{
				if (connection != null) {connection.disconnect();}
			}
		}
		// Also sent when the existing file was kept, with the autoplay extras echoed from the
		// request.
		send(result("DOWNLOADED", intent).putExtra(EXTRA + "TO_PATH", path)
				.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false))
				.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable)intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT")));
	}
	private Intent result(String name, Intent request)
	{
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
		intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
		return intent;
	}
	private void sendError(Intent request, String message)
	{send(result("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", message));}
	private void send(Intent intent)
	{LocalBroadcastManager.getInstance(this).sendBroadcast(intent);}
}
