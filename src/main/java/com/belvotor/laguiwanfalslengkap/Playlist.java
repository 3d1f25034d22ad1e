/*
 * Holds a playlist's header strings and its list of AudioItem tracks, plus two helpers that
 * produce a playlist. PlaylistLoader parses a JSON file into a new Playlist, or writes out the
 * playlist it was given. PlaylistExpander builds a playlist from parallel arrays. Each helper
 * keeps a volatile state that another thread may set to CANCELLED; its loops check that state
 * between steps, and a cancelled run never hands over a result. The second constructor and
 * toPlaylist both copy the track list into the new playlist's own list, so the AudioItem objects
 * are shared but the lists are not.
 */
package com.belvotor.laguiwanfalslengkap;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader reads and writes it in the app's private files;
 * PlaylistExpander builds a new one from the track arrays.
 */
public class Playlist {

	String id;
	String name;
	String title;
	String description;
	String author;
	String imageUrl;
	/**
	 * The list is final but mutable: loaders and expanders fill it with add or addAll and never
	 * assign a new list.
	 */
	final List<AudioItem> tracks = new ArrayList<>();

	Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * The playlist that the loader has read.
	 */
	Playlist(PlaylistLoader loader, Context context) {
		// Needs loader.playlist to be set, either by a load that reached LOADED or by the
		// constructor that takes a playlist; otherwise this dereferences null.
		this(loader.playlist.id, loader.playlist.name);
		copyHeader(loader.playlist.title, loader.playlist.description, loader.playlist.author, loader.playlist.imageUrl);
		tracks.addAll(loader.playlist.tracks);
	}

	private void copyHeader(String title, String description, String author, String imageUrl) {
		this.title = title;
		this.description = description;
		this.author = author;
		this.imageUrl = imageUrl;
	}

	/**
	 * Reads a playlist from, or writes one to, a file of the app. The file holds one JSON object:
	 * the time of saving, the playlist's strings and its tracks.
	 */
	static class PlaylistLoader {

		enum LoaderState {
			PENDING,
			RUNNING,
			CANCELLED,
			FAILED,
			LOADED,
			SAVED
		}

		// Set from other threads to cancel a load
		volatile LoaderState state = LoaderState.PENDING;

		// When the playlist was saved
		long timestampMillis;

		private Playlist playlist;

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		/**
		 * Throws FileNotFoundException when the file is missing and IOException when it can't be
		 * read. A cancelled load stops and leaves the state CANCELLED.
		 */
		void load(Context context, String filename) throws IOException {
			// The state is checked again after reading and between tracks, so a cancelled load
			// never replaces the playlist the loader already held.
			if (isCancelled()) {
				return;
			}
			state = LoaderState.RUNNING;
			try (InputStream in = context.openFileInput(filename)) {
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				final byte[] buffer = new byte[8192];
				// Reads 8192-byte chunks until read returns -1 at the end of the stream, stopping
				// early once the state becomes CANCELLED.
				for (int n; !isCancelled() && (n = in.read(buffer)) > 0; ) {
					bytes.write(buffer, 0, n);
				}
				if (isCancelled()) {
					return;
				}
				// The whole file must be one JSON object. A syntax error, or a missing id or
				// tracks, throws JSONException; the catch turns that into FAILED and an
				// IOException.
				final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				// Only id is required here. The name and header strings use optString, so missing
				// ones become empty strings rather than null.
				final Playlist loaded = new Playlist(json.getString("id"), json.optString("name"));
				loaded.copyHeader(json.optString("title"), json.optString("description"), json.optString("author"), json.optString("imageUrl"));
				final JSONArray items = json.getJSONArray("tracks");
				for (int i = 0; i < items.length() && !isCancelled(); i++) {
					final JSONObject item = items.getJSONObject(i);
					// Each track needs file and trackType; a missing title or description becomes
					// an empty string.
					loaded.tracks.add(new AudioItem(item.getString("file"), item.optString("title"), item.optString("description"), item.getString("trackType")));
				}
				if (!isCancelled()) {
					// The timestamp is read last, and only for a load that was not cancelled, so a
					// file without it fails after all tracks are parsed. The playlist and LOADED
					// are set together.
					timestampMillis = json.getLong("timestamp");
					playlist = loaded;
					state = LoaderState.LOADED;
				}
			} catch (JSONException | IOException e) {
				state = LoaderState.FAILED;
				// Callers only ever see IOException. FileNotFoundException passes through
				// unchanged, and JSON errors are wrapped with the JSONException as the cause.
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}

		/**
		 * Writes the playlist, stamped with the time of saving.
		 */
		void save(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			// The stamp is taken before the file is written, and load reads this same value back
			// into timestampMillis.
			timestampMillis = System.currentTimeMillis();
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				final JSONArray items = new JSONArray();
				for (AudioItem track : playlist.tracks) {
					// org.json drops a key whose value is null, so a null title or description is
					// absent from the file and loads back as an empty string.
					items.put(new JSONObject()
							.put("file", track.file)
							.put("title", track.title)
							.put("description", track.description)
							.put("trackType", track.trackType));
				}
				final JSONObject json = new JSONObject()
						.put("timestamp", timestampMillis)
						.put("id", playlist.id)
						.put("name", playlist.name)
						.put("title", playlist.title)
						.put("description", playlist.description)
						.put("author", playlist.author)
						.put("imageUrl", playlist.imageUrl)
						.put("tracks", items);
				// Written in a single call as UTF-8, the charset that load decodes with.
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				state = LoaderState.SAVED;
			} catch (JSONException | IOException e) {
				state = LoaderState.FAILED;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}
	}

	/**
	 * Builds a playlist with the given id and name and one track for each file of the arrays.
	 */
	static class PlaylistExpander {

		enum ExpanderState {
			PENDING,
			RUNNING,
			CANCELLED,
			FAILED,
			EXPANDED
		}

		/**
		 * Volatile so that cancel, called from another thread, is seen by the loop in expand.
		 */
		volatile ExpanderState state = ExpanderState.PENDING;

		final String id;
		final String name;
		/**
		 * These header strings are left for the caller to assign before toPlaylist; otherwise they
		 * stay null in the result.
		 */
		String title;
		String description;
		String author;
		String imageUrl;

		private final List<AudioItem> tracks = new ArrayList<>();

		PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		void cancel() {
			state = ExpanderState.CANCELLED;
		}

		boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}

		/**
		 * The arrays hold one entry per track; an array shorter than files fails the expansion.
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if (isCancelled()) {
				return this;
			}
			state = ExpanderState.RUNNING;
			// Example: two files with one title fails at once and adds no tracks. Arrays longer
			// than files are accepted, and their extra entries are ignored.
			if (titles.length < files.length || descriptions.length < files.length || trackTypes.length < files.length) {
				state = ExpanderState.FAILED;
				return this;
			}
			// A cancel between tracks stops the loop. The partial list stays, but toPlaylist then
			// returns null.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			if (!isCancelled()) {
				state = ExpanderState.EXPANDED;
			}
			return this;
		}

		/**
		 * The new playlist, or null unless the expansion finished.
		 */
		Playlist toPlaylist() {
			// Only EXPANDED yields a playlist; PENDING, RUNNING, FAILED and CANCELLED all return
			// null.
			if (state != ExpanderState.EXPANDED) {
				return null;
			}
			final Playlist playlist = new Playlist(id, name);
			playlist.copyHeader(title, description, author, imageUrl);
			playlist.tracks.addAll(tracks);
			return playlist;
		}
	}
}
