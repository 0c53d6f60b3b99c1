/*
 * Activity that shows an episode list and coordinates three background parties: the playback
 * service, the download cache service and the playlist manager, each reached through a bound
 * connection or through intents and broadcasts. onStart binds both services and registers four
 * receivers, and onStop saves the playlist, cancels the cache sync, unbinds and unregisters to
 * match. The playlist field can be replaced by the manager's result or by the service's own
 * object, so both then share one current index and state. Track info flows from a context-menu
 * choice through pendingTrackItem, progress dialog 3 and a background task into the trackInfo
 * fields, which info dialog 2 displays. Saving a track as a ringtone passes through write-settings
 * and storage permission steps, carried between callbacks by pendingPermissionRequest and
 * pendingTrackIndex.
 */
package com.valmelio.indo;

import android.Manifest;
import android.app.Dialog;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Lists podcast episodes from a playlist, using AudioService for playback and AudioCacheService
 * for downloads. Podcast16843_PlaylistManager loads or expands the playlist and hands it over
 * through its static getter and setter. This activity's playlist reaches the service only when the
 * service holds no playlist or one with the same tracks. Its track-info callbacks are the classes
 * Podcast16843TrackListener (stream status), TrackInfoListener (tags), ShowTrackInfoTask (no info)
 * and TrackInfoErrorTask (lookup failed).
 */
