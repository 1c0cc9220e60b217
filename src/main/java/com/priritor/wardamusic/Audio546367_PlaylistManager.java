/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * while CANCEL is intercepted earlier in onStartCommand on the main thread. Each step records a
 * PlaylistStatus both in a volatile field and in shared preferences, so other components can poll
 * it through the static readStatus helpers. Results go out as local broadcasts carrying the
 * filename and playlist id. A static currentPlaylist links the steps: successful loads and
 * expansions replace it, and EXPAND and SAVE read it, so an EXPAND or SAVE depends on a playlist
 * being set first.
 */
package com.priritor.wardamusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads and manages playlists in a background thread.
 */
public class Audio546367_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives service instances; set by setCurrentPlaylist and by successful LOAD
	 * and EXPAND handling.
	 */
	private static   Playlist currentPlaylist;
	private          LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The serializer from the most recent load or save; onStartCommand and onDestroy mark it
	 * CANCELLED from the main thread.
	 */
	private volatile Playlist.Serializer playlistLoader;
	private volatile Playlist.Expander playlistExpander;
	/**
	 * Set by a CANCEL intent; LOAD and EXPAND check it and report cancellation instead of a
	 * result.
	 */
	private volatile boolean cancelled;

	/**
	 * Create a new Audio546367_PlaylistManager.
	 */
	public Audio546367_PlaylistManager() {
		super("Audio546367_PlaylistManager");
	}

	/**
	 * A maximum age of 0 turns off the staleness check in loadPlaylist, so any readable saved
	 * playlist is accepted. Without this extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(getActionPrefix() + "action.LOAD",
				null, context, Audio546367_PlaylistManager.class);
		intent.putExtra("com.priritor.wardamusic.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.priritor.wardamusic.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the read was neither cancelled nor failed and its age fits
	 * staleMillis. Example: staleMillis 86,400,000 with a timestamp 2 hours before start gives age
	 * 7,200,000, which is accepted. A timestamp later than start gives a negative age and STALE.
	 * On cancel or failure the status is left as the caller set it.
	 */
	private Playlist loadPlaylist(final String filename, final long staleMillis) {
		Playlist result = null;
		this.playlistLoader = new Playlist.Serializer();

		if (playlistLoader != null) {
			try {
				final long start = System.currentTimeMillis();
				playlistLoader.read(this, filename);
				if ((!playlistLoader.isCancelled())
						&& (playlistLoader.state != Playlist.Serializer.State.FAILED)) {
					// Age is measured from the time captured before reading, so the read's own
					// duration does not count against the limit.
					final long age = start - playlistLoader.timestamp;
					if (staleMillis <= 0 || (age >= 0 && age <= staleMillis)) {
						result = new Playlist(playlistLoader, this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told about the playlist before onHandleIntent broadcasts
						// PLAYLIST_LOADED.
						AudioService
								.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Reads the status that setStatus commits to the same preferences file, so callers only need a
	 * context; gives UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper
				.getSharedPreferences("com.example.wardamusic.Audio546367.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				result = PlaylistStatus.valueOf(preferences.getString(
						"STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * Returns the prefix used in generating Intent actions.
	 * 
	 * @return The prefix used in generating Intent actions.
	 */
	public static String getActionPrefix() {
		return "com.priritor.wardamusic.Audio546367.PlaylistManager.";
	}

	/**
	 * Set the current playlist.
	 * @param playlist A {@link Playlist}.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null or empty playlist or filename, or any IOException, ends in ERROR_SAVING and an error
	 * broadcast. Success sets SAVED, broadcasts PLAYLIST_SAVED and returns early.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.Serializer(playlist);
			if (playlistLoader == null) {
				return;
			}
			DataOutputStream out = null;
			try {
				// onDestroy does not cancel the serializer while status is SAVING, so this state
				// is only changed here during a save.
				playlistLoader.state = Playlist.Serializer.State.RUNNING;
				try {
					out = new DataOutputStream(new BufferedOutputStream(
							this.openFileOutput(filename, MODE_PRIVATE)));
					playlistLoader.write(out);
					playlistLoader.state = Playlist.Serializer.State.DONE;
				} catch (final IOException e) {
					playlistLoader.state = Playlist.Serializer.State.FAILED;
					// Rethrown so the outer catch skips the success broadcast and falls through to
					// ERROR_SAVING.
					throw e;
				} finally {
					// The stream is flushed and closed even after a failed write or flush. An
					// IOException from flush or close is also caught below.
					if (out != null) {
						try {
							out.flush();
						} finally {
							out.close();
						}
					}
				}
				setStatus(PlaylistStatus.SAVED);
				/* Broadcast it. */
				final Intent broadcast = new Intent();
				broadcast.setAction(getActionPrefix()
						+ "broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.priritor.wardamusic.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so a readStatus call made after this returns already sees the
	 * new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences preferences = this.getSharedPreferences(
				"com.example.wardamusic.Audio546367.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name so receivers can tell which failure occurred,
	 * such as ERROR_LOADING or CANCELLED_EXPANDING; filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.priritor.wardamusic.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.priritor.wardamusic.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.priritor.wardamusic.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Returns the current playlist.
	 * @return A {@link Playlist}.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns whether the {@link Playlist} expander is running.
	 * @param contextWrapper A {@link ContextWrapper}. Required in order to get the
	 * shared preferences.
	 * @return {@code true} if the {@link Playlist} expander is running.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns whether the {@link Playlist} loader or expander is running.
	 * @param contextWrapper A {@link ContextWrapper}. Required in order to get the
	 * shared preferences.
	 * @return {@code true} if the {@link Playlist} loader or expander is running.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns whether the {@link Playlist} saver or expander is running.
	 * @param contextWrapper A {@link ContextWrapper}. Required in order to get the
	 * shared preferences.
	 * @return {@code true} if the {@link Playlist} saver or expander is running.
	 */	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Created before any intent is handled; every broadcast in this class goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy() {
		// While saving, the serializer is left to finish. Otherwise a pending or running
		// serializer is marked cancelled, and a pending or running expander is cancelled either
		// way.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if ((playlistLoader.state == Playlist.Serializer.State.PENDING)
						|| (playlistLoader.state == Playlist.Serializer.State.RUNNING)) {
					playlistLoader.state = Playlist.Serializer.State.CANCELLED;
				}
			}
		}

		if (playlistExpander != null) {
			if (playlistExpander.state == Playlist.Expander.State.PENDING
					|| playlistExpander.state == Playlist.Expander.State.RUNNING) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			Playlist playlist;
			Intent broadcast;
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						"com.priritor.wardamusic.PlaylistManager.extra.FILENAME");
				final long maxStale = intent.getLongExtra(
						"com.priritor.wardamusic.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 3600 * 24);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxStale);

					// Any of the three cancel signals turns the outcome into CANCELLED_LOADING,
					// even if a playlist was read.
					if (!cancelled && (playlistLoader == null || 
							(!playlistLoader.isCancelled())) && 
								(playlistExpander == null || (!playlistExpander.isCancelled()))) {
						if (playlist != null) {
							if (playlist != null) {
								broadcast = new Intent();
								broadcast.setAction(getActionPrefix()
										+ "broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so receivers calling
								// getCurrentPlaylist see the new playlist.
								Audio546367_PlaylistManager.currentPlaylist = playlist;
								broadcast
										.putExtra("com.priritor.wardamusic.PlaylistManager.extra.FILENAME",
												filename);
								broadcast.putExtra(
										"com.priritor.wardamusic.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							// The status extra says why nothing loaded: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING when the serializer reported FAILED.
							broadcast = new Intent();
							broadcast.setAction(getActionPrefix()
									+ "broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(
									"com.priritor.wardamusic.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra(
									"com.priritor.wardamusic.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist currentPlaylist = 
					Audio546367_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					playlist = null;
					final String playlistId = currentPlaylist.id;
					// The four ids name string-array resources holding parallel lists of track
					// files, titles, descriptions and types; 0 when the extra is missing.
					final int filesId = intent.getIntExtra(
							"com.priritor.wardamusic.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra(
							"com.priritor.wardamusic.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsId = intent.getIntExtra(
							"com.priritor.wardamusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesId = intent.getIntExtra(
							"com.priritor.wardamusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra(
							"com.priritor.wardamusic.PlaylistManager.extra.FILENAME");
					final boolean saveAfter = (!"".equals(filename))
							&& intent.getBooleanExtra(
									"com.priritor.wardamusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else if (currentPlaylist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							// The expander takes over the current playlist's id, name and
							// metadata, so the expanded playlist replaces the current one under
							// the same id.
							playlistExpander = new Playlist.Expander(
									currentPlaylist.id, currentPlaylist.name);
							if (playlistExpander != null) {
								final String[] files = resources
										.getStringArray(filesId);
								final String[] titles = resources
										.getStringArray(titlesId);
								final String[] descriptions = 
									resources.getStringArray(descriptionsId);
								final String[] trackTypes = 
									resources.getStringArray(trackTypesId);
								playlistExpander.source = currentPlaylist.source;
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.title = currentPlaylist.title;
								playlistExpander.category = currentPlaylist.category;
								playlist = 
									playlistExpander.addTracks(files, 
											titles, descriptions, trackTypes).build(); 
							}
						}
					}
					// Expander cancellation is checked first, so a cancel that lands during
					// addTracks wins over a playlist that was built.
					if (playlistExpander != null
							&& playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else 	if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService
								.onPlaylistExpanded(playlist);

						if (playlist != null) {
							broadcast = new Intent();
							broadcast.setAction(getActionPrefix()
									+ "broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting; the optional save that follows writes
							// this expanded playlist.
							Audio546367_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra("com.priritor.wardamusic.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfter) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// Saves whatever the static current playlist is; a null playlist or filename ends
				// in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist currentPlaylist = 
					Audio546367_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(
						"com.priritor.wardamusic.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				/* Cancelling is handled in onStartCommand. */
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued. This lets CANCEL stop a
	 * LOAD or EXPAND already running on the worker. The CANCEL intent is still queued by super and
	 * does nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.Serializer.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
