/*
 * Keeps the cache entries in an access-ordered LinkedHashMap, so every get or put moves an entry
 * to the young end. removeEldestEntry can then drop the eldest entry once size passes capacity.
 * All reads and writes lock on the map, and eviction runs inside that lock and deletes the entry's
 * file. save writes the entries eldest first and load re-inserts them in file order, which
 * rebuilds the same recency order. Status is not written, so a newly loaded entry starts as READY.
 */
package com.belvotor.laguiwanfalslengkap;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache of one cache file: url to CacheItem, at most capacity items. Past the capacity
 * the least recently used item is dropped and its downloaded file deleted. Saver, loader and
 * updater share its file form through save and load.
 */
public class AudioCacheMap
{
	public interface EvictionListener
	{
		void onDelete(String url, String filename, boolean deleted);
	}

	/**
	 * With capacity 0, any item put into this map is evicted at once, so it never holds anything.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Read into a local before use, since another thread may replace it at any time.
	 */
	public volatile EvictionListener evictionListener;
	public volatile CacheController.StatusListener statusListener;

	private final int capacity;
	private final LinkedHashMap<String,CacheItem> items;

	public AudioCacheMap(int capacity, EvictionListener evictionListener)
	{
		this.capacity = capacity;
		this.evictionListener = evictionListener;
		// Access order, so the eldest entry is the least recently used one
		items = new LinkedHashMap<String,CacheItem>(16, 0.75f, true)
		{
			@Override protected boolean removeEldestEntry(Map.Entry<String,CacheItem> eldest)
			{
				// Runs after each put. With capacity 2: put a, put b, get a, put c makes size 3,
				// so b, the least recently used, is evicted.
				if (size() <= AudioCacheMap.this.capacity)
					return false;
				evict(eldest.getKey(), eldest.getValue());
				return true;
			}
		};
	}

	private void evict(String url, CacheItem item)
	{
		// Only a downloaded item with a path owns a file. A file that is already gone counts as
		// deleted, and the listener runs while the map's lock is held.
		if (item.downloaded && item.path.length() > 0)
		{
			File file = new File(item.path);
			boolean deleted = !file.exists() || file.delete();
			EvictionListener listener = evictionListener;
			if (listener != null)
				listener.onDelete(url, item.path, deleted);
		}
	}

	// Returns the item for the url, creating it when the map lacks it
	private CacheItem item(String url)
	{
		// Creating an item is a put, so it may evict the eldest entry.
		CacheItem item = items.get(url);
		if (item == null)
		{
			item = new CacheItem();
			items.put(url, item);
		}
		return item;
	}

	public synchronized boolean contains(String url)
	{
		return items.containsKey(url);
	}

	/**
	 * Returns a new blank item for a missing url, so changing it leaves the map untouched. Like
	 * isCached and getPath, it uses get, which counts as an access and makes the url the most
	 * recent; contains does not.
	 */
	public synchronized CacheItem getItem(String url)
	{
		CacheItem item = items.get(url);
		return item != null? item : CacheItem.empty();
	}

	public synchronized boolean isCached(String url)
	{
		CacheItem item = items.get(url);
		return item != null && item.downloaded;
	}

	public synchronized String getPath(String url)
	{
		CacheItem item = items.get(url);
		return item != null? item.path : "";
	}

	/**
	 * An empty path gives an empty name.
	 */
	public synchronized String getFile(String url)
	{
		return new File(getPath(url)).getName();
	}

	public synchronized void setPath(String url, String path)
	{
		item(url).path = path != null? path : "";
	}

	public synchronized void setSize(String url, int size)
	{
		item(url).size = size;
	}

	public synchronized void setDownloaded(String url, boolean downloaded)
	{
		item(url).downloaded = downloaded;
	}

	public void setStatus(String url, CacheItem.CacheStatus status)
	{
		synchronized (this)
		{
			item(url).status = status;
		}
		// Told outside the lock, since the listener may call back into the map
		CacheController.StatusListener listener = statusListener;
		if (listener != null)
			listener.onStatusChanged(url, status);
	}

	public void setSizeAndStatus(String url, int size, CacheItem.CacheStatus status)
	{
		setSize(url, size);
		setStatus(url, status);
	}

	/**
	 * The app's folder for downloaded audio on external storage.
	 */
	public String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.belvotor.laguiwanfalslengkap/files/audio").getAbsolutePath();
	}

	/**
	 * A path in getDirectory() named after the url, with every character that a file name can't
	 * hold replaced by '_'.
	 */
	public String createPath(String url)
	{
		// A url of a/b?c.mp3 becomes a_b_c.mp3. Urls that differ only in replaced characters share
		// one path.
		return new File(getDirectory(), url.replaceAll("[^A-Za-z0-9._-]", "_")).getAbsolutePath();
	}

	/**
	 * Adds the items of other that this map lacks or has not downloaded.
	 */
	public void mergeFrom(AudioCacheMap other)
	{
		ArrayList<Map.Entry<String,CacheItem>> entries;
		// The entries are copied under other's lock and then inserted under this map's lock, so
		// the two locks are never held together.
		synchronized (other)
		{
			entries = new ArrayList<>(other.items.entrySet());
		}
		synchronized (this)
		{
			for (Map.Entry<String,CacheItem> entry : entries)
			{
				CacheItem mine = items.get(entry.getKey());
				// A downloaded entry in this map always wins. Otherwise other's entry replaces it,
				// even when other's entry is not downloaded either.
				if (mine == null || !mine.downloaded)
					items.put(entry.getKey(), copy(entry.getValue()));
			}
		}
	}

	private static CacheItem copy(CacheItem from)
	{
		CacheItem item = new CacheItem();
		item.path = from.path;
		item.size = from.size;
		item.downloaded = from.downloaded;
		item.status = from.status;
		return item;
	}

	// The file form: a JSON array of the items, least recently used first

	public synchronized void save(File file) throws IOException
	{
		try (OutputStream out = new FileOutputStream(file))
		{
			JSONArray array = new JSONArray();
			// Iterating does not change the access order, so the array runs from least to most
			// recently used.
			for (Map.Entry<String,CacheItem> entry : items.entrySet())
			{
				CacheItem item = entry.getValue();
				array.put(new JSONObject()
						.put("url", entry.getKey())
						.put("path", item.path)
						.put("size", item.size)
						.put("downloaded", item.downloaded));
			}
			out.write(array.toString().getBytes(StandardCharsets.UTF_8));
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
	}

	public synchronized void load(File file) throws IOException
	{
		try (InputStream in = new FileInputStream(file))
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Reads to the end of the stream, then decodes the whole file as UTF-8 at once.
			for (int n; (n = in.read(buffer)) > 0; )
				bytes.write(buffer, 0, n);

			JSONArray array = new JSONArray(bytes.toString("UTF-8"));
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject object = array.getJSONObject(i);
				// Entries are merged into the current ones instead of replacing the map. A file
				// with more entries than capacity evicts its earliest entries, deleting their
				// files.
				CacheItem item = item(object.getString("url"));
				item.path = object.getString("path");
				item.size = object.getInt("size");
				item.downloaded = object.getBoolean("downloaded");
			}
		}
		catch (JSONException e)
		{
			// JSON errors become IOException, so callers handle a single failure type; entries
			// read before the bad one stay in the map.
			throw new IOException(e);
		}
	}
}
