/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast whose action starts with BROADCAST_INTENT_PREFIX. A
 * loaded or expanded playlist goes into the static sharedPlaylist, which later expand and save
 * requests read, so both depend on an earlier successful load. Each status change is written to a
 * field and to SharedPreferences, which lets the static isLoading, isSaving and isExpanding
 * queries answer from any context. Cancel requests are caught in onStartCommand on the main
 * thread, so they can flag work already running on the worker.
 */
package com.telnevio.suaragereja;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {
    // Playlist
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile.
     */
    private volatile Playlist.Expander playlistExpander;
    private volatile Playlist.Persister playlistLoader;

    // Status
    private volatile boolean cancelled;
    /**
     * Last status set by setStatus; error and not-loaded broadcasts send its name to tell
     * receivers why a request ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Handoff between requests: LOAD and EXPAND write it, EXPAND and SAVE read it. Being static,
     * it outlives any one service instance in the process.
     */
    private static Playlist sharedPlaylist;

    private static final String EXTRA_PREFIX = "com.telnevio.suaragereja.PlaylistManager.extra";
    /**
     * The action and broadcast names below are built on this prefix, and Java runs static
     * initializers in textual order, so it has to be declared before them.
     */
    protected static final String ACTION_PREFIX = getActionPrefix();
    protected static final String BROADCAST_INTENT_PREFIX = ACTION_PREFIX + "broadcast.";

    protected static final String EXTRA_FILES_RES_ID_NAME =
        EXTRA_PREFIX + ".FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID_NAME =
        EXTRA_PREFIX + ".TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID_NAME =
        EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID_NAME =
        EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    protected static final String EXTRA_PLAYLIST_ID_NAME =
        EXTRA_PREFIX + ".PLAYLIST_ID";
    protected static final String EXTRA_STATUS_NAME =
        EXTRA_PREFIX + ".STATUS";

    private static final String ACTION_LOAD_NAME =
        ACTION_PREFIX + "action.LOAD";
    private static final String EXTRA_FILENAME_NAME =
        EXTRA_PREFIX + ".FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS_NAME =
        EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    private static final String ACTION_PLAYLIST_LOADED_NAME =
        BROADCAST_INTENT_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED_NAME =
        BROADCAST_INTENT_PREFIX + "PLAYLIST_NOT_LOADED";

    protected static final String EXTRA_SAVE_AFTER_EXPANDING_NAME =
        EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";

    private static final String ACTION_EXPAND_NAME =
        ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_PLAYLIST_EXPANDED_NAME =
        BROADCAST_INTENT_PREFIX + "PLAYLIST_EXPANDED";

    private static final String ACTION_SAVE_NAME =
        ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL_NAME =
        ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_PLAYLIST_SAVED_NAME =
        BROADCAST_INTENT_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_ERROR_NAME =
            BROADCAST_INTENT_PREFIX + "ERROR";

    /**
     * Drops the trailing dot of ACTION_PREFIX to name the SharedPreferences file that holds the
     * status.
     */
    private static final String PREF_NS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String PREF_STATUS_NAME = "STATUS";

    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * Builds a LOAD request for the given file; a max age of 0 makes loadPlaylist accept the
     * stored data whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD_NAME, null, context,
                PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME_NAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS_NAME, 0L);
        return i;
    }

    /**
     * @return Resulting object exists only if dataset was newly loaded or if existing data is fresh
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        // Returns null when loading is cancelled, fails, finds stale data or throws; the status
        // set here tells which case happened, except that cancel or FAILED leaves the caller's
        // LOADING status.
        Playlist result = null;

        this.playlistLoader = new Playlist.Persister();
        if (this.playlistLoader != null)
        {
            try
            {
                // The age is measured from the moment before loading, so time spent loading is not
                // counted.
                final long currentTime = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);

                if (!this.playlistLoader.isCancelled() &&
                    this.playlistLoader.state != Playlist.Persister.State.FAILED)
                {
                    // Example: maxAgeMillis 86400000 and a timestamp ten hours old give an age of
                    // 36000000, so the data is fresh; a timestamp later than now gives a negative
                    // age, which counts as stale unless maxAgeMillis is 0 or less.
                    long age = currentTime - this.playlistLoader.timestamp;

                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis))
                    {
                        result = new Playlist(this.playlistLoader, this);

                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent broadcasts
                        // it.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                    {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // to report NOT_FOUND and not ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    public static String getActionPrefix() {
        return "com.telnevio.suaragereja.Audioplayer_1588653718_b50dda9bc8.PlaylistManager.";
    }

    static void setSharedPlaylist(Playlist playlist){
        sharedPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // A null playlist or a null or empty filename skips saving and ends in ERROR_SAVING with
        // an error broadcast, the same path an IOException takes.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            this.setStatus(PlaylistStatus.SAVING);

            // Each save replaces playlistLoader, so onDestroy and cancel act on the most recent
            // load or save.
            this.playlistLoader = new Playlist.Persister(playlist);

            if (this.playlistLoader == null)
            {
                return;
            }

            try
            {
                this.playlistLoader.save(this, filename);

                // Only a successful save returns here; everything else falls through to the error
                // status below.
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(filename);

                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        // Storing the status as well lets other components read it through getStatus.
        this.saveStatus(PREF_STATUS_NAME, status);
    }

    private void saveStatus(final String key, final PlaylistStatus value)
    {
        final SharedPreferences settings =
            this.getSharedPreferences(PREF_NS_NAME, MODE_PRIVATE);

        if (settings != null)
        {
            final SharedPreferences.Editor prefsEditor = settings.edit();

            if (prefsEditor != null)
            {
                prefsEditor.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before the request
                // moves on.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(final String filename)
    {
        final Intent intent = new Intent();

        intent.setAction(ACTION_PLAYLIST_SAVED_NAME);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME_NAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent intent = new Intent();

        intent.setAction(ACTION_ERROR_NAME);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Receivers learn which failure occurred from the current status name, such as
        // CANCELLED_LOADING or ERROR_SAVING.
        intent.putExtra(EXTRA_STATUS_NAME, this.status.name());

        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME_NAME, filename);
        }

        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID_NAME, playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }

    // Query status

    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static Playlist getSharedPlaylist(){
        return sharedPlaylist;
    }

    static boolean isLoading(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus(contextWrapper);

        // EXPANDING counts as loading here and as saving in isSaving.
        return
            status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus(contextWrapper);

        return
            status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
    }

    private static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs =
            contextWrapper.getSharedPreferences(PREF_NS_NAME, MODE_PRIVATE);

        // With no stored value the status is UNKNOWN; stored values come only from saveStatus,
        // which writes enum names, so valueOf can parse them.
        if (prefs != null && prefs.contains(PREF_STATUS_NAME))
        {
            status =
                PlaylistStatus.valueOf(
                    prefs.getString(PREF_STATUS_NAME, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    // Lifecycle

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Created before any onHandleIntent call, since every broadcast method sends through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        final boolean savingPlaylist =
            this.status == PlaylistStatus.SAVING;

        if (!savingPlaylist)
        {
            // Refuse to interrupt playlist save!

            if (this.playlistLoader != null &&
                (this.playlistLoader.state == Playlist.Persister.State.PENDING ||
                 this.playlistLoader.state == Playlist.Persister.State.RUNNING))
            {
                this.playlistLoader.state = Playlist.Persister.State.CANCELLED;
            }
        }

        // Unlike the loader, a pending or running expander is cancelled even while a save is
        // underway.
        if (this.playlistExpander != null &&
            (this.playlistExpander.state == Playlist.Expander.State.PENDING ||
             this.playlistExpander.state == Playlist.Expander.State.RUNNING))
        {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD_NAME.equals(action))
            {
                // LOADING is stored before the filename check, so isLoading reports it right away.
                this.setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME_NAME);
                // Without the extra, data older than 86400000 ms (24 hours) counts as stale;
                // createLoadIntent always sets 0, which turns the check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS_NAME,
                    86400000L);

                if (filename != null && !"".equals(filename))
                {
                    final Playlist result =
                        this.loadPlaylist(filename, maxAgeMillis);

                    // The result is discarded if the service, the loader or the expander was
                    // cancelled; cancelled is never reset, so every later LOAD on this instance
                    // also ends as CANCELLED_LOADING.
                    if (!this.cancelled &&
                        (this.playlistLoader == null || !this.playlistLoader.isCancelled()) &&
                        (this.playlistExpander == null || !this.playlistExpander.isCancelled()))
                    {
                        if (result != null)
                        {
                            final Intent responseIntent = new Intent();

                            responseIntent.setAction(ACTION_PLAYLIST_LOADED_NAME);
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast so receivers can fetch it through
                            // getSharedPlaylist.
                            PlaylistManager.setSharedPlaylist(result);


                            responseIntent.putExtra(EXTRA_FILENAME_NAME, filename);
                            responseIntent.putExtra(EXTRA_PLAYLIST_ID_NAME, result.id);

                            this.broadcastManager.sendBroadcast(responseIntent);

                            return;
                        }

                        final Intent responseIntent = new Intent();

                        responseIntent.setAction(ACTION_PLAYLIST_NOT_LOADED_NAME);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded, such as STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        responseIntent.putExtra(EXTRA_STATUS_NAME, this.status.name());
                        responseIntent.putExtra(EXTRA_FILENAME_NAME, filename);

                        this.broadcastManager.sendBroadcast(responseIntent);

                        return;
                    }
                    else
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);

                        return;
                    }
                }
                else
                {
                    // A missing or empty filename is reported as a load error without touching
                    // storage.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);

                    return;
                }
            }
            else if (ACTION_EXPAND_NAME.equals(action))
            {
                this.setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on whatever the last LOAD or EXPAND stored; with nothing stored
                // it ends in ERROR_EXPANDING.
                final Playlist playlist = sharedPlaylist;
                String playlistId = null;

                if (playlist != null)
                {
                    playlistId = playlist.id;

                    // The four extras are string-array resource ids; the files, titles,
                    // descriptions and types arrays are read from them and passed to the expander.
                    final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID_NAME, 0);
                    final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID_NAME, 0);
                    final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID_NAME, 0);
                    final int typesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID_NAME, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME_NAME);
                    // With no filename extra, "".equals(null) is false, so a save can still be
                    // requested; savePlaylist then rejects the null name and reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                        !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING_NAME, false);

                    final Playlist expandedPlaylist;

                    // The cancel flag is checked before any work starts; a cancel that arrives
                    // during expansion shows up through the expander's isCancelled below.
                    if (this.cancelled)
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        this.broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                        return;
                    }
                    else if (playlist != null)
                    {
                        final Resources resources = this.getResources();

                        if (resources != null)
                        {
                            // Built from the source playlist's id and media type filter, with
                            // title, owner, description and version copied over before expand
                            // runs.
                            this.playlistExpander =
                                new Playlist.Expander(playlist.id,
                                    playlist.mediaTypeFilter);

                            if (this.playlistExpander != null)
                            {
                                final String[] files =
                                    resources.getStringArray(filesResId);
                                final String[] titles =
                                    resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                                final String[] types =
                                    resources.getStringArray(typesResId);

                                this.playlistExpander.title = playlist.title;
                                this.playlistExpander.owner = playlist.owner;
                                this.playlistExpander.description = playlist.description;
                                this.playlistExpander.version = playlist.version;

                                expandedPlaylist =
                                    this.playlistExpander.expand(
                                        files, titles, descriptions, types).build();
                            }
                            else
                            {
                                expandedPlaylist = null;
                            }
                        }
                        else
                        {
                            expandedPlaylist = null;
                        }
                    }
                    else
                    {
                        expandedPlaylist = null;
                    }

                    // A null expander means expansion never started; otherwise a cancel during
                    // expansion turns the outcome into CANCELLED_EXPANDING even when a playlist
                    // was built.
                    if (this.playlistExpander == null || !this.playlistExpander.isCancelled())
                    {
                        if (expandedPlaylist != null)
                        {
                            // Order: status, AudioService, shared playlist, broadcast, then the
                            // optional save, whose SAVING and SAVED or ERROR_SAVING statuses
                            // replace EXPANDED.
                            this.setStatus(PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null)
                            {
                                final Intent responseIntent = new Intent();

                                responseIntent.setAction(ACTION_PLAYLIST_EXPANDED_NAME);
                                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                PlaylistManager.setSharedPlaylist(expandedPlaylist);

                                responseIntent.putExtra(EXTRA_PLAYLIST_ID_NAME, expandedPlaylist.id);

                                this.broadcastManager.sendBroadcast(responseIntent);
                            }

                            if (saveAfterExpanding)
                            {
                                this.savePlaylist(expandedPlaylist, filename);
                            }

                            return;
                        }
                        else
                        {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);

                            this.broadcastError(null, playlistId);
                            return;
                        }
                    }
                    else
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        this.broadcastError(null, playlistId);
                        return;
                    }
                }
                else
                {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);

                    this.broadcastError(null, null);
                    return;
                }
            }
            else if (ACTION_SAVE_NAME.equals(action))
            {
                // Saves whatever the last LOAD or EXPAND stored; savePlaylist sets SAVING again
                // and deals with a null playlist or filename.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(sharedPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME_NAME));
                return;
            }
            else if (ACTION_CANCEL_NAME.equals(action))
            {
                // This should already being handled in onStartCommand().
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            // IntentService hands intents to its worker one at a time, so handling cancel here, on
            // the main thread, is what lets it reach a load or expand still in progress.
            if (ACTION_CANCEL_NAME.equals(action))
            {
                // Never cleared, so later LOAD and EXPAND requests on this instance also end as
                // cancelled.
                this.cancelled = true;

                if (this.playlistLoader != null)
                {
                    this.playlistLoader.state = Playlist.Persister.State.CANCELLED;
                }

                if (this.playlistExpander != null)
                {
                    this.playlistExpander.cancel();
                }

                this.stopSelf();
            }
        }

        // Every intent, cancel included, still goes to the superclass, which queues it for the
        // worker.
        return super.onStartCommand(intent, flags, startId);
    }
}
