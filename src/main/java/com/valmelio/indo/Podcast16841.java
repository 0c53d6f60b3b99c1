package com.valmelio.indo;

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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

public class Podcast16841 extends AndromoActivity implements View.OnClickListener, EpisodeListAdapter.ItemClickListener,
        EpisodeListAdapter.ItemContextMenuListener, ActivityCallbacks.ActionCallback, ActivityCallbacks.ActionCallbackExtra {
    /**
     * Static, so it is shared by every instance of this activity; onCreateItemContextMenu offers
     * the two download entries only while it is true.
     */
    private static boolean downloadsEnabled = true;
    /**
     * One checker shared by all instances; isParentReachable asks it whether the parent screen can
     * be navigated to.
     */
    private static AndromoActivity.NavigationChecker navigationChecker = new AndromoActivity.NavigationChecker();
    /**
     * Set from the binder in audioConnection and cleared only in onDestroy; almost every playback
     * path checks it for null first, because the bind completes asynchronously after onStart.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBindRequested is set before bindService and cacheBound once the connection arrives, so
     * a second onStart before the callback does not bind twice; onStop resets both.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * Each receiver field doubles as its registration flag: onStart registers it only while it is
     * null, and onStop unregisters it and sets it back to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The most recently started sync task; onStop cancels the task held here so its loop stops at
     * the next item.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text for track-info dialog 2: showTrackInfo fills them,
     * onPrepareDialog copies them into the views, and onSaveInstanceState and onCreate carry them
     * across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; context-menu group 6 sets it before showDialog(3), and
     * it is saved as the "GettingTrackInfo" parcelable so a fetch can restart after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch; the progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a live item's uri by isNewHtml to decide whether a network fetch is needed;
     * volatile so a write from any thread is seen by the next read.
     */
    volatile String lastHtml;
    /**
     * True when the playlist comes through the playlist manager; it decides whether onStop saves
     * the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private boolean pendingRefresh;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, or null when the menu has not been built yet or refresh was
     * removed; showRefreshProgress and hideRefreshProgress swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress that arrived before the menu existed;
     * onCreateOptionsMenu applies it once refreshMenuItem is found.
     */
    private boolean refreshPending;
    /**
     * Whether the refresh item stays in the options menu; set when the playlist is expandable,
     * since only then can it be reloaded.
     */
    private boolean refreshNeeded;
    /**
     * True while track-info dialog 2 should be up; the dialog's OK and cancel listeners clear it,
     * and it is saved so the dialog's content survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * The playlist the list shows; it is replaced by the service's own instance when the same
     * playlist is already loaded there, and by the manager's result on load or expand broadcasts.
     */
    private Playlist playlist;
    private CacheSnapshot cacheSnapshot;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * The last text put in the track title view, kept so onSaveInstanceState can save it and
     * onCreate can put it back.
     */
    private String statusText;
    /**
     * Stays -1 until onCreate resolves it through ActivityIds.getId; the share paths use it to
     * name the app when there is no track text.
     */
    int appId;
    /**
     * pendingRequestCode and pendingTrackIndex describe the ringtone request waiting on a
     * permission dialog, with -1 meaning none; codes 1, 2 and 3 map to ringtone types 1, 2 and 4
     * when the request completes.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    private PlaybackMode playerType;
    /**
     * A single Toast reused by setRepeatMode, so quick repeated taps replace the visible text
     * instead of stacking several toasts.
     */
    private Toast busyMsg;
    private int sentinelW;
    private int sentinelX;
    /**
     * Same requested/bound pair as for the cache service: audioBindRequested blocks a second
     * bindService while the first is pending, and onStop clears both.
     */
    private boolean audioBound;
    private boolean audioBindRequested;
    /**
     * These three flags gate the ringtone, notification-sound and alarm-sound requests in
     * onContextItemSelected groups 1 to 3.
     */
    private boolean ringtoneAllowed;
    private boolean notificationSoundAllowed;
    private boolean alarmSoundAllowed;
    /**
     * shareEnabled gates the share context-menu entry and its handler; shareInMenu decides whether
     * the share action stays in the options menu.
     */
    private boolean shareEnabled;
    private boolean shareInMenu;
    /**
     * Flipped on every run of the blink timer; the view is set from the old value first, so
     * starting from false the first run hides the time and the next shows it.
     */
    private boolean blinkVisible;
    /**
     * Created on the thread that constructs the activity; background fetch callbacks post through
     * it so dialog work runs on that thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation;
    /**
     * Receives the audio service once bindService completes and reconciles this activity's
     * playlist with the one the service already holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder whose serviceReference yields the service instance,
            // which lets the activity call it directly rather than through intents.
            Podcast16841.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Podcast16841.this.audioBound = true;
            // Three cases: the service holds the same non-empty playlist, so the service's
            // instance is adopted here; the service holds nothing, so ours is handed over; or it
            // holds a different non-empty playlist, which is left playing untouched.
            if (Podcast16841.this.playlist != null && Podcast16841.this.audioService != null) {
                Playlist servicePlaylist = Podcast16841.this.audioService.getPlaylist();
                // Adopting the service's instance means activity, adapter and service share one
                // object, so the current index and playback state seen here match what is playing.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Podcast16841.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Podcast16841.this.playlist = servicePlaylist;
                        Podcast16841.this.audioService.playerType = 2;
                        Podcast16841.this.audioService.setUpdateCacheStatus(true);
                        EpisodeListAdapter adapter = (EpisodeListAdapter) Podcast16841.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced by this one so transport
                    // controls have something to act on.
                    Podcast16841.this.audioService.setPlaylist(Podcast16841.this.playlist);
                    Podcast16841.this.audioService.playerType = 2;
                    Podcast16841.this.audioService.setUpdateCacheStatus(true);
                }
                // Runs after either branch so cache statuses reflect the item the service is now
                // known to be on.
                Podcast16841.this.startCacheSync();
                if (Podcast16841.this.pendingRefresh) {
                    Podcast16841.this.playTrack(0);
                    Podcast16841.this.pendingRefresh = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu can show the go-to-current-track
            // item now that the service is known.
            Podcast16841.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioBindRequested stays set, so startAudioService
            // does not bind again until onStop clears both flags.
            Podcast16841.this.audioBound = false;
        }
    };
    /**
     * Receives the cache service, points it at this activity's cache file and gives the adapter
     * access to its state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Podcast16841.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Podcast16841.this.cacheBound = true;
            // The cache file must be switched before the adapter and the sync task read from the
            // service; the same file name is matched by the LOADED branch of
            // AudioCacheServiceReceiver.
            Podcast16841.this.cacheService.switchCache("Podcast16841_cache.dat");
            // The audio service is told to update cache status only when it is playing this
            // activity's playlist.
            if (Podcast16841.this.audioService != null && Podcast16841.this.playlist != null
                    && Podcast16841.this.playlist.isSamePlaylist(Podcast16841.this.audioService.getPlaylist())) {
                Podcast16841.this.audioService.setUpdateCacheStatus(true);
            }
            // The cache service itself is passed as the adapter's cache snapshot, so rows read
            // live status from it.
            EpisodeListAdapter adapter = (EpisodeListAdapter) Podcast16841.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot(Podcast16841.this.cacheService);
            }
            Podcast16841.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The snapshot is dropped from the adapter so rows stop querying a service that is
            // gone.
            Podcast16841.this.cacheBound = false;
            Podcast16841.this.cacheSnapshot = null;
            EpisodeListAdapter adapter = (EpisodeListAdapter) Podcast16841.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot((CacheSnapshot) null);
            }
        }
    };
    /**
     * Toggles the current-time view between visible and invisible on each run, producing a blink
     * while the timer drives it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Podcast16841.this.timeCurrentView != null) {
                // Does nothing while the time view has not been looked up yet.
                if (Podcast16841.this.blinkVisible) {
                    Podcast16841.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Podcast16841.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }

                Podcast16841.this.blinkVisible = !Podcast16841.this.blinkVisible;
            }

        }
    });
    /**
     * Updates the seek bar and the elapsed-time text from the audio service, then reposts itself
     * one second later while playback continues.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast16841.this.audioService != null) {
                if (Podcast16841.this.seekBar != null) {
                    int position = Podcast16841.this.audioService.getPosition();
                    // -1 means the service has no position; the bar is still given the value and
                    // the time text falls back to "0:00".
                    if (position != -1) {
                        Podcast16841.this.seekBar.setProgress(position);
                        Podcast16841.this.setTimeText(formatTime(position));
                    } else {
                        Podcast16841.this.seekBar.setProgress(position);
                        Podcast16841.this.setTimeText("0:00");
                    }
                    // The loop ends on its own once the service stops playing, and also once
                    // onStop clears seekBar, because every run checks it first.
                    if (Podcast16841.this.audioService.isPlaying()) {
                        Podcast16841.this.seekBar.postDelayed(Podcast16841.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * -1 marks "none" for the app id and the pending permission request; the share options start
     * enabled and every ringtone permission flag starts off.
     */
    public Podcast16841() {
        this.appId = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlaybackMode.STREAM;
        this.busyMsg = null;
        this.sentinelW = -536870913;
        this.sentinelX = -536870913;
        this.audioBound = false;
        this.audioBindRequested = false;
        this.ringtoneAllowed = false;
        this.notificationSoundAllowed = false;
        this.alarmSoundAllowed = false;
        this.shareEnabled = true;
        this.shareInMenu = true;
        this.blinkVisible = false;
        this.lastRotation = -1;
    }

    /**
     * Builds the share text for one item as the listening_to string wrapped around the title, an
     * optional parenthesised detail list and the item uri. Example: title "Ep 1", artist "Ann", no
     * album or date, uri "a.mp3" gives listening_to applied to "Ep 1 (Ann) a.mp3". With no title
     * the uri alone is used, and with neither, an empty label.
     */
    private String formatTrackLabel(AudioItem item) {
        String label;
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.pubDate;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses appear only when at least one of artist, album or date is present,
                // and ", " goes only between parts that exist, in the fixed order artist, album,
                // date.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            // The publication date is parsed by DateParser and rendered through
                            // DateUtils.formatDateTime with a fixed set of flags, so its
                            // appearance follows the device locale.
                            details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), 524304);
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), 524304);
                        }
                    } else if (hasYear) {
                        details = details + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), 524304);
                    }
                    title = details + ")";
                }
                // The title is non-empty on this branch, so a space always separates it from the
                // uri.
                label = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                // Items without a title fall back to their uri, and to an empty label when the uri
                // is missing too.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                } else {
                    label = "";
                }
            }
        } else {
            label = "";
        }

        // Even an empty label is passed through the listening_to template rather than returned
        // bare.
        return this.getString(R.string.listening_to, label);
    }

    /**
     * Carries a ringtone request past the storage permission: it records the request first so the
     * dialog callbacks and onRequestPermissionsResult know which track and type to act on, then
     * asks for permission or acts at once if it is already granted.
     */
    private void requestStorageAccess(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // A non-zero result from checkSelfPermission means the permission is not granted.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // which is Android's button constant: -2 is the negative (Cancel) button
                        // and clears the request, -1 is the positive (OK) button and starts the
                        // system permission request under the stored request code.
                        switch (which) {
                            case -2:
                                Podcast16841.this.pendingRequestCode = -1;
                                Podcast16841.this.pendingTrackIndex = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Podcast16841.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Podcast16841.this.pendingRequestCode);
                                break;
                            default:
                                Podcast16841.this.pendingRequestCode = -1;
                                Podcast16841.this.pendingTrackIndex = -1;
                                break;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Podcast16841.this.pendingRequestCode = -1;
                        Podcast16841.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // With no rationale due, the system dialog is shown directly; its answer arrives
                // in onRequestPermissionsResult with this request code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Request codes map to ringtone types as 1 to 1, 2 to 2 and 3 to 4, matching the names
            // in ringtoneTypeName.
            switch (requestCode) {
                case 1:
                    this.setAsRingtone(trackIndex, 1);
                    break;
                case 2:
                    this.setAsRingtone(trackIndex, 2);
                    break;
                case 3:
                    this.setAsRingtone(trackIndex, 4);
                    break;
                default:
                    break;
            }

            // The pending request is cleared even for an unknown code, so no stale request
            // survives.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing how old a saved
     * copy may be; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.valmelio.indo.Podcast16841.PlaylistManager.action.LOAD", (Uri) null, this, Podcast16841_PlaylistManager.class);
        intent.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", "Podcast16841_playlist.json");
        // Callers pass 86400000 ms, which is one day, or 0 from onCreate when a track-info dialog
        // was open or being fetched before recreation.
        intent.putExtra("com.valmelio.indo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Receives a fetch result, which may arrive off the UI thread, and shows track-info dialog 2
     * with the item's title, description and any stream statistics.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult info) {
        // The task and pending item are cleared immediately so that a save happening before the
        // posted runnable runs does not record a finished request.
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            // All dialog and field work is posted to the handler so it runs on the activity's
            // thread whatever thread delivered the result.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown so only one
                    // of the two is on screen.
                    Podcast16841.this.removeDialog(3);
                    // The check is by reference, so only the instance returned by
                    // DownloadResult.empty() counts as no info. Null or empty info shows the title
                    // alone and no stream statistics.
                    if (info != null && info != DownloadResult.empty()) {
                        // Uses the platform's line separator so the title and statistics split
                        // into separate lines.
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            Podcast16841.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            Podcast16841.this.trackInfoTitle = item.title;
                        }

                        // Builds one multi-line block: an online or offline line chosen by whether
                        // info.online is non-zero, then lines for current and unique listeners,
                        // peak, maximum and bitrate.
                        Podcast16841.this.trackInfoShoutcast =
                                (info.online != 0 ?
                                        Podcast16841.this.getString(R.string.metadata_status_online) :
                                        Podcast16841.this.getString(R.string.metadata_status_offline)) +
                                        lineSeparator + Podcast16841.this.getString(R.string.metadata_current_listeners, new Object[]{info.currentListeners, info.uniqueListeners}) +
                                        lineSeparator + Podcast16841.this.getString(R.string.metadata_peak_listeners, new Object[]{info.peakListeners}) +
                                        lineSeparator + Podcast16841.this.getString(R.string.metadata_max_listeners, new Object[]{info.maxListeners}) +
                                        lineSeparator + Podcast16841.this.getString(R.string.metadata_bitrate, new Object[]{info.bitrate});
                    } else {
                        Podcast16841.this.trackInfoTitle = item.title;
                        Podcast16841.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those rows for
                    // this dialog.
                    Podcast16841.this.trackInfoArtist = "";
                    Podcast16841.this.trackInfoAlbum = "";
                    Podcast16841.this.trackInfoYear = "";
                    Podcast16841.this.trackInfoDescription = item.description;
                    Podcast16841.this.trackInfoScrollY = 0;
                    Podcast16841.this.showingTrackInfo = true;
                    Podcast16841.this.showDialog(2);
                    Podcast16841.this.isNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * Applies a repeat mode to the audio service and the local playlist, stores its name under
     * "REPEAT_MODE" in a shared preferences file, and shows the message when one is given; the
     * options-menu callers pass null and so show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        // commit writes synchronously, so the mode is on disk before this method returns.
        SharedPreferences preferences = this.getSharedPreferences("com.valmelio.indo.SoundBoardActivity", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
            // The Toast is created once with empty text and its text is replaced on each use.
            if (this.busyMsg == null) {
                this.busyMsg = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.busyMsg != null) {
                this.busyMsg.setText(message);
                this.busyMsg.show();
            }
        }

    }

    /**
     * The same click listener serves both OK and Cancel, so it must tell them apart by its which
     * argument; the cancel listener covers dismissal by back or by touching outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * False when the cache service is not bound or the uri is null or empty; otherwise it checks
     * whether a file exists at the path the cache service maps the uri to.
     */
    private boolean isCachedFilePresent(String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getPath(uri)).exists();
    }

    /**
     * True for any non-null string that differs from lastHtml, and so for every non-null string
     * while lastHtml is still null; onPrepareDialog uses it to decide whether a live item needs a
     * fresh fetch.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastHtml);
    }

    /**
     * Delegates position-to-text formatting to TimeFormatter so the seek-bar paths share one
     * format.
     */
    private static String formatTime(int position) {
        return TimeFormatter.formatTime(position);
    }

    /**
     * First link of the ringtone chain when the app may not yet modify system settings: it records
     * the request and asks for confirmation before sending the user to the system screen.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Podcast16841.this.pendingRequestCode = -1;
                        Podcast16841.this.pendingTrackIndex = -1;
                        break;
                    case -1:
                        // Opens the system page that lets this app's package modify system
                        // settings; the answer returns to onActivityResult under request code 50,
                        // which then continues with requestStorageAccess.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.valmelio.indo"));
                        Podcast16841.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Podcast16841.this.pendingRequestCode = -1;
                        Podcast16841.this.pendingTrackIndex = -1;
                        break;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Podcast16841.this.pendingRequestCode = -1;
                Podcast16841.this.pendingTrackIndex = -1;
            }
        });
    }

    // Brings a freshly loaded playlist in line with the track the audio service is playing.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist; when the service has no playlist
        // the new one is handed over directly.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // A debug check runs before the comparison below.
                Playlist.isDebugEnabled();
                // Callers assign newPlaylist to this.playlist first, so this compares the
                // service's playlist with the new one; when they are equal the index is trusted
                // and only the playback state is copied.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    // A different playlist in the service is left alone: the method returns
                    // without handing the new playlist to the service.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when the new playlist still has the service's
                    // current item at that index; otherwise the item is searched for, first as an
                    // item and then by uri.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Example: the service is on index 3 playing episode X, and the reloaded list
                    // has a new episode at the top, so X is now at 4; getItem(3) no longer
                    // matches, indexOf finds 4, and the current index becomes 4. If X is gone the
                    // index stays -1 and is not applied.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the playback state lets the list show the playing or paused marker on
                // the right row.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Reached unless the service holds a different playlist; the new playlist is handed
            // over in every other case.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Sets the track title text and remembers it for instance state; the view lookup is cached,
     * and playTrack clears the cache so the next call finds the view again.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Starts playback of one track: it moves the playlist's current index, hands the playlist to
     * the audio service and sends it a play intent with the track index and any saved resume
     * position.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        // The item is read from the adapter rather than from the playlist; with no adapter or no
        // service, only the current index changes.
        EpisodeListAdapter adapter = (EpisodeListAdapter) this.recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        } else {
            item = null;
        }

        // Both an item and a bound service are needed, since the play action and the service class
        // both come from the service instance.
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setUpdateCacheStatus(true);
            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
            intent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", index);
            // When the cache service has a stored position of 0 or more for this uri, it is sent
            // as SEEK_TO so playback resumes there; a negative value adds no seek extra.
            if (this.cacheService != null) {
                int progress = this.cacheService.getProgress(item.uri);
                if (progress >= 0) {
                    intent.putExtra("com.valmelio.indo.extra.SEEK_TO", progress);
                }
            }

            this.startService(intent);
            this.trackTitleView = null;
            // Binding with the same intent gets a service reference when none is bound yet;
            // startService above keeps the service running beyond the binding.
            if (!this.audioBound) {
                this.audioBindRequested = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

    }

    /**
     * Hands one playlist item to SetRingtoneService as a ringtone, notification or alarm sound
     * after checking, in order: external storage is mounted, a playlist exists, the index is
     * valid, the item is not a live stream, and, for ringtones, the device has a phone. Each
     * failed check shows its own toast.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
                        // hasPhone is false only when a TelephonyManager exists and reports phone
                        // type 0, which is Android's value for no phone; without a
                        // TelephonyManager the device is treated as having one.
                        boolean hasPhone = !(telephonyManager != null && telephonyManager.getPhoneType() == 0);

                        // Example: a tablet with no phone radio is refused type 1, the ringtone,
                        // while types 2 and 4 still go ahead.
                        if (!hasPhone && ringtoneType == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.valmelio.indo.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.valmelio.indo.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.valmelio.indo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            this.startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Maps ringtone types 1, 2 and 4 to their display names for messages; any other value throws
     * IllegalArgumentException, and the callers shown pass only those three.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case 1:
                name = this.getString(R.string.ringtone);
                break;
            case 2:
                name = this.getString(R.string.notification_sound);
                break;
            case 4:
                name = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Lowercases the activity type, giving "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast16841_activity_title);
    }

    /**
     * Builds the context menu for one row; each item's group id is the action code later read by
     * onContextItemSelected, and its item id is the row index. Nothing is added when there is no
     * playlist or the index is invalid.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without a bound cache service only track info and share are offered, because every
            // playback and download entry depends on cache state.
            if (this.cacheService != null) {
                // This branch covers downloadable remote items not yet downloaded; the other
                // branch covers local, non-downloadable and downloaded items.
                if (item != null && item.isDownloadable() && !item.isLocal() && !this.cacheService.isDownloaded(item.uri)) {
                    if (downloadsEnabled) {
                        CacheItem.CacheState state;
                        // Download is offered only when the item is not queued, downloading,
                        // downloaded or playing; "download and play" is also hidden while the item
                        // is streaming.
                        boolean canDownload = this.cacheService != null
                                && (state = this.cacheService.getStatus(item.uri)) != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;

                        if (canDownload) {
                            if (this.cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel appears only while a download is running.
                    if (this.cacheService != null && this.cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState streamState;
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing. Example: a queued item shows stream but not download.
                    boolean canStream = this.cacheService != null
                            && (streamState = this.cacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;

                    if (canStream) {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }

                    // An item counts as current only when the service holds this playlist and this
                    // index is its current one.
                    boolean isCurrent = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(index);

                    if (isCurrent && this.audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop appears for a current item that is playing or paused, and rewind joins
                    // it once the position is past 0.
                    if (isCurrent && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.cacheService.getProgress(item.uri) > 0) {
                        // A non-current item can still be rewound when the cache holds a saved
                        // position for it.
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isCurrent = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(index);

                    // This branch reads the state copied into the playlist rather than asking the
                    // service; play is offered unless this is the current item and it is Playing.
                    AudioService.PlaybackState state = this.playlist.playbackState;
                    // Pause is added for Playing or Preparing, and stop for any state except
                    // Stopped.
                    if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrent) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }

                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }

                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only for items whose file the cache service reports as
                    // downloaded.
                    if (item != null && this.cacheService.isDownloaded(item.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Track info is offered for every valid row, and share as well while sharing is
            // enabled.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);

            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Request code 50 comes back from the system write-settings screen; once permission is
     * granted, a waiting request continues to the storage permission step, and otherwise it is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not consulted: canWriteSettings is asked directly, since that
        // screen's result does not show whether the user granted access.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestStorageAccess(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the on-screen transport buttons and the repeat indicator.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the playlist to the service and starts the current index, or index 0
                // when there is no playlist.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    Intent intent =
                            new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service holds this playlist, previous and next go to the service;
                // otherwise only the local cursor moves and the list is redrawn so the highlight
                // follows.
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (this.getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    this.getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    this.getString(R.string.audio_shuffle_is_off);
                }

            } else if (id == R.id.indicator_repeat) {
                // A missing repeat mode counts as OFF; each tap cycles OFF to ONE_TRACK to
                // ALL_TRACKS and back to OFF, with a toast naming the new mode.
                Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null
                        ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }

        }
    }

    /**
     * Runs the action chosen in the context menu: the group id picks the action built by
     * onCreateItemContextMenu and the item id carries the row index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent shareIntent = null;
        int itemId = menuItem.getItemId();
        boolean handled;
        // An item id of -1 carries no row, so the choice goes to the superclass; handled groups
        // return true and unknown groups return the superclass's answer.
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    // Ringtone requests ask for write-settings access first when it is missing;
                    // onActivityResult then resumes with the storage permission step.
                    if (this.ringtoneAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestStorageAccess(1, itemId);
                        } else {
                            this.requestWriteSettings(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationSoundAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestStorageAccess(2, itemId);
                        } else {
                            this.requestWriteSettings(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmSoundAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestStorageAccess(3, itemId);
                        } else {
                            this.requestWriteSettings(3, itemId);
                        }
                    }
                    break;
                case 4:
                    // Share sends plain text through an ACTION_SEND chooser, built from the item
                    // label, or from the app name when the label is empty.
                    if (this.shareEnabled) {
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                String label = this.formatTrackLabel(item);
                                String text = label.length() == 0
                                        ? this.getString(R.string.listening_to, ActivityIds.getName(this, this.appId)) : label;
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                // Stores the item and shows progress dialog 3; that dialog's onPrepareDialog
                // starts the actual fetch.
                case 6:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            item.source.isLive();
                            this.pendingTrackItem = item;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Group 11 downloads and then plays, group 12 only downloads; live streams and
                // non-downloadable items are skipped.
                case 11:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.source.isLive()) {
                            if (this.cacheService != null) {
                                // With the cache service bound the download starts directly; the
                                // boolean arguments differ only in the last one, which matches the
                                // autoplay flag of the intent path below.
                                this.cacheService.downloadItem(item.uri, false, true);
                            } else {
                                // Without a bound service the download goes by intent; the later
                                // DOWNLOADED broadcast carries the AUTOPLAY extra that
                                // AudioCacheServiceReceiver uses to start playback.
                                Intent intent = new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valmelio.indo.extra.FROM_URI", item.uri);
                                intent.putExtra("com.valmelio.indo.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }

                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.source.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.downloadItem(item.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valmelio.indo.extra.FROM_URI", item.uri);
                                intent.putExtra("com.valmelio.indo.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case 14:
                    // Stream and play both go through playTrack, which resumes from any saved
                    // position.
                    this.playTrack(itemId);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrack(itemId);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the current item of the playlist the
                // service holds, so a stale menu cannot pause some other track.
                case 16:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 2;
                        this.audioService.setUpdateCacheStatus(true);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 2;
                        this.audioService.setUpdateCacheStatus(true);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                // Rewind seeks the service to 0 for the current item, and for any row resets the
                // stored position to 0 when the cache service is bound; the list redraws only if
                // something was reset.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean rewound;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 2;
                            this.audioService.setUpdateCacheStatus(true);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                            }
                            rewound = true;
                        } else if (this.cacheService != null) {
                            // A non-current item has no player position to reset, so only its
                            // stored progress is cleared.
                            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                            rewound = true;
                        } else {
                            rewound = false;
                        }

                        if (rewound) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Delete goes to the bound cache service or, when unbound, by intent; either way a
                // DELETED broadcast follows, and AudioCacheServiceReceiver shows a toast for it.
                case 19:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteItem(item.uri);
                            } else {
                                Intent intent = new Intent("com.valmelio.indo.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valmelio.indo.extra.FROM_URI", item.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                // Unknown groups return the superclass result at once instead of being reported as
                // handled.
                default:
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * Sets up the list, restores saved state, and then gets a playlist by building it, loading it,
     * or waiting for a load already running in the playlist manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Podcast16841_activity_title);
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The id is resolved only once per instance.
        if (this.appId == -1) {
            this.appId = ActivityIds.getId(this);
        }

        boolean trackInfoPending;
        // Every key read here is written by onSaveInstanceState under the same name.
        if (savedInstanceState != null) {
            boolean wasShowingTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress or an open info dialog both count as track info pending, which
            // changes the maximum age passed to loadPlaylist below.
            trackInfoPending = this.pendingTrackItem != null ? true : wasShowingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }

            this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        this.pendingRefresh = false;
        // When the manager is idle, an expandable playlist is loaded in the background and others
        // are built from resources at once; when it is busy, the result arrives later as a
        // broadcast once onStart has registered the receiver.
        if (!Podcast16841_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable =
                    Playlist.isExpandable(this, R.array.Podcast16841_track_types, R.array.Podcast16841_track_files);
            // Expandable playlists need the refresh menu item, so refreshNeeded is set before the
            // menu is built.
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // The maximum age is one day normally and 0 when a track-info dialog was open or
                // pending before recreation.
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A fixed playlist is built synchronously from the file, title, description and
                // type arrays and shown right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Podcast16841/podcast_playlist_543692_341420_16841";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Podcast16841_track_files,
                        R.array.Podcast16841_track_titles,
                        R.array.Podcast16841_track_descriptions,
                        R.array.Podcast16841_track_types);
                resourceExpander.advanceMode = Playlist.AdvanceMode.MANUAL;
                resourceExpander.shuffleMode = this.getPlayOrder();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.itemClassName = "com.valmelio.indo.Podcast16841_Episode";
                this.playlist = resourceExpander.build();
                this.refreshList();
            }
        } else {
            // On a fresh start there are no restored flags, so expandability is computed again;
            // after recreation the restored values are kept.
            if (savedInstanceState == null) {
                this.refreshNeeded = this.playlistExpandable =
                        Playlist.isExpandable(this, R.array.Podcast16841_track_types, R.array.Podcast16841_track_files);
            }

            // When an expansion is running, the refresh progress shows now, or is remembered until
            // the menu exists.
            if (Podcast16841_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBannerAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The display rotation is recorded at creation.
        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

    }

    /**
     * Creates the managed dialogs: 2 shows track info and 3 is the indeterminate progress shown
     * while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                Dialog trackInfoDialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Podcast16841.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Podcast16841.this.showingTrackInfo = false;
                    }
                }).create();
                return trackInfoDialog;
            // Cancelling the progress dialog cancels the fetch and forgets the pending item, so a
            // later recreation does not restart it.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Podcast16841.this.trackInfoTask != null) {
                            // cancel(true) may interrupt the fetch thread; removeDialog then
                            // dismisses and forgets the managed dialog.
                            Podcast16841.this.trackInfoTask.cancel(true);
                            Podcast16841.this.trackInfoTask = null;
                            Podcast16841.this.pendingTrackItem = null;
                            Podcast16841.this.removeDialog(3);
                        }

                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu, then keeps or removes the share and refresh items based on this
     * activity's flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (this.shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // 2 is Android's always-show value, so share sits as an icon in the toolbar.
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is remembered so progress can be shown on it; a progress request made
        // before the menu existed is applied now.
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshPending) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass call receives the inflater as well as the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Cancels any info fetch and drops the pending item and the service reference after the
     * superclass teardown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
    }

    /**
     * Handles the options menu; any item not handled here, including the shuffle entries, falls
     * through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.preferences:
                this.startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            case R.id.share:
                // Share text comes from the service when it is prepared, otherwise from the
                // playlist's current item, and falls back to the app name when both give nothing.
                String text = "";
                // Example: now-playing text "Ep 2" and current uri "b.mp3" give listening_to
                // applied to "Ep 2", then a space, then "b.mp3". Now-playing text equal to the
                // no_track string is skipped, leaving the uri alone.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // Without a prepared service, the label is built from the playlist's current
                    // item, provided one is selected.
                    text = this.formatTrackLabel(this.playlist.getCurrentItem());
                }

                // An empty result falls back to listening_to with the app's name.
                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, ActivityIds.getName(this, this.appId))
                        : text;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            // The scroll position is saved before expanding, so refreshList can return to the same
            // row when the new playlist arrives.
            case R.id.refresh:
                this.saveListState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            // Repeat changes from the menu need a playlist and pass no message, so no toast is
            // shown.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Opens the episode screen for the current track only when the service holds this
            // playlist and an index is selected; the playlist is published through the manager so
            // that screen can read it.
            case R.id.goto_current_track:
                if (this.playlist != null && this.audioService != null) {
                    boolean isServicePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    int currentIndex = this.playlist.getCurrentIndex();
                    if (isServicePlaylist && currentIndex != -1) {
                        // FLAG_ACTIVITY_CLEAR_TOP reuses an episode screen already on the back
                        // stack instead of stacking another.
                        Intent intent = new Intent(this, Podcast16841_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast16841_PlaylistManager.setCurrentPlaylist(this.playlist);
                        this.startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        // Anything not handled here is offered to the superclass.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the list scroll position and playback details each time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.saveListState();
        this.retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the saved track-info fields each time it is shown, and for dialog 3
     * starts the fetch whose result later opens dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The title row always shows, falling back to track_has_no_title; each other row's
        // heading, separator and text are shown only when its field is non-empty and set to GONE
        // otherwise, so empty rows take no space.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                // The same three views are looked up again for each row: artist, album, year, the
                // trackInfoShoutcast block and description.
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView valueText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (valueText != null) {
                        valueText.setText(this.trackInfoArtist);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                valueText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (valueText != null) {
                        valueText.setText(this.trackInfoAlbum);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                valueText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (valueText != null) {
                        valueText.setText(this.trackInfoYear);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                valueText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (valueText != null) {
                        valueText.setText(this.trackInfoShoutcast);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                valueText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (valueText != null) {
                        valueText.setText(this.trackInfoDescription);
                        valueText.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after layout, when the
                        // description has a height to scroll within.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Podcast16841.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // A null pending item, which happens when the fetch was cancelled, just removes the
            // progress dialog.
            final AudioItem item = this.pendingTrackItem;

            if (item != null) {
                if (item.source.isLive()) {
                    // A live item is fetched from the network only when its uri differs from
                    // lastHtml; otherwise the dialog opens at once with an empty result.
                    if (this.isNewHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        // The wrapper listener passes results to Podcast16841TrackListener and, on
                        // error, also clears the task and pending item and posts the error display
                        // to the handler.
                        final Podcast16841TrackListener callback = new Podcast16841TrackListener(this, item);

                        TrackInfoTask.Listener liveListener = new TrackInfoTask.Listener() {
                            @Override
                            public final void onError(String url, int error) {
                                // Podcast16841TrackListener records the failing URI so the next
                                // request for it skips the network; the user is told, and the wait
                                // ends.
                                callback.onError(url, error);
                                Podcast16841.this.trackInfoTask = null;
                                Podcast16841.this.pendingTrackItem = null;
                                Podcast16841.this.handler.post(new Podcast16841TrackInfoErrorTask(Podcast16841.this));
                            }

                            @Override
                            public final void onTrackInfo(DownloadResult info) {
                                callback.onTrackInfo(info);
                            }
                        };

                        // The task is stored before it starts so the cancel listener and onDestroy
                        // can stop it.
                        TrackLoader fetchTask = new TrackLoader(liveListener);
                        this.trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    } else {
                        // DownloadResult.empty() is the marker showTrackInfo checks to show the
                        // title alone, with no statistics.
                        this.showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    // Non-live items read metadata from the audio file itself, either an app asset
                    // or a remote file.
                    this.pendingTrackItem = item;

                    Podcast16841TrackInfoListener fileListener = new Podcast16841TrackInfoListener(this, item);

                    // Assets are opened through the AssetManager and passed to the task as a file
                    // descriptor.
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(fileListener);
                        this.trackInfoTask = assetTask;

                        try {
                            String uri = item.uri;
                            String folder = this.playlist.folder;
                            // Example: folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3"; a
                            // null or empty folder leaves the uri alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the fetch is abandoned and the
                            // dialog is shown from the item's own title and description.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Podcast16841ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        // Any other non-live item is fetched by uri in the background.
                        MetadataFetchTask downloadTask = new MetadataFetchTask(fileListener);
                        this.trackInfoTask = downloadTask;
                        downloadTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                // The removal is posted so it happens after the current showDialog call has
                // finished.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Podcast16841.this.removeDialog(3);
                    }
                });
            }
        }

    }

    /**
     * The go-to-current-track item is visible only when the service holds this playlist and a
     * current index is set, matching the check made when the item is chosen.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            if (this.playlist != null && this.audioService != null) {
                boolean isServicePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                gotoItem.setVisible(isServicePlaylist && currentIndex != -1);
            } else {
                gotoItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The system result carries only the request code, so the track comes from pendingTrackIndex;
     * codes 1, 2 and 3 map to ringtone types 1, 2 and 4.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array, which Android returns when the request is
                // interrupted, counts as a denial; 0 is PERMISSION_GRANTED.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the outcome, so a later grant cannot act on an
        // old track.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * On return to this screen an expandable playlist is refreshed: an expanded but unsaved one is
     * expanded again, and a saved one is reloaded if older than a day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.resetInterstitial();
            // Statuses other than EXPANDED and SAVED leave the playlist as it is.
            PlaylistStatus status = Podcast16841_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores; the key names must match those read there.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A fetch in progress is saved as its item, so onCreate can pass it back and dialog 3 can
        // restart it.
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is read from the live dialog only while it is shown; otherwise the
        // last stored value is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the default play mode, binds both services and registers the four receivers; onStop
     * undoes each step, so broadcasts are only handled while the screen is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The default play mode is read from preferences each time the screen starts.
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        this.startAudioService();
        // The cache service is bound with its START action; the connection callback switches it to
        // this activity's cache file.
        if (!this.cacheBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            this.bindService(new Intent("com.valmelio.indo.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each filter adds the DEFAULT category alongside its actions, matching the category the
        // broadcasting services are expected to attach.
        IntentFilter filter;
        if (this.cacheServiceReceiver == null) {
            filter = new IntentFilter("com.valmelio.indo.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.valmelio.indo.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.valmelio.indo.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.valmelio.indo.AudioCache.broadcast.DELETED");
            filter.addAction("com.valmelio.indo.AudioCache.broadcast.LOADED");
            filter.addAction("com.valmelio.indo.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.valmelio.indo.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (this.cacheServiceReceiver != null) {
                this.registerReceiver(this.cacheServiceReceiver, filter);
            }
        }

        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.valmelio.indo.broadcast.STATE_CHANGED");
            filter.addAction("com.valmelio.indo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valmelio.indo.broadcast.POSITION_CHANGED");
            filter.addAction("com.valmelio.indo.broadcast.TRACK_CHANGED");
            filter.addAction("com.valmelio.indo.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.valmelio.indo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valmelio.indo.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            filter = new IntentFilter("com.valmelio.indo.Podcast16841.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valmelio.indo.Podcast16841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valmelio.indo.Podcast16841.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valmelio.indo.Podcast16841.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valmelio.indo.Podcast16841.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, filter);
            }
        }

    }

    /**
     * Persists and tears down in an order that keeps references valid: the playlist is saved, the
     * sync task cancelled, the services unbound, the receivers unregistered and the cached views
     * dropped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved only when the manager is not already saving or
        // expanding, so two writes do not overlap.
        if (this.playlistExpandable && !Podcast16841_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // Cancelling stops the sync loop at its next item and keeps onPostExecute from redrawing.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.audioBound) {
            this.unbindService(this.audioConnection);
            this.audioBound = false;
            this.audioBindRequested = false;
        }

        // The adapter's snapshot is cleared before the cache service is unbound, so rows do not
        // query a released service.
        EpisodeListAdapter adapter = (EpisodeListAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSnapshot((CacheSnapshot) null);
        }

        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBindRequested = false;
        }

        // Unregistering balances the registration in onStart; the fields return to null so the
        // next onStart registers again.
        if (this.cacheServiceReceiver != null) {
            this.unregisterReceiver(this.cacheServiceReceiver);
            this.cacheServiceReceiver = null;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Dropping seekBar ends the progress updater loop, and the view fields are looked up again
        // on next use.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    /**
     * -1 is ignored, so an earlier toolbar color stays.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            this.toolbarColor = color;
        }

    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent navigation availability is decided by the shared checker for the "material" style.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Opens the episode screen for a tapped row, after an interstitial ad step; negative indices
     * are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            Intent intent = new Intent(this, Podcast16841_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);
            // The playlist is published through the manager's static slot so the episode screen
            // works on the same list; the launch intent is passed to AdActionRunnable, which
            // AdLoader.showInterstitial receives as its follow-up action.
            Podcast16841_PlaylistManager.setCurrentPlaylist(this.playlist);
            AdLoader.showInterstitial(this, new AdActionRunnable(this, intent));
        }

    }

    /**
     * Asks the playlist manager to write the current playlist to this activity's JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.valmelio.indo.Podcast16841.PlaylistManager.action.SAVE", (Uri) null, this, Podcast16841_PlaylistManager.class);
        intent.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", "Podcast16841_playlist.json");
        // The playlist is published before the service starts, because the service reads it from
        // the manager's static slot rather than from the intent.
        Podcast16841_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Starts a fresh CacheSyncTask on each call; onStop cancels the task held in this field.
     */
    private void startCacheSync() {
        this.cacheSyncTask = new CacheSyncTask();
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * Binds the audio service with its START action once per bind cycle; BIND_AUTO_CREATE creates
     * the service if it is not running.
     */
    private void startAudioService() {
        if (!this.audioBound && !this.audioBindRequested) {
            this.audioBindRequested = true;
            Intent intent = new Intent("com.valmelio.indo.audio.action.START", (Uri) null, this, AudioService.class);
            intent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

    }

    /**
     * Shows the current playlist: it creates the adapter on first use, otherwise swaps in the new
     * playlist and cache snapshot, then scrolls back to the saved row.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            // The activity is passed as the adapter's first three arguments, which covers the
            // click and context-menu listener interfaces it implements.
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, this.playlist, this.cacheService, R.layout.podcast_list_row_podcast16841));
            } else {
                EpisodeListAdapter adapter = (EpisodeListAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                    if (this.cacheService != null) {
                        adapter.setCacheSnapshot(this.cacheService);
                    }
                }
            }

            // listIndex is written by saveListState and defaults to 0, the top of the list.
            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.pendingRefresh && this.playlist != null && this.audioService != null) {
                boolean isServicePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // && binds tighter than ||. Track 0 plays when the service is stopped, or when
                // it is paused on a playlist that is not ours.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isServicePlaylist) {
                    this.playTrack(0);
                }

                this.pendingRefresh = false;
            }
        }

    }

    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards; the result arrives as PLAYLIST_EXPANDED, and a failure as an ERROR broadcast
     * with status ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.valmelio.indo.Podcast16841.PlaylistManager.action.EXPAND", (Uri) null, this.getApplicationContext(), Podcast16841_PlaylistManager.class);
        // An empty playlist carrying the id, advance, shuffle, repeat and item class settings is
        // published first; the service fills it from the resource ids in the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Podcast16841/podcast_playlist_543692_341420_16841";
        expander.advanceMode = Playlist.AdvanceMode.MANUAL;
        expander.shuffleMode = this.getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.valmelio.indo.Podcast16841_Episode";
        Podcast16841_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.valmelio.indo.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast16841_track_files);
        intent.putExtra("com.valmelio.indo.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast16841_track_titles);
        intent.putExtra("com.valmelio.indo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast16841_track_descriptions);
        intent.putExtra("com.valmelio.indo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast16841_track_types);
        intent.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", "Podcast16841_playlist.json");
        // Saving after expanding is why the PLAYLIST_EXPANDED handler does not call savePlaylist
        // itself.
        intent.putExtra("com.valmelio.indo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    /**
     * Stores the first fully visible row plus the playlist's playback state and current index in
     * this activity's private preferences.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example on an empty list, and is stored as 0.
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        // The state is stored by enum name, so renaming a PlaybackState constant
                        // changes the stored value.
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Caches the time view lookup; the view is found again after onStop clears the other cached
     * views.
     */
    private void setTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * True whenever the service holds this same playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so this returns true; from API
     * 23 Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Shows progress on the refresh item when it exists; otherwise refreshPending remembers the
     * request until onCreateOptionsMenu runs.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.refreshPending = false;
        } else {
            this.refreshPending = true;
        }

    }

    /**
     * Restores the normal refresh icon and cancels any remembered request.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }

        this.refreshPending = false;
    }

    /**
     * Reacts to cache service broadcasts: redraws on status changes, starts playback after an
     * autoplay download, and reports deletions, loaded caches and errors.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any status change may alter row icons, so the whole list is redrawn.
            if ("com.valmelio.indo.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast16841.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (!"com.valmelio.indo.AudioCache.broadcast.DOWNLOADED".equals(action) &&
                    !"com.valmelio.indo.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A deletion is announced only for a uri in this playlist, since other screens
                // share the cache service.
                if ("com.valmelio.indo.AudioCache.broadcast.DELETED".equals(action)) {
                    String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && Podcast16841.this.playlist != null &&
                            Podcast16841.this.playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast16841.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                } else if ("com.valmelio.indo.AudioCache.broadcast.LOADED".equals(action)) {
                    // Only the cache file this activity switched to triggers a resync and redraw.
                    String filename = intent.getStringExtra("com.valmelio.indo.extra.FILENAME");
                    if (filename != null && filename.equals("Podcast16841_cache.dat")) {
                        Podcast16841.this.startCacheSync();
                        RecyclerView.Adapter adapter = Podcast16841.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else if (!"com.valmelio.indo.AudioCache.broadcast.CANCELLED".equals(action)
                        && "com.valmelio.indo.AudioCache.broadcast.ERROR".equals(action)) {
                    // Errors are shown only when the broadcast carries a non-empty message;
                    // CANCELLED broadcasts are ignored.
                    String errorMessage = intent.getStringExtra("com.valmelio.indo.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Toast.makeText(Podcast16841.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                // This branch handles DOWNLOADED and ALREADY_IN_CACHE: playback starts only when
                // the uri is in this playlist and the request asked for autoplay.
                String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    int index;
                    if (Podcast16841.this.playlist != null) {
                        index = Podcast16841.this.playlist.indexOfUri(fromUri);
                    } else {
                        index = -1;
                    }

                    // Example: "download and play" on row 5 sends AUTOPLAY true; when the
                    // DOWNLOADED broadcast returns that uri, indexOfUri gives 5 and a play intent
                    // for index 5 is sent.
                    if (index != -1 && intent.getBooleanExtra("com.valmelio.indo.extra.AUTOPLAY", false)) {
                        if (Podcast16841.this.audioService != null) {
                            Podcast16841.this.audioService.setPlaylist(Podcast16841.this.playlist);
                            Podcast16841.this.audioService.playerType = 2;
                            Podcast16841.this.audioService.setUpdateCacheStatus(true);
                        }

                        Intent playIntent = new Intent("com.valmelio.indo.audio.action.PLAY", null, Podcast16841.this,
                                AudioService.class);
                        playIntent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
                        Podcast16841.this.startService(playIntent);
                        // Binds the service if it is not bound yet, so the screen gets a reference
                        // to the player that was just started.
                        Podcast16841.this.startAudioService();
                    }
                }
            }

        }
    }

    /**
     * Mirrors audio service broadcasts on screen, but only while the service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored so they cannot move this screen's seek
            // bar or status text.
            if (Podcast16841.this.isPlaylistPlaying()) {
                if ("com.valmelio.indo.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.valmelio.indo.extra.STATE");
                    intent.getIntExtra("com.valmelio.indo.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = Podcast16841.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.valmelio.indo.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra defaults to 0 when missing, which resets the bar and
                    // shows the start time.
                    if (Podcast16841.this.seekBar != null) {
                        int position = intent.getIntExtra("com.valmelio.indo.extra.SEEK_POSITION", 0);
                        Podcast16841.this.seekBar.setProgress(position);
                        Podcast16841.this.setTimeText(formatTime(position));
                    }
                } else if ("com.valmelio.indo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Nothing to update for this action.
                } else if (!"com.valmelio.indo.broadcast.TRACK_CHANGED".equals(action)
                        && "com.valmelio.indo.broadcast.ERROR".equals(action)) {
                    // Errors replace the track title text with the message.
                    String errorMessage = intent.getStringExtra("com.valmelio.indo.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Podcast16841.this.setStatusText(errorMessage);
                    }
                }
            }

        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist becomes the shown one, a
     * missing saved playlist triggers expansion, and an expansion error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valmelio.indo.Podcast16841.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service with the
                // old playlist: true when the service has none or has the same one.
                boolean serviceUsesPlaylist = Podcast16841.this.audioService != null &&
                        (Podcast16841.this.audioService.getPlaylist() == null || Podcast16841.this.audioService.getPlaylist().isSamePlaylist(Podcast16841.this.playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast16841.this.getPlayOrder();
                // The result is read from the manager's static slot, not from the broadcast; a
                // null result changes nothing.
                Playlist loadedPlaylist = Podcast16841_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Podcast16841.this.playlist = loadedPlaylist;
                    Podcast16841.this.playlist.repeatMode = repeatMode;
                    Podcast16841.this.playlist.shuffleMode = shuffleMode;
                    Podcast16841.this.syncServicePlaylist(Podcast16841.this.playlist);
                    Podcast16841.this.refreshList();
                    // The loaded playlist is saved back at once, and the service gets it when it
                    // was using the old one.
                    Podcast16841.this.savePlaylist();
                    if (serviceUsesPlaylist) {
                        Podcast16841.this.audioService.setPlaylist(Podcast16841.this.playlist);
                        Podcast16841.this.audioService.playerType = 2;
                    }

                    Podcast16841.this.supportInvalidateOptionsMenu();
                }
            } else if ("com.valmelio.indo.Podcast16841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the playlist is rebuilt from resources.
                Podcast16841.this.expandPlaylist();
            } else if ("com.valmelio.indo.Podcast16841.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a loaded playlist except the save, which the expansion already
                // requested.
                boolean serviceUsesPlaylist = Podcast16841.this.audioService != null &&
                        (Podcast16841.this.audioService.getPlaylist() == null || Podcast16841.this.audioService.getPlaylist().isSamePlaylist(Podcast16841.this.playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast16841.this.getPlayOrder();
                Playlist expandedPlaylist = Podcast16841_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Podcast16841.this.playlist = expandedPlaylist;
                    Podcast16841.this.playlist.repeatMode = repeatMode;
                    Podcast16841.this.playlist.shuffleMode = shuffleMode;
                    Podcast16841.this.syncServicePlaylist(Podcast16841.this.playlist);
                    Podcast16841.this.refreshList();
                    // Only a service that was on this playlist, or on none, is switched to the new
                    // instance.
                    if (serviceUsesPlaylist) {
                        Podcast16841.this.audioService.setPlaylist(Podcast16841.this.playlist);
                        Podcast16841.this.audioService.playerType = 2;
                    }

                    Podcast16841.this.supportInvalidateOptionsMenu();
                }

                // Progress is hidden even when the expanded playlist is missing, so the spinner
                // does not stay forever.
                Podcast16841.this.hideRefreshProgress();
            } else if (!"com.valmelio.indo.Podcast16841.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.valmelio.indo.Podcast16841.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for any other name.
                String status = intent.getStringExtra("com.valmelio.indo.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING has a response here; other error statuses are left as
                    // they are.
                    PlaylistStatus loadStatus = PlaylistStatus.valueOf(status);
                    switch (loadStatus) {
                        case ERROR_EXPANDING:
                            Podcast16841.this.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.valmelio.indo.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.valmelio.indo.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    // Reconciles the cache state of every playlist item with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        /**
         * Runs on a background thread and walks the playlist, marking items not downloaded when
         * their file is gone, starting queued downloads, and setting the current item's play
         * status from the service; it returns whether any status changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (Podcast16841.this.playlist != null && Podcast16841.this.cacheService != null) {
                // checkFiles is false when external storage is unavailable; every downloaded item
                // is then marked not downloaded, because no file can be confirmed.
                boolean checkFiles = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isAutoDownloadEnabled();
                if (Podcast16841.this.audioService != null) {
                    boolean isServicePlaylist = Podcast16841.this.playlist.isSamePlaylist(Podcast16841.this.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() stands in for the
                    // current item, and every later use of isCurrentItem is also gated on
                    // isServicePlaylist.
                    AudioItem currentItem = isServicePlaylist ? Podcast16841.this.audioService.getCurrentItem() : AudioItem.empty();
                    int count = Podcast16841.this.playlist.size();
                    changed = false;

                    // isCancelled is checked on each item, so onStop's cancel stops the walk
                    // partway through.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem trackItem = Podcast16841.this.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isCurrentItem = trackItem.isSameAs(currentItem);
                            if (Podcast16841.this.cacheService.contains(uri)) {
                                CacheItem cacheItem = Podcast16841.this.cacheService.getItem(uri);
                                // Example: an item marked downloaded with checkFiles true but no
                                // file on disk fails isCachedFilePresent, so it is set not
                                // downloaded and changed becomes true.
                                if (cacheItem.downloaded && !(checkFiles && Podcast16841.this.isCachedFilePresent(uri))) {
                                    Podcast16841.this.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when auto-download is on and
                                // the item is downloadable and not live.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.source.isLive()) {
                                        Podcast16841.this.cacheService.downloadItem(trackItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isServicePlaylist || !isCurrentItem)) {
                                    // A PLAYING or STREAMING status left on an item the service is
                                    // not on is reset to STOPPED.
                                    Podcast16841.this.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused; a
                            // stopped service leaves it unchanged.
                            if (isServicePlaylist && isCurrentItem) {
                                if (Podcast16841.this.audioService.isPlaying()) {
                                    if (Podcast16841.this.audioService.isStreaming()) {
                                        Podcast16841.this.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        Podcast16841.this.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (Podcast16841.this.audioService.isPaused()) {
                                    Podcast16841.this.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = Podcast16841.this.playlist.size();
                    changed = false;

                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem trackItem = Podcast16841.this.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (Podcast16841.this.cacheService.contains(uri) && Podcast16841.this.cacheService.getItem(uri).downloaded
                                    && !(checkFiles && Podcast16841.this.isCachedFilePresent(uri))) {
                                Podcast16841.this.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (Podcast16841.this.playlist != null) {
                    AudioCacheService service = Podcast16841.this.cacheService;
                }
                changed = false;
            }

            // The flag is returned boxed because the task is a raw AsyncTask whose result is an
            // Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; the list is redrawn only when the task was not cancelled and
         * something changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && Podcast16841.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast16841.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
