/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file subject to an age
 * limit, expanding the current playlist from resource arrays, saving it, and cancelling. Each step
 * records a PlaylistStatus both in a field and in shared preferences, so the static is* helpers
 * can poll progress, and each result goes out as a local broadcast. A loaded or expanded playlist
 * is kept in a static field and handed to AudioService. Cancel requests are acted on in
 * onStartCommand on the main thread, which flags the running task through the volatile fields that
 * onHandleIntent uses.
 */
package com.obsalia.jordandev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class PlaylistManager extends IntentService {

    /**
     * Receivers match on the action strings built from this prefix, so changing it breaks every
     * listener.
     */
    static final String BROADCAST_PREFIX = "com.example.player.Audioplayer_1603472822_023694b48c.PlaylistManager.broadcast.";

    /**
     * The preferences file that holds the last status. loadStatus and saveStatus must both use
     * this name.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.example.player.Audioplayer_1603472822_023694b48c.PlaylistManager";

    /**
     * An incoming intent must carry one of these actions; onHandleIntent ignores any other.
     */
    private static final String ACTION_PREFIX = "com.example.player.Audioplayer_1603472822_023694b48c.PlaylistManager.action.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    /**
     * Extra keys do not share the prefix that getActionPrefix returns, so receivers must use these
     * exact keys.
     */
    private static final String EXTRA_PREFIX = "com.example.player.PlaylistManager.extra.";
    /**
     * The four resource-id extras name string-array resources, and EXPAND needs all four. A
     * missing extra reads as 0, which names no resource.
     */
    private static final String EXTRA_FILE_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
	    + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
	    + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
	    + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
	    + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
	    + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * Carries the status name on ERROR and PLAYLIST_NOT_LOADED broadcasts.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * A long extra. Its absence means a one-day limit, and a value of 0 or less means no limit.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * The preference key under which the status name is stored.
     */
    private static final String STATUS = "STATUS";

    /**
     * Static, so the playlist outlives any one service instance. Successful load and expand
     * replace it; setCurrentPlaylist can also set it.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.Expander expander;
    /**
     * Holds the store of the current load or save. The cancel paths write its state directly.
     */
    private volatile Playlist.FileStore loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL request. It is checked at the start of each EXPAND and after each LOAD.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, so it is ready before onHandleIntent runs.
     */
    private LocalBroadcastManager broadcastManager;

    public PlaylistManager() {

	// The name labels the worker thread that IntentService creates.
	super("PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file.
     */
    static Intent createLoadIntent(final Context context, final String filename) {

	// The explicit component makes the intent start this service, and the action selects the load
	// branch.
	final Intent intent = new Intent(ACTION_LOAD, null, context,
		PlaylistManager.class);
	intent.putExtra(EXTRA_FILENAME, filename);
	// A max age of 0 makes loadPlaylist accept the file whatever its age. The one-day default in
	// onHandleIntent applies only when this extra is absent.
	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

	return intent;
    }

    /**
     * Loads a {@link Playlist} from the given file, unless it is older than
     * maxAge.
     *
     * @param filename
     * @param maxAge
     * @return result
     */
    private Playlist loadPlaylist(final String filename,
	    final long maxAge) {

	Playlist playlist = null;

	// loader is published before loading so that a cancel from onStartCommand or onDestroy can
	// reach this load.
	loader = new Playlist.FileStore();

	if (loader != null) {
	    try {
		// The time is taken before loading and the file timestamp is subtracted afterwards.
		// Example: now 10,000 and timestamp 4,000 give age 6,000.
		long fileAge = System.currentTimeMillis();
		// load throws FileNotFoundException for a missing file, which becomes NOT_FOUND below. Any
		// other IOException becomes ERROR_LOADING.
		loader.load(this, filename);

		// A cancelled or FAILED load returns null without touching status, so status stays
		// LOADING.
		if (!loader.isCancelled()
			&& loader.state != Playlist.FileStore.State.FAILED) {
		    fileAge = fileAge - loader.timestamp;

		    // A negative age (timestamp ahead of the clock) is STALE unless maxAge <= 0. Example:
		    // age 6,000 with maxAge 86,400,000 is FRESH.
		    if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
			playlist = new Playlist(loader, this);
			setStatus(PlaylistStatus.FRESH);

			AudioService.onPlaylistLoaded(playlist);
		    } else {
			// A STALE file gives null, which onHandleIntent reports as PLAYLIST_NOT_LOADED with
			// status STALE.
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

	return playlist;
    }

    /**
     * @param context
     * @return status
     */
    static PlaylistStatus loadStatus(final ContextWrapper context) {

	// UNKNOWN is returned when no status has ever been stored.
	PlaylistStatus status = PlaylistStatus.UNKNOWN;

	final SharedPreferences prefs = context.getSharedPreferences(
		PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);

	if (prefs != null) {
	    if (prefs.contains(STATUS)) {
		// The stored value must be a PlaylistStatus constant name; saveStatus writes only such
		// names.
		status = PlaylistStatus.valueOf(prefs.getString(STATUS,
			PlaylistStatus.UNKNOWN.name()));
	    }
	}

	return status;
    }

    /**
     * @return the prefix shared by this service's intent names
     */
    public static String getActionPrefix(){

        // This string is a prefix of both ACTION_PREFIX and BROADCAST_PREFIX.
        return "com.example.player.Audioplayer_1603472822_023694b48c.PlaylistManager.";
    }

    /**
     * @param playlist
     */
    static void setCurrentPlaylist(final Playlist playlist) {

	// Replaces the playlist that later EXPAND and SAVE requests work on.
	currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {

	// A null or empty name, or no playlist, reports ERROR_SAVING with no playlist id.
	if (playlist == null || filename == null || "".equals(filename)) {
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
	} else {
	    setStatus(PlaylistStatus.SAVING);
	    // The save store replaces loader, but onDestroy skips cancelling it while status is
	    // SAVING.
	    loader = new Playlist.FileStore(playlist);

	    if (loader != null) {
		try {
		    // On success, the store ends FINISHED, so onDestroy leaves it alone.
		    loader.save(this, filename);
		    setStatus(PlaylistStatus.SAVED);
		    broadcastPlaylistSaved(filename);
		} catch (final IOException e) {
		    e.printStackTrace();
		    setStatus(PlaylistStatus.ERROR_SAVING);
		    broadcastError(filename, null);
		}
	    }
	}
    }

    /**
     * @param status
     *            the status to set
     */
    private void setStatus(final PlaylistStatus status) {

	// The field is set first because broadcastError reads it. It is then persisted so the static
	// is* helpers can read it without an instance.
	this.status = status;
	// saveStatus commits synchronously, so every status change is a disk write on the calling
	// thread.
	saveStatus(STATUS, status);
    }

    /**
     * @param filename
     */
    private void broadcastPlaylistSaved(final String filename) {

	final Intent intent = new Intent();
	intent.setAction(BROADCAST_PLAYLIST_SAVED);
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra(EXTRA_FILENAME, filename);
	// The saved broadcast carries only the filename, not the playlist id.
	broadcastManager.sendBroadcast(intent);
    }

    /**
     * @param key
     * @param status
     */
    private void saveStatus(final String key, final PlaylistStatus status) {

	final SharedPreferences prefs = getSharedPreferences(
		PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);

	if (prefs != null) {
	    final SharedPreferences.Editor prefsEditor = prefs.edit();

	    if (prefsEditor != null) {
		// The enum name is stored so that loadStatus can map it back with valueOf.
		prefsEditor.putString(key, status.name());
		// commit writes synchronously, so loadStatus sees the new status before the next step
		// runs.
		prefsEditor.commit();
	    }
	}
    }

    /**
     * @param filename
     * @param playlistId
     */
    private void broadcastError(final String filename, final String playlistId) {

	final Intent intent = new Intent();
	intent.setAction(BROADCAST_ERROR);
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	// Callers set status before broadcasting, so this carries the reason for the error.
	intent.putExtra(EXTRA_STATUS, status.name());

	// A null value is left out rather than stored, so receivers see a missing extra.
	if (filename != null) {
	    intent.putExtra(EXTRA_FILENAME, filename);
	}
	if (playlistId != null) {
	    intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	}

	broadcastManager.sendBroadcast(intent);
    }

    /**
     * @return the currentPlaylist
     */
    static Playlist getCurrentPlaylist() {

	return currentPlaylist;
    }

    /**
     * @param context
     * @return true if expanding
     */
    static boolean isExpanding(final ContextWrapper context) {

	// This reads the persisted status, not the field, so it works without a service instance.
	return loadStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context
     * @return true if loading or expanding
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {

	final PlaylistStatus playlistStatus = loadStatus(context);

	return playlistStatus == PlaylistStatus.LOADING
		|| playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context
     * @return true if saving or expanding
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {

	final PlaylistStatus playlistStatus = loadStatus(context);

	return playlistStatus == PlaylistStatus.SAVING
		|| playlistStatus == PlaylistStatus.EXPANDING;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {

	super.onCreate();
	// Obtained once per service instance; every broadcast of this service goes through it.
	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {

	// An in-flight save is never cancelled here; only a pending or running load is.
	if (status != PlaylistStatus.SAVING && loader != null
		&& (loader.state == Playlist.FileStore.State.PENDING
			|| loader.state == Playlist.FileStore.State.RUNNING)) {
	    // The state is written directly instead of calling cancel; both set CANCELLED.
	    loader.state = Playlist.FileStore.State.CANCELLED;
	}

	// An expand in progress is flagged too, and it stops before its next track.
	if (expander != null
		&& (expander.state == Playlist.Expander.State.PENDING
			|| expander.state == Playlist.Expander.State.RUNNING)) {
	    expander.cancel();
	}

	super.onDestroy();
    }

    /**
     * Do the actual work in this method.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {

	// IntentService delivers intents here one at a time on its worker thread.
	if (intent != null) {
	    final String action = intent.getAction();

	    if (ACTION_LOAD.equals(action)) {
		// LOADING is stored first, so isLoadingOrExpanding reports true for the whole request,
		// including the checks below.
		setStatus(PlaylistStatus.LOADING);

		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		// Example: a file saved two days ago, with no MAX_AGE extra, is older than 86,400,000 ms
		// and so is STALE.
		final long maxAgeMillis = intent.getLongExtra(
			EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

		// An empty or missing name fails without touching any file.
		if (filename == null || "".equals(filename)) {
		    setStatus(PlaylistStatus.ERROR_LOADING);
		    broadcastError(filename, null);
		} else {
		    final Playlist playlist = loadPlaylist(filename,
			    maxAgeMillis);

		    // Cancellation is checked after the load, so a cancel during loading discards a loaded
		    // playlist. Once set, cancelled stays true for this instance.
		    if (cancelled
			    || loader != null && loader.isCancelled()
				    || expander != null
					    && expander.isCancelled()) {
			// CANCELLED_LOADING overrides whatever status loadPlaylist stored, even FRESH.
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
		    } else if (playlist == null) {
			final Intent notLoadedIntent = new Intent();
			notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// status here is what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, or still
			// LOADING when the file failed to parse.
			notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
			notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(notLoadedIntent);
		    } else {
			// notify any UI components that the playlist has been
			// loaded
			if (playlist != null) {
			    final Intent loadedIntent = new Intent();
			    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    // currentPlaylist is set before the broadcast, so receivers calling
			    // getCurrentPlaylist see the new playlist.
			    currentPlaylist = playlist;
			    loadedIntent.putExtra(EXTRA_FILENAME, filename);
			    // The id lets receivers check which playlist has arrived.
			    loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
				    playlist.id);
			    broadcastManager.sendBroadcast(loadedIntent);
			}
		    }
		}
	    } else if (ACTION_EXPAND.equals(action)) {
		// EXPANDING is stored before the current playlist is checked, so isExpanding reports true
		// even for a request that then fails.
		setStatus(PlaylistStatus.EXPANDING);

		// The playlist is read once into a local, so a concurrent setCurrentPlaylist does not
		// change it mid-expand.
		final Playlist playlist = currentPlaylist;

		// These defaults are used only in the branch with a current playlist, where they are
		// overwritten from the intent.
		int fileResId = 0;
		int titleResId = 0;
		int descriptionResId = 0;
		int trackTypesResId = 0;
		String filename = "";
		boolean saveAfterExpanding = false;

		if (playlist == null) {
		    setStatus(PlaylistStatus.ERROR_EXPANDING);
		    broadcastError(null, null);
		} else {
		    final String playlistId = playlist.id;
		    fileResId = intent.getIntExtra(EXTRA_FILE_RES_ID, 0);
		    titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    descriptionResId = intent.getIntExtra(
			    EXTRA_DESCRIPTIONS_RES_ID, 0);
		    trackTypesResId = intent.getIntExtra(
			    EXTRA_TRACK_TYPES_RES_ID, 0);
		    filename = intent.getStringExtra(EXTRA_FILENAME);
		    // A missing filename still passes this check; savePlaylist then reports ERROR_SAVING.
		    saveAfterExpanding = !"".equals(filename)
			    && intent.getBooleanExtra(
				    EXTRA_SAVE_AFTER_EXPANDING, false);

		    Playlist expandedPlaylist = null;

		    // This is checked before any resources are read, so a cancelled instance does no
		    // expansion work.
		    if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlist.id);
		    } else {

			final Resources res = getResources();

			if (res != null) {
			    // load and expand the playlist
			    expander = new Playlist.Expander(playlist.id,
				    playlist.name);
			    if (expander != null) {
				// All four arrays are read before expanding, and expand needs each one to be at
				// least as long as files.
				final String[] files = res.getStringArray(fileResId);
				final String[] titles = res.getStringArray(titleResId);
				final String[] descriptions = res.getStringArray(descriptionResId);
				final String[] trackTypes = res.getStringArray(trackTypesResId);
				// The expanded playlist keeps the source playlist's metadata.
				expander.author = playlist.author;
				expander.artwork = playlist.artwork;
				expander.category = playlist.category;
				expander.copyright = playlist.copyright;
				// expand returns the expander itself, so build runs on the same object whether or
				// not expand finished.
				expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
			    }
			}
		    }

		    // Cancellation is checked after expand, so a built playlist is dropped if cancel
		    // arrived meanwhile.
		    if (expander != null && expander.isCancelled()) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
		    } else if (expandedPlaylist != null) {
			setStatus(PlaylistStatus.EXPANDED);

			// AudioService gets the expanded playlist before any receiver hears of it.
			AudioService.onPlaylistExpanded(expandedPlaylist);

			// notify any UI components that the playlist has been
			// expanded
			if (expandedPlaylist != null) {
			    final Intent expandedIntent = new Intent();
			    expandedIntent
				    .setAction(BROADCAST_PLAYLIST_EXPANDED);
			    expandedIntent
				    .addCategory(Intent.CATEGORY_DEFAULT);
			    // currentPlaylist is replaced before the broadcast for the same reason as after
			    // loading.
			    currentPlaylist = expandedPlaylist;
			    expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
				    expandedPlaylist.id);
			    broadcastManager.sendBroadcast(expandedIntent);
			}

			// Saving runs after the EXPANDED broadcast, so status then moves on to SAVING and
			// SAVED or ERROR_SAVING.
			if (saveAfterExpanding) {
			    // The expanded playlist is saved under this request's FILENAME, not under the file
			    // it was loaded from.
			    savePlaylist(expandedPlaylist, filename);
			}
		    } else {
			// Reached when resources were unavailable or expansion was skipped after the cancelled
			// check. Both are reported as ERROR_EXPANDING or CANCELLED_EXPANDING with the playlist
			// id.
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
		    }
		}
	    } else if (ACTION_SAVE.equals(action)) {
		// SAVING is stored here and again inside savePlaylist. On bad input, savePlaylist switches
		// it to ERROR_SAVING.
		setStatus(PlaylistStatus.SAVING);
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		// Saves whichever playlist is current, loaded or expanded. With none, the result is
		// ERROR_SAVING.
		savePlaylist(currentPlaylist, filename);
	    } else if (ACTION_CANCEL.equals(action)) {
		// cancelling is handled in onStartCommand
	    }
	}
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

	if (intent != null) {
	    final String action = intent.getAction();
	    // This runs on the main thread before the intent is queued, so a cancel reaches a load or
	    // expand already running. onHandleIntent ignores the queued cancel intent.
	    if (ACTION_CANCEL.equals(action)) {
		// The flag outlives the running request, so later LOAD and EXPAND requests on this
		// instance end as cancelled.
		cancelled = true;

		if (loader != null) {
		    loader.state = Playlist.FileStore.State.CANCELLED;
		}

		if (expander != null) {
		    expander.cancel();
		}
		// stopSelf leads to onDestroy, which also cancels pending or running work.
		stopSelf();
	    }

	}

	// super queues the intent for onHandleIntent and supplies the restart mode.
	return super.onStartCommand(intent, flags, startId);
    }
}
