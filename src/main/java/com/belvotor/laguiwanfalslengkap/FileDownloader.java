/*
 * Requests queue on the IntentService worker, so downloads run one after another. Each request
 * carries FROM_URI and TO_PATH. The data streams into TO_PATH plus .part and is renamed into place
 * only once complete. Every outcome is sent as a local broadcast built by reply, so receivers can
 * match it to their request. An optional Accept header and a list of refused MIME types shape the
 * request.
 */
package com.belvotor.laguiwanfalslengkap;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED or ERROR as local broadcasts that echo the request's extras.
 */
public class FileDownloader extends IntentService
{
	private static final String BROADCAST_PREFIX = "com.belvotor.laguiwanfalslengkap.FileDownloader.broadcast.";

	private static final String EXTRA_ACCEPT_HEADER = "com.belvotor.laguiwanfalslengkap.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.belvotor.laguiwanfalslengkap.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.belvotor.laguiwanfalslengkap.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_PROGRESS_BYTES = "com.belvotor.laguiwanfalslengkap.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.belvotor.laguiwanfalslengkap.extra.TOTAL_BYTES";

	// A PROGRESS broadcast at most once per this many bytes
	private static final int PROGRESS_STEP = 64 * 1024;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;

		String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		// A missing or empty url or path ends at once with ERROR; nothing is fetched.
		if (url == null || url.length() == 0 || path == null || path.length() == 0)
		{
			broadcastError(intent, "Nothing to download");
			return;
		}

		// An existing file is kept unless OVERWRITE; downloads land in a part file first, so a
		// file at the path is always a whole one
		File file = new File(path);
		// With the file present and OVERWRITE absent, DOWNLOADED is sent without any network
		// access.
		if (file.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false))
		{
			broadcast(intent, "DOWNLOADED");
			return;
		}

		broadcast(intent, "DOWNLOADING");

		File part = new File(path + ".part");
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection)new URL(url).openConnection();
			String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (accept != null)
				connection.setRequestProperty("Accept", accept);

			// Any status outside 200 to 299 is an error. The return still runs the finally block,
			// which disconnects, and no part file exists yet.
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300)
			{
				broadcastError(intent, "HTTP " + code + " " + url);
				return;
			}

			String contentType = connection.getContentType();
			ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			if (contentType != null && refused != null)
			{
				// The media type without its parameters, as in "text/html; charset=utf-8"
				String type = contentType.split(";")[0].trim();
				for (String mimeType : refused)
				{
					if (mimeType.equalsIgnoreCase(type))
					{
						broadcastError(intent, "Unacceptable content type " + type + " " + url);
						return;
					}
				}
			}

			// This is -1 when the server sends no length, and it is passed on unchanged as
			// TOTAL_BYTES.
			long total = connection.getContentLengthLong();
			long done = 0, reported = 0;
			File parent = part.getParentFile();
			// Creates any missing folders of TO_PATH, such as the cache directory on first use.
			if (parent != null)
				parent.mkdirs();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
			{
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; )
				{
					out.write(buffer, 0, n);
					done += n;
					// With full 8192-byte reads, the first PROGRESS comes after 8 reads, at 65536
					// bytes. A short read can carry the count past a step, and the next step is
					// then counted from that value.
					if (done - reported >= PROGRESS_STEP)
					{
						reported = done;
						broadcastProgress(intent, done, total);
					}
				}
			}
			// Sent once more after the stream ends, so receivers always see the final count, even
			// for a file smaller than one step.
			broadcastProgress(intent, done, total);

			// With OVERWRITE, the old file is deleted before the rename; a failed rename becomes
			// an IOException and ends in the catch below.
			if (file.exists())
				file.delete();
			if (!part.renameTo(file))
				throw new IOException("Unable to move " + part + " to " + file);

			broadcast(intent, "DOWNLOADED");
		}
		catch (IOException | RuntimeException e)
		{
			// Any failure after DOWNLOADING removes the partial file and answers ERROR with the
			// exception text. This includes a url whose connection is not HTTP and so fails the
			// cast.
			part.delete();
			broadcastError(intent, e.toString());
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}

	private void broadcastProgress(Intent request, long done, long total)
	{
		Intent message = reply(request, "PROGRESS");
		message.putExtra(EXTRA_PROGRESS_BYTES, done);
		message.putExtra(EXTRA_TOTAL_BYTES, total);
		LocalBroadcastManager.getInstance(this).sendBroadcast(message);
	}

	private void broadcastError(Intent request, String message)
	{
		Intent error = reply(request, "ERROR");
		error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(error);
	}

	private void broadcast(Intent request, String name)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply(request, name));
	}

	// A broadcast that echoes the request's url, path, cache file and autoplay extras
	private static Intent reply(Intent request, String name)
	{
		// The name PROGRESS gives the action
		// com.belvotor.laguiwanfalslengkap.FileDownloader.broadcast.PROGRESS.
		Intent message = new Intent(BROADCAST_PREFIX + name);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		message.putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		message.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
		message.putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
		// Null when the request had none, and echoed as null.
		PendingIntent autoplay = request.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
		message.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay);
		return message;
	}
}