public class Podcast16843 extends AndromoActivity
        implements View.OnClickListener, EpisodeListAdapter.ItemClickListener, EpisodeListAdapter.ItemContextMenuListener, ActivityCallbacks.ActionCallback, ActivityCallbacks.ActionCallbackExtra {

    /**
     * Static, so the setting applies to every instance of this activity.
     */
    private static boolean downloadMenuEnabled = true;
    /**
     * Shared by every instance. isParentReachable asks it, with the "material" key, whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.NavigationChecker activityHelper = new AndromoActivity.NavigationChecker();

    /**
     * Lowercases the fixed type name and appends a suffix. For example, "Podcast" becomes
     * "podcast", giving "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return ("Podcast").toLowerCase() + "_event";
    }

    private static boolean isLoggingEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return false;
    }

    private static boolean isPlaybackStateRestored() {
        return false;
    }

    /**
     * Fixed at true. The service connection and the autoplay path pass this value to
     * setUpdateCacheStatus on the audio service.
     */
    private static boolean isCacheStatusSyncEnabled() {
        return true;
    }

    // Checks the storage permission before the track is written out as a ringtone, notification or alarm sound
    private void saveWithStoragePermission(int requestCode, int trackIndex) {
        // Request code 1, 2 or 3 selects ringtone, notification or alarm. The same number is the
        // permission request code that onRequestPermissionsResult switches on. The track index is
        // kept in pendingTrackIndex because the permission result arrives in a later callback that
        // carries no track.
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the user has refused before, the rationale dialog comes first. Declining or
            // cancelling it clears both pending fields, so a later result cannot act on a stale
            // track.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code sent is the field
                                        // pendingPermissionRequest, not the method argument. The
                                        // result therefore arrives under whatever the field holds
                                        // when OK is pressed, which is the same value unless
                                        // another request started in between.
                                        ActivityCompat.requestPermissions(Podcast16843.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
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
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // The pending fields stay set here. onRequestPermissionsResult reads them and then
                // clears them.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The permission is already held, so the sound is set at once. The pending request is
            // cleared because no callback will follow.
            switch (requestCode) {
                // Only codes 1, 2 and 3 do anything. Any other code falls through the switch
                // without setting a sound, but the pending fields are still cleared below.
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sends LOAD for the saved json file with the given max age. The manager answers with
     * PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.valmelio.indo.Podcast16843.PlaylistManager.action.LOAD", null, this, Podcast16843_PlaylistManager.class);
        intent.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", "Podcast16843_playlist.json");
        intent.putExtra("com.valmelio.indo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // Sent as a started-service command, so the manager's answer comes back only as a
        // broadcast. PlaylistManagerReceiver handles it only while it is registered, between
        // onStart and onStop. A reply that arrives outside that window is lost, and onRestart asks
        // again.
        startService(intent);
    }

    /**
     * The task and pending track are cleared first, so the fetch is not restarted and
     * onSaveInstanceState no longer saves a pending track. The dialog swap is posted to handler,
     * which was created on the thread that built the activity. It therefore runs on the UI thread,
     * whichever thread calls the listener. Scrolling restarts at 0 for each new track.
     */
    void showTrackInfo(final AudioItem track, final DownloadResult result) {
        // This runs on the caller's thread before anything is posted. A progress-dialog cancel
        // that comes after this point finds no task and leaves the dialog to the posted Runnable.
        clearTrackInfo();
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // removeDialog also discards the saved dialog instance, so the next showDialog
                    // with this id builds a fresh progress dialog through onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyTrackInfo(track, result);
                    refreshTrackInfoViews();
                    showingTrackInfo = true;
                    prepareTrackInfoView();
                    // showDialog triggers onPrepareDialog each time, and it reads the fields just
                    // written by applyTrackInfo and refreshTrackInfoViews.
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    differsFromLastErrorHtml(track.uri);
                }
            });
        }
    }

    /**
     * Fills the fields that onPrepareDialog displays. Artist, album and year are always cleared,
     * so those sections stay hidden.
     */
    private void applyTrackInfo(AudioItem track, DownloadResult result) {
        // The platform line separator joins the title lines and every line of the status block.
        String lineSep = System.getProperty("line.separator");
        // DownloadResult.empty() is compared by reference. With metadata, the stream's song title
        // follows the track title after a blank line, as in "Station", separator, separator,
        // "Song". The status block lists online state, listeners, peak, max and bitrate, one per
        // line.
        if (result != null && result != DownloadResult.empty()) {
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = track.title + lineSep + lineSep + result.getSongTitle();
            } else {
                trackInfoTitle = track.title;
            }
            // online is compared with 0, so any non-zero value counts as online. The
            // current-listeners string receives two numbers, current and unique, and each of the
            // other strings receives one.
            trackInfoShoutcast =
                    (result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSep +
                            getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSep +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep +
                            getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep +
                            getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            // An empty status string makes onPrepareDialog hide the whole stream section: heading,
            // underline and text.
            trackInfoTitle = track.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /** The lookup is over: a new one may start. */
    void clearTrackInfo() {
        trackInfoTask = null;
        // Only the references are dropped. The task itself is not cancelled here.
        pendingTrackItem = null;
    }

    /** New info is shown from its top. */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** The menu follows the finished lookup (the slot Podcast16836 fills with refreshMenuItems). */
    void prepareTrackInfoView() {
        supportInvalidateOptionsMenu();
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument. Back or
     * a touch outside goes to the cancel listener instead, and the negative-button path and the
     * cancel path clear the same pending state.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Tells whether a cached file exists on disk for the given URL.
     */
    private boolean hasCachedFile(String url) {
        // A null service, or a null or empty url, never counts as cached.
        if (audioCacheService == null || url == null || url.length() == 0) return false;
        // The cache service maps the url to a file path. Only the file's existence is tested; its
        // size and content are not checked.
        String filePath = audioCacheService.getPath(url);
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * A null url counts as not different, so no fetch is started for it.
     */
    private boolean differsFromLastErrorHtml(String trackUrl) {
        return trackUrl != null && !trackUrl.equals(lastErrorHtml);
    }

    /**
     * The item whose info is being fetched. It must be set before showDialog(3), because
     * onPrepareDialog for dialog 3 reads it and removes the dialog when it is null.
     * onSaveInstanceState stores it so a recreated activity starts the fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup. It is kept so the progress dialog's cancel listener and onDestroy can
     * stop it, and it is nulled as soon as a result or error is handled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri before a lookup, and an equal uri skips the stream
     * request. It is volatile so a write made on another thread is seen by the UI thread.
     * onSaveInstanceState saves it and onCreate restores it.
     */
    volatile String lastErrorHtml;
    /**
     * True from the moment dialog 2 is shown until its OK button or a cancel. It is saved and
     * restored so the dialog's content is refilled after recreation, and onPrepareDialog fills
     * nothing while it is false.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo strings are the only data onPrepareDialog displays. Every path that opens
     * dialog 2 writes all of them first.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog. It is captured in onSaveInstanceState while the dialog
     * shows and replayed by a post in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Writing a ringtone needs the write-settings grant, which the user can give only on a system
     * settings screen. The pending fields survive that trip. onActivityResult with
     * REQUEST_WRITE_SETTINGS then resumes with the storage permission check.
     */
    private void requestWriteSettingsThenSave(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // This path is reached only when canWriteSettings returns false,
                                // which can happen only from API 23, where this settings action
                                // exists.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens the write-settings page for this app only.
                                intent.setData(Uri.parse("package:com.valmelio.indo"));
                                // The settings screen always returns to onActivityResult under
                                // REQUEST_WRITE_SETTINGS, whatever the user did there, so the
                                // grant is checked again on return.
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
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
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The text is kept in statusText so it survives a configuration change. The title view is
     * looked up lazily, because onStop and playTrack clear it.
     */
    private void showStatusText(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Updates {@link #audioService} so it is playing back music from the given {@link Playlist}.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The new playlist reaches the service only when the service has no playlist yet, or when
        // its playlist has the same tracks. A service playing a different playlist is left
        // untouched by the early return. When the tracks match, the new playlist takes over the
        // service's current index and playback state, so swapping the object does not move
        // playback to another track.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // When the service's playlist equals the playlist field, the index search below is
                // skipped and only the playback state is copied into newPlaylist.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // old playlist and new playlist contain the same items, so keep position in new playlist
                        int oldPosition = servicePlaylist.getCurrentIndex();
                        // The service's own index is used only if it still points at the item the
                        // service is playing. Otherwise the position is looked up in the new
                        // playlist, first by item and then by uri. Example: the service index is
                        // 3, but the playing item sits at index 5 in the new list, so oldPosition
                        // becomes 5.
                        if (oldPosition == -1 || !AudioItem.isSameItem(newPlaylist.getItem(oldPosition), audioService.getCurrentItem())) {
                            AudioItem oldCurrent = audioService.getCurrentItem();
                            if (oldCurrent != null) {
                                // find the position by the current item
                                oldPosition = newPlaylist.indexOf(oldCurrent);
                                if (oldPosition == -1) {
                                    // not found, so find it by url
                                    oldPosition = newPlaylist.indexOfUri(oldCurrent.uri);
                                }
                            } else {
                                oldPosition = -1;
                            }
                        }

                        // A position of -1 means there is no current item, or it was found neither
                        // by item nor by uri. In that case the new playlist keeps whatever current
                        // index it already had.
                        if (newPlaylist.isValidIndex(oldPosition)) {
                            newPlaylist.setCurrentIndex(oldPosition);
                        }
                    } else {
                        // don't copy the new playlist over into the service, because they are not the same
                        return;
                    }
                }

                // This is reached both when the service holds this very playlist and when the two
                // playlists only share the same tracks.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // This is also reached when the service held no playlist at all. newPlaylist then
            // keeps its own index and state.
            audioService.setPlaylist(newPlaylist);
            // 2 is the value this activity always writes, and its play intents send the same
            // number as PLAYER_TYPE.
            audioService.playerType = 2;
        }
    }

    /**
     * Tells whether audio service is playing this activity's playlist.
     */
    private boolean isPlayingPlaylist() {
        // True only when both exist and share the same tracks. onClick and AudioServiceReceiver
        // use it to decide whether to involve the service.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    //
    // View.OnClickListener method
    //

    @Override
    public void onClick(View view) {
        // A null view is treated as id 0 and ignored.
        int id = (view != null ? view.getId() : 0);
        if (id != 0) {
            // Play does not check isPlayingPlaylist. It always replaces the service's playlist
            // with this one, even while another playlist is playing.
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service and starts at the playlist's current
                    // index, or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    // The action string comes from the service instance and the intent names the
                    // service's own class. startService then delivers the command to the running
                    // service.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop are sent whatever playlist the service is playing. There is
                    // no check that it belongs to this activity.
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, previous and next go through the service.
                // Otherwise only the playlist's own current index moves and the list is redrawn;
                // nothing plays.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    // previous only moves the playlist's index. The full redraw lets the list
                    // reflect the new current row.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Podcast16843.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Podcast16843.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves to the next repeat mode: OFF to ONE_TRACK, ONE_TRACK to
                // ALL_TRACKS, ALL_TRACKS to OFF.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : getDefaultRepeatMode()) {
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
    }

    //
    // EpisodeListAdapter.ItemClickListener method
    //

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indexes are ignored. The playlist goes to Podcast16843_PlaylistManager through
        // a static call, and only the index travels in the intent. The intent reaches
        // AdLoader.showInterstitial wrapped in an AdActionRunnable.
        if (trackIndex >= 0) {
            // With FLAG_ACTIVITY_CLEAR_TOP, an episode screen already in the task is brought
            // forward with the screens above it closed, instead of a second one being stacked.
            Intent intent = new Intent(this, Podcast16843_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", trackIndex);
            // hand the playlist to the PlaylistManager before starting the episode activity
            Podcast16843_PlaylistManager.setCurrentPlaylist(playlist);
            // The playlist is handed over before the runnable exists, so it is in place whenever
            // the interstitial path starts the episode screen.
            AdLoader.showInterstitial(this, new AdActionRunnable(this, intent));
        }
    }

    //
    // EpisodeListAdapter.ItemContextMenuListener method
    //

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Positions outside the playlist get no menu. Remote items that can be downloaded and are
        // not on disk yet get download and stream choices. Local, stream-only or already
        // downloaded items get play, pause, stop, rewind and delete choices based on the
        // playlist's playback state.
        if (playlist != null && playlist.isValidIndex(position)) {
            // A null item still gets a menu with a generic title, but it has no track-info entry.
            AudioItem episode = playlist.getItem(position);
            if (episode != null) {
                menu.setHeaderTitle(episode.title);
                // Group 6 is track info, and the item id carries the row position.
                // onContextItemSelected reads both back.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                // add download menu options
                if (episode != null && episode.isDownloadable() && !episode.isLocal() && !audioCacheService.isDownloaded(episode.uri)) {
                    if (downloadMenuEnabled) {
                        CacheItem.CacheState state;
                        // Download is offered only when the item is not queued, downloading,
                        // downloaded or playing. A streaming item still gets plain download, but
                        // not download-and-play.
                        boolean canDownload = audioCacheService != null
                                && (state = audioCacheService.getStatus(episode.uri)) != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (audioCacheService.getStatus(episode.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel is offered during an active download even when downloadMenuEnabled is
                    // false.
                    if (audioCacheService != null && audioCacheService.getStatus(episode.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamState;
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing. A QUEUED item can still be streamed.
                    boolean canStream = audioCacheService != null
                            && (streamState = audioCacheService.getStatus(episode.uri)) != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // Pause, stop and rewind act on the service only when it plays this playlist's
                    // tracks and this row is the current index.
                    boolean isCurrentItemInCurrentPlaylist = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(position);

                    // audioService cannot be null here, because isCurrentItemInCurrentPlaylist is
                    // true only when it is set.
                    if (isCurrentItemInCurrentPlaylist && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentItemInCurrentPlaylist && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(episode.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isCurrentItemInCurrentPlaylist = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(position);
                    // When onServiceConnected adopted the service's playlist object, this state is
                    // the service's own and follows playback.
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    // Play is shown unless this row is the current one and is already playing.
                    if (!isCurrentItemInCurrentPlaylist || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentItemInCurrentPlaylist) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(episode.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only once the cache service reports the file as downloaded.
                    if (episode != null && audioCacheService.isDownloaded(episode.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is added for every valid position, whichever branch ran above.
            if (shareEnabled) {
                // Group 4 is share, and its handler needs a playlist item at this position.
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The service takes this playlist, then receives PLAY with the index. A saved progress of 0 or
     * more is sent as SEEK_TO, so the track resumes where it stopped. Nothing is sent when the
     * adapter has no item at that index or the service is not bound.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The index moves before the checks below, so it changes even when the adapter has no
            // item or the service is not bound.
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem episode = null;
        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            episode = (AudioItem) adapter.getItem(trackIndex);
        }
        if (episode != null && audioService != null) {
            // start playing episode
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUpdateCacheStatus(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", trackIndex);
            // determine if there is a saved playback position, and add that to the intent if so..
            if (audioCacheService != null) {
                int progress = audioCacheService.getProgress(episode.uri);
                if (progress >= 0) {
                    intent.putExtra("com.valmelio.indo.extra.SEEK_TO", progress);
                }
            }
            startService(intent);
            // Clearing the cached title view makes showStatusText look it up again.
            trackTitleView = null;
            // bind only if not already bound
            if (!audioServiceBound) {
                // audioServiceBinding is set before bindService, so startAudioService does not
                // bind a second time while the connection is pending.
                audioServiceBinding = true;
                // Binding is asynchronous. The connection callback arrives later, and the flags
                // above keep a second bind from starting in the meantime.
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Needs mounted external storage, and live streams are refused. On a device with
     * PHONE_TYPE_NONE only the ringtone type is refused. Notification and alarm sounds still go to
     * SetRingtoneService.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        // Storage is checked first, so a missing volume is reported even when the playlist or item
        // is also missing.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // get selected item from specified index
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // The message includes the sound type's name. Only the three RingtoneManager
                    // types reach here, so soundTypeName does not throw.
                    if (item.source.isLive()) {
                        Toast.makeText(Podcast16843.this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // When no TelephonyManager is returned, the device is still treated as a
                        // phone, and a ringtone is allowed.
                        boolean isCellularPhone = true; // assume phone
                        if (telephonyManager != null) {
                            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                                // tablet or some other Wi-Fi-only device
                                isCellularPhone = false;
                            }
                        }

                        if (!isCellularPhone && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Podcast16843.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The whole item travels as a Parcelable extra together with the
                            // playlist folder and the type, so the service does not need this
                            // activity's playlist.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.valmelio.indo.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.valmelio.indo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.valmelio.indo.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Podcast16843.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Podcast16843.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Podcast16843.this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types. Any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * The group id chooses the action and the item id carries the track position, because
     * onCreateItemContextMenu adds every entry as menu.add(group, position, ...). Groups 4 and 11
     * to 19 mirror the entries added there. Any other group, or an item id of -1, is passed to
     * super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;

        // The item id is the row position given in onCreateItemContextMenu. An id of -1 skips all
        // local handling.
        int id = item.getItemId();
        if (id != -1) {
            // Only the default case sets this to false. Every listed group therefore reports
            // handled, even when its guards stopped it from acting.
            boolean handledLocally = true;
            Intent intent = null;
            switch (item.getGroupId()) {
                // Each sound type needs its own allowed flag. When write settings is not yet
                // granted, the request goes through the settings screen first.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            saveWithStoragePermission(1, id);
                        } else {
                            requestWriteSettingsThenSave(1, id);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            saveWithStoragePermission(2, id);
                        } else {
                            requestWriteSettingsThenSave(2, id);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            saveWithStoragePermission(3, id);
                        } else {
                            requestWriteSettingsThenSave(3, id);
                        }
                    }
                    break;
                case 4:
                    // share the selected track
                    if (shareEnabled) {
                        if (playlist != null) {
                            // getItem receives the row position taken from the item id.
                            AudioItem trackToShare = playlist.getItem(id);
                            if (trackToShare != null) {
                                String shareText = describeTrack(trackToShare);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ActivityIds.getName(this, cachedThemeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(Podcast16843.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Podcast16843.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(id);
                        if (item1 != null) {
                            item1.source.isLive();
                            // The pending item is what dialog 3 reads in onPrepareDialog. It must
                            // be set before showDialog, or the progress dialog removes itself
                            // without fetching.
                            pendingTrackItem = item1;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Group 11 downloads the track and requests playback when done. Group 12 only
                // downloads it. With no bound cache service, the same request is sent as a
                // DOWNLOAD intent with the AUTOPLAY extra. AudioCacheServiceReceiver plays a track
                // only when a DOWNLOADED or ALREADY_IN_CACHE broadcast carries AUTOPLAY true. Live
                // streams are never downloaded.
                case 11:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(id);
                        if (item1 != null && item1.isDownloadable() && !item1.source.isLive()) {
                            if (audioCacheService != null) {
                                // The last argument differs from group 12 in the same way the
                                // AUTOPLAY extra differs in the intent path: true here, false
                                // there.
                                audioCacheService.downloadItem(item1.uri,
                                        false, true);
                            } else {
                                // The explicit class lets the DOWNLOAD action reach
                                // AudioCacheService while it is unbound, and startService creates
                                // the service when needed.
                                Intent downloadIntent = new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.valmelio.indo.extra.FROM_URI", item1.uri);
                                downloadIntent.putExtra("com.valmelio.indo.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(id);
                        if (item1 != null && item1.isDownloadable() && !item1.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(item1.uri,
                                        false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.valmelio.indo.extra.FROM_URI", item1.uri);
                                downloadIntent.putExtra("com.valmelio.indo.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item1 = playlist.getItem(id);
                        if (item1 != null) {
                            audioCacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 take the same path through playTrack. Only the menu label
                    // differs.
                    playTrack(id);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(id);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the clicked row is the current item of the playlist
                // the service is playing. A click on any other row does nothing.
                case 16:
                    if (audioService != null && playlist != null &&
                            (playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(id)) {
                        // Pause and stop set the player type and cache-status updates again before
                        // sending, as playTrack does.
                        audioService.playerType = 2;
                        audioService.setUpdateCacheStatus(true);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null &&
                            (playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 2;
                        audioService.setUpdateCacheStatus(true);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // Rewinding the current item seeks the service to 0 and also resets its saved
                // progress. For any other item only the saved progress is reset, and playTrack
                // later sends that progress as SEEK_TO. The list is redrawn only if something was
                // rewound.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean anythingRewound = false;
                        // if the item is the current one, rewind it in the service
                        if ((playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 2;
                            audioService.setUpdateCacheStatus(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                // The saved progress is keyed by the row's uri, which getUri reads
                                // at the same position.
                                audioCacheService.setProgress(playlist.getUri(id), 0);
                            }
                            anythingRewound = true;
                        } else if (audioCacheService != null) {
                            // not the current item, so update the cache service directly
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                            anythingRewound = true;
                        }
                        if (anythingRewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Without a bound cache service, the deletion is sent as a DELETE intent. A later
                // DELETED broadcast shows a toast when the uri belongs to this playlist.
                case 19:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(id);
                        if (item1 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item1.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.valmelio.indo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.valmelio.indo.extra.FROM_URI", item1.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    handledLocally = false;
                    break;
            }
            if (handledLocally) {
                handled = true;
            } else {
                // Groups with no case here, such as 5 or 7, are offered to the base activity.
                handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Share is pinned to the action bar when shareInActionBar is set, and removed otherwise. The
     * refresh item is kept only when needRefreshAction is set. An animation requested before the
     * menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareInActionBar) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // refreshMenuItem is kept so startRefreshAnimation and stopRefreshAnimation can swap
            // its action view later. It is null whenever no refresh item exists.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base activity's three-argument overload finishes the menu, and its result is
        // returned unchanged.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Sets the repeat mode to the given value, stores it in the preferences, and displays
     * a Toast with the given text, if any.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // The mode is applied to the service, the playlist and the preferences. A null or empty
        // text shows no toast. A single Toast is reused, so quick taps replace its text instead of
        // queueing new toasts.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Stored in a fixed named preference file, separate from the activity's getPreferences
        // file that holds the list position.
        SharedPreferences preferences = getSharedPreferences("com.valmelio.indo.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored under the constant's name, for example "ALL_TRACKS".
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                // Created once with empty text and LENGTH_SHORT. Later calls only change its text
                // and show it again.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * While true, the first track starts once both the service and the playlist are available.
     * onServiceConnected and refreshRecyclerAdapter clear it after acting.
     */
    private boolean pendingPlayStart;

    /**
     * Unhandled ids fall through to super. The repeat items report unhandled when there is no
     * playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled starts as true. Every listed case that does not reset it keeps the item from
        // reaching super.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.preferences:
                Intent settingsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(settingsIntent);
                break;
            case R.id.share:
                String shareText = "";
                // While the service is active, the share text uses its now-playing text and the
                // current item's uri. Otherwise the playlist's current item is described. Example:
                // now playing "Song" with uri "s.mp3" gives listening_to("Song") + " s.mp3".
                if (audioService != null && audioService.isPrepared()) {
                    // include now playing text in shared text, if any
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null) {
                        if (shareText.length() > 0) shareText += " "; // add space before track url, if any
                        shareText += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentViewedAudioItem = playlist.getCurrentItem();
                    // The playlist's current item is described like a shared row: the title with
                    // album, artist and date, then the uri.
                    shareText = describeTrack(currentViewedAudioItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ActivityIds.getName(this, cachedThemeId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.refresh:
                // The list position is saved first, so refreshRecyclerAdapter can scroll back to
                // it when the expanded playlist arrives.
                savePreferencesState();

                // Refresh always re-expands from the resources. It does not try the saved json
                // first.
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleOn = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleOff = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                // Opens the episode screen only when the service plays this playlist and it has a
                // current index. onPrepareOptionsMenu hides the item under the same condition.
                if (playlist != null && audioService != null) {
                    boolean isPlayingSelectedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (isPlayingSelectedPlaylist && currentTrackIndex != -1) {
                        Intent episodeIntent = new Intent(this, Podcast16843_Episode.class);
                        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        episodeIntent.putExtra("TRACK_INDEX", currentTrackIndex);
                        // hand the playlist to the PlaylistManager before starting the episode activity
                        Podcast16843_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(episodeIntent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                handled = false;
        }
        // super is consulted only when handled is false, because || stops at a true left side.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Uses the same test as goto_current_track in onOptionsItemSelected. The item is hidden when
     * the playlist or the service is missing.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            if (playlist != null && audioService != null) {
                boolean isPlayingSelectedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                item.setVisible(isPlayingSelectedPlaylist && currentTrackIndex != -1);
            } else {
                item.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Track info and refresh flags are restored before the playlist source is chosen, because the
     * load age depends on whether track info was showing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast16843_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView treats its own size as independent of item changes, so item updates do
        // not relayout the list's bounds.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the theme id has not been looked up yet.
        if (cachedThemeId == -1) {
            cachedThemeId = ActivityIds.getId(this);
        }

        boolean trackInfoRequested;
        if (savedInstanceState != null) {
            // Keys must match onSaveInstanceState. A missing string gives null, a missing boolean
            // gives false, and the scroll offset defaults to 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch and an open info dialog both count as requested, and this decides
            // the playlist's load age below.
            trackInfoRequested = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored text is shown at once in the title view, so an error message
                // survives rotation.
                showStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRequested = false;
        }

        // Every create starts with no pending play request.
        pendingPlayStart = false;

        // While the playlist manager is running, its result arrives through
        // PlaylistManagerReceiver, so no second request is sent. Only the refresh animation is
        // restarted if it is expanding.
        if (!Podcast16843_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable playlist comes from the manager, as a saved json file or a fresh
            // expansion. Otherwise it is built here from the resources.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast16843_track_types, R.array.Podcast16843_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is one day (24 × 60 × 60 × 1000). A max age of 0 is sent instead
                // while track info is open or being fetched.
                loadPlaylist(showingTrackInfo || trackInfoRequested ? 0L : 86400000L);
            } else {
                // build the playlist directly from the resources
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // A fixed playlist is built here directly from the four resource arrays. It uses
                // the same playlist id, modes and episode class as expandPlaylist.
                playlistExpander.playlistId = "Podcast16843/podcast_playlist_543692_341420_16843";
                playlistExpander = playlistExpander.withResources(this,
                        R.array.Podcast16843_track_files,
                        R.array.Podcast16843_track_titles,
                        R.array.Podcast16843_track_descriptions,
                        R.array.Podcast16843_track_types);
                playlistExpander.advanceMode = Playlist.AdvanceMode.MANUAL;
                playlistExpander.shuffleMode = getPlaybackOrder();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.itemClassName = "com.valmelio.indo.Podcast16843_Episode";
                // The adapter is created on first use by refreshRecyclerAdapter, with the cache
                // service still unbound at this point.
                playlist = playlistExpander.build();
                refreshRecyclerAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start both flags are recomputed. After a configuration change they
                // come from the saved bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast16843_track_types, R.array.Podcast16843_track_files);
            }
            if (Podcast16843_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // While this activity is in front, the hardware volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner is placed into contentAdLayout.
        AdLoader.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // displayRotation stays -1 when no default display is returned.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast16843_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Marks that a configuration change is in progress. onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match those read back in onCreate. The scroll offset is read from the dialog
     * only while it is showing; otherwise the last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a pending item is stored. Without one the key is absent, and onCreate reads null.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // StatusText is saved even when null, and onCreate then skips showStatusText.
        outState.putString("StatusText", statusText);
    }

    /**
     * Every bind and receiver registration is guarded by a flag or null check, so onStart never
     * binds or registers twice. Each receiver registered here is unregistered in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a change made in PodcastPreferences applies on return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is bound through startAudioService, which has its own guard. The cache
        // service is guarded inline below.
        startAudioService();
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            // The START action with BIND_AUTO_CREATE creates the cache service if needed.
            // cacheServiceConnection then switches it to this activity's cache file.
            Intent intent = new Intent("com.valmelio.indo.AudioCache.action.START", null, this, AudioCacheService.class);
            this.bindService(intent,
                    cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.valmelio.indo.AudioCache.broadcast.DOWNLOADED");
            filter.addAction(
                    "com.valmelio.indo.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction(
                    "com.valmelio.indo.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction(
                    "com.valmelio.indo.AudioCache.broadcast.DELETED");
            filter.addAction(
                    "com.valmelio.indo.AudioCache.broadcast.LOADED");
            filter.addAction(
                    "com.valmelio.indo.AudioCache.broadcast.CANCELLED");
            filter.addAction(
                    "com.valmelio.indo.AudioCache.broadcast.ERROR");
            // An incoming broadcast matches only if the filter holds all of its categories. Adding
            // DEFAULT lets intents that carry it match, and intents with no category match anyway.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.valmelio.indo.broadcast.STATE_CHANGED");
            filter.addAction(
                    "com.valmelio.indo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                    "com.valmelio.indo.broadcast.POSITION_CHANGED");
            filter.addAction(
                    "com.valmelio.indo.broadcast.TRACK_CHANGED");
            filter.addAction(
                    "com.valmelio.indo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Playback events are filtered again in onReceive by isPlayingPlaylist.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valmelio.indo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valmelio.indo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Playlist replies are caught only while this receiver is registered. A reply sent after
        // onStop is lost, and onRestart asks again.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valmelio.indo.Podcast16843.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valmelio.indo.Podcast16843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valmelio.indo.Podcast16843.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valmelio.indo.Podcast16843.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valmelio.indo.Podcast16843.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * List position and playback state are saved every time the activity pauses.
     * retainedForConfigChange is set in onRetainCustomNonConfigurationInstance and cleared on
     * every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePreferencesState();

        // Clearing on every pause keeps the flag from staying set after a configuration change has
        // finished.
        retainedForConfigChange = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * An expandable playlist is refreshed on return. It is re-expanded if the manager reports
     * EXPANDED, or reloaded with a one-day max age if it reports SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // A non-expandable playlist is built from resources in onCreate and needs no refresh.
        if (playlistExpandable) {
            AdLoader.resetInterstitial();
            // Any other status, such as a job still running, triggers nothing here, and its reply
            // arrives once onStart registers the receiver.
            PlaylistStatus status = Podcast16843_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The playlist is saved unless a save is already running. Receivers are unregistered and
     * services unbound here to match onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Skipped while a save or expansion is running. An expansion already saves through
            // SAVE_AFTER_EXPANDING.
            if (!Podcast16843_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // finish asynctasks
        if (cacheSyncTask != null) {
            // cancel(true) may interrupt the worker thread, and doInBackground also stops at its
            // next isCancelled check.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound) {
            // Both flags reset together, so the next onStart binds again.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        // The adapter's cache is cleared before the cache service is unbound, so the list stops
        // reading from it.
        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSnapshot(null);
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            // As with the audio service, both cache flags reset so onStart rebinds.
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }

        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        // The animation stops with the visible activity. onCreate restarts it when an expansion is
        // still running, and expandPlaylist starts it again.
        stopRefreshAnimation();
    }

    /**
     * Saves the list position and the playback state to the activity's preferences.
     */
    private void savePreferencesState() {
        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that
        // is stored as 0. refreshRecyclerAdapter scrolls back to listIndex. commit writes
        // synchronously.
        if (layoutManager != null) {
            // The first fully visible row is saved, not the first partly visible one.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // The state is stored by constant name. The current index may be -1 when
                        // no track is current.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A running track info task is cancelled. The service reference is dropped, since onStop has
     * already released the binding.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    /**
     * These ids are shared by showDialog, removeDialog, onCreateDialog and onPrepareDialog, so
     * they must stay distinct.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The flow continues to the storage permission step only when the grant is now present and
     * both pending values are set. A refused grant drops the pending request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Both values must be set. A -1 in either means the request was dropped, for
                    // example by the dialog's cancel.
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                        saveWithStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // super receives this request code too, after it has been handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    // request codes used when requesting permissions
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * These must equal the request codes 1, 2 and 3 that onContextItemSelected passes to
     * saveWithStoragePermission.
     */
    private static final int PERMISSION_REQUEST_RINGTONE_WRITE_EXTERNAL_STORAGE = 1;
    /**
     * Notification and alarm use codes 2 and 3, in the same order as groups 2 and 3 of the context
     * menu.
     */
    private static final int PERMISSION_REQUEST_NOTIFICATION_WRITE_EXTERNAL_STORAGE = 2;
    private static final int PERMISSION_REQUEST_ALARM_WRITE_EXTERNAL_STORAGE = 3;

    // reference for pending request that will be completed after a permission has been granted
    private int pendingPermissionRequest = -1;
    /**
     * A value of -1 in either field means there is no pending request.
     */
    private int pendingTrackIndex = -1;

    /**
     * The pending fields are cleared after every result, granted or not, including codes handed to
     * super. Each request is therefore acted on at most once.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Each granted result acts on pendingTrackIndex, which saveWithStoragePermission stored
        // before the request.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE_WRITE_EXTERNAL_STORAGE:
                // An empty grantResults array, as after an interrupted request, counts as a
                // refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION_WRITE_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM_WRITE_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // clear the pending request
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Dialogs are prepared each time they are shown, so every section is refilled from the current
     * fields. A heading, underline and text appear only when that section's text is non-empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_SHOW_TRACK_INFO) {
            // Nothing is filled when the info is not meant to be showing or the view was never
            // inflated, and the dialog keeps the content it already had.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title falls back to track_has_no_title instead of hiding the title
                    // row.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist, album, year, stream status and description follow one pattern. A
                // non-empty text shows heading, underline and text together, and an empty or null
                // one sets all three to GONE.
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistUnderline = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistUnderline != null) artistUnderline.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                    if (artistUnderline != null) artistUnderline.setVisibility(View.GONE);
                    if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumUnderline = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumUnderline != null) albumUnderline.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
                    if (albumUnderline != null) albumUnderline.setVisibility(View.GONE);
                    if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearUnderline = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearUnderline != null) yearUnderline.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                    if (yearUnderline != null) yearUnderline.setVisibility(View.GONE);
                    if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastUnderline = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastUnderline != null) shoutcastUnderline.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastUnderline != null) shoutcastUnderline.setVisibility(View.GONE);
                    if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionUnderline = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionUnderline != null)
                        descriptionUnderline.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout. A scroll made before the
                        // text is laid out would be clamped.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    // trackInfoScrollY is read when the post runs, so the value
                                    // current at that moment is used.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionUnderline != null)
                        descriptionUnderline.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // pendingTrackItem is read once into a final local. The listener and the posted
            // Runnables then keep the same track even if the field is cleared or replaced
            // meanwhile.
            final AudioItem track = pendingTrackItem; // make sure track doesn't change before the task or Runnable can use it
            if (track != null) {
                // Live streams query stream metadata (Podcast16843TrackListener). Assets are read
                // through an asset file descriptor. Any other source is fetched by uri. Both report
                // their tags through Podcast16843TrackInfoListener.
                if (track.source.isLive()) {
                    // A live stream whose uri equals lastErrorHtml skips the request. Only the
                    // title and description are then shown.
                    if (differsFromLastErrorHtml(track.uri)) {
                        this.pendingTrackItem = track;
                        // The listener is bound to this track, so a late result cannot be shown
                        // under another item.
                        final Podcast16843TrackListener callback = new Podcast16843TrackListener(this, track);
                        // The listener remembers a stream whose status failed; the user is told, and
                        // the wait ends.
                        TrackLoader task = new TrackLoader(new TrackInfoTask.Listener() {
                            public void onTrackInfo(DownloadResult result) {
                                callback.onTrackInfo(result);
                            }

                            public void onError(String url, int code) {
                                callback.onError(url, code);
                                // The task and pending item are cleared on the thread that
                                // delivered the error, before the posted Runnable runs on the UI
                                // thread.
                                clearTrackInfo();
                                handler.post(new Podcast16843TrackInfoErrorTask(Podcast16843.this));
                            }
                        });
                        // Stored before execute, so the progress dialog's cancel can reach the
                        // task right away.
                        trackInfoTask = task;
                        task.execute(track.uri);
                    } else {
                        // The info dialog replaces the progress dialog at once, with
                        // DownloadResult.empty in place of stream data.
                        showTrackInfo(track, DownloadResult.empty());
                    }
                } else {
                    this.pendingTrackItem = track;
                    Podcast16843TrackInfoListener listener = new Podcast16843TrackInfoListener(this, track);

                    // Asset tracks are opened below the playlist folder when one is set. For
                    // example, folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3", and with no
                    // folder the uri is used as it is.
                    if (track.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String trackUri = track.uri;
                            // build the path of the file inside the assets
                            String directoryPath = playlist.folder;
                            if (directoryPath != null && !"".equals(directoryPath)) {
                                trackUri = directoryPath + "/" + trackUri;
                            }
                            // openFd throws for a missing asset, and also for an asset stored
                            // compressed, and both lead to the catch below.
                            task.execute(getAssets().openFd(trackUri));
                        } catch (IOException e) {
                            e.printStackTrace();
                            // The failure is finished on a later main-loop pass through a posted
                            // Runnable, after onPrepareDialog has returned.
                            clearTrackInfo();
                            if (handler != null) {
                                handler.post(new Podcast16843ShowTrackInfoTask(this, track));
                            }
                        }
                    } else {
                        // Any other source is read by its uri and reports through the same
                        // listener as the asset path.
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(track.uri);
                    }
                }
            } else {
                // With no pending track, for example after the fetch was cancelled, the progress
                // dialog is removed from a posted Runnable after onPrepareDialog returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Cancelling the progress dialog stops the running task and clears the pending track, so the
     * next onPrepareDialog has nothing to fetch. The info dialog's view is kept in trackInfoView
     * for onPrepareDialog and onSaveInstanceState. Closing that dialog by button or cancel clears
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                // The progress dialog is indeterminate and shows only a spinner until
                // removeDialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // The listener acts only while a task is stored. cancel(true) asks the
                        // task to stop, and removeDialog discards the dialog so the next request
                        // builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is inflated without a parent, and setView attaches it to the dialog.
                // The reference is replaced each time this dialog is created.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or by cancel both clear the flag, so a later save
                                // no longer records a scroll offset.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            default:
                return super.onCreateDialog(id);
        }
    }

    private View trackInfoView;

    private AudioService audioService;
    /**
     * audioServiceBinding stays true from bindService until onStop, and it is not reset on
     * connect. audioServiceBound is set on connect and cleared on disconnect or onStop.
     * retainedForConfigChange is true only between onRetainCustomNonConfigurationInstance and the
     * next onPause.
     */
    private boolean audioServiceBound, audioServiceBinding, retainedForConfigChange;
    /**
     * If the service already holds a non-empty playlist with the same tracks, the activity adopts
     * the service's object, so both share one current index and one state. An empty service is
     * given this activity's playlist. A service with a different non-empty playlist keeps it and
     * nothing is swapped. A play requested through pendingPlayStart starts at track 0 once the
     * service arrives.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service instance, which is read once per
            // connection.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;
            isLoggingEnabled();

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist counts as none, and the service then receives this
                // activity's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // there is already a playlist in the audio service
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setUpdateCacheStatus(isCacheStatusSyncEnabled());
                        isCacheStatusSyncEnabled();
                        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // service is empty, so hand it this activity's playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUpdateCacheStatus(isCacheStatusSyncEnabled());
                }
                isCacheStatusSyncEnabled();
                // A cache sync starts on every audio connection, so the list reflects the
                // service's current item.
                startCacheSync();
                if (pendingPlayStart) {
                    playTrack(0);
                    pendingPlayStart = false;
                }
            }
            // The menu is refreshed so onPrepareOptionsMenu can show goto_current_track now that
            // the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared here. audioService keeps its reference until
            // onDestroy.
            audioServiceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound, cacheServiceBinding;
    /**
     * Loads this activity's cache file. The LOADED broadcast is matched against the same file
     * name. The adapter is given the cache so its rows can show download state.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            // The shared cache service is switched to this activity's file. The LOADED broadcast
            // for that file later triggers a sync and a redraw.
            audioCacheService.switchCache("Podcast16843_cache.dat");
            isCacheStatusSyncEnabled();

            // if audio is playing current playlist, update cache status...
            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist())) {
                // Cache-status updates are switched on only when the service plays this playlist's
                // tracks.
                audioService.setUpdateCacheStatus(true);
            }

            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot(audioCacheService);
            }
            // The sync runs at once against the cache as it is, and again when LOADED arrives.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // cacheList is dropped and the adapter loses its cache reference, so rows stop reading
            // from the disconnected service.
            cacheServiceBound = false;
            cacheList = null;
            isCacheStatusSyncEnabled();

            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // clear the adapter's reference to the cache
                adapter.setCacheSnapshot(null);
            }
        }
    };

    /**
     * Registered in onStart and unregistered in onStop, so cache broadcasts are handled only
     * between those two calls.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheStatusSyncEnabled();
            String action = intent.getAction();
            if ("com.valmelio.indo.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // STATUS_CHANGE redraws the whole list. No uri is read from it.
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.valmelio.indo.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.valmelio.indo.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // play the downloaded item if autoplay was requested
                String uri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
                // A download whose uri is not in this playlist, or that lacks AUTOPLAY true, ends
                // here. A matching one makes the service take this playlist and play that index.
                if (uri != null && uri.length() > 0) {
                    int trackIndex = -1;
                    if (playlist != null) {
                        trackIndex = playlist.indexOfUri(uri);
                    }
                    if (trackIndex != -1 && intent.getBooleanExtra("com.valmelio.indo.extra.AUTOPLAY", false)) {
                        if (audioService != null) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                            audioService.setUpdateCacheStatus(isCacheStatusSyncEnabled());
                        }
                        // The PLAY action is the fixed string rather than getPlayAction, so the
                        // command can be sent before the service is bound.
                        Intent playIntent = new Intent("com.valmelio.indo.audio.action.PLAY", null, Podcast16843.this, AudioService.class);
                        playIntent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
                        startService(playIntent);

                        // Also binds the audio service if it is neither bound nor binding.
                        startAudioService();
                    }
                }
            } else if ("com.valmelio.indo.AudioCache.broadcast.DELETED".equals(action)) {
                // Deleted files are announced only when they belong to this playlist. Other
                // deletions pass silently.
                String uri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        if (playlist.indexOfUri(uri) != -1) {
                            Toast.makeText(Podcast16843.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.valmelio.indo.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.valmelio.indo.extra.FILENAME");
                // Cache loads for any other file name are ignored.
                if (filename != null && filename.equals("Podcast16843_cache.dat")) {
                    // The sync is rerun because the items' states and downloaded flags are now
                    // available.
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.valmelio.indo.AudioCache.broadcast.CANCELLED".equals(action)) {
                // nothing to do
            } else if ("com.valmelio.indo.AudioCache.broadcast.ERROR".equals(action)) {
                // show last error message
                String s = intent.getStringExtra("com.valmelio.indo.extra.ERROR_MESSAGE");
                if (s != null && s.length() > 0) {
                    // An error without a message shows nothing.
                    Toast.makeText(Podcast16843.this, s, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Handles the replies to the LOAD, EXPAND and SAVE requests sent to
     * Podcast16843_PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valmelio.indo.Podcast16843.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // synchronize loaded playlist with now-playing playlist in audioService
                boolean audioServicePlayingPlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat and shuffle are read before the swap and written onto the new playlist,
                // so it carries the activity's current modes.
                Playlist.RepeatMode previousRepeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = getPlaybackOrder();

                // The manager hands its result over through a static field. A null result leaves
                // the current playlist and the service untouched.
                Playlist newPlaylist = Podcast16843_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // restore playback order and repeat mode
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;
                    // When the tracks match, syncServicePlaylist keeps the service's index and
                    // state, and setPlaylist below then installs the new object.
                    syncServicePlaylist(playlist);
                    refreshRecyclerAdapter();
                    // A freshly loaded playlist is saved straight back. The expanded branch below
                    // does not save, because expandPlaylist sends SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (audioServicePlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isPlaybackStateRestored();
                    isLoggingEnabled();
                    isCacheStatusSyncEnabled();
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.valmelio.indo.Podcast16843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // the playlist could not be loaded, so expand it now
                expandPlaylist();
            } else if ("com.valmelio.indo.Podcast16843.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same pre-swap test as for PLAYLIST_LOADED.
                boolean audioServicePlayingPlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode previousRepeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = getPlaybackOrder();

                Playlist newPlaylist = Podcast16843_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // restore playback order and repeat mode
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshRecyclerAdapter();
                    if (audioServicePlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isCacheStatusSyncEnabled();
                    supportInvalidateOptionsMenu();
                }
                // The animation stops even when no playlist was returned.
                stopRefreshAnimation();
            } else if ("com.valmelio.indo.Podcast16843.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // do nothing -- playlist is saved
            } else if ("com.valmelio.indo.Podcast16843.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Without a STATUS extra nothing is done.
                String s = intent.getStringExtra("com.valmelio.indo.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // valueOf throws IllegalArgumentException for any string that names no
                    // PlaylistStatus constant. Only ERROR_EXPANDING is acted on, by stopping the
                    // refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this playlist's tracks, so events
     * from another playlist never touch this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlayingPlaylist is evaluated on every broadcast, so a playlist swap takes effect
            // for the very next event.
            if (isPlayingPlaylist()) {
                if ("com.valmelio.indo.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.valmelio.indo.extra.STATE");
                    intent.getIntExtra("com.valmelio.indo.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.valmelio.indo.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position defaults to 0 when the extra is missing. With no seek bar
                        // the update is dropped.
                        int position = intent.getIntExtra("com.valmelio.indo.extra.SEEK_POSITION", 0);
                        // SeekBar.setProgress clamps values outside 0 to max.
                        seekBar.setProgress(position);
                        String positionText = TimeFormatter.formatTime(position);
                        setCurrentTime(positionText);
                    } else {
                        isLoggingEnabled();
                    }
                } else if ("com.valmelio.indo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    isNowPlayingTextEnabled();
                } else if ("com.valmelio.indo.broadcast.TRACK_CHANGED".equals(action)) {
                    // nothing to do
                } else if ("com.valmelio.indo.broadcast.ERROR".equals(action)) {
                    // show last error message
                    String s = intent.getStringExtra("com.valmelio.indo.extra.ERROR_MESSAGE");
                    // The error replaces the title text and is kept in statusText, so it survives
                    // a configuration change.
                    if (s != null) {
                        // A non-null but empty message still replaces the title text.
                        showStatusText(s);
                    }
                }
            }
        }
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Called from both service connections and from the LOADED broadcast. Each call starts a new
     * task and replaces the stored reference. onStop cancels only the task held at that time.
     */
    private void startCacheSync() {
        // The previous task is not cancelled and may still finish. Only the newest task is kept
        // for onStop.
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) cacheSyncTask.execute();
    }

    private CacheSnapshot cacheList;

    /**
     * Brings the cache status of the playlist's items in line with the files on disk and the audio service.
     */
    final class CacheSyncTask extends AsyncTask {

        public CacheSyncTask() {
        }

        /**
         * Runs off the UI thread and only reads and updates the cache service. The Boolean result
         * tells onPostExecute whether the list needs redrawing. Every loop pass checks
         * isCancelled, so cancel(true) in onStop ends the scan early.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changing = false; // track whether status actually changes, so can refresh list if necessary
            if (playlist != null && audioCacheService != null) {
                // Storage is read once before the loop, so a change during the scan is seen only
                // by the next sync.
                boolean hasExternalStorage = StorageUtils.isExternalStorageAvailable();
                // The flag comes from isAutoDownloadEnabled, and it alone gates the restart of
                // QUEUED downloads below.
                boolean hasNetwork = StorageUtils.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist is playing, the current track is taken as
                    // AudioItem.empty(). isCurrentTrack is only ever used together with
                    // playingPlaylist, so its value has no effect in that case.
                    AudioItem currentTrack = (playingPlaylist) ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    // The size is read once, so items added or removed during the scan are not
                    // seen by this pass.
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);
                            if (audioCacheService.contains(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);

                                // item is flagged as downloaded, but the file does not exist
                                if (cacheItem.downloaded) {
                                    // The file also counts as missing when external storage is
                                    // unavailable, so an unmounted volume clears the downloaded
                                    // flag.
                                    boolean fileExists = (hasExternalStorage && hasCachedFile(uri));
                                    if (!fileExists) {
                                        audioCacheService.setDownloaded(uri, false);
                                        changing = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads restart only when a network is available. Live
                                // streams and local items are never downloaded.
                                if (hasNetwork && state == CacheItem.CacheState.QUEUED) {
                                    // restart queued downloads
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        // Restarted without autoplay, with the same arguments as
                                        // group 12 of the context menu.
                                        audioCacheService.downloadItem(item.uri,
                                                false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark left on any item other than the
                                    // service's current one is reset to STOPPED.
                                    if (!(playingPlaylist && isCurrentTrack)) {
                                        // not the item the service is playing
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changing = true;
                                    }
                                }
                            }
                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. It is left unchanged otherwise.
                            if (playingPlaylist && isCurrentTrack) {
                                // current track, so update it to be PLAYING, STREAMING or PAUSED
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    // A change is reported on every pass while playing, so each
                                    // sync then redraws the list.
                                    changing = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changing = true;
                                }
                            }
                        }
                    }
                } else {
                    // no audio service, so only check the downloaded files
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.contains(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // item is flagged as downloaded, but the file does not exist
                                if (cacheItem.downloaded) {
                                    boolean fileExists = (hasExternalStorage && hasCachedFile(uri));
                                    if (!fileExists) {
                                        audioCacheService.setDownloaded(uri, false);
                                        changing = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Returned boxed because this raw AsyncTask returns Object, and onPostExecute unboxes
            // it.
            return new Boolean(changing);
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * A cancelled task skips the redraw, and so does an unchanged cache.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // A task cancelled by onStop does not touch the views.
            if (isCancelled()) return;

            Boolean changing = (Boolean) result;
            if (changing) {
                if (recyclerView != null) {
                    RecyclerView.Adapter ta = recyclerView.getAdapter();
                    if (ta != null) {
                        ta.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Each receiver field is non-null exactly while it is registered. onStart creates and
     * registers it, and onStop unregisters it and sets it to null.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valmelio.indo.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // ringtone successfully set
            } else if ("com.valmelio.indo.SetRingtoneService.ERROR".equals(action)) {
                // an error occurred
            }
        }
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * The playlist may be replaced by the manager's result or by the service's own object, and it
     * is null until one arrives or the resource build runs, so every reader checks it.
     */
    private Playlist playlist;
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * Created with the thread that builds the activity, the main thread, so posts from task
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Set from the default display in onCreate.
     */
    private int displayRotation = -1;

    /**
     * The adapter is created only once. Later calls hand it the new playlist and, when the cache
     * service is bound, the cache. Each call scrolls back to the saved listIndex, or 0 when none
     * is stored.
     */
    protected void refreshRecyclerAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // The activity acts as item-click and context-menu listener. The cache service may
                // still be null on first creation, and the cache connection supplies it later.
                recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast16843));
            } else {
                EpisodeListAdapter episodeListAdapter = (EpisodeListAdapter) recyclerView.getAdapter();
                if (episodeListAdapter != null) {
                    episodeListAdapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        episodeListAdapter.setCacheSnapshot(audioCacheService);
                    }
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // 0 is used when no position was saved yet.
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // A pending play starts track 0 only when the service is stopped, or paused on another
            // playlist. The flag is cleared either way.
            if (pendingPlayStart && playlist != null && audioService != null) {
                boolean isCurrentlyPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()));
                // A stopped service, or one paused on another playlist, starts track 0. A service
                // that is playing, or paused on this playlist, is left alone.
                if (audioService.isStopped() ||
                        ((audioService.isPaused() && !isCurrentlyPlaying))) {
                    playTrack(0);
                }
                pendingPlayStart = false;
            }
        }
    }

    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;

        if (playbackOrder == null) {
            if (playlist != null) {
                playbackOrder = playlist.shuffleMode;
            } else if (audioService != null) {
                playbackOrder = audioService.getShuffleMode();
            } else {
                playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playbackOrder;
    }

    /**
     * Always OFF.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Decides whether the playlist comes through the manager. It is saved across configuration
     * changes and recomputed on a fresh start.
     */
    private boolean playlistExpandable;

    /**
     * Like showStatusText, the view is looked up lazily and cached until onStop.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private String statusText;

    /**
     * Filled from ActivityIds on the first onCreate and used to name the activity in share text.
     */
    int cachedThemeId = -1;

    /**
     * The manager receives a playlist carrying only the id and settings; the tracks come from the
     * resource array ids in the intent. The same json file name as loadPlaylist and savePlaylist
     * is passed. The refresh animation runs until PLAYLIST_EXPANDED arrives or the status is
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.valmelio.indo.Podcast16843.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast16843_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander =
                new Playlist.PlaylistExpander(this);
        playlistExpander.playlistId = "Podcast16843/podcast_playlist_543692_341420_16843";
        playlistExpander.advanceMode = Playlist.AdvanceMode.MANUAL;
        playlistExpander.shuffleMode = getPlaybackOrder();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.itemClassName = "com.valmelio.indo.Podcast16843_Episode";

        // The manager's static playlist must be set before startService, because the manager reads
        // it when it handles EXPAND. A later setCurrentPlaylist from another path would replace
        // it.
        Podcast16843_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.valmelio.indo.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast16843_track_files);
        intent.putExtra("com.valmelio.indo.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast16843_track_titles);
        intent.putExtra("com.valmelio.indo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast16843_track_descriptions);
        intent.putExtra("com.valmelio.indo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast16843_track_types);

        intent.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", "Podcast16843_playlist.json");
        // The manager saves the expanded result itself, so PLAYLIST_EXPANDED does not call
        // savePlaylist.
        intent.putExtra("com.valmelio.indo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The animation starts at once, or waits in startProgressWhenReady when the menu does not
        // exist yet.
        startRefreshAnimation();
    }

    /**
     * Reposts itself every 1000 ms while the service is playing. A position of -1 shows "0:00".
     * Updates stop once playback stops or the service or seek bar is gone.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // update seek position
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // if still playing, update after 1 sec
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    isLoggingEnabled();
                }
            }
        }
    };

    /**
     * Each tick flips the current time view between visible and invisible. Nothing happens until
     * that view has been looked up.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * It starts false, so the first tick hides the time view and the second shows it.
     */
    private boolean timeBlinkOn = false;

    /**
     * Settings.System.canWrite exists from API 23. Below that the grant is treated as held.
     */
    private boolean canWriteSettings() {
        boolean granted;
        // canWrite is the write-settings check introduced with API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        } else {
            granted = true;
        }
        return granted;
    }

    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Before the menu exists refreshMenuItem is null, so the request is kept in
     * startProgressWhenReady for onCreateOptionsMenu. The flag is also saved across configuration
     * changes.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            // The progress layout replaces the refresh icon until stopRefreshAnimation clears the
            // action view.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred start, even when there is no menu item.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The playlist goes to the manager through the static setter, and only the file name travels
     * in the intent.
     */
    private void savePlaylist() {
        // Uses the same json file name as the LOAD and EXPAND requests.
        Intent intent = new Intent("com.valmelio.indo.Podcast16843.PlaylistManager.action.SAVE", null, this, Podcast16843_PlaylistManager.class);
        intent.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", "Podcast16843_playlist.json");
        Podcast16843_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * audioServiceBinding blocks a second bind while a connection is pending. onStop resets both
     * flags, but only when the service was bound.
     */
    private void startAudioService() {
        // bind to the audio service if not already bound or binding
        if (!audioServiceBound && !audioServiceBinding) {
            // The flag is set before bindService, so a second call made before the connection
            // arrives does nothing.
            audioServiceBinding = true;
            Intent startIntent = new Intent("com.valmelio.indo.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
            bindService(startIntent,
                    audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Passes the "material" key to the shared helper.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        // audio_main must contain the recycler, track_title, time_current and contentAdLayout ids
        // looked up in this activity.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private int toolbarSwatchColor;

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A color of -1 is ignored, so any earlier color is kept.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
        }
    }

    /**
     * shareEnabled controls the share context entry and its handling. shareInActionBar pins the
     * options-menu share item or removes it.
     */
    private boolean shareEnabled = true, shareInActionBar = true;

    /**
     * Builds "Title (Album, Artist, Date) uri", leaving out empty parts, and wraps it in
     * listening_to. Example: title "Ep 1", album "A", no artist or date, uri "ep1.mp3" gives "Ep 1
     * (A) ep1.mp3". Without a title only the uri is used. A null track gives listening_to with an
     * empty string.
     */
    private String describeTrack(AudioItem track) {
        boolean hasTitle, hasAlbum, hasArtist, hasDate;
        String trackInfo = "";
        if (track != null) {
            hasTitle = track.title != null && track.title.length() > 0;
            String album = track.album;
            String artist = track.artist;
            String date = track.pubDate;
            hasAlbum = album != null && album.length() > 0;
            hasArtist = artist != null && artist.length() > 0;
            hasDate = date != null && date.length() > 0;

            // show description for track as "Name (Album, Artist, Date)" if exists
            if (hasTitle) {
                trackInfo = track.title;
                if (hasAlbum || hasArtist || hasDate) {
                    trackInfo += " (";
                    if (hasAlbum) {
                        trackInfo += album;
                        if (hasArtist) {
                            trackInfo += ", " + artist;
                        }
                        if (hasDate) {
                            // Each date path turns the pubDate text into a Date through
                            // DateParser, then formats its milliseconds.
                            java.util.Date javaDate = DateParser.parse(date);
                            // The date is shown abbreviated in the device's locale, without a
                            // time.
                            trackInfo += ", " + DateUtils.formatDateTime(this, javaDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        trackInfo += artist;
                        if (hasDate) {
                            java.util.Date javaDate = DateParser.parse(date);
                            trackInfo += ", " + DateUtils.formatDateTime(this, javaDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        java.util.Date javaDate = DateParser.parse(date);
                        trackInfo += DateUtils.formatDateTime(this, javaDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    trackInfo += ")";
                }
                if (trackInfo.length() > 0) trackInfo += " ";
                trackInfo += track.uri;
            } else if (track.uri != null && track.uri.length() > 0) {
                trackInfo = track.uri;
            }

        }
        String description = getString(R.string.listening_to, trackInfo);
        return description;
    }

    private Toast toast = null;

    private int savedPositionMarker = -536870913;

    private int savedDurationMarker = -536870913;

    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

}
