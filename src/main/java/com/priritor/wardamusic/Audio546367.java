/*
 * Shows a list of audio tracks and drives two bound services, one that plays audio and one that
 * caches files. It keeps a seek bar, time labels, play/pause buttons and shuffle/repeat indicators
 * in step with what the playback service reports. The list is either built straight from
 * string-array resources or loaded, expanded and saved by the playlist manager service, whose
 * replies arrive as local broadcasts. Playback state reaches the screen in three ways:
 * AudioServiceReceiver broadcasts, a one-second seek-bar poll while a track plays, and a blinking
 * time label while it is paused. onStart binds the services and registers the receivers, and
 * onStop saves, cancels, unbinds and unregisters, so methods test the service fields for null.
 * Context-menu actions set a track as ringtone, notification or alarm sound after write-settings
 * and storage permission steps, share it, show its metadata, or download, play, pause, reset or
 * delete it.
 */
package com.priritor.wardamusic;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * This class plays a list of tracks in a playlist.
 */
public class Audio546367 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean CACHE_ENABLED = true;
    /**
     * 86,400,000 ms is 24 hours (1000 × 60 × 60 × 24). loadPlaylist passes it on as the maximum
     * age of the saved playlist file. onCreate passes 0 instead while track info is shown or
     * pending.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MSEC = 86400000L;

    /**
     * Request codes for the storage permission prompt. The same value is kept in
     * pendingPermissionRequest and later picks RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM, both in requestSetSoundPermission and in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume a
     * set-sound request that was waiting on that permission.
     */
    private static final int REQUEST_GRANT_WRITE_SETTINGS = 50;
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog. One is
     * the metadata dialog; the other is the indeterminate progress dialog shown while a metadata
     * task runs.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Static, so every instance of this activity shares one checker. isParentReachable is its only
     * caller here.
     */
    private static AndromoActivity.ReachabilityChecker reachabilityChecker =
            new AndromoActivity.ReachabilityChecker();

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playback service's local broadcasts; onStart registers it and onStop
     * unregisters it. Every broadcast is dropped unless the service's list matches this screen's
     * list, so playback of another list never changes these controls. Each branch keeps the seek
     * bar, time labels, title text and play/pause buttons in step with the reported state, and
     * every state change also redraws the list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // isServiceOnPlaylist is also false while the service is unbound or the list has not
            // arrived yet, so broadcasts that come that early are ignored as well.
            if (!isServiceOnPlaylist()) {
                return; // we're not interested in other Audio service instances
            }

            if ("com.priritor.wardamusic.broadcast.STATE_CHANGED".equals(action)) {

                String stateString = intent.getStringExtra("com.priritor.wardamusic.extra.STATE");
                intent.getIntExtra("com.priritor.wardamusic.extra.PLAYER_TYPE", 0);

                // Enum valueOf throws IllegalArgumentException when the extra names no
                // PlaybackState constant, and NullPointerException when the extra is missing, so
                // the service must always send a valid state name.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // A new track is being prepared. The service's text is shown, pause becomes
                    // visible, blinking stops, and the position is zeroed because the old progress
                    // belonged to the previous track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // The title is blanked only when statusText holds something other than the
                    // no-track string. A leftover track title or an error message set through
                    // setTrackTitleText is therefore cleared, while the no-track string stays.
                    case Stopped:
                        resetProgressDisplay();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        // refreshPlaybackUi re-reads the duration and position, re-enables the
                        // seek bar and starts the one-second poll, so the controls catch up after
                        // preparing.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // A paused track is marked by blinking the current-time label. The other
                        // states call stopBlinking, which removes pending ticks and makes the
                        // label visible again.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every STATE_CHANGED broadcast, whatever the new state
                // is.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else // check for POSITION_CHANGED
                if ("com.priritor.wardamusic.broadcast.POSITION_CHANGED".equals(action)) {

                    // The extra is applied directly as seek-bar progress, with 0 when it is
                    // absent. TimeFormatter turns the same value into the label text.
                    if (seekBar != null) {
                        int seekPos = intent.getIntExtra(
                                "com.priritor.wardamusic.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                }
                else if ("com.priritor.wardamusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra(
                            "com.priritor.wardamusic.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text falls back to the no-track string. Otherwise, if
                    // the service is stopped and the label holds a text other than no-track, the
                    // new text is replaced by an empty string, so the label ends up blank.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if (audioService != null
                                && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = ""; // audio is stopped, keep error or status message
                    }

                    setTrackTitleText(nowPlayingText);
                }
                else // check for TRACK_CHANGED
                    if ("com.priritor.wardamusic.broadcast.TRACK_CHANGED".equals(action)) {
                    }
                    else // check for ERROR
                        if ("com.priritor.wardamusic.broadcast.ERROR".equals(action)) {

                            String errorText = intent.getStringExtra(
                                    "com.priritor.wardamusic.extra.ERROR_MESSAGE");
                            // A null message leaves the label unchanged. Any other message
                            // replaces the title and is also stored in statusText.
                            if (errorText != null) {
                                setTrackTitleText(errorText);
                            }
                        }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED both take the manager's current
     * list, reapply the shuffle and repeat modes stored in preferences, merge the list into the
     * service and rebind the adapter. Only LOADED saves the list and restores blinking; only
     * EXPANDED hides the refresh progress. NOT_LOADED falls back to expanding from resources, and
     * an ERROR_EXPANDING status also hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = false;

            if ("com.priritor.wardamusic.Audio546367.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced. The service is given the new list only if
                // it has no list or holds one that isSameAs the old list, so playback of an
                // unrelated list is left alone.
                updateService = audioService != null &&
                        (audioService.getPlaylist() == null
                          || audioService.getPlaylist().isSameAs(playlist));
                // get the modes the user selected
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands its result over through a static slot, not in the intent. A
                // null slot leaves the current list and adapter as they were.
                Playlist newPlaylist = Audio546367_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The preference modes override whatever modes the loaded file carried, so the
                    // user's latest choice wins.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // mergePlaylist hands the list to the service and copies over the service's
                    // current track and play state when the service holds an equivalent list. It
                    // leaves the service alone when the service holds an unrelated list.
                    mergePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the merged list back through the manager. savePlaylist also puts this
                    // list into the manager's static slot.
                    savePlaylist();

                    // Repeats the hand-over with resumePosition 0 for the cases decided above,
                    // including a service that had no list at all.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    // Run after the list object changes, because isServiceOnPlaylist now compares
                    // against the new list and the controls may switch between enabled and
                    // disabled.
                    refreshPlaybackUi();
                    // keep blinking while the matched track is paused
                    if (audioService != null && isServiceOnPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.priritor.wardamusic.Audio546367.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file was found, so the list is rebuilt from the resource arrays.
                // The result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.priritor.wardamusic.Audio546367.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as the LOADED branch, but nothing is saved here. expandPlaylist
                // asked the manager to save the list after expanding.
                updateService = audioService != null &&
                        (audioService.getPlaylist() == null
                          || audioService.getPlaylist().isSameAs(playlist));
                // get the modes the user selected
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio546367_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Runs whether or not a list arrived, so the refresh progress never stays visible
                // after an expansion.
                hideRefreshProgress();
            }
            else if ("com.priritor.wardamusic.Audio546367.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.priritor.wardamusic.Audio546367.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The status extra must name a PlaylistStatus constant, or valueOf throws. Of the
                // statuses, only ERROR_EXPANDING has a visible effect: it clears the refresh
                // progress that expandPlaylist started.
                String statusName = intent.getStringExtra(
                        "com.priritor.wardamusic.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.priritor.wardamusic.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else
                if ("com.priritor.wardamusic.SetRingtoneService.ERROR".equals(action)) {
                }
        }
    }

    /**
     * A background pass that matches the cache service's records against files on external storage
     * and against the playback service's current track. startCacheStateTask starts it and onStop
     * cancels it. doInBackground reads the activity's fields and calls cache-service methods on
     * the worker thread, then returns whether any record changed. onPostExecute redraws the list
     * on the main thread when it did.
     */
    final class CacheStateTask extends AsyncTask {

        /**
         * Must be set before execute, since doInBackground dereferences it straight away.
         */
        Audio546367 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean updateUi = false;

            // Both the list and the cache service are needed. Without either, the pass returns
            // false and the adapter is not touched.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // check external storage state, make sure that it is accessible
                boolean externalStorageOk = false;
                String storageState = Environment.getExternalStorageState();
                // Read-only mounts count as accessible, because the pass only checks whether files
                // exist.
                if (Environment.MEDIA_MOUNTED.equals(storageState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
                    externalStorageOk = true;
                }

                // Read once per pass. A policy change while the pass runs affects queued items
                // only on the next pass.
                boolean downloadAllowed = DownloadPolicy.isDownloadAllowed();

                if (activity.audioService != null) {
                    // When the service plays a different list, no row of this list may be treated
                    // as current, so the comparison item is replaced below.
                    boolean serviceIsOnPlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (serviceIsOnPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.none(); // invalid one-off item
                    }

                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        // Checked before each track, so onStop's cancel(true) ends the loop early.
                        // onPostExecute then skips the redraw.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue; // invalid item, work on next one
                        }

                        String itemUri = audioItem.uri;
                        boolean itemIsCurrent = false;

                        // Both URIs are normalised and compared ignoring case. For example, two
                        // spellings of the same URI that differ only in letter case mark the row
                        // as current.
                        if (currentItem != null &&
                                audioItem.uri != null && currentItem.uri != null) {
                            String audioItemUri = AudioItem.normalizeUri(audioItem.uri);
                            String serviceItemUri = AudioItem.normalizeUri(currentItem.uri);
                            if (audioItemUri.equalsIgnoreCase(serviceItemUri)) {
                                itemIsCurrent = true;
                            }
                        }

                        if (activity.audioCacheService.hasItem(itemUri)) {

                            CacheItem cacheItem =
                                    activity.audioCacheService.getItem(itemUri);
                            // A saved item whose file is missing, or whose storage is not
                            // accessible, is marked not cached and triggers a redraw. A saved item
                            // whose file is still there needs no change.
                            if (cacheItem.saved) { // this must be a saved file, not media
                                boolean fileExists = false;
                                if (externalStorageOk) {
                                    if (activity.isCachedFile(cacheItem.fileName)) {
                                        fileExists = true;
                                    }
                                }
                                if (fileExists == false) {
                                    activity.audioCacheService.setCached(itemUri, false);
                                    updateUi = true;
                                }
                            } else if (cacheItem.status
                                    == CacheItem.CacheItemStatus.DOWNLOADED) {
                                // A downloaded item is re-marked as cached when its file is
                                // present, and reset to NONE when it is not. updateUi is set
                                // either way, so any pass that meets a downloaded item ends with a
                                // redraw.
                                boolean fileExists = false;
                                // check if downloaded item still exists
                                if (externalStorageOk) {
                                    if (activity.isCachedFile(cacheItem.fileName)) {
                                        fileExists = true;
                                    }
                                }
                                // status of downloaded item may have changed
                                if (fileExists) {
                                    activity.audioCacheService.setCached(itemUri, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(itemUri,
                                            CacheItem.CacheItemStatus.NONE);
                                }

                                updateUi = true;
                            }

                            // status comes from the cacheItem fetched above. A queued item starts
                            // downloading only when the policy allows it and the item is a
                            // downloadable, non-live file.
                            CacheItem.CacheItemStatus status = cacheItem.status;
                            if (downloadAllowed && status == CacheItem.CacheItemStatus.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(audioItem.uri);
                                }
                            }
                            else
                                if (status == CacheItem.CacheItemStatus.PLAYING ||
                                        status == CacheItem.CacheItemStatus.STREAMING) {
                                    if (serviceIsOnPlaylist == false || itemIsCurrent == false) {
                                        activity.audioCacheService.setItemStatus(itemUri,
                                                CacheItem.CacheItemStatus.STOPPED);
                                        updateUi = true;
                                    }
                                }
                        }

                        // The current row gets STREAMING, PLAYING or PAUSED from the service's
                        // live state. When the service is neither playing nor paused, continue
                        // skips the update and the status set earlier in this iteration stays.
                        if (serviceIsOnPlaylist && itemIsCurrent) {
                            CacheItem.CacheItemStatus cacheStatus;

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    cacheStatus = CacheItem.CacheItemStatus.STREAMING;
                                } else {
                                    cacheStatus = CacheItem.CacheItemStatus.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                cacheStatus = CacheItem.CacheItemStatus.PAUSED;
                            } else {
                                continue; // neither playing nor paused, disregard
                            }
                            activity.audioCacheService.setItemStatus(itemUri,
                                    cacheStatus);
                            updateUi = true;
                        }
                    }
                } else {
                    // no service, only check the files of saved and downloaded items
                    int trackCount = activity.playlist.size();
                    // Without a playback service there is no current track to mark. Only the file
                    // checks run, and isCancelled is part of the loop condition so a cancelled
                    // pass stops between tracks.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String itemUri = audioItem.uri;
                        if (activity.audioCacheService.hasItem(itemUri)) {
                            CacheItem cacheItem =
                                    activity.audioCacheService.getItem(itemUri);
                            // A saved item with its file present is skipped; a missing file marks
                            // it not cached. Items that are not saved and not DOWNLOADED are
                            // skipped, and downloaded items are re-marked cached or reset to NONE
                            // as above.
                            if (cacheItem.saved) {
                                if (externalStorageOk && activity.isCachedFile(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setCached(itemUri, false);
                            } else {
                                if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                    continue;
                                }
                                if (externalStorageOk && activity.isCachedFile(cacheItem.fileName)) {
                                    activity.audioCacheService.setCached(itemUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(itemUri,
                                            CacheItem.CacheItemStatus.NONE);
                                }
                            }
                            // Any record touched in this branch requests a redraw, including a
                            // downloaded file that is still present.
                            updateUi = true;
                        }
                    }
                }
            }

            // Boxed because the task uses the raw AsyncTask types; onPostExecute casts the value
            // back.
            return new Boolean(updateUi);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread. The redraw is skipped after cancellation, when nothing
            // changed, or when the list view is gone.
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The light swatch color; onToolbarSwatchReady paints the controls' background with it.
     */
    private int toolbarColor;
    /**
     * The latest cache pass. startCacheStateTask starts a new one only when this is null or
     * FINISHED, so no pass starts while the previous one is pending or running, unless onStop has
     * cleared the field.
     */
    private CacheStateTask cacheStateTask;
    /**
     * Text for the metadata dialog. setTrackInfo fills these fields, onPrepareDialog reads them,
     * and onSaveInstanceState saves them across recreation. trackInfoScrollY restores how far the
     * description was scrolled.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * isNewTrackInfoHtml treats a URI equal to this value as not new. The value is saved and
     * restored with the instance state.
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the list is expandable. onCreateOptionsMenu keeps the refresh item only when this
     * is set, and the flag is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Marks a refresh that started before the menu existed. onCreateOptionsMenu starts the
     * progress once refreshItem is found, and the flag is saved across recreation.
     */
    private boolean refreshProgressVisible;
    /**
     * The list the adapter shows. It is replaced by manager broadcasts, by the service's
     * equivalent list when the service connects, or built from resources in onCreate.
     */
    private Playlist playlist;
    /**
     * The set-sound request waiting for a permission result: the request code here and the row
     * index below. Both go back to -1 when the flow completes, is refused or is cancelled.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    private AudioCacheService audioCacheService;
    /**
     * True between the cache connection's onServiceConnected and onStop's unbind. onStart binds
     * again only when this is false.
     */
    private boolean cacheBound;
    /**
     * When the cache service connects, it is pointed at the shared cache file, a merge of this
     * activity's own cache file is queued, and a cache pass starts.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cast means the binder must be a LocalBinder; serviceRef is dereferenced at once.
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;

            // switch the service to the shared cache file, saving the previous one
            AudioCacheService cacheService = audioCacheService;
            String cacheFilename = "audio_cache.dat";
            // The literal is never empty, so this test always passes.
            if (cacheFilename.length() > 0) {
                // No cache open yet: open the shared file. A different, named file open: register
                // and save it, then switch. A cache open without a name: open the shared file
                // passing true instead of false.
                if (cacheService.cacheMap == null) {
                    cacheService.openCache(cacheFilename, false);
                }
                else if (!cacheFilename.equals(cacheService.currentFilename)) {
                    if (cacheService.currentFilename != null &&
                            cacheService.currentFilename.length() > 0) {
                        AudioCacheService.registerCache(
                                cacheService.currentFilename, cacheService.cacheMap);
                        cacheService.saveFile(cacheService.currentFilename);
                        cacheService.openCache(cacheFilename, false);
                    }
                    else {
                        cacheService.openCache(cacheFilename, true);
                    }
                }
            }

            // merge this activity's own cache file into the shared one
            cacheService = audioCacheService;
            String activityCacheFilename = "Audio546367_cache.dat";
            if (activityCacheFilename.length() > 0) {
                // Skipped when isNotFound reports the per-activity file as not found, or when that
                // file is already the open one. Otherwise AudioCacheLoader is started with
                // MERGE_AND_DELETE set.
                if (!AudioCacheService.isNotFound(cacheService, activityCacheFilename) &&
                        !activityCacheFilename.equals(cacheService.currentFilename)) {
                    Intent loadCacheIntent = new Intent(
                            cacheService, AudioCacheLoader.class);
                    loadCacheIntent.putExtra(
                            "com.example.wardamusic.extra.FILENAME",
                            activityCacheFilename);
                    loadCacheIntent.putExtra(
                            "com.example.wardamusic.extra.MERGE_AND_DELETE",
                            true);
                    cacheService.startService(loadCacheIntent);
                }
            }
            // The list may already be there, so the cache pass can start now. refreshAdapter
            // covers the case where the list arrives after the service.
            startCacheStateTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheManager = null;
        }
    };
    /**
     * Reloaded from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast, so each new message replaces the text of the single toast instead of
     * creating another toast.
     */
    private Toast toast = null;
    /**
     * applyThemeColors overwrites both colors from the swatch or from the toolbar theme when
     * either is available.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Whether the list comes through the playlist manager. It decides between loading and building
     * in onCreate, re-expanding or reloading in onRestart, and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Inflated in onCreateDialog for the managed metadata dialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Set by showTrackInfo and cleared by the dialog's OK button or cancel. onPrepareDialog fills
     * the dialog only while it is true, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    // track info task and cancelable dialog
    AudioItem gettingTrackInfo;
    /**
     * The running metadata task. It is cleared when the task reports back, when the progress
     * dialog is cancelled and in onDestroy. gettingTrackInfo, just above, holds the item being
     * fetched and is saved across recreation.
     */
    TrackInfoTask trackInfoTask;
    /**
     * When set, track 0 is played once both the list and the service are ready. refreshAdapter and
     * the service connection clear it after checking.
     */
    private boolean autoPlayPending;
    private boolean activityPaused;
    private AudioCacheManager cacheManager;
    /**
     * serviceBindRequested keeps onStart from binding a second time while a bind is in flight.
     * onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private AudioService audioService;
    private boolean serviceBindRequested = false;
    /**
     * When the playback service connects: refresh the controls and resume blinking for a paused
     * track of this list. Then reconcile the lists: an empty service list receives this list, and
     * an equivalent service list replaces this list, so both sides share one object. Finally a
     * pending auto-play starts and the mode indicators are redrawn.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            // in case service is playing refresh playback duration and position
            refreshPlaybackUi();
            // blink or un-blink the UI
            if (audioService != null && isServiceOnPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A missing or empty service list simply takes this list, with auto-resume off and
                // the position at the start.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // the service list is null or empty, update it to the current list
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // From here on this screen and the service share one list object, so the
                        // adapter reads the service's cursor and state directly.
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // autoPlayTrack comes from the launch intent's AutoPlayTrack extra. Resetting it
                // to -1 after use stops a later reconnect from restarting playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // show the modes the user selected
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Gates for the context-menu entries and their handlers; all four are true here.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true, onCreateOptionsMenu always shows the share item in the action bar with an icon.
     * When false, the share item is removed.
     */
    private boolean shareInActionBar = true;

    /**
     * The refresh menu item. It is expanded while a refresh runs and collapsed afterwards, and it
     * is null until onCreateOptionsMenu runs or when the list cannot be refreshed.
     */
    private MenuItem refreshItem;
    private boolean blinkToggle = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread. Metadata callbacks use it to reach the dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private int autoPlayTrack = -1;
    /**
     * Each tick flips currentTimeView between visible and invisible. startBlinking posts the first
     * tick after intervalMillis, and stopBlinking removes pending ticks and forces the label
     * visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkToggle) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkToggle = !blinkToggle;
            }
        }
    });
    /**
     * Polls the service while it plays. Each run copies the position into the seek bar and label,
     * then reposts itself one second later only if the service is still playing, so the chain ends
     * by itself on pause or stop.
     */
    private Runnable seekBarUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService == null) {
                return; // unbound?
            }
            if (seekBar == null) {
                return; // view?
            }

            int currentPosition = audioService.getCurrentPosition();

            // -1 means the service has no position. The label then shows 0:00, and ProgressBar
            // clamps the -1 progress to its minimum.
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText(TimeFormatter.format(currentPosition));
            }
            else {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText("0:00");
            }

            // is the current audio track playing?
            if (audioService.isPlaying()) {
                // yes - update seekbar again after 1 sec
                seekBar.postDelayed(seekBarUpdater, 1000);
            }
        }
    };
    /**
     * Views are looked up lazily by the setters. onStop nulls seekBar and trackTitleView so they
     * are found again after a restart, and playTrack nulls trackTitleView as well.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * The last text passed to setTrackTitleText, kept even when no view exists. The broadcast
     * handlers compare it with the no-track string, and it survives recreation.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The position of this class in the activity_000_classes array, found in onCreate. It stays -1
     * when no entry matches, and it selects the activity title used in shared text.
     */
    int activityIndex = -1;

    /**
     * Builds share text for one item. A title is followed by a parenthesised, comma-separated list
     * of whichever of artist, album and year are non-empty. Web links then get the URI appended,
     * but only in the titled case. Without a title the URI alone is used. For example, title
     * "Song", artist "A" and year "2001" give "Song (A, 2001)". Every result passes through the
     * listening_to format string, even for a null item.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";

        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.year;
                nowPlaying = trackTitle;

                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;

                // The bracket is opened only if at least one of the three fields exists, so a bare
                // title gets no empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = trackTitle + " (";
                    if (hasArtist) {
                        nowPlaying += trackArtist;
                        if (hasAlbum) {
                            nowPlaying += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += trackAlbum;
                        if (hasYear) {
                            nowPlaying += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        nowPlaying += trackYear;
                    }
                    nowPlaying += ")";
                }
                if (audioItem.isWebLink()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else {
                String path = audioItem.uri;
                if (path != null && path.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * The storage permission step of setting a sound. The request code and track are stored first,
     * so the rationale dialog and onRequestPermissionsResult can finish the request later. Without
     * the permission, a rationale dialog appears when the platform asks for one, and the system
     * prompt appears otherwise. With it, setAsSound runs at once with the matching RingtoneManager
     * type and the pending fields are cleared.
     */
    private void requestSetSoundPermission(int requestId, int trackIndex) {
        pendingPermissionRequest = requestId;
        pendingTrackIndex = trackIndex;
        // Check if the WRITE_EXTERNAL_STORAGE permission is already available.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // permission has not been granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // user has denied this permission before, explain why it is needed
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and Cancel share this listener, so which tells them apart.
                                // Cancel and any other value drop the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission. The result will be received
                                        // in onRequestPermissionsResult().
                                        ActivityCompat.requestPermissions(Audio546367.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                // request the permission immediately (system pop-up dialog)
                // result will be received in onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestId);
            }
        }
        else {
            // permission has been granted, continue as usual
            switch (requestId) {
                // A requestId that matches no case sets nothing but still clears the pending
                // fields below.
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_SET_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_SET_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON list, accepting a file up to
     * maxAgeMillisecs old. The answer arrives in PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // send an intent to the PlaylistManager
        Intent loadIntent = new Intent(
                "com.priritor.wardamusic.Audio546367.PlaylistManager.action.LOAD",
                null, this, Audio546367_PlaylistManager.class);
        loadIntent.putExtra("com.priritor.wardamusic.PlaylistManager.extra.FILENAME",
                "Audio546367_playlist.json");
        loadIntent.putExtra("com.priritor.wardamusic.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * Fills the dialog fields for one item. Metadata other than the instance returned by
     * ShoutcastInfo.empty() (compared by reference) adds a non-empty song title after two line
     * separators; for example "Radio" and "Tune" give "Radio", a blank line, then "Tune". It also
     * builds the status, listener, peak, maximum and bitrate lines. Otherwise only the item title
     * is used. Artist, album and year are always reset to empty, so those dialog rows stay hidden.
     */
    private void setTrackInfo(AudioItem audioItem, ShoutcastInfo info) {
        // item description
        String extra = "";
        String nl = System.getProperty("line.separator");

        if (info != null && info != ShoutcastInfo.empty()) {
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + nl + nl + info.getSongTitle();
            }
            else {
                trackInfoTitle = audioItem.title;
            }
            // shoutcast metadata
            extra = getString(info.status != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline)
                    + nl + getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners) + nl
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + nl
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + nl
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
        }

        trackInfoShoutcast = extra;
        // fill all fields
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Called from the metadata callbacks. Its dialog work is posted to handler, so it runs on the
     * main thread whatever thread the callback used. The task references are dropped first; then
     * the progress dialog is removed and the metadata dialog is shown, scrolled to the top.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    Audio546367.this.setTrackInfo(audioItem, info);
                    Audio546367.this.trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackInfoHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button with activeColor while shuffling. Otherwise it sets the plain
     * shuffle icon and tints it with inactiveColor. The SHUFFLE case keeps whatever icon is
     * already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SHUFFLE:
                    // on
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    // off
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to this list and to the service's list, then redraws the indicator,
     * stores the mode under PLAYLIST_MODE and shows the message. When switching to SHUFFLE, the
     * service copies this list's new order if the sizes match or its own list is empty, so both
     * play the same order. For example, a 10-track service list takes a 10-entry order, but a
     * 9-entry order makes it shuffle on its own.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist serviceList = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle(); // reshuffle
            }
        }

        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needShuffle = true;
                if (playlist != null) {
                    if (playlist != null && playlist.shuffleOrder != null) {
                        if ((serviceList.items == null ||
                                serviceList.items.size() == 0) ||
                                (playlist.shuffleOrder.size() == serviceList.items.size())) {
                            // shuffle list is valid, use it in service
                            serviceList.shuffleOrder =
                                    new ArrayList<>(playlist.shuffleOrder);
                            needShuffle = false;
                        }
                    }
                }
                // if we couldn't use the shuffle list, shuffle it
                if (needShuffle) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences sharedPref = getModePreferences();
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode already sees the new value when
                // onPrepareOptionsMenu or onClick next asks for it.
                editor.commit();
            }
        }

        // The options-menu callers pass null, so only the indicator button shows a toast.
        if (message != null &&
                message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows the repeat-one icon for ONE_TRACK and the plain repeat icon otherwise. ONE_TRACK and
     * ALL_TRACKS are tinted with activeColor and OFF with inactiveColor, so the icon and the tint
     * together distinguish all three modes.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    // single
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    // repeat all
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColorAttr(
                            this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    // repeat off
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service through its setter and onto this list, redraws the indicator,
     * stores the mode under REPEAT_MODE and shows the message, if one is given. onClick uses it to
     * cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences sharedPref = getModePreferences();
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null &&
                message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Closing the dialog without a button, for example with the back key, reaches only cancel.
     * Callers therefore reset their pending request in that listener as well.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancel) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener);
        // the cancel button uses the same listener
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancel);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows exactly one of play and pause. The requested state counts only when the service is on
     * this list, so playback of another list leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean playing = isPlaying && isServiceOnPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service and a non-empty name whose resolved path exists.
     * CacheStateTask calls it from its worker thread.
     */
    private boolean isCachedFile(String filename) {

        boolean fileExists = (audioCacheService != null && filename != null) &&
                (filename.length() > 0);
        if (fileExists) {
            String filePath = audioCacheService.getFilePath(filename);
            fileExists = new File(filePath).exists();
        }
        return fileExists;
    }

    /**
     * False for null. Otherwise true unless the value equals lastBadHtml. onPrepareDialog passes a
     * live stream's URI to decide whether to fetch its metadata.
     */
    private boolean isNewTrackInfoHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The first step of setting a sound when canWriteSettings is false. It explains the need and
     * then opens the system write-settings screen for this package. onActivityResult continues
     * with requestSetSoundPermission, using the stored request code and track, once the permission
     * has been granted.
     */
    private void requestWriteSettingsPermission(final int mode, int trackIndex) {

        pendingPermissionRequest = mode;
        pendingTrackIndex = trackIndex;

        // The result will be received in onActivityResult().
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // request from system
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A package: URI opens the write-settings page of this app only,
                                // instead of the full list of apps.
                                intent.setData(Uri.parse("package:com.priritor.wardamusic"));
                                startActivityForResult(intent, REQUEST_GRANT_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands an incoming playlist to the service. When the service holds a different list
     * with the same tracks, the incoming list takes over the service's current track and
     * play state.
     */
    private void mergePlaylist(Playlist mergeSource) {

        // Without a service or a source there is nothing to merge, and the caller keeps
        // mergeSource as its own list.
        if (audioService == null || mergeSource == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepareMerge();

            Playlist current = playlist;
            // targetIsCurrent says whether the service holds this screen's current list: either
            // the same object, or a different object whose ten compared fields are all equal.
            boolean targetIsCurrent = true;
            if (current != servicePlaylist) {
                if (current != null) {
                    if (!ObjectUtils.equal(servicePlaylist.key, current.key)
                            || !ObjectUtils.equal(servicePlaylist.id, current.id)
                            || !ObjectUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName)
                            || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                            || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                            || !ObjectUtils.equal(servicePlaylist.updateMode, current.updateMode)
                            || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                            || !ObjectUtils.equal(servicePlaylist.sourceType, current.sourceType)
                            || !ObjectUtils.equal(servicePlaylist.items, current.items)
                            || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                        targetIsCurrent = false;
                    }
                } else {
                    targetIsCurrent = false;
                }
            }

            if (targetIsCurrent == false) {
                // When the service is on another list, that list must at least be isSameAs the
                // incoming one. Otherwise the service is left with its own list and state.
                if (!servicePlaylist.isSameAs(mergeSource)) {
                    return; // sources are different, abort merge
                }

                // locate the service's current track in the incoming list
                int mergeSourceIndex = servicePlaylist.getCurrentIndex();
                if (mergeSourceIndex == -1 || !AudioItem.isSameTrack(
                        servicePlaylist.getItem(mergeSourceIndex), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    mergeSourceIndex = -1;
                    if (currentItem != null) {
                        // check item
                        if (mergeSource.items != null) {
                            int itemCount = mergeSource.items.size();
                            for (int i = 0; i < itemCount; i++) {
                                if (currentItem.equals(mergeSource.items.get(i))) {
                                    mergeSourceIndex = i;
                                    break;
                                }
                            }
                        }
                        if (mergeSourceIndex == -1) {
                            // check path
                            String currentPath = currentItem.uri;
                            if (mergeSource.items != null && currentPath != null) {
                                int trackCount = mergeSource.items.size();
                                for (int i = 0; i < trackCount; i++) {
                                    // equalsIgnoreCase returns false for a null item URI, so
                                    // entries without a URI never match.
                                    if (currentPath.equalsIgnoreCase(mergeSource.items.get(i).uri)) {
                                        mergeSourceIndex = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // An index out of range for mergeSource, including -1 when nothing matched, leaves
                // its cursor where it was.
                if (mergeSource.isValidIndex(mergeSourceIndex)) {
                    mergeSource.setCurrentIndex(mergeSourceIndex);
                }
            }

            // merged playlist keeps the service's play state
            mergeSource.playerState = audioService.getState();
        }

        // Reached when the service had no list, held the current list, or held an equivalent one.
        // resumePosition is reset in each case.
        audioService.setPlaylist(mergeSource);
        audioService.resumePosition = 0;
    }

    private void showToast(String message) {

        // Null or empty messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Chooses the active color from the swatch. When the swatch is -1, it uses the toolbar theme's
     * primary text color instead, and without a toolbar theme activeColor keeps its value.
     * inactiveColor starts equal to activeColor and takes the theme's secondary text color when a
     * toolbar theme exists. Play, pause, prev, next and the three text labels get activeColor, and
     * the indicators are then recolored to their current modes.
     */
    private void applyThemeColors(int swatchColor) {

        // use color from the toolbar theme if no swatch color was given
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatchColor =
                        ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = swatchColor;
            }
        }
        else {
            activeColor = swatchColor;
        }

        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        // refresh playback UI
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Indicators start in the inactive color; updateShuffleIndicator and updateRepeatIndicator
        // below recolor them to the current mode.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks, then hands off. External storage must be mounted writable, the list and index must
     * be valid, the item must not be a live stream, and a ringtone needs telephony; each failure
     * shows a long toast and returns. The item, the list's folder and the sound type then go to
     * SetRingtoneService. getSoundTypeName throws for any type other than the three
     * RingtoneManager types.
     */
    private void setAsSound(int trackIndex, int soundType) {

        String externalStorageState = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED passes here. A read-only mount is rejected, unlike in the cache pass.
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem selectedItem = null;
        if (playlist.isValidIndex(trackIndex)) {
            selectedItem = playlist.getItem(trackIndex);
        }
        if (selectedItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // live streams can't be set as sounds
        if (selectedItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        // ringtones can't be set on devices without telephony
        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // the sound is set by a service
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.priritor.wardamusic.SetRingtoneService.AUDIO_ITEM", selectedItem);

        intent.putExtra("com.priritor.wardamusic.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.priritor.wardamusic.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Moves this list's cursor to position. If the adapter's list has an item there and a service
     * reference exists, it hands the list to the service and starts it with a play intent that
     * carries TRACK_INDEX. The adapter's list, not this.playlist, decides whether the position is
     * valid.
     */
    private void playTrack(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem selectedTrack = null;
        PlaylistAdapter trackAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (trackAdapter != null && trackAdapter.playlist != null) {
            selectedTrack = trackAdapter.playlist.getItem(position);
        }
        if (selectedTrack == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            // put the selected track in the service playlist
            Intent audioIntent = new Intent(
                    audioService.getPlayAction(),
                    null, this, audioService.getClass());
            audioIntent.putExtra("com.priritor.wardamusic.extra.TRACK_INDEX", position);
            startService(audioIntent);
            // make sure it will be set, later
            trackTitleView = null;
            // When no connection is up, binding with the same play intent brings the connection
            // callback, which refreshes the controls. Otherwise the refresh happens now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private static String getAnalyticsEventName() {
        // Lower-casing the literal gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int soundType) {
        String typeName;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                // Any type other than ringtone, notification or alarm throws, including when
                // setAsSound builds an error toast.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return typeName;
    }

    /**
     * statusText is updated even when no view exists, so the broadcast handlers and
     * onSaveInstanceState see the last requested text.
     */
    private void setTrackTitleText(String titleString) {
        statusText = titleString;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(titleString);
        }
    }

    /**
     * Asks the manager to rebuild the list from the four track string arrays and to save it
     * afterwards. A list built with this screen's key, modes and owner class, but with no tracks
     * set, is placed in the manager's static slot first, because the intent carries only resource
     * ids. It also starts the refresh progress, which PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status ends.
     */
    private void expandPlaylist() {

        Intent expandIntent = new Intent(
                "com.priritor.wardamusic.Audio546367.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio546367_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        // The same key literal appears in onCreate's resource-built list; the two must stay
        // identical.
        builder.key = "Audio546367/playlist_988311_821325_546367";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // save playlist in static location for retrieval by the manager
        Audio546367_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.priritor.wardamusic.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio546367_track_files);
        expandIntent.putExtra("com.priritor.wardamusic.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio546367_track_titles);
        expandIntent.putExtra("com.priritor.wardamusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio546367_track_descriptions);
        expandIntent.putExtra("com.priritor.wardamusic.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio546367_track_types);
        expandIntent.putExtra("com.priritor.wardamusic.PlaylistManager.extra.FILENAME",
                "Audio546367_playlist.json");
        expandIntent.putExtra("com.priritor.wardamusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        updateRefreshAction();
    }

    /**
     * Binds the current list to the RecyclerView, creating the adapter the first time, and
     * restores the saved scroll position. It then honours a pending auto-play and starts a cache
     * pass. Auto-play starts only if the service is stopped, or paused on a different list. For
     * example, AutoPlayTrack 3 with a stopped service plays track 3, while a playing service
     * starts nothing. The request is dropped either way.
     */
    private void refreshAdapter() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The activity serves as the adapter's context and as its click and context-menu
            // listener, matching the interfaces it implements.
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
        if (sharedPref != null) {
            // listIndex is the first fully visible row, stored by savePlaybackState. It is 0 when
            // nothing has been stored yet.
            int index = sharedPref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // start playing the requested track if the service is idle or on another list
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistIsNew = playlist.isSameAs(audioService.getPlaylist()) == false;
                boolean startListening = audioService.isStopped()
                        || (audioService.isPaused() && playlistIsNew);
                if (startListening) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistIsNew = playlist.isSameAs(audioService.getPlaylist()) == false;
                boolean startListening = audioService.isStopped()
                        || (audioService.isPaused() && playlistIsNew);
                if (startListening) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
        startCacheStateTask();
    }

    /**
     * Runs the cache pass once both the list and the cache service are there.
     */
    private void startCacheStateTask() {
        // Called from refreshAdapter and from the cache connection, whichever finds the list and
        // the service both ready. No pass starts while the previous one is PENDING or RUNNING.
        if (playlist != null && audioCacheService != null && (cacheStateTask == null
                || cacheStateTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheStateTask = new CacheStateTask();
            cacheStateTask.activity = this;
            cacheStateTask.execute();
        }
    }

    private SharedPreferences getModePreferences() {
        // The preferences name does not depend on this class, unlike getPreferences, so any code
        // opening the same name shares these modes.
        SharedPreferences settings =
                getSharedPreferences("com.priritor.wardamusic.AudioActivity", MODE_PRIVATE);
        return settings;
    }

    /**
     * Reads REPEAT_MODE, with OFF when it is unset. valueOf never yields null and throws for a
     * stored name that is not a RepeatMode, so the fallback to the list, the service and then OFF
     * runs only when getModePreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences sharedPref = getModePreferences();
        if (sharedPref != null) {
            String repeatModeString =
                    sharedPref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                }
                else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
        }
        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE, with SEQUENTIAL when it is unset. As with repeat, the fallback chain is
     * reached only when getModePreferences returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences sharedPref = getModePreferences();
        if (sharedPref != null) {
            String shuffleModeString =
                    sharedPref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row (0 if there is none), plus this list's player state and
     * cursor, in the activity's private preferences. It runs in onPause and before a manual
     * refresh, and refreshAdapter reads listIndex back to restore scrolling.
     */
    private void savePlaybackState() {
        // save instance properties in SharedPreferences
        if (layoutManager == null) {
            return;
        }

        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisible == RecyclerView.NO_POSITION) {
            firstVisible = 0;
        }

        SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisible);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    // save cursored item
                    int currentIndex = playlist.getCurrentIndex();
                    editor.putInt("currentTrack", currentIndex);
                }

                editor.commit();
            }
        }
    }

    /**
     * The central test for whether this screen controls the playing list. It is false while
     * unbound or without a list; otherwise it is isSameAs against the service's list.
     */
    private boolean isServiceOnPlaylist() {
        return (audioService != null)
                && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // From API 23 on, write-settings is a special permission that Settings.System.canWrite
        // reports. Earlier versions grant it at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony. Only PHONE_TYPE_NONE, as on devices
        // without a phone radio, counts as none.
        return manager == null ||
                manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts the refresh progress by expanding the menu item. Without the item yet, it only sets
     * refreshProgressVisible, which onCreateOptionsMenu turns into the expansion.
     */
    private void updateRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshProgressVisible = false;
        }
        else {
            // start the progress once the menu exists
            refreshProgressVisible = true;
        }
    }

    /**
     * Zeroes the seek bar and current-time label. It is used when playback stops, and the total
     * time is left as it was.
     */
    private void resetProgressDisplay() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Clearing the flag as well stops a menu created later from starting a stale progress.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshProgressVisible = false;
    }

    /**
     * Brings every control in line with the service. Without a seek bar nothing happens. When the
     * service is unbound or on another list, the controls are disabled and reset to 0:00 and
     * no-track. Otherwise the seek bar range is the duration, the position and total are shown
     * (0:00 for -1), the one-second poll starts while playing, and a new listener forwards user
     * drags.
     */
    private void refreshPlaybackUi() {
        // refresh current position progress display
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return; // no seekBar, this activity has no controls
        }

        if (audioService == null || isServiceOnPlaylist() == false) {
            // no audio service on this playlist, disable playback UI
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());
            // The title is replaced by the service's text only when none is shown yet or it reads
            // no-track, so a status or error message on screen is kept.
            if (trackTitleView == null ||
                    statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                setTrackTitleText(audioService.getNowPlayingText());
            }

            // update seekBar
            int currentPosition = audioService.getCurrentPosition();
            String timeString;
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                timeString = TimeFormatter.format(currentPosition);
            }
            else {
                seekBar.setProgress(0);
                timeString = "0:00";
            }
            setCurrentTimeText(timeString);

            int totalTime = audioService.getDuration();

            if (totalTime != -1) {
                timeString = TimeFormatter.format(totalTime);
            }
            else {
                timeString = "0:00";
            }
            setTotalTimeText(timeString);

            // is audio playing?
            if (audioService.isPlaying()) {
                // yes - update the seekBar after a delay
                seekBar.postDelayed(seekBarUpdater, 1000);
            }

        } else {
            seekBar.setProgress(0);
        }

        // Progress changes made by the code, such as the poll, are ignored. A drag seeks only
        // while the service plays this list, but the label follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // only react to the user dragging
                if (! fromUser) {
                    return;
                }
                if (audioService == null) {
                    return;
                }
                if (isServiceOnPlaylist()) {
                    audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormatter.format(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The play/pause pair follows the service only after the checks above, so a prepared but
        // paused track shows play.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Puts this list into the manager's static slot and starts a SAVE to the same JSON file that
     * loadPlaylist reads. The manager replies with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        // send an intent to the PlaylistManager
        Intent saveIntent = new Intent(
                "com.priritor.wardamusic.Audio546367.PlaylistManager.action.SAVE",
                null, this, Audio546367_PlaylistManager.class);

        saveIntent.putExtra("com.priritor.wardamusic.PlaylistManager.extra.FILENAME",
                "Audio546367_playlist.json");
        Audio546367_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void startBlinking() {
        if (blinker != null) {
            BlinkTimer timer = blinker;
            // The running flag stops repeated calls from stacking ticks, for example when a Paused
            // broadcast follows the service connection's own startBlinking.
            if (!timer.running) {
                timer.handler.postDelayed(timer.task, timer.intervalMillis);
                timer.running = true;
            }
        }
    }

    private void stopBlinking() {
        if (blinker != null) {
            TextView currentTimeText = currentTimeView;
            // While currentTimeView is null nothing happens and running keeps its value. Otherwise
            // pending ticks are removed and the label is left visible.
            if (currentTimeText != null) {
                BlinkTimer timer = blinker;
                timer.handler.removeCallbacks(timer.task);
                timer.running = false;
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public final void onTrackClick(int position) {

        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each item's id carries the row position and its group id carries the action, which
     * onContextItemSelected reads back: 6 is info, 1 ringtone (only with telephony), 2
     * notification, 3 alarm and 4 share. An invalid position adds no items at all.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {

        if (playlist == null || playlist.isValidIndex(position) == false) {
            return;
        }
        // get track item
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled) {
            if (hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String titleString = getString(R.string.Audio546367_activity_title);
        return titleString;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker, passing this activity and the literal
        // "material".
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returning from the write-settings screen. If the permission is now granted and a request is
     * still pending, the storage step follows; otherwise the pending request is dropped. The grant
     * is read from canWriteSettings, and resultCode is not used.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQUEST_GRANT_WRITE_SETTINGS:
                // continue if the permission has been granted
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 &&
                            pendingTrackIndex != -1) {
                        requestSetSoundPermission(
                                pendingPermissionRequest, pendingTrackIndex);
                    }
                }
                else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play always hands this list to the service and starts from the
     * list's cursor, or from 0 without a list. Prev and next go through the service only when it
     * plays this list; otherwise they just move this list's cursor and redraw. Shuffle toggles
     * between its two modes and repeat cycles through three.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();

        if (viewId == R.id.play) {
            // make sure service is ready to play
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0; // beginning
                Intent audioIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                audioIntent.putExtra("com.priritor.wardamusic.extra.TRACK_INDEX", trackIndex);
                audioIntent.putExtra("com.priritor.wardamusic.extra.PLAYER_TYPE", 0);
                startService(audioIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent audioIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(audioIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent audioIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(audioIntent);
            }
        } else if (viewId == R.id.prev) {
            if (isServiceOnPlaylist()) {
                // assume an update intent will be broadcast
                Intent audioIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(audioIntent);
            }
            else if (playlist != null) {
                // With the service on another list, only the cursor and the highlighted row
                // change; nothing starts playing.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isServiceOnPlaylist()) {
                // assume an update intent will be broadcast
                Intent audioIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(audioIntent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            String message;
            Playlist.ShuffleMode newShuffle;
            // The toggle reads the stored mode, not the list, so it stays correct before any list
            // exists.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                newShuffle = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                newShuffle = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(newShuffle, message);
        } else if (viewId == R.id.indicator_repeat) {
            // cycle through the repeat modes
            Playlist.RepeatMode currentMode = getRepeatMode();
            switch (currentMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the row position set in onCreateTrackContextMenu and the group id is the
     * action; an id of -1 goes to the base class. Groups 1 to 3 set sounds, checking
     * write-settings before storage. Group 4 shares, 6 opens the metadata progress dialog, and 11
     * to 19 download, play, pause, stop, reset or delete. A break lands on the final return true,
     * so a known group reports the item as handled even when its checks failed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                // ringtone
                if (ringtoneMenuEnabled) {
                    // Write-settings comes first. The storage step then follows either directly or
                    // from onActivityResult, so both permissions are in place before setAsSound.
                    if (canWriteSettings()) {
                        requestSetSoundPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
                        return true;
                    }
                    else {
                        // activity needs permission to set sound
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
                        return true;
                    }
                }
                break;
            case 2:
                // notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetSoundPermission(PERMISSION_REQUEST_SET_NOTIFICATION, position);
                        return true;
                    }
                    else {
                        // activity needs permission to set sound
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION, position);
                        return true;
                    }
                }
                break;
            case 3:
                // alarm
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetSoundPermission(PERMISSION_REQUEST_SET_ALARM, position);
                        return true;
                    }
                    else {
                        // activity needs permission to set sound
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM, position);
                        return true;
                    }
                }
                break;
            case 4:
                // share
                if (shareMenuEnabled) {
                    Intent shareIntent = null;

                    // A null list or a null item shows an error toast and no share sheet.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                String activityTitle =
                                        ActivityTitles.getTitle(this, activityIndex);
                                nowPlaying = getString(R.string.listening_to, activityTitle);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            case 6:
                // track info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        gettingTrackInfo = trackItem;
                        // onPrepareDialog starts the matching metadata task for gettingTrackInfo
                        // when this dialog is shown.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11:
                // download and play
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable()
                            && !trackItem.type.isLiveStream()) {
                        // The play intent is wrapped in a PendingIntent, so the cache service can
                        // fire it later without this activity. It carries the list id, the manager
                        // prefix, the title and another PendingIntent that reloads the saved list
                        // file.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = trackItem.title;
                        Intent playIntent = new Intent("com.priritor.wardamusic.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.priritor.wardamusic.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.priritor.wardamusic.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.priritor.wardamusic.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.priritor.wardamusic.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio546367_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.priritor.wardamusic.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio546367_PlaylistManager.createLoadIntent(this,
                                "Audio546367_playlist.json");
                        playIntent.putExtra("com.priritor.wardamusic.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent =
                                PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound, the call goes to it directly. Otherwise
                        // the same request goes out as a DOWNLOAD intent with AUTOPLAY set.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(trackItem.uri, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.example.wardamusic.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.example.wardamusic.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.example.wardamusic.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.example.wardamusic.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            case 12:
                // download
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable()
                            && !trackItem.type.isLiveStream()) {
                        // As above, the call goes directly to a bound cache service, or as a
                        // DOWNLOAD intent with AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent(
                                "com.example.wardamusic.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.example.wardamusic.extra.FROM_URI", trackItem.uri);
                        downloadIntent.putExtra("com.example.wardamusic.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            case 13:
                // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        AudioCacheService cacheService = audioCacheService;
                        String trackUri = trackItem.uri;
                        // Only QUEUED or DOWNLOADING items can be cancelled. The cancel intent
                        // goes to FileDownloader with the current time and the open cache file
                        // name.
                        if (cacheService.cacheMap != null && trackUri != null && trackUri.length() > 0) {
                            CacheItem.CacheItemStatus status = cacheService.cacheMap.getStatus(trackUri);
                            if (status == CacheItem.CacheItemStatus.QUEUED
                                    || status == CacheItem.CacheItemStatus.DOWNLOADING) {
                                Intent cancelIntent = new Intent(
                                        "com.example.wardamusic.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.example.wardamusic.extra.FROM_URI", trackUri);
                                cancelIntent.putExtra("com.example.wardamusic.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.example.wardamusic.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFilename);
                                cacheService.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                break;
            // Both groups play the row through playTrack, which also moves this list's cursor.
            case 14:
            case 15:
                // play
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // pause the current track
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                // stop the current track
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                    return true;
                }
                break;
            case 18:
                // restart from the beginning
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getItemUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // delete the downloaded file
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        // Deletion goes to a bound cache service directly, or as a DELETE intent.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(trackItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent(
                                "com.example.wardamusic.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.example.wardamusic.extra.FROM_URI", trackItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the screen. It inflates the controls stub, wires the buttons, sets up the list and
     * finds this class's nav index. It then restores dialog and refresh state, reads AutoPlayTrack
     * and obtains the list. With the manager idle, an expandable list is loaded from its saved
     * file and any other list is built from resources; with the manager busy, only the refresh
     * state is prepared and the manager's broadcast later delivers the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio546367_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own id instead of giving it the stub's id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        ImageButton btnView = (ImageButton) findViewById(R.id.next);
        if (btnView != null) {
            btnView.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // determine the index of this Activity in the nav menu
        if (activityIndex == -1) {
            // For package p, an array entry "X" matches when this class's name equals "p.X". With
            // no match the index stays -1.
            String[] activityNames = getResources().getStringArray(
                    R.array.activity_000_classes);
            int activityCount = activityNames.length;

            String activityName = getClass().getName();
            String currentPackage = getPackageName() + ".";
            int activityNumber = -1;
            for (int i = 0; i < activityCount; i++) {
                String fullActivityName = currentPackage + activityNames[i];
                if (activityName.equals(fullActivityName)) {
                    activityNumber = i;
                    break;
                }
            }
            activityIndex = activityNumber;
        }

        // is track info being shown or fetched?
        boolean trackInfoPending = false;

        // recover state and UI from savedInstanceState
        if (savedInstanceState != null) {
            // A saved GettingTrackInfo also counts as pending, so the load below accepts a saved
            // list of any age while metadata is on its way.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring statusText puts the previous title or error back on screen before any
            // broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            refreshProgressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // Skips issuing a second load or expand while the manager is already loading or expanding
        // for this screen.
        if (Audio546367_PlaylistManager.isLoadingOrExpanding(this) == false) {

            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable) {

                needRefreshAction = true;
                // load the saved playlist; any age is fine while track info is shown
                loadPlaylist(!showingTrackInfo && !trackInfoPending
                        ? DEFAULT_PLAYLIST_MAX_AGE_MSEC : 0L);
            }
            else {
                // A non-expandable list is built synchronously from the four track arrays and
                // bound at once, with no manager round trip.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = "Audio546367/playlist_988311_821325_546367";
                builder.source = Playlist.Builder.Source.RESOURCES;

                Resources res = getResources();
                builder.setTracks(res.getStringArray(R.array.Audio546367_track_files),
                        res.getStringArray(R.array.Audio546367_track_titles),
                        res.getStringArray(R.array.Audio546367_track_descriptions),
                        res.getStringArray(R.array.Audio546367_track_types));

                builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();
                refreshAdapter();
            }
        }
        else {
            // On a fresh start the expandable flag is read here; after recreation it came from the
            // saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already in progress shows the refresh progress now, or defers it until
            // the menu exists.
            if (Audio546367_PlaylistManager.isExpanding(this)) {
                // show "Refresh" action in progress
                updateRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // show ads
        AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch yet, so colors come from the toolbar theme until onToolbarSwatchReady
        // supplies one.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs, each created once per id. The progress dialog cancels a running metadata
     * task when dismissed with back, and the info dialog clears showingTrackInfo on OK or cancel.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {

        switch(id) {
            default:
                return super.onCreateDialog(id);

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return progressDialog;

            case DIALOG_TRACK_INFO:

                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // dialog title
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                AlertDialog infoDialog = builder.create();
                return infoDialog;
        }
    }

    /**
     * Share is forced into the action bar with its icon. The refresh item is kept only when the
     * list is expandable, and it starts its progress if a refresh began before the menu existed.
     * The base class's three-argument overload finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar) {
            MenuItem shareOption = menu.findItem(R.id.share);
            if (shareOption != null) {
                shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareOption.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            // start the refresh progress that was requested before the menu existed
            if (refreshProgressVisible) {
                updateRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // show ads
        AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata task and drops the item and service references before the base class
     * tears down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The share text uses the first source that yields text: the service's now-playing text (plus
     * the URI for web links) when a track is prepared, then the list's current item, then the
     * activity title. Shuffle items leave retval false, so they also reach the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retval = true;
                break;
            case R.id.refresh:
                // Saving first keeps the scroll position, which refreshAdapter restores once the
                // expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                retval = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retval = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retval = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retval = true;
                }
                break;
            case R.id.share:
                String nowPlaying = "";

                if (audioService != null && audioService.isPrepared()) {
                    // service has a track loaded
                    String trackTitle = audioService.getNowPlayingText();
                    // The no-track placeholder is not shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isWebLink()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying = nowPlaying + " ";
                            }
                            nowPlaying = nowPlaying + currentItem.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    String activityTitle = ActivityTitles.getTitle(this, activityIndex);
                    nowPlaying = getString(R.string.listening_to, activityTitle);
                }

                // share this activity
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                retval = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(audioIntent);
                }
                retval = true;
                break;
        }

        if (retval == false) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return retval;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the scroll position, player state and cursor whenever the screen leaves the
        // foreground.
        savePlaybackState();

        activityPaused = false;
    }

    /**
     * Runs every time a managed dialog is shown. For the info dialog, artist, album, year, stream
     * metadata and description each show their heading, divider and text only when non-empty, and
     * the description restores its scroll offset. For the progress dialog it starts the metadata
     * task that fits the item: live metadata for streams, asset metadata for bundled assets and
     * remote metadata for the rest.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty or missing title shows the track_has_no_title string.
                    String trackTitle = trackInfoTitle != null
                            && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title);
                    tv.setText(trackTitle);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // restore scroll position, post to allow layout to complete
                        final ScrollView v = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (v != null) {
                            v.post(new Runnable() {

                                @Override
                                public void run() {
                                    v.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem audioItem = gettingTrackInfo;
                if (audioItem != null) {
                    // A live stream whose URI equals lastBadHtml is not fetched. The dialog opens
                    // at once with ShoutcastInfo.empty(), which shows only the item title.
                    if (audioItem.type.isLiveStream()) {
                        boolean isNewTrackInfo = isNewTrackInfoHtml(audioItem.uri);
                        if (isNewTrackInfo) {
                            gettingTrackInfo = audioItem;
                            // onError posts its UI work to handler, so the progress dialog is
                            // removed and the toast appears on the main thread. onResult goes
                            // through showTrackInfo, which posts as well.
                            TrackInfoCallback callback = new TrackInfoCallback() {

                                @Override
                                public void onError() {
                                    Audio546367.this.trackInfoTask = null;
                                    Audio546367.this.gettingTrackInfo = null;

                                    if (handler != null) {
                                        handler.post(new Runnable() {

                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                Audio546367.this.showToast(getString(
                                                        R.string.error_unable_to_get_track_info,
                                                        audioItem.title));
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onResult(ShoutcastInfo info) {
                                    showTrackInfo(audioItem, info);
                                }
                            };

                            LiveMetadataTask task = new LiveMetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                        return;
                    }

                    gettingTrackInfo = audioItem;
                    TrackInfoCallback callback = new TrackInfoCallback() {

                        @Override
                        public void onError() {
                            Audio546367.this.trackInfoTask = null;
                            Audio546367.this.gettingTrackInfo = null;

                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Audio546367.this.showToast(getString(
                                                R.string.error_unable_to_get_track_info,
                                                audioItem.title));
                                    }
                                });
                            }
                        }

                        @Override
                        public void onResult(ShoutcastInfo info) {
                            showTrackInfo(audioItem, info);
                        }
                    };

                    // The asset path is folder/uri when the list has a folder; for example, folder
                    // "tracks" and uri "a.mp3" give "tracks/a.mp3". openFd throws IOException for
                    // a missing or compressed asset, which leads to the error toast.
                    if (audioItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        trackInfoTask = task;
                        try {
                            String trackUri = audioItem.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            String filePath = folderName != null && !"".equals(folderName)
                                    ? folderName + "/" + trackUri : trackUri;

                            AssetFileDescriptor assetFd = getAssets().openFd(filePath);
                            task.execute(assetFd);
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Audio546367.this.showToast(getString(
                                                R.string.error_unable_to_get_track_info,
                                                audioItem.title));
                                    }
                                });
                            }
                        }
                        return;
                    }

                    // Anything that is neither a live stream nor an asset is fetched from its URI.
                    RemoteMetadataTask task = new RemoteMetadataTask(callback);
                    trackInfoTask = task;
                    task.execute(audioItem.uri);
                } else {
                    // Without an item there is nothing to fetch, so the dialog closes and the
                    // error toast shows "?" as the title.
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {

                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Audio546367.this.showToast(getString(
                                        R.string.error_unable_to_get_track_info, "?"));
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the shuffle and repeat submenu entries that match the stored modes, so the radio
        // groups show the current choice.
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            SubMenu shuffleMenu = subMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                subMenuItem =
                        shuffleMenu.findItem(getShuffleMode() ==
                                Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            SubMenu repeatMenu = subMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int item = R.id.repeat_mode_off;
                switch (mode) {
                    default:
                    case OFF:
                        item = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        item = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        item = R.id.repeat_mode_single;
                        break;
                }
                subMenuItem = repeatMenu.findItem(item);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The result of the storage prompt. A grant finishes the pending set-sound with the stored
     * track index; any result clears the pending fields. Other request codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // handle our set-sound requests
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_SET_ALARM:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // ignore other requests
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable lists, catches up with the manager's last status. EXPANDED starts a fresh
     * expansion and SAVED a reload no older than a day; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resetAds();

            PlaylistStatus needToExpand =
                    Audio546367_PlaylistManager.readStatus(this);
            if (needToExpand == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else
                if (needToExpand == PlaylistStatus.SAVED) {
                    long maxAgeMillisecs = DEFAULT_PLAYLIST_MAX_AGE_MSEC;
                    loadPlaylist(maxAgeMillisecs);
                }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityPaused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match onCreate's reads. The dialog's scroll offset is taken from the live view
     * and written only while the dialog is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle args) {
        super.onSaveInstanceState(args);

        // save state
        if (gettingTrackInfo != null) {
            args.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        args.putString("LastBad7Html", lastBadHtml);
        args.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View target = trackInfoView.findViewById(R.id.scrollview);
            if (target != null) {
                trackInfoScrollY = target.getScrollY();
                args.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        args.putString("TrackInfoTitle", trackInfoTitle);
        args.putString("TrackInfoAlbum", trackInfoAlbum);
        args.putString("TrackInfoArtist", trackInfoArtist);
        args.putString("TrackInfoYear", trackInfoYear);
        args.putString("TrackInfoShoutcast", trackInfoShoutcast);
        args.putString("TrackInfoDescription", trackInfoDescription);

        args.putBoolean("StartProgressWhenActionReady", refreshProgressVisible);
        args.putBoolean("NeedRefreshAction", needRefreshAction);
        args.putBoolean("PlaylistIsExpandable", playlistExpandable);

        args.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service, once per bind request, and the cache service. It registers the
     * three local receivers and refreshes the controls. Each receiver field doubles as the
     * registered flag, so onStop's unregister-and-null lets the next onStart register again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent audioIntent = new Intent("com.priritor.wardamusic.audio.action.START", null, this,
                    AudioService.class);
            // The connection callback, not this bind, hands the list to the service and starts any
            // pending auto-play.
            audioIntent.putExtra("com.priritor.wardamusic.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.example.wardamusic.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.priritor.wardamusic.broadcast.STATE_CHANGED");
            filter.addAction("com.priritor.wardamusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.priritor.wardamusic.broadcast.POSITION_CHANGED");
            filter.addAction("com.priritor.wardamusic.broadcast.TRACK_CHANGED");
            filter.addAction("com.priritor.wardamusic.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.priritor.wardamusic.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.priritor.wardamusic.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.priritor.wardamusic.Audio546367.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.priritor.wardamusic.Audio546367.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.priritor.wardamusic.Audio546367.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.priritor.wardamusic.Audio546367.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.priritor.wardamusic.Audio546367.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver =
                    new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the connection comes up, so the controls first show the disabled no-track
        // state and are refreshed again in onServiceConnected.
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart. It saves an expandable list unless the manager is already saving or
     * expanding, cancels the cache pass, unbinds both services, unregisters the receivers and
     * drops cached views so they are looked up after a restart. The refresh progress is hidden
     * because no expansion broadcast reaches this screen while it is unregistered.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (Audio546367_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylist();
            }
        }

        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * The light swatch, unless -1, paints the controls' background. The dark swatch becomes the
     * active color, and -1 makes applyThemeColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColorLight, int swatchColorDark) {
        if (swatchColorLight != -1) {
            toolbarColor = swatchColorLight;

            LinearLayout infoLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (infoLayout != null) {
                infoLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(swatchColorDark);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
