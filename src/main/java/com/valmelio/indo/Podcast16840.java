/*
 * Shows a podcast episode list in a RecyclerView and connects it to two bound services:
 * AudioService for playback and AudioCacheService for per-episode download and play state. onStart
 * binds both services and registers four broadcast receivers; onStop saves the playlist when it is
 * expandable, cancels the cache sync, unbinds the services and unregisters the receivers. The
 * playlist is either built from resource arrays in onCreate or requested from
 * Podcast16840_PlaylistManager with LOAD or EXPAND intents, and the answer arrives as a broadcast.
 * Each new playlist goes to the adapter and, through syncServicePlaylist, to the audio service.
 * CacheSyncTask checks cache entries against files on disk and against the service's current track
 * whenever a service connects. Context menu groups carry the row index in the item id and map to
 * download, stream, play, pause, stop, rewind, delete, track info, share and ringtone actions.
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
import android.content.res.AssetFileDescriptor;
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
 * Acts as the click listener for the transport buttons and as the row-click and row-context-menu
 * listener that EpisodeListAdapter calls back with a row index.
 */
public class Podcast16840 extends AndromoActivity implements View.OnClickListener, EpisodeListAdapter.ItemClickListener,
        EpisodeListAdapter.ItemContextMenuListener, ActivityCallbacks.ActionCallback, ActivityCallbacks.ActionCallbackExtra {

    /**
     * The list shown on screen. It is replaced when the playlist manager reports a loaded or
     * expanded playlist, and it is swapped for the service's own instance when audioConnection
     * finds that both describe the same playlist, so that current index and playback state are
     * then shared.
     */
    private Playlist playlist;
    private CacheSnapshot cacheList;
    /**
     * Taken from the binder in audioConnection and set to null in onDestroy. Every use checks for
     * null first, because clicks and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when cacheConnection connects. The adapter reads it as its CacheSnapshot to draw
     * download and progress state for each row.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The Bound flag becomes true on connect; the Binding flag becomes true just before
     * bindService. Checking both in onStart keeps a second onStart from binding again while a
     * connection is still on its way. onStop clears both.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
    /**
     * The most recently started sync pass, kept so that onStop can cancel it.
     */
    private CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private int toolbarColor;

    private View trackInfoView;
    /**
     * The track info dialog's contents are held in fields rather than in the dialog.
     * onPrepareDialog redraws from them, and onSaveInstanceState and onCreate carry them across
     * recreation, so a rotated dialog shows the same text and scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. TRACK_INFO_GROUP sets it before showing the progress
     * dialog, onPrepareDialog reads it to start the fetch, and showTrackInfo or a cancel clears
     * it. It is also parcelled into saved state so that onCreate can force a fresh playlist load.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata fetch. The progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's URI by isNewStatusHtml to decide whether a new status fetch is
     * started. It is saved and restored with instance state, and being volatile, any read sees the
     * latest write from any thread.
     */
    volatile String lastStatusHtml;

    /**
     * True when the playlist comes from the playlist manager rather than straight from resources.
     * It decides whether onRestart reloads and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshAdapter call or audio service connection starts track 0 and then
     * clears the flag. onCreate starts it at false.
     */
    private boolean needsPlaybackSync;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item, or null while the options menu is not built or when refresh is removed.
     * startProgressWhenReady remembers a spinner request made before the item existed, so that
     * onCreateOptionsMenu can apply it later; needRefreshAction decides whether the item is kept
     * at all.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * A value of -1 means nothing is pending. These hold the request code and the row index across
     * the rationale dialog, the system write-settings screen and the runtime permission prompt, so
     * that the ringtone action can finish once access is granted.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;

    /**
     * -1 until onCreate looks the id up. It names the activity in share text when no track text is
     * available.
     */
    int themeId = -1;

    boolean showingTrackInfo;
    private static boolean downloadEnabled = true;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackMode streamMode = PlaybackMode.STREAM;
    /**
     * A single Toast that is reused, so repeated repeat-mode taps replace the text shown instead
     * of queueing new toasts.
     */
    private Toast toast = null;
    /**
     * The last text set on the track title view, saved in instance state so it is shown again
     * after recreation.
     */
    private String statusText;

    private int unsetIntA = -536870913;
    private int unsetIntB = -536870913;

    /**
     * The playlist file name is sent to the playlist manager for loading and saving. The cache
     * file name is passed to switchCache, and a LOADED broadcast is acted on only when it carries
     * this same name.
     */
    private static final String playlistFilename = "Podcast16840_playlist.json";
    private static final String cacheFilename = "Podcast16840_cache.dat";

    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * Feature switches read by onContextItemSelected; a group whose switch is false is ignored
     * there.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Toggled on each progressBlinker tick to alternate the elapsed-time view between visible and
     * invisible.
     */
    private boolean progressBlinkVisible = false;

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Request codes passed to ActivityCompat.requestPermissions and matched again in
     * onRequestPermissionsResult. WRITE_SETTINGS_REQUEST is the startActivityForResult code that
     * onActivityResult matches; requestWriteSettingsPermission passes the same value 50 as a
     * literal.
     */
    private static final int RINGTONE_REQUEST = 1;
    private static final int NOTIFICATION_REQUEST = 2;
    private static final int ALARM_REQUEST = 3;
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Context menu group ids. The group picks the action in onContextItemSelected, and the item id
     * carries the row position.
     */
    private static final int RINGTONE_GROUP = 1;
    private static final int NOTIFICATION_GROUP = 2;
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int TRACK_INFO_GROUP = 6;
    private static final int DOWNLOAD_GROUP = 11;
    private static final int DOWNLOAD_ONLY_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_GROUP = 13;
    private static final int STREAM_GROUP = 14;
    private static final int PLAY_GROUP = 15;
    private static final int PAUSE_GROUP = 16;
    private static final int STOP_GROUP = 17;
    private static final int REWIND_GROUP = 18;
    private static final int DELETE_GROUP = 19;

    /**
     * Ids for the legacy showDialog mechanism, which creates each dialog once in onCreateDialog
     * and refills it in onPrepareDialog every time it is shown.
     */
    private static final int LOADING_PROGRESS_DIALOG = 3;
    private static final int TRACK_INFO_DIALOG = 2;

    /**
     * Preference file and key under which setRepeatMode stores the chosen mode's enum name.
     */
    private static final String STREAMING_SETTINGS = "com.valmelio.indo.SoundBoardActivity";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    private static AndromoActivity.NavigationChecker parentNavigator = new AndromoActivity.NavigationChecker();

    /**
     * Builds share text as the title, then a parenthesised list of whichever of album, artist and
     * formatted date are non-empty, then the URI, all wrapped in the listening_to string. For
     * example title "T", album "A", artist "R" and no date give "T (A, R) " followed by the URI.
     * With no title, the URI alone is used; with neither, an empty string goes into the format.
     */
    private String describeTrack(AudioItem item) {
        String description = "";

        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            String album = item.album;
            String artist = item.artist;
            String date = item.pubDate;
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasDate = (date != null) && (date.length() > 0);

            description = item.title;

            // The parentheses are added only when at least one of the three fields is present, and
            // commas are placed only between fields that exist.
            if (hasAlbum || hasArtist || hasDate) {
                description += " (";

                if (hasAlbum) {
                    description += album;
                    if (hasArtist) {
                        description += ", " + artist;
                    }
                    if (hasDate) {
                        // DateParser turns pubDate into a Date, which is shown with the month
                        // abbreviated and without the time.
                        description += ", " + DateUtils.formatDateTime(Podcast16840.this, DateParser.parse(date).getTime(),
                                DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                    }
                } else if (hasArtist) {
                    description += artist;
                    if (hasDate) {
                        description += ", " + DateUtils.formatDateTime(Podcast16840.this, DateParser.parse(date).getTime(),
                                DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                    }
                } else if (hasDate) {
                    description += DateUtils.formatDateTime(Podcast16840.this, DateParser.parse(date).getTime(),
                            DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                }

                description += ")";
            }

            // The title branch always leaves description non-empty, so a space and then the URI
            // are always appended here.
            description = ((description.length() > 0) ? (description + " ") : description) + item.uri;
        } else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
            description = item.uri;
        }

        description = Podcast16840.this.getString(R.string.listening_to, description);

        return description;
    }

    /**
     * True only when the cache service is bound and the file it maps this URI to exists on disk.
     * With no bound service the answer is false.
     */
    private boolean downloadedFileExists(String uri) {
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Background pass that brings cache entries into line with reality. It clears downloaded flags
     * whose files are gone, starts queued auto-downloads, and rewrites play status from the audio
     * service. It returns whether anything changed, so the list is redrawn once at the end instead
     * of once per row.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {}

        @Override
        protected final void onCancelled() {}

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean syncNeeded = false;

            if ((playlist != null) && (audioCacheService != null)) {
                // When external storage is not available, keepDownloads is false, so every entry
                // marked downloaded is treated as missing and unmarked.
                boolean keepDownloads = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isAutoDownloadEnabled();

                // With a bound audio service, play state is reconciled as well; without one, the
                // else branch only checks download flags.
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, rows are compared with an empty
                    // item, so no row counts as the current track.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int nItems = playlist.size();

                    // The isCancelled test on every row lets the cancel in onStop end the pass
                    // part way through the list.
                    for (int i = 0; (i < nItems) && (!isCancelled()); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean sameTrack = item.isSameAs(currentItem);

                            if (audioCacheService.contains(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    boolean fileExists = keepDownloads && downloadedFileExists(uri);

                                    if (!fileExists) {
                                        audioCacheService.setDownloaded(uri, false);
                                        syncNeeded = true;
                                    }
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // With auto-download on, a QUEUED entry starts downloading without
                                // autoplay, but only for downloadable items whose source is not
                                // live.
                                if (autoDownload && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && (!item.source.isLive())) {
                                        audioCacheService.downloadItem(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track in this playlist is reset to
                                    // STOPPED, so only one row can show as active.
                                    if (!isCurrentPlaylist || (!sameTrack)) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        syncNeeded = true;
                                    }
                                }
                            }

                            // The service's current row then receives its real state: STREAMING or
                            // PLAYING while the service plays, PAUSED while paused. A stopped
                            // service leaves the status as it is.
                            if (isCurrentPlaylist) {
                                if (sameTrack) {
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                            syncNeeded = true;
                                        } else {
                                            audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                            syncNeeded = true;
                                        }
                                    } else if (audioService.isPaused()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        syncNeeded = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    int nItems = playlist.size();

                    for (int i = 0; (i < nItems) && (!isCancelled()); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (audioCacheService.contains(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    boolean fileExists = keepDownloads && downloadedFileExists(uri);

                                    if (!fileExists) {
                                        audioCacheService.setDownloaded(uri, false);
                                        syncNeeded = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // AsyncTask is used here without type parameters, so the flag is returned boxed as an
            // Object and unboxed in onPostExecute.
            return new Boolean(syncNeeded);
        }

        @Override
        protected final void onPostExecute(Object syncNeededObj) {
            Boolean syncNeededVal = (Boolean)syncNeededObj;

            // Runs on the main thread. A cancelled pass or a pass that changed nothing leaves the
            // list as it is.
            if ((!isCancelled()) && syncNeededVal.booleanValue() && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts. Status changes redraw the list, finished downloads can
     * autoplay, deletions and errors show toasts, and a LOADED broadcast for this activity's cache
     * starts a new sync pass.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.valmelio.indo.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.valmelio.indo.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.valmelio.indo.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    int index = (playlist != null) ? playlist.indexOfUri(uri) : -1;

                    if ((index != -1) && (intent.getBooleanExtra("com.valmelio.indo.extra.AUTOPLAY", false))) {
                        if (audioService != null) {
                            // The playlist is put on the service before the play intent is sent,
                            // so that TRACK_INDEX refers to this activity's rows.
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                            audioService.setUpdateCacheStatus(true);
                        }

                        // The play intent is sent even when the service is not bound yet;
                        // startAudioService then binds, unless a bind is already in place or on
                        // its way.
                        Intent playIntent = new Intent("com.valmelio.indo.audio.action.PLAY", null, Podcast16840.this, AudioService.class);
                        playIntent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
                        startService(playIntent);
                        startAudioService();
                    }
                }
            } else if ("com.valmelio.indo.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
                // A toast is shown only for URIs that belong to this playlist.
                if ((uri != null) && (uri.length() > 0)) {
                    int index = (playlist != null) ? playlist.indexOfUri(uri) : -1;

                    if (index != -1) {
                        Toast.makeText(Podcast16840.this, R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.valmelio.indo.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.valmelio.indo.extra.FILENAME");

                // Other activities can use their own cache files, so only a load of this
                // activity's file starts a sync pass and a redraw.
                if ((filename != null) && filename.equals(cacheFilename)) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute(new Void[0]);
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.valmelio.indo.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.valmelio.indo.AudioCache.broadcast.ERROR".equals(action)) {
                // The message is shown only when it is non-empty.
                String error = intent.getStringExtra("com.valmelio.indo.extra.ERROR_MESSAGE");

                if ((error != null) && (error.length() > 0)) {
                    Toast.makeText(Podcast16840.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Connection to the cache service. On connect it selects this activity's cache file, gives the
     * adapter the service as its snapshot and starts a sync pass. On disconnect it detaches the
     * adapter.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder indentityBinder) {
            ServiceBinder binder = (ServiceBinder)indentityBinder;

            // The binder holds a reference to the service object itself, which is read here and
            // cast to the service class.
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            audioCacheBound = true;
            // The service is switched to this activity's cache file. Its later LOADED broadcast
            // with this file name triggers a second sync pass in AudioCacheServiceReceiver.
            audioCacheService.switchCache(cacheFilename);

            if (audioService != null) {
                // If the audio service already plays this playlist, it is told to keep cache
                // status up to date for its rows.
                if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setUpdateCacheStatus(true);
                }
            }

            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setCacheSnapshot(audioCacheService);
            }

            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute(new Void[0]);
            }
        }
        // The adapter stops reading download state, so rows no longer reflect the departed
        // service.
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            audioCacheBound = false;
            cacheList = null;

            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setCacheSnapshot((CacheSnapshot) null);
            }
        }
    };

    /**
     * Connection to the audio service. On connect it either hands over this playlist, adopts the
     * service's copy of the same playlist, or leaves a foreign playlist alone; then it starts a
     * sync pass and any pending playback.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder indentityBinder) {
            ServiceBinder binder = (ServiceBinder)indentityBinder;

            audioService = (AudioService)binder.serviceReference.get();
            audioServiceBound = true;

            if ((playlist != null) && (audioService != null)) {
                Playlist current = audioService.getPlaylist();

                // A service with no playlist, or an empty one, takes this activity's playlist as
                // its own.
                if ((current == null) || (current.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUpdateCacheStatus(true);
                } else if (playlist.isSamePlaylist(current)) {
                    playlist = current;
                    audioService.playerType = 2;
                    audioService.setUpdateCacheStatus(true);

                    EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(current);
                    }
                }

                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute(new Void[0]);
                }

                // A start-of-track-0 request made before the service was available is carried out
                // now, once only.
                if (needsPlaybackSync) {
                    playTrack(0);
                    needsPlaybackSync = false;
                }
            }

            // Rebuilds the menu so that goto_current_track's visibility reflects the newly known
            // service.
            supportInvalidateOptionsMenu();
        }
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            audioServiceBound = false;
        }
    };

    /**
     * Reacts to playback broadcasts, but only while the service plays this activity's playlist;
     * broadcasts about another playlist return at once.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isServicePlayingPlaylist()) {
                return;
            }

            if ("com.valmelio.indo.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.valmelio.indo.extra.STATE");
                intent.getIntExtra("com.valmelio.indo.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.valmelio.indo.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the seek bar and the elapsed-time text to the position the service
                // reports. Nothing is updated while seekBar is null.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.valmelio.indo.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);

                    // The time view is found lazily and cached, and it is found again after onStop
                    // clears the cached views.
                    if (timeCurrentView == null) {
                        timeCurrentView = ((TextView)findViewById(R.id.time_current));
                    }

                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter.formatTime(pos));
                    }
                }
            } else if ("com.valmelio.indo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.valmelio.indo.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.valmelio.indo.broadcast.ERROR".equals(action)) {
                // Errors are shown in the track title view, which also keeps the text in
                // statusText for saved state.
                String msg = intent.getStringExtra("com.valmelio.indo.extra.ERROR_MESSAGE");

                if (msg != null) {
                    setStatusText(msg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.valmelio.indo.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.valmelio.indo.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles playlist manager results. A loaded or expanded playlist replaces the current one and
     * is pushed to the service and the adapter; a failed load leads to an expansion; an expansion
     * error ends the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.valmelio.indo.Podcast16840.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because the comparison is with
                // the old playlist. It is also true when the service has no playlist at all.
                boolean wasPlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                // The new playlist gets repeat OFF and the order from currentPlayOrder, which
                // yields SEQUENTIAL.
                Playlist.RepeatMode savedMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedShuffleMode = currentPlayOrder();
                // The manager hands over its result through a static current-playlist slot rather
                // than through the intent.
                Playlist newPlaylist = Podcast16840_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // syncServicePlaylist runs first, so the service keeps its current track when
                    // that track is still in the refreshed list.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    // A playlist that has just been loaded is written back to the playlist file
                    // through the manager.
                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.valmelio.indo.Podcast16840.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no playlist could be loaded, a new expansion is requested, and it also
                // shows the refresh spinner.
                expandPlaylist();
            } else if ("com.valmelio.indo.Podcast16840.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except the save, because expandPlaylist already
                // asks the manager to save after expanding. The refresh spinner is hidden at the
                // end.
                boolean wasPlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode savedMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedShuffleMode = currentPlayOrder();
                Playlist newPlaylist = Podcast16840_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                hideRefreshProgress();
            } else if ("com.valmelio.indo.Podcast16840.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.valmelio.indo.Podcast16840.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.valmelio.indo.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING has an effect here: it ends
                    // the spinner.
                    PlaylistStatus stat = PlaylistStatus.valueOf(status);

                    switch (stat) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the audio service, keeping the service's current track where it still exists.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist current = audioService.getPlaylist();

            // When the service has no playlist, index repair is skipped and the new list is handed
            // over as it is.
            if (current != null) {
                Playlist.isDebugEnabled();
                // Callers assign the playlist field before calling, so this compares the service's
                // list with the new one. Equal lists need no index repair.
                if (!current.isEqualTo(playlist)) {
                    // When the service is playing a different playlist, nothing is handed over,
                    // and the service keeps its own list.
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // First try the service playlist's own index. If the new playlist's item there is
                    // not the one the service is playing, look its current item up in the new
                    // playlist, first by item and then by file URI. For example, if the track
                    // moved from row 4 to row 6 after a refresh, the index becomes 6.
                    int location = current.getCurrentIndex();

                    if ((location == -1) || !AudioItem.isSameItem(newPlaylist.getItem(location), audioService.getCurrentItem())) {
                        AudioItem newTrack = audioService.getCurrentItem();

                        if (newTrack != null) {
                            location = newPlaylist.indexOf(newTrack);
                            if (location == -1) {
                                location = newPlaylist.indexOfUri(newTrack.uri);
                            }
                        } else {
                            location = -1;
                        }
                    }
                    // A location of -1 or one outside the list leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(location)) {
                        newPlaylist.setCurrentIndex(location);
                    }
                }
                // Copies the service's playback state, so rows drawn from this playlist show the
                // real state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * On each tick it shows or hides the elapsed-time view and flips the flag, which makes the
     * time blink.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (progressBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                progressBlinkVisible = !progressBlinkVisible;
            }
        }
    });

    /**
     * A Handler built in a field initializer is tied to the looper of the thread that constructs
     * the activity, the main thread. Fetch callbacks use it to post dialog work there.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service for the position and updates the seek bar and the elapsed-time text. It
     * reposts itself every 1000 ms only while the service is playing, so polling ends by itself on
     * pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);

                        if (timeCurrentView == null) {
                            timeCurrentView = ((TextView) findViewById(R.id.time_current));
                        }

                        if (timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormatter.formatTime(pos));
                        }
                    } else {
                        seekBar.setProgress(pos);

                        if (timeCurrentView == null) {
                            timeCurrentView = ((TextView) findViewById(R.id.time_current));
                        }

                        if (timeCurrentView != null) {
                            timeCurrentView.setText("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Records the pending action, then finishes it at once when storage write access is already
     * granted. Otherwise it asks for access, through a rationale dialog when the system suggests
     * one; onRequestPermissionsResult then finishes the action using pendingPermissionItem.
     */
    private void requestFileSavePermission(int requestCode, int index) {
        pendingPermissionType = requestCode;
        pendingPermissionItem = index;

        int permissionSetting = ContextCompat.checkSelfPermission(Podcast16840.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionSetting != PackageManager.PERMISSION_GRANTED) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(Podcast16840.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (showRationale) {
                showPermissionDialog(Podcast16840.this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType equals requestCode here, so the
                                        // result comes back under the same code the caller chose.
                                        ActivityCompat.requestPermissions(Podcast16840.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, or any other button, drops the pending action so
                                        // that no later result acts on it.
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Podcast16840.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // With access already granted, the request code picks the ringtone type. A code other
            // than the three ringtone codes does nothing, and the pending action is cleared either
            // way.
            switch (requestCode) {
                case RINGTONE_REQUEST:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     * Dismissing the dialog goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the greatest acceptable
     * age in milliseconds; onCreate and onRestart pass 86400000, which is 24 hours. The result
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistIfStale(long maxPlaylistAge) {
        Intent intent = new Intent("com.valmelio.indo.Podcast16840.PlaylistManager.action.LOAD", null,
                Podcast16840.this, Podcast16840_PlaylistManager.class);

        intent.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.valmelio.indo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
        startService(intent);
    }

    /**
     * Fetch listeners may call this off the main thread, so the dialog work is posted to the
     * handler. Task and item are cleared first, so a later cancel of the progress dialog finds no
     * task and does nothing.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Podcast16840.this.removeDialog(LOADING_PROGRESS_DIALOG);
                    final String newline = System.getProperty("line.separator");

                    // The test against DownloadResult.empty() with != compares references. A real
                    // result fills the stream status block from its online flag and its listener
                    // and bitrate counts.
                    if ((result != null) && (result != DownloadResult.empty())) {
                        if (result.getSongTitle().length() > 0) {
                            // A stream that reports a song title gets it appended to the item
                            // title after a blank line.
                            trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast = (result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blank on this path, so onPrepareDialog
                    // hides those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A newly shown dialog starts scrolled to the top; only a restored dialog uses
                    // a saved scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Podcast16840.this.showDialog(TRACK_INFO_DIALOG);

                    isNewStatusHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and to the local playlist, stores it in preferences and
     * shows a toast when a message is given. Menu choices pass null and get no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences settings = getSharedPreferences(STREAMING_SETTINGS, 0);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                // commit writes synchronously on the calling thread; its boolean result is not
                // checked.
                editor.commit();
            }
        }

        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            if ((toastMsg != null) && (toastMsg.length() > 0)) {
                if (toast == null) {
                    toast = Toast.makeText(Podcast16840.this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(toastMsg);
                    toast.show();
                }
            }
        }
    }

    /**
     * True for a non-null URI that differs from lastStatusHtml. While lastStatusHtml is null,
     * every non-null URI counts as new.
     */
    private boolean isNewStatusHtml(String uri) {
        return (uri != null) && !uri.equals(lastStatusHtml);
    }

    /**
     * Explains why access is needed. OK opens the system screen that lets this package modify
     * system settings; returning from it reaches onActivityResult under code 50, which continues
     * with requestFileSavePermission. Cancel clears the pending action.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingPermissionType = requestCode;
        pendingPermissionItem = index;

        showPermissionDialog(Podcast16840.this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.valmelio.indo"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    /**
     * Keeps the text for saved state, then sets it on the track title view, looked up lazily.
     * playTrack clears the cached view, so the next call looks it up again.
     */
    private void setStatusText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Moves the local current index first, then sends a play intent for that row. A saved playback
     * position from the cache resumes playback there. Nothing happens without a bound service or
     * an adapter item at that index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUpdateCacheStatus(true);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, Podcast16840.this,
                    audioService.getClass());
            playIntent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", index);

            if (audioCacheService != null) {
                int progress = audioCacheService.getProgress(item.uri);
                // A progress of 0 or more adds SEEK_TO; a negative value adds nothing.
                if (progress >= 0) {
                    playIntent.putExtra("com.valmelio.indo.extra.SEEK_TO", progress);
                }
            }

            startService(playIntent);
            trackTitleView = null;

            // Binding with the play intent also covers the case where the service was not yet
            // bound when the row was chosen.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that there is a playlist, that the index
     * is valid, that the item is not live and, for ringtones only, that the device has a phone
     * radio. Then it passes item, folder and type to SetRingtoneService. Each failed check shows
     * its own toast.
     */
    private void setAsRingtone(int index, int type) {
        String stateName = Environment.getExternalStorageState();
        boolean mediaAvailable = Environment.MEDIA_MOUNTED.equals(stateName);

        if (mediaAvailable) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(Podcast16840.this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                        // A missing TelephonyManager is treated as GSM, so only a device reporting
                        // PHONE_TYPE_NONE is blocked, and only for the ringtone type.
                        int phoneType = (tm != null) ? tm.getPhoneType() : TelephonyManager.PHONE_TYPE_GSM;
                        boolean canSetRingtone = (phoneType != TelephonyManager.PHONE_TYPE_NONE);

                        if (!canSetRingtone && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(Podcast16840.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(Podcast16840.this, SetRingtoneService.class);
                            intent.putExtra("com.valmelio.indo.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.valmelio.indo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.valmelio.indo.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Podcast16840.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Podcast16840.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Podcast16840.this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();}
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other type throws
     * IllegalArgumentException; the callers here pass only the three handled types.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String typeName;

        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }

    private static String getAnalyticsEvent() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Publishes a playlist built from the id, modes and item class name as the manager's current
     * playlist. Then it starts an EXPAND request that carries the resource array ids and asks for
     * a save afterwards, and shows the refresh spinner. PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status ends the spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.valmelio.indo.Podcast16840.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Podcast16840_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Podcast16840.this);

        expander.playlistId = "Podcast16840/podcast_playlist_543692_341420_16840";
        expander.advanceMode = Playlist.AdvanceMode.MANUAL;
        expander.shuffleMode = currentPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.valmelio.indo.Podcast16840_Episode";
        // The expander here gets no resources, unlike the non-expandable path in onCreate; the
        // resource ids travel in the intent instead.
        Podcast16840_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.valmelio.indo.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast16840_track_files);
        intent.putExtra("com.valmelio.indo.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast16840_track_titles);
        intent.putExtra("com.valmelio.indo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast16840_track_descriptions);
        intent.putExtra("com.valmelio.indo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast16840_track_types);
        intent.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.valmelio.indo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use, with this activity as all three listeners; later calls
     * only give it the new playlist and the cache snapshot. Then it restores the saved scroll row,
     * and it starts track 0 when playback sync is pending.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new EpisodeListAdapter(Podcast16840.this, Podcast16840.this,
                        Podcast16840.this, playlist, audioCacheService,
                        R.layout.podcast_list_row_podcast16840));
            } else {
                EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setCacheSnapshot(audioCacheService);
                    }
                }
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);

            if (settings != null) {
                // listIndex is written by savePositionState; 0 scrolls to the top when nothing was
                // saved.
                int listIndex = settings.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (needsPlaybackSync && (playlist != null) && (audioService != null)) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());

                // Track 0 starts when the service is stopped, or when it is paused on another
                // playlist. A pause on this playlist is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && (!same))) {
                    playTrack(0);
                }

                needsPlaybackSync = false;
            }
        }
    }

    /**
     * Returns SEQUENTIAL: order starts non-null, so the playlist and service fallbacks are
     * skipped.
     */
    private Playlist.ShuffleMode currentPlayOrder() {
        Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;

        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return order;
    }

    /**
     * Stores the first fully visible row, and also the playlist's playback state and current
     * index, in the activity's private preferences. It runs on pause and before a refresh.
     */
    private void savePositionState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();

            // When no row is fully visible, the position is NO_POSITION (-1) and is stored as 0.
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the service holds this same
     * playlist. The transport buttons and AudioServiceReceiver use it.
     */
    private boolean isServicePlayingPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission is granted at install time, so true is
        // returned without asking.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(Podcast16840.this) : true;
    }

    /**
     * Shows the spinner action view at once when the refresh item exists; otherwise the request is
     * saved for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        // Also drops a deferred request, so a menu built later does not start a spinner for work
        // that has finished.
        startProgressWhenReady = false;
    }

    /**
     * The playlist is published as the manager's current playlist before the SAVE request is sent,
     * so the manager writes this list to playlistFilename.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.valmelio.indo.Podcast16840.PlaylistManager.action.SAVE", null, Podcast16840.this,
                Podcast16840_PlaylistManager.class);
        intent.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", playlistFilename);
        Podcast16840_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Binds only when neither bound nor binding, so repeated calls from onStart and broadcasts
     * make at most one connection at a time.
     */
    private void startAudioService() {
        if ((!audioServiceBound) && (!audioServiceBinding)) {
            audioServiceBinding = true;

            Intent intent = new Intent("com.valmelio.indo.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast16840_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * After the system write-settings screen, it goes on to the storage permission step when
     * access is now allowed and an action is pending; otherwise it clears the pending action.
     * Every request code is also passed to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST:
                if (canWriteSettings()) {
                    if ((pendingPermissionType != -1) && (pendingPermissionItem != -1)) {
                        requestFileSavePermission(pendingPermissionType, pendingPermissionItem);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons. Play, pause and stop need a bound service. Previous and next go to the
     * service when it plays this playlist; otherwise they only move the local current row and
     * redraw, without starting playback.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // The service gets this playlist before the play intent, so TRACK_INDEX (0
                        // when there is no playlist) refers to these rows.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;

                        Intent playIntent = new Intent(audioService.getPlayAction(), null,
                                Podcast16840.this, audioService.getClass());
                        playIntent.putExtra("com.valmelio.indo.extra.TRACK_INDEX",
                                (playlist != null) ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
                        startService(playIntent);

                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    if (isServicePlayingPlaylist()) {
                        Intent previousIntent = new Intent(audioService.getPreviousAction(), null, Podcast16840.this,
                                audioService.getClass());
                        startService(previousIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Podcast16840.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isServicePlayingPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, Podcast16840.this,
                                audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Podcast16840.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    String toastMsg;
                    if (currentPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                        toastMsg = Podcast16840.this.getString(R.string.audio_shuffle_is_on);
                    } else {
                        toastMsg = Podcast16840.this.getString(R.string.audio_shuffle_is_off);
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no
                    // playlist the cycle starts from OFF.
                    Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Opens the episode screen for the tapped row. The playlist is published as the manager's
     * current playlist first, so that screen can read it. The intent is handed to AdActionRunnable
     * together with the interstitial request instead of being started here.
     */
    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            Intent intent = new Intent(Podcast16840.this, Podcast16840_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);
            Podcast16840_PlaylistManager.setCurrentPlaylist(playlist);

            AdLoader.showInterstitial(Podcast16840.this,
                    new AdActionRunnable(Podcast16840.this, intent));
        }
    }

    /**
     * Builds the long-press menu for a row, with the position as every item id. Without a cache
     * service only Track info and Share are offered. Downloadable remote files that are not yet
     * downloaded get download, stream and cancel choices; everything else gets play-state choices
     * plus Delete when a file exists.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                boolean isCurrentPlaylist =
                        (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                // A row is "now playing" only when the service holds this playlist and that row is
                // its current index.
                boolean isNowPlaying = isCurrentPlaylist && playlist.isCurrentIndex(position);

                if ((item != null) && (item.isDownloadable()) && (!item.isLocal()) &&
                        (!audioCacheService.isDownloaded(item.uri))) {
                    if (downloadEnabled) {
                        CacheItem.CacheState downloadStatus = audioCacheService.getStatus(item.uri);
                        // Download is offered only when the item is not already queued,
                        // downloading, downloaded or playing.
                        boolean canDownload = (downloadStatus != CacheItem.CacheState.QUEUED)
                                && (downloadStatus != CacheItem.CacheState.DOWNLOADING)
                                && (downloadStatus != CacheItem.CacheState.DOWNLOADED)
                                && (downloadStatus != CacheItem.CacheState.PLAYING);

                        if (canDownload) {
                            // Download-and-play is held back while the item is streaming, leaving
                            // only the plain download.
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(DOWNLOAD_GROUP, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(DOWNLOAD_ONLY_GROUP, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    if (audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(CANCEL_DOWNLOAD_GROUP, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState streamStatus = audioCacheService.getStatus(item.uri);
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = (streamStatus != CacheItem.CacheState.STREAMING)
                            && (streamStatus != CacheItem.CacheState.DOWNLOADING)
                            && (streamStatus != CacheItem.CacheState.DOWNLOADED)
                            && (streamStatus != CacheItem.CacheState.PLAYING);

                    if (canStream) {
                        menu.add(STREAM_GROUP, position, 0, R.string.audio_context_menu_stream);
                    }

                    // isNowPlaying is true only with a non-null service, so audioService is safe
                    // to dereference here.
                    if (isNowPlaying && (audioService.isPlaying())) {
                        menu.add(PAUSE_GROUP, position, 0, R.string.audio_context_menu_pause);
                    }

                    // For the playing row, Rewind needs a positive service position; for other
                    // rows it needs a positive progress saved in the cache.
                    if (isNowPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(STOP_GROUP, position, 0, R.string.audio_context_menu_stop);

                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(REWIND_GROUP, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int progress = audioCacheService.getProgress(item.uri);

                        if (progress > 0) {
                            menu.add(REWIND_GROUP, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // This branch reads the playlist's own playbackState, which matches the
                    // service once audioConnection has adopted the service's instance or
                    // syncServicePlaylist has copied its state.
                    AudioService.PlaybackState state = playlist.playbackState;

                    // Play is offered on every row except the one that is currently playing.
                    if ((!isNowPlaying) || (state != AudioService.PlaybackState.Playing)) {
                        menu.add(PLAY_GROUP, position, 0, R.string.audio_context_menu_play);
                    }

                    if (isNowPlaying) {
                        if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing)) {
                            menu.add(PAUSE_GROUP, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(STOP_GROUP, position, 0, R.string.audio_context_menu_stop);
                        }

                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(REWIND_GROUP, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int progress = audioCacheService.getProgress(item.uri);

                        if (progress > 0) {
                            menu.add(REWIND_GROUP, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    if (item != null) {
                        // Delete appears only when the cache reports the file as downloaded.
                        if (audioCacheService.isDownloaded(item.uri)) {
                            menu.add(DELETE_GROUP, position, 0, R.string.audio_context_menu_delete);
                        }
                    }
                }
            }

            menu.add(TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);

            if (shareEnabled) {
                menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the row position and the group picks the action. An id of -1, or an unknown
     * group, goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int index = item.getItemId();

        if (index != -1) {
            switch (item.getGroupId()) {
                // For the three ringtone groups: when system settings can be written, storage
                // access is requested straight away and the break skips the next step; otherwise
                // the write-settings dialog comes first. A disabled feature does nothing.
                case RINGTONE_GROUP:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestFileSavePermission(RINGTONE_REQUEST, index);
                            break;
                        }
                        requestWriteSettingsPermission(RINGTONE_REQUEST, index);
                    }
                    break;
                case NOTIFICATION_GROUP:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestFileSavePermission(NOTIFICATION_REQUEST, index);
                            break;
                        }
                        requestWriteSettingsPermission(NOTIFICATION_REQUEST, index);
                    }
                    break;
                case ALARM_GROUP:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestFileSavePermission(ALARM_REQUEST, index);
                            break;
                        }
                        requestWriteSettingsPermission(ALARM_REQUEST, index);
                    }
                    break;
                case SHARE_GROUP:
                    if (shareEnabled) {
                        Intent sendIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null) {
                                // Share text comes from describeTrack. The fallback to the
                                // activity's name runs only when that text is empty.
                                String status = describeTrack(audioItem);

                                if (status.length() == 0) {
                                    status = getString(R.string.listening_to, ActivityIds.getName(
                                            this, themeId));
                                }

                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, status);
                                sendIntent.setType("text/plain");
                            } else {
                                Toast.makeText(Podcast16840.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Podcast16840.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case TRACK_INFO_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            audioItem.source.isLive();
                            // The fetch itself is started in onPrepareDialog for the progress
                            // dialog, which reads pendingTrackItem.
                            pendingTrackItem = audioItem;
                            Podcast16840.this.showDialog(LOADING_PROGRESS_DIALOG);
                        }
                    }
                    break;
                case DOWNLOAD_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            // Only downloadable, non-live items are fetched. With a bound cache
                            // service, downloadItem is called with true as its last argument, the
                            // same way the intent path below sets AUTOPLAY true. Without one, a
                            // DOWNLOAD intent starts the service, and its DOWNLOADED broadcast
                            // then starts playback in AudioCacheServiceReceiver.
                            if (audioItem.isDownloadable() && (!audioItem.source.isLive())) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(audioItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.valmelio.indo.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.valmelio.indo.extra.AUTOPLAY", true);
                                    startService(intent);
                                }

                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case DOWNLOAD_ONLY_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && (!audioItem.source.isLive())) {
                                if (audioCacheService != null) {
                                    // Same as DOWNLOAD_GROUP but without autoplay: false as the
                                    // last argument, or AUTOPLAY false.
                                    audioCacheService.downloadItem(audioItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.valmelio.indo.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.valmelio.indo.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case CANCEL_DOWNLOAD_GROUP:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Stream and Play both go through playTrack; the service decides how to obtain the
                // audio.
                case STREAM_GROUP:
                    playTrack(index);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                case PLAY_GROUP:
                    playTrack(index);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                case PAUSE_GROUP:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isCurrentPlaylist =
                                    (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean isNowPlaying = isCurrentPlaylist && playlist.isCurrentIndex(index);

                            // Pause and stop act only when the row is the service's current track
                            // in this playlist; a stale menu for another row does nothing.
                            if (isNowPlaying) {
                                audioService.playerType = 2;
                                audioService.setUpdateCacheStatus(true);

                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                        this, audioService.getClass());

                                startService(pauseIntent);
                            }
                        }
                    }
                    break;
                case STOP_GROUP:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isCurrentPlaylist =
                                    (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean isNowPlaying = isCurrentPlaylist && playlist.isCurrentIndex(index);

                            if (isNowPlaying) {
                                audioService.playerType = 2;
                                audioService.setUpdateCacheStatus(true);

                                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass());

                                startService(stopIntent);
                            }
                        }
                    }
                    break;
                case REWIND_GROUP:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isCurrentPlaylist =
                                    (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean isNowPlaying = isCurrentPlaylist && playlist.isCurrentIndex(index);
                            boolean progressReset;

                            // The playing row is sought to 0 in the service and its saved progress
                            // is reset. Any other row only has its saved progress reset, which
                            // needs the cache service. The list redraws whenever a reset happened.
                            if (isNowPlaying) {
                                audioService.playerType = 2;
                                audioService.setUpdateCacheStatus(true);
                                audioService.seekTo(0);

                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(index), 0);
                                }
                                progressReset = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                                progressReset = true;
                            } else {
                                progressReset = false;
                            }

                            if (progressReset)  {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                case DELETE_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            // Bound: the file is deleted directly; otherwise a DELETE intent is
                            // sent. Either way, the DELETED broadcast then shows the toast.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.valmelio.indo.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.valmelio.indo.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Sets up the list, restores the saved dialog and spinner state, then picks the playlist
     * source. When the manager is not already loading, an expandable playlist is requested from
     * the file and any other playlist is built from resource arrays now. When it is loading, the
     * activity waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast16840_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = ActivityIds.getId(this);
        }

        boolean stateBox = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState.
            lastStatusHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // stateBox is true when a track info fetch was in progress when the state was saved.
            stateBox |= pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsPlaybackSync = false;

        if (!Podcast16840_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(Podcast16840.this,
                    R.array.Podcast16840_track_types, R.array.Podcast16840_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Restoring a track info dialog or fetch passes a maximum age of 0 instead of
                // 86400000 ms, which is 24 hours.
                long maxPlaylistAge = (showingTrackInfo || stateBox) ? 0 : 86400000;
                loadPlaylistIfStale(maxPlaylistAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once, without involving the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Podcast16840/podcast_playlist_543692_341420_16840";
                expander = expander.withResources(this, R.array.Podcast16840_track_files,
                        R.array.Podcast16840_track_titles, R.array.Podcast16840_track_descriptions,
                        R.array.Podcast16840_track_types);

                expander.advanceMode = Playlist.AdvanceMode.MANUAL;
                expander.shuffleMode = currentPlayOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName = "com.valmelio.indo.Podcast16840_Episode";

                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start while the manager is busy, expandability is still worked out so
            // that the refresh action is kept; a running expansion shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Podcast16840.this,
                        R.array.Podcast16840_track_types, R.array.Podcast16840_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast16840_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * The framework calls this once per id and reuses the dialog afterwards. The track info view
     * is kept in a field so that onPrepareDialog can fill it. OK and cancel both clear
     * showingTrackInfo, so the dialog is not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        final Dialog dialog;

        switch (dialogId) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(Podcast16840.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(Podcast16840.this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case LOADING_PROGRESS_DIALOG:
                final ProgressDialog progress = new ProgressDialog(Podcast16840.this);
                dialog = progress;
                progress.setMessage(Podcast16840.this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running fetch and removes the
                        // dialog, so the next request creates it again; with no task the cancel
                        // only closes it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            Podcast16840.this.removeDialog(LOADING_PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    /**
     * The share item becomes an always-visible action with its icon, or is removed when disabled.
     * The refresh item is kept only when needRefreshAction is set, and a spinner that was
     * requested earlier is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled) {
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
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Stops any metadata fetch and drops the service reference. Unbinding has already happened in
     * onStop.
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
     * Handles the toolbar and overflow items. Anything not handled here (handled false) falls
     * through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.preferences:
                Intent settings = new Intent(Podcast16840.this, PodcastPreferences.class);
                startActivity(settings);
                break;
            case R.id.share:
                String status = "";

                // A prepared service supplies text: the now-playing title wrapped in listening_to,
                // unless it is the no-track text, followed by the current item's URI. For example
                // title "X" gives listening_to("X"), a space and the URI. Otherwise the local
                // current item is described.
                if ((audioService != null) && (audioService.isPrepared())) {
                    String title = audioService.getNowPlayingText();

                    if ((title != null) && (title.length() > 0) &&
                            (!title.equals(getString(R.string.no_track)))) {
                        status = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (status.length() > 0) {
                            status += " ";
                        }
                        status += item2.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    status = describeTrack(playlist.getCurrentItem());
                }

                if (status.length() == 0) {
                    status = getString(R.string.listening_to, ActivityIds.getName(
                            this, themeId));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, status);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshAdapter can return to
                // it once PLAYLIST_EXPANDED arrives.
                savePositionState();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat items count as handled only when a playlist exists; otherwise they
                // fall through to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                // The episode screen opens only when the service plays this playlist and there is
                // a current index; otherwise a toast explains that there is no current track.
                boolean isCurrentPlaylist = (playlist != null) && (audioService != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist());
                int index = (playlist != null) ? playlist.getCurrentIndex() : -1;

                if (isCurrentPlaylist && (index != -1)) {
                    Intent intent = new Intent(Podcast16840.this, Podcast16840_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", index);
                    Podcast16840_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                } else {
                    Toast.makeText(Podcast16840.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position every time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePositionState();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For track info, each section's heading, rule and text are shown
     * when its field has text and hidden otherwise. For the progress dialog, the fetch for
     * pendingTrackItem is started here, and its listener later calls showTrackInfo or posts an
     * error task.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == TRACK_INFO_DIALOG) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (titleView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = (View) trackInfoView.findViewById(R.id.artist_heading);
                View rule = (View) trackInfoView.findViewById(R.id.artist_line);
                TextView data = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (data != null) {
                        data.setText(trackInfoArtist);
                        data.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (data != null) {
                        data.setVisibility(View.GONE);
                    }
                }

                heading = (View) trackInfoView.findViewById(R.id.album_heading);
                rule = (View) trackInfoView.findViewById(R.id.album_line);
                data = (TextView)trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (data != null) {
                        data.setText(trackInfoAlbum);
                        data.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (data != null) {
                        data.setVisibility(View.GONE);
                    }
                }

                heading = (View) trackInfoView.findViewById(R.id.year_heading);
                rule = (View) trackInfoView.findViewById(R.id.year_line);
                data = (TextView)trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (data != null) {
                        data.setText(trackInfoYear);
                        data.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (data != null) {
                        data.setVisibility(View.GONE);
                    }
                }

                heading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                rule = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                data = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (data != null) {
                        data.setText(trackInfoShoutcast);
                        data.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (data != null) {
                        data.setVisibility(View.GONE);
                    }
                }

                heading = (View) trackInfoView.findViewById(R.id.description_heading);
                rule = (View) trackInfoView.findViewById(R.id.description_line);
                data = (TextView)trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (data != null) {
                        data.setText(trackInfoDescription);
                        data.setVisibility(View.VISIBLE);

                        // The scroll is posted, so it runs after the dialog has laid out its
                        // content; scrolling before layout would have no height to scroll.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (data != null) {
                        data.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == LOADING_PROGRESS_DIALOG) {
            if (pendingTrackItem != null) {
                if (pendingTrackItem.source.isLive()) {
                    final AudioItem item = pendingTrackItem;

                    // For a live item, a fetch starts only when isNewStatusHtml says the URI is
                    // new; otherwise the dialog opens at once with an empty result and no stream
                    // status.
                    if (isNewStatusHtml(item.uri)) {
                        pendingTrackItem = item;
                        final Podcast16840TrackListener callback = new Podcast16840TrackListener(this, item);
                        // Podcast16840TrackListener remembers a stream whose status failed; the
                        // user is told, and the wait ends.
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(final DownloadResult result) {
                                callback.onTrackInfo(result);
                            }

                            @Override
                            public void onError(final String url, final int code) {
                                callback.onError(url, code);
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                handler.post(new Podcast16840TrackInfoErrorTask(Podcast16840.this));
                            }
                        };
                        TrackLoader task = new TrackLoader(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    final AudioItem item = pendingTrackItem;

                    pendingTrackItem = item;
                    Podcast16840TrackInfoListener listener = new Podcast16840TrackInfoListener(this, item);

                    // Asset items are read through an AssetFileDescriptor; every other item is
                    // fetched by URI with MetadataFetchTask.
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;

                        try {
                            String audioFolder = playlist.folder;
                            // The path is the playlist folder plus "/" plus the URI when the
                            // folder is non-empty, for example "audio" and "ep1.mp3" give
                            // "audio/ep1.mp3"; otherwise the URI alone.
                            AssetFileDescriptor file = getAssets().openFd((audioFolder != null) && (!"".equals(audioFolder)) ?
                                    (audioFolder + "/" + item.uri) : item.uri);
                            task.execute(new AssetFileDescriptor[] { file });
                        } catch (IOException exception) {
                            exception.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Podcast16840ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            } else {
                // With no pending item, for example after recreation with no fetch saved, the
                // progress dialog is removed by a posted task, which runs after this call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Podcast16840.this.removeDialog(LOADING_PROGRESS_DIALOG);
                        }
                    });
                }
            }
        }
    }

    /**
     * goto_current_track is visible only when the service plays this playlist and it has a current
     * index; this matches the check in onOptionsItemSelected.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);

        if (item != null) {
            boolean isCurrentPlaylist = (playlist != null) && (audioService != null) &&
                    playlist.isSamePlaylist(audioService.getPlaylist());
            int index = (playlist != null) ? playlist.getCurrentIndex() : -1;

            if (isCurrentPlaylist && (index != -1)) {
                item.setVisible(true);
            } else {
                item.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A grant finishes the pending ringtone action for the stored row. A denial does nothing. The
     * pending action is cleared in every case, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * On return to an expandable playlist, the interstitial is reset. If the manager's last status
     * is EXPANDED the playlist is expanded again; if it is SAVED the file is reloaded when older
     * than 24 hours. Other statuses start nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.resetInterstitial();
            PlaylistStatus status = Podcast16840_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000);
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
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The dialog's scroll offset is read from the live
     * view only while the dialog is showing; otherwise the last stored value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        bundle.putString("LastBad7Html", lastStatusHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Reads the play mode, binds the audio and cache services, and registers the four receivers.
     * Each receiver is registered only while its field is null, and onStop unregisters it and
     * nulls the field, so registrations never pile up.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode= PodcastPreferences.getDefaultPlayMode(Podcast16840.this);
        startAudioService();

        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent intent = new Intent("com.valmelio.indo.AudioCache.action.START", null, Podcast16840.this, AudioCacheService.class);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioCacheServiceReceiver == null) {
            // The cache receiver listens for seven cache actions. The matching branches live in
            // AudioCacheServiceReceiver.onReceive.
            IntentFilter broadcastFilter = new IntentFilter("com.valmelio.indo.AudioCache.broadcast.DOWNLOADED");

            broadcastFilter.addAction("com.valmelio.indo.AudioCache.broadcast.STATUS_CHANGE");
            broadcastFilter.addAction("com.valmelio.indo.AudioCache.broadcast.ALREADY_IN_CACHE");
            broadcastFilter.addAction("com.valmelio.indo.AudioCache.broadcast.DELETED");
            broadcastFilter.addAction("com.valmelio.indo.AudioCache.broadcast.LOADED");
            broadcastFilter.addAction("com.valmelio.indo.AudioCache.broadcast.CANCELLED");
            broadcastFilter.addAction("com.valmelio.indo.AudioCache.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();

            if (audioCacheServiceReceiver != null) {
                registerReceiver(audioCacheServiceReceiver, broadcastFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.valmelio.indo.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.valmelio.indo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.valmelio.indo.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.valmelio.indo.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.valmelio.indo.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valmelio.indo.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.valmelio.indo.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valmelio.indo.Podcast16840.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.valmelio.indo.Podcast16840.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.valmelio.indo.Podcast16840.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.valmelio.indo.Podcast16840.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.valmelio.indo.Podcast16840.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, and cancels the sync
     * pass. It unbinds the audio service, detaches the cache snapshot from the adapter before
     * unbinding the cache service, unregisters every receiver and drops cached views. The spinner
     * is hidden, since the activity gets no broadcast to hide it while stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Podcast16840_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        // The adapter is cut off from the cache service before the unbind, so rows drawn while
        // stopped do not read from a service that is going away.
        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            adapter.setCacheSnapshot((CacheSnapshot) null);
        }

        if (audioCacheBound) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
        }

        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Keeps the swatch color from the toolbar callback; -1 leaves the previous color in place.
     */
    @Override
    protected void onToolbarSwatchReady(int actionBarColor, int position) {
        if (actionBarColor != -1) {
            toolbarColor = actionBarColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
