/*
 * Shows a podcast's episodes in a RecyclerView, plays them through a bound AudioService and
 * downloads them through a bound AudioCacheService. The playlist is either built at once from
 * resource arrays or, when Playlist.isExpandable says so, loaded and expanded by the
 * Podcast16828_PlaylistManager service, which hands the result back through a static slot and a
 * broadcast. onStart binds both services and registers four broadcast receivers, and onStop
 * releases them. The receivers' callbacks, the player buttons, the options menu and the row
 * context menus all act on the shared playlist and service fields. Track details are fetched by
 * background tasks behind a progress dialog and shown in a managed info dialog, and a
 * CacheSyncTask keeps cache entries in line with the files on disk and the playback state.
 */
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
 * Serves as its own listener for the player buttons (onClick) and for the row taps and row context
 * menus raised by EpisodeListAdapter (onItemClick, onCreateItemContextMenu). The adapter gets this
 * activity three times in its constructor for those roles.
 */
public class Podcast16828 extends AndromoActivity
    implements
        View.OnClickListener,
        EpisodeListAdapter.ItemClickListener,
        EpisodeListAdapter.ItemContextMenuListener,
        ActivityCallbacks.ActionCallback,
        ActivityCallbacks.ActionCallbackExtra {
        
    /**
     * Static, so all instances share one checker; isParentReachable asks it about the "material"
     * key.
     */
    private static AndromoActivity.NavigationChecker navigationChecker = new AndromoActivity.NavigationChecker();
    /**
     * Static switch read by onCreateItemContextMenu: while true, the two download entries (groups
     * 11 and 12) may be offered for remote downloadable episodes.
     */
    private static boolean downloadOptionsEnabled = true;
    
    /**
     * Each code is both the request code passed to requestPermissions and the permission type kept
     * in pendingPermissionType; handleStoragePermission and onRequestPermissionsResult map 1, 2
     * and 3 to the ringtone, notification and alarm types of RingtoneManager.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to go on with
     * the storage step.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    
    /**
     * Content of the track-info dialog (id 2). showTrackInfo fills it, onPrepareDialog copies it
     * into the views, and onSaveInstanceState/onCreate carry it across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while the progress dialog (id 3) is up. It is saved
     * only when non-null, so after recreation a non-null value means a fetch was running.
     */
    AudioItem pendingItem;
    /**
     * Running fetch started by onPrepareDialog; the progress dialog's cancel listener and
     * onDestroy cancel it, and showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask currentTask;
    /**
     * URI that hasNewHtml compares against: a live item whose URI equals it skips the network
     * status request. Saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    
    /**
     * True when the playlist goes through the playlist manager; this turns on the refresh menu
     * item, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first of refreshAdapter or the audio service connection to find both playlist
     * and service present starts track 0 and clears the flag.
     */
    private boolean pendingAutoPlay;
    /**
     * -1 means no permission flow is under way. Type and track are kept here while the permission
     * dialogs, the system prompt or the settings screen are shown, and each outcome resets both to
     * -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * Set when a spinner is requested before the options menu exists; onCreateOptionsMenu applies
     * it once refreshMenuItem is known.
     */
    private boolean refreshSpinnerPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable
     * and survives recreation.
     */
    private boolean refreshNeeded;
    
    /**
     * True while the track-info dialog is meant to be open; the dialog's OK button and cancel
     * listener set it false.
     */
    boolean showingTrackInfo;
    
    /**
     * -1 until onCreate asks ActivityIds.getId; the share actions use it to name this screen in
     * the fallback text.
     */
    int defaultIndex = -1;
    
    private Playlist playlist;
    /**
     * Replaced in onStart with PodcastPreferences.getDefaultPlayMode, so STREAM is the value only
     * before the first start.
     */
    private PlaybackMode playMode = PlaybackMode.STREAM;
    
    private AudioCacheService audioCacheService;
    /**
     * Bound is set by the connection callback; binding is set when bindService is called, so a
     * second onStart before the callback does not bind twice. onStop clears both.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Only cleared, on cache service disconnect.
     */
    private CacheSnapshot cacheSource;
    private CacheSyncTask cacheSyncTask;
    
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Connected is set in onServiceConnected; starting is set when a bind is requested, so
     * startAudioServiceIfNeeded and playTrack do not bind again while one is pending. onStop
     * resets both after unbinding.
     */
    private boolean audioServiceConnected;
    private boolean audioServiceStarting;
    
    /**
     * Non-null exactly while registered: onStart creates and registers each receiver only when
     * null, and onStop unregisters it and sets it back to null.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    /**
     * Views looked up lazily by findViewById; setting them to null (playTrack, onStop) forces a
     * fresh lookup next time.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Last text shown in the title view; kept so onCreate can show it again after recreation.
     */
    private String statusText;
    
    private int toolbarColor;
    /**
     * A single Toast reused by setRepeatMode, so quick repeated taps replace the text instead of
     * queueing new toasts.
     */
    private Toast toast = null;
    private int customColor = -536870913;
    private int customDarkColor = -536870913;
    
    /**
     * Gates for context-menu groups 1, 2 and 3 in onContextItemSelected; while a flag is false, a
     * selection in its group does nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    
    /**
     * Gates both adding the share entry (group 4) to the row context menu and acting on it.
     */
    private boolean shareEnabled = true;
    /**
     * The refresh action item, or null before the menu is built or when refreshNeeded removed the
     * item; the spinner methods check it for null.
     */
    private MenuItem refreshMenuItem;
    private boolean showShareAction = true;
    
    /**
     * Flipped by the blinker on each run to alternate the time view between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built the activity;
     * showTrackInfo and the dialog code use it for UI work.
     */
    private final Handler handler = new Handler();
    
    /**
     * Display rotation recorded in onCreate, or -1 when no display was returned.
     */
    private int rotation = -1;
    
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    
    /**
     * Restores saved dialog and menu state, then picks the playlist source. If the manager is
     * idle, an expandable playlist is requested asynchronously and anything else is built here and
     * bound to the list. If the manager is busy, the activity waits for its broadcast instead of
     * starting another request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setToolbarTitle(com.valmelio.indo.R.string.Podcast16828_activity_title);
        
        recyclerView = (RecyclerView)findViewById(com.valmelio.indo.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // Looked up only once; a value already set is kept.
        if (defaultIndex == -1) {
            defaultIndex = ActivityIds.getId(this);
        }
        // True when a track-info fetch was running before recreation; it changes the maximum age
        // used for the playlist load below.
        boolean remobSpinnerPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            remobSpinnerPending = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status message back into the title view right away.
            if (statusText != null) {
                showStatusText(statusText);
            }
            
            refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // Autoplay requests do not survive recreation; the flag starts false on every onCreate.
        pendingAutoPlay = false;
        
        // Only one load at a time: when the manager is already loading, its result arrives later
        // through PlaylistManagerReceiver, which onStart registers.
        if (!Podcast16828_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.valmelio.indo.R.array.Podcast16828_track_types, com.valmelio.indo.R.array.Podcast16828_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // With no dialog open or pending, the maximum age is 24 * 3600 * 1000 = 86,400,000
                // ms (one day); with the info dialog open or a fetch pending, 0 is passed instead.
                boolean needToExpand = ((! showingTrackInfo) && (! remobSpinnerPending));
                loadPlaylist(needToExpand ? (24 * 3600 * 1000) : 0);
            } else {
                // Non-expandable playlists are built at once from the four resource arrays, with
                // manual advance, repeat off and episode items of class Podcast16828_Episode.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Podcast16828/podcast_playlist_543692_341420_16828";
                Playlist.PlaylistExpander expander2 = expander.withResources(this, com.valmelio.indo.R.array.Podcast16828_track_files,
                        com.valmelio.indo.R.array.Podcast16828_track_titles, 
                        com.valmelio.indo.R.array.Podcast16828_track_descriptions, 
                        com.valmelio.indo.R.array.Podcast16828_track_types);
                // The builder returned by withResources is the one configured and built, not the
                // original expander.
                expander2.advanceMode = Playlist.AdvanceMode.MANUAL;
                expander2.shuffleMode = getShuffleMode();
                expander2.repeatMode = Playlist.RepeatMode.OFF;
                expander2.itemClassName = "com.valmelio.indo.Podcast16828_Episode";
                playlist = expander2.build();
                
                // Creates the adapter; audioCacheService may still be null here, and the cache
                // connection callback supplies the snapshot later.
                refreshAdapter();
            }
        } else {
            // On a fresh start expandability is computed here; after recreation the saved value
            // from the bundle is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, com.valmelio.indo.R.array.Podcast16828_track_types, com.valmelio.indo.R.array.Podcast16828_track_files);
                refreshNeeded = playlistExpandable;
            }
            // If the manager is mid-expansion the spinner is requested; before the menu exists
            // this only sets refreshSpinnerPending.
            if (Podcast16828_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdLoader.loadBannerAd(this, (LinearLayout)findViewById(com.valmelio.indo.R.id.contentAdLayout));
        
        // getDefaultDisplay can return null, in which case rotation stays -1.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }
    
    /**
     * Asks the manager to load the saved playlist file, passing the maximum age. The manager
     * answers with PLAYLIST_LOADED, which installs the playlist, or PLAYLIST_NOT_LOADED, which
     * starts expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent pm = new Intent("com.valmelio.indo.Podcast16828.PlaylistManager.action.LOAD", null, this, Podcast16828_PlaylistManager.class);
        pm.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", "Podcast16828_playlist.json");
        pm.putExtra("com.valmelio.indo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(pm);
    }
    
    /**
     * Supplies the shuffle mode for playlists built or installed by this activity, and the current
     * mode tested by the shuffle indicator.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }
    
    /**
     * True for a non-null value that differs from lastBadHtml; null gives false. With lastBadHtml
     * null, any non-null URI counts as new.
     */
    private boolean hasNewHtml(String html) {
        return ((html != null) && (! html.equals(lastBadHtml)));
    }
    
    /**
     * Callable from any thread: the two task fields are cleared right away, and all view work is
     * posted through handler. The posted code closes the progress dialog, fills the info fields
     * from the item and the optional stream status, and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult info) {
        currentTask = null;
        this.pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) builds a new one.
                    Podcast16828.this.removeDialog(3);
                    // The info counts as present only when it is not null and not the very
                    // instance returned by DownloadResult.empty(), which is compared by reference.
                    boolean hasInfo = (info != null) && (info != DownloadResult.empty());
                    if (hasInfo) {
                        // Platform line separator; with title "Ep 1" and song "Intro", the title
                        // becomes "Ep 1", a blank line, then "Intro".
                        String nl = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        // Five lines of stream status: online or offline from a non-zero online
                        // field, current and unique listeners, peak, maximum and bitrate, each
                        // from a formatted string resource.
                        sb.append(info.online != 0 ? getString(com.valmelio.indo.R.string.metadata_status_online) : getString(com.valmelio.indo.R.string.metadata_status_offline)).append(nl)
                                .append(getString(com.valmelio.indo.R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(nl)
                                .append(getString(com.valmelio.indo.R.string.metadata_peak_listeners, info.peakListeners)).append(nl)
                                .append(getString(com.valmelio.indo.R.string.metadata_max_listeners, info.maxListeners)).append(nl)
                                .append(getString(com.valmelio.indo.R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    
                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections; only the description comes from the item. Scroll resets to 0 so
                    // new info opens at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog calls onCreateDialog the first time only, but onPrepareDialog
                    // every time, and that is where these fields reach the views.
                    showDialog(2);
                    
                    hasNewHtml(item.uri);
                }
            });
        }
    }
    
    /**
     * Both buttons share one click listener that tells them apart by `which`; a back press or
     * outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, android.content.DialogInterface.OnClickListener listener, android.content.DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }
    
    /**
     * The pending type and track are stored before anything else, because the permission result
     * comes back later through onRequestPermissionsResult with only the request code. When the
     * permission is already held, the sound is set at once and the pending values are cleared.
     */
    private void handleStoragePermission(int type, int track) {
        pendingPermissionType = type;
        pendingTrackIndex = track;
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs when write access to
        // external storage is not yet granted.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // The platform says whether a rationale should be shown; if so, the request is made
            // only after the user taps OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                
                showPermissionDialog(getString(com.valmelio.indo.R.string.file_save_permission_request), new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        switch (which) {
                            case android.content.DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast16828.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                break;
                            case android.content.DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(android.content.DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // The request code is the type itself (1, 2 or 3), which
                // onRequestPermissionsResult switches on.
                ActivityCompat.requestPermissions(Podcast16828.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Any type outside 1 to 3 matches no case: nothing is set, but the pending values are
            // still cleared below.
            switch (type) {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setRingtoneFromItem(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_SET_NOTIFICATION:
                    setRingtoneFromItem(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_SET_ALARM:
                    setRingtoneFromItem(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after the immediate path so a stale index cannot be reused by a later result
            // callback.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }
    
    /**
     * Below API 23 there is no runtime check, so writing system settings counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        return Settings.System.canWrite(this);
    }
    
    /**
     * Always shows the explanation first. OK opens the system write-settings screen for this
     * package; onActivityResult then re-checks the permission and goes on with
     * handleStoragePermission using the stored pending values.
     */
    private void handleWriteSettingsPermission(final int type, final int track) {
        pendingPermissionType = type;
        pendingTrackIndex = track;
        showPermissionDialog(getString(com.valmelio.indo.R.string.write_settings_permission_request), new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                switch (which) {
                    case android.content.DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.valmelio.indo"));
                        // The result returns with WRITE_SETTINGS_REQUEST, handled in
                        // onActivityResult.
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    case android.content.DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                }
            }
        }, new android.content.DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(android.content.DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }
    
    /**
     * The result code from the settings screen is ignored; canWriteSettings is asked again to
     * learn whether access was granted. On refusal the pending values are dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                // Both pending values must be set; a stale or cancelled flow leaves -1 and nothing
                // happens.
                if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                    handleStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * The request code equals the permission type from handleStoragePermission. Only the first
     * grant result is read because a single permission was asked for. The pending values are
     * cleared after every result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                // An empty result array means the request was interrupted, which counts as a
                // refusal.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_SET_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // pendingTrackIndex is read by the cases above, so it is reset only after the switch.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.valmelio.indo.R.string.Podcast16828_activity_title);
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    /**
     * Parent screens are listed by class name in a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.valmelio.indo.R.array.activity_000_classes);
    }
    
    /**
     * Decided by the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationChecker.isReachable(this, "material");
    }
    
    @Override
    protected void setContentView() {
        setContentView(com.valmelio.indo.R.layout.audio_main);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    /**
     * A value of -1 leaves toolbarColor as it was.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int vibrantDarkColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
        }
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Lowercases "Podcast" and appends "_event", giving "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }
    
    /**
     * True only when the service is bound, this activity has a playlist, and the service's
     * playlist counts as the same one by isSamePlaylist. Button handlers and AudioServiceReceiver
     * use it to decide whether to address the service or only the local list.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * Starts a full rebuild of the playlist by the manager and shows the refresh spinner. The
     * configured but empty playlist goes over through setCurrentPlaylist, and the intent carries
     * the resource ids of the four track arrays. The answer comes as PLAYLIST_EXPANDED, or ERROR
     * with status ERROR_EXPANDING; both hide the spinner.
     */
    private void expandPlaylist() {
        Intent pm = new Intent("com.valmelio.indo.Podcast16828.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast16828_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Podcast16828/podcast_playlist_543692_341420_16828";
        expander.advanceMode = Playlist.AdvanceMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.valmelio.indo.Podcast16828_Episode";
        // Published before the service is started, so the configuration is in place when the
        // EXPAND intent is handled.
        Podcast16828_PlaylistManager.setCurrentPlaylist(expander.build());
        
        pm.putExtra("com.valmelio.indo.PlaylistManager.extra.FILES_RES_ID", com.valmelio.indo.R.array.Podcast16828_track_files);
        pm.putExtra("com.valmelio.indo.PlaylistManager.extra.TITLES_RES_ID", com.valmelio.indo.R.array.Podcast16828_track_titles);
        pm.putExtra("com.valmelio.indo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.valmelio.indo.R.array.Podcast16828_track_descriptions);
        pm.putExtra("com.valmelio.indo.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.valmelio.indo.R.array.Podcast16828_track_types);
        pm.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", "Podcast16828_playlist.json");
        // The manager is asked to save after expanding, which is why the EXPANDED branch of
        // PlaylistManagerReceiver does not call savePlaylist.
        pm.putExtra("com.valmelio.indo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        startService(pm);
        // If the menu is not built yet, this only marks the spinner as pending.
        showRefreshSpinner();
    }
    
    /**
     * Creates the adapter on the first call; later calls give the existing adapter the current
     * playlist and, when bound, the cache service as its snapshot. Then it restores the saved
     * scroll row, and runs a pending autoplay once playlist and service are both present.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            // The adapter is created once with the current playlist and cache service, either of
            // which may still be null.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, playlist, audioCacheService, com.valmelio.indo.R.layout.podcast_list_row_podcast16828));
            } else {
                EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setCacheSnapshot(audioCacheService);
                    }
                }
            }
            
            // listIndex is written by savePlaybackState; 0 is used when nothing was saved, so a
            // first run starts at the top.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int firstVisibleItem = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisibleItem);
                }
            }
            
            // When the playlist or the service is still missing, the flag stays set so
            // onServiceConnected can start playback later.
            if (pendingAutoPlay) {
                if ((playlist != null) && (audioService != null)) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Track 0 is started only when the service is stopped, or is paused on some
                    // other playlist, so that nothing already playing from this playlist is
                    // interrupted.
                    if (audioService.isStopped() || (audioService.isPaused() && (! samePlaylist))) {
                        playTrack(0);
                    }
                    pendingAutoPlay = false;
                }
            }
        }
    }
    
    /**
     * Marks the index as current, then, when the adapter returns an item and the service is bound,
     * hands over the playlist and sends a PLAY intent. With no service only the current index
     * changes. The intent also binds the service when no connection exists yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item comes from the adapter, not the playlist, so the adapter must already hold this
        // playlist.
        EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        } else {
            item = null;
        }
        // Both are needed: the item for its URI, the service for the play action and class.
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUpdateCacheStatus(true);
            Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            play.putExtra("com.valmelio.indo.extra.TRACK_INDEX", index);
            // Resumes where the cache recorded progress: a stored 0 still sends SEEK_TO 0, while a
            // negative value leaves the extra out and playback starts from the beginning.
            if (audioCacheService != null) {
                int position = audioCacheService.getProgress(item.uri);
                if (position >= 0) {
                    play.putExtra("com.valmelio.indo.extra.SEEK_TO", position);
                }
            }
            startService(play);
            // Forces showStatusText to look the title view up again.
            trackTitleView = null;
            // audioServiceStarting stops startAudioServiceIfNeeded from binding a second time
            // while this bind is pending.
            if (! audioServiceConnected) {
                audioServiceStarting = true;
                bindService(play, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }
    
    /**
     * Saves the first fully visible row plus, when a playlist exists, its playback state name and
     * current index in this activity's preferences. It is called from onPause and before a manual
     * refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (no row fully visible, e.g. an empty list) is stored as 0.
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * The playlist goes to the manager through its static slot and the SAVE intent only names the
     * file; PLAYLIST_SAVED is received but needs no action.
     */
    private void savePlaylist() {
        Intent pm = new Intent("com.valmelio.indo.Podcast16828.PlaylistManager.action.SAVE", null, this, Podcast16828_PlaylistManager.class);
        pm.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", "Podcast16828_playlist.json");
        
        // Set before startService so the manager has the playlist when it handles the SAVE intent.
        Podcast16828_PlaylistManager.setCurrentPlaylist(playlist);
        
        startService(pm);
    }
    
    /**
     * Ties the activity's playlist to the bound player. An empty service receives this playlist; a
     * service already holding the same playlist keeps its own instance, which the activity and
     * adapter adopt so both show the service's current track and state. A service playing some
     * other playlist is left alone.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceIBinder) {
            // The binder carries a reference to the service object; the cast assumes the bound
            // service is an AudioService.
            audioService = (AudioService)(((ServiceBinder)serviceIBinder).serviceReference.get());
            audioServiceConnected = true;
            if (playlist != null) {
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    // A null or empty playlist in the service counts as nothing loaded, so this
                    // playlist is installed without interrupting anything.
                    if ((p == null) || (p.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setUpdateCacheStatus(true);
                    } else {
                        // Adopting the service's instance replaces the local playlist object, so
                        // later edits act on the one the service plays.
                        if (playlist.isSamePlaylist(p)) {
                            playlist = p;
                            audioService.playerType = 2;
                            audioService.setUpdateCacheStatus(true);
                            
                            EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(p);
                            }
                        }
                    }
                    // Cache states depend on which track the service is playing, so a
                    // reconciliation runs once the service is known.
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute(new Void[0]);
                    }
                    
                    // Unlike refreshAdapter, this starts track 0 without checking whether the
                    // service is already playing.
                    if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }
            // Rebuilds the menu so goto_current_track can appear now that the service is known.
            supportInvalidateOptionsMenu();
        }
        
        // Only the flag is cleared; the audioService reference is kept until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioServiceConnected = false;
        }
    };
    
    /**
     * Attaches this screen's cache file to the shared cache service, then gives the adapter the
     * service as its snapshot and reconciles the cache.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceIBinder) {
            audioCacheService = (AudioCacheService)(((ServiceBinder)serviceIBinder).serviceReference.get());
            audioCacheBound = true;
            // Selects this activity's cache file; its LOADED broadcast with this same file name
            // starts another sync in AudioCacheServiceReceiver.
            audioCacheService.switchCache("Podcast16828_cache.dat");
            
            if (audioService != null) {
                if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
                    audioService.setUpdateCacheStatus(true);
                }
            }
            
            // Row icons read download state from the snapshot, so the adapter gets it once the
            // service is bound.
            EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot(audioCacheService);
            }
            
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute(new Void[0]);
            }
        }
        
        // Removing the snapshot keeps rows from querying a service that is gone.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            cacheSource = null;
            
            EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot((CacheSnapshot)null);
            }
        }
    };
    
    /**
     * Refreshes the play mode, makes sure the audio and cache services are bound, and registers
     * the four receivers. Each step is guarded by its flag or a null check, so a repeated onStart
     * does not bind or register twice; onStop undoes all of it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        // Re-read on every start so a change made in PodcastPreferences takes effect on return.
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        
        startAudioServiceIfNeeded();
        
        // The binding flag covers the gap until onServiceConnected sets audioCacheBound.
        if ((! audioCacheBound ) && (! audioCacheBinding)) {
            audioCacheBinding = true;
            bindService(new Intent("com.valmelio.indo.AudioCache.action.START", null, this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Cache events: download finished or already cached (may autoplay), status change
        // (redraw), deleted, cache file loaded, cancelled and error.
        if (audioCacheServiceReceiver == null) {
            final IntentFilter acf = new IntentFilter("com.valmelio.indo.AudioCache.broadcast.DOWNLOADED");
            acf.addAction("com.valmelio.indo.AudioCache.broadcast.STATUS_CHANGE");
            acf.addAction("com.valmelio.indo.AudioCache.broadcast.ALREADY_IN_CACHE");
            acf.addAction("com.valmelio.indo.AudioCache.broadcast.DELETED");
            acf.addAction("com.valmelio.indo.AudioCache.broadcast.LOADED");
            acf.addAction("com.valmelio.indo.AudioCache.broadcast.CANCELLED");
            acf.addAction("com.valmelio.indo.AudioCache.broadcast.ERROR");
            acf.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                registerReceiver(audioCacheServiceReceiver, acf);
            }
        }
        
        // Player events, acted on only while this playlist is the one the service plays.
        if (audioServiceReceiver == null) {
            final IntentFilter scf = new IntentFilter("com.valmelio.indo.broadcast.STATE_CHANGED");
            scf.addAction("com.valmelio.indo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            scf.addAction("com.valmelio.indo.broadcast.POSITION_CHANGED");
            scf.addAction("com.valmelio.indo.broadcast.TRACK_CHANGED");
            scf.addAction("com.valmelio.indo.broadcast.ERROR");
            scf.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, scf);
            }
        }
        
        // Results from SetRingtoneService, which setRingtoneFromItem starts.
        if (setRingtoneReceiver == null) {
            final IntentFilter srf = new IntentFilter("com.valmelio.indo.SetRingtoneService.RINGTONE_SET");
            srf.addAction("com.valmelio.indo.SetRingtoneService.ERROR");
            srf.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, srf);
            }
        }
        
        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            final IntentFilter pmf = new IntentFilter("com.valmelio.indo.Podcast16828.PlaylistManager.broadcast.PLAYLIST_LOADED");
            pmf.addAction("com.valmelio.indo.Podcast16828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            pmf.addAction("com.valmelio.indo.Podcast16828.PlaylistManager.broadcast.PLAYLIST_SAVED");
            pmf.addAction("com.valmelio.indo.Podcast16828.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            pmf.addAction("com.valmelio.indo.Podcast16828.PlaylistManager.broadcast.ERROR");
            pmf.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, pmf);
            }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * Saves the scroll position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        
        // Runs before the view is gone, so the layout manager still knows which rows are visible.
        savePlaybackState();
        
        retainingInstance = false;
    }
    
    /**
     * After a return from the background, an expandable playlist is refreshed according to the
     * manager's stored status: EXPANDED triggers a full re-expansion and SAVED a load with a
     * one-day maximum age (86,400,000 ms). Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        
        if (playlistExpandable) {
            AdLoader.resetInterstitial();
            PlaylistStatus status = Podcast16828_PlaylistManager.readStatus(this);
            // readStatus returns the status the manager stored for this playlist.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 3600 * 1000);
            }
        }
        
    }
    
    /**
     * Releases everything onStart acquired: saves the playlist unless a save is already running,
     * stops the cache sync, unbinds both services, unregisters all receivers and drops cached
     * views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        
        // Skipped while the manager reports a save in progress, so two saves of the same file do
        // not overlap.
        if (playlistExpandable && (!Podcast16828_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }
        
        // cancel(true) also interrupts the background thread; onPostExecute then skips the redraw
        // because isCancelled is true.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceConnected) {
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            audioServiceStarting = false;
        }
        
        // The adapter loses its snapshot before the cache service is unbound, so no row reads from
        // it afterwards.
        EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSnapshot((CacheSnapshot)null);
        }
        
        // Only a completed binding is unbound; a bind still pending keeps audioCacheBinding set.
        if (audioCacheBound) {
            unbindService(audioCacheServiceConnection);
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
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // These views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        
        // Also clears refreshSpinnerPending, so a spinner is not restored later; onRestart starts
        // a new refresh when needed.
        hideRefreshSpinner();
    }
    
    /**
     * Cancels any track-info fetch so it cannot report back to a destroyed activity, and drops the
     * service reference that onServiceDisconnected keeps.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
    }
    
    /**
     * Flags that the activity is being kept across a configuration change; onPause clears it
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Saves the dialog, spinner and status state that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Stored only when non-null, so onCreate can tell a running fetch from none by testing the
        // restored value for null.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is up; otherwise the key is absent
        // and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(com.valmelio.indo.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        
        // A spinner requested before the menu existed is still shown after recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Binds to AudioService with BIND_AUTO_CREATE, which also creates the service, passing player
     * type 2. The two flags let only one bind happen until onStop resets them.
     */
    private void startAudioServiceIfNeeded() {
        if ((! audioServiceConnected) && (! audioServiceStarting)) {
            audioServiceStarting = true;
            Intent audioService = new Intent("com.valmelio.indo.audio.action.START", null, this, AudioService.class);
            audioService.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
            bindService(audioService, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }
    
    /**
     * Looks the time view up lazily; when the layout has no such view, the call does nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(com.valmelio.indo.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    
    /**
     * Each run switches the time view between visible and invisible and flips blinkVisible;
     * nothing happens while the view has not been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = ! blinkVisible;
            }
        }
    });
    
    /**
     * Moves the seek bar and time text to the service's position, then posts itself again after
     * 1000 ms while the service is playing. The chain ends on its own once playback stops, or when
     * the seek bar or service is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int t = audioService.getPosition();
                    // -1 means no position is known: the bar gets -1 and the text shows 0:00
                    // instead of a formatted time.
                    if (t != -1) {
                        seekBar.setProgress(t);
                        setCurrentTimeText(TimeFormatter.formatTime(t));
                    } else {
                        seekBar.setProgress(t);
                        setCurrentTimeText("0:00");
                    }
                    // Rescheduling through the seek bar ties the posted runnable to that view's
                    // message queue.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    
    /**
     * Every broadcast is ignored unless this screen's playlist is the one the service plays, so
     * another playlist's events never change this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A state change redraws every row, a position change moves the bar, and an error
            // message goes to the title view; now-playing and track changes need no work here.
            if (isPlaylistPlaying()) {
                if ("com.valmelio.indo.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.valmelio.indo.extra.STATE");
                    intent.getIntExtra("com.valmelio.indo.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.valmelio.indo.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position extra is used unchanged both as seek-bar progress and as
                        // the seconds given to TimeFormatter.formatTime; 0 is used when it is
                        // missing.
                        int seconds = intent.getIntExtra("com.valmelio.indo.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seconds);
                        setCurrentTimeText(TimeFormatter.formatTime(seconds));
                    }
                } else if ("com.valmelio.indo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.valmelio.indo.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.valmelio.indo.broadcast.ERROR".equals(action)) {
                    // A missing message leaves the title unchanged.
                    String msg = intent.getStringExtra("com.valmelio.indo.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        showStatusText(msg);
                    }
                }
            }
            
        }
    }
    
    /**
     * Stores the text for onSaveInstanceState, then shows it in the title view when the layout has
     * one.
     */
    private void showStatusText(String status) {
        statusText = status;
        
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(com.valmelio.indo.R.id.track_title);
        }
        
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
        
    }
    
    /**
     * Installs playlists that the manager publishes. LOADED and EXPANDED both take the manager's
     * playlist, force repeat off, apply the shuffle mode, sync it with the service and redraw;
     * only LOADED saves it back. NOT_LOADED falls back to a full expansion, and an ERROR with
     * status ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.valmelio.indo.Podcast16828.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced, because it compares the service's
                // playlist with the old one: true when the service has none or holds the same
                // playlist.
                boolean playing = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat is always reset to OFF on load, whatever setRepeatMode saved.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Podcast16828_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromReceiver(playlist);
                    refreshAdapter();
                    // Saved right away so the next start can load the current version.
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.valmelio.indo.Podcast16828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was saved (or it was too old), so the playlist is rebuilt from
                // the feed resources.
                expandPlaylist();
            } else if ("com.valmelio.indo.Podcast16828.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Podcast16828_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromReceiver(playlist);
                    refreshAdapter();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner ends whether or not a playlist was published.
                hideRefreshSpinner();
            } else if ("com.valmelio.indo.Podcast16828.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.valmelio.indo.Podcast16828.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.valmelio.indo.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    /**
     * Hands a newly loaded playlist to the service without losing the service's place. When the
     * service holds a different version of the same playlist, the current track is found again in
     * the new one and the playback state is copied. When it holds an unrelated playlist, nothing
     * changes. With no service playlist the new one is installed directly.
     */
    private void setPlaylistFromReceiver(Playlist p) {
        if ((audioService != null) && (p != null)) {
            Playlist sp = audioService.getPlaylist();
            if (sp != null) {
                Playlist.isDebugEnabled();
                // Callers assign the field before calling, so this compares the service's playlist
                // with the new one; equal playlists need no index transfer.
                if (! sp.isEqualTo((Object)playlist)) {
                    if (! sp.isSamePlaylist(p)) {
                        return;
                    }
                    // The service's index is kept when the new playlist has the same item there.
                    // Otherwise the item is searched by identity, then by URI. Example: an episode
                    // at index 2 that moved to index 3 after a refresh is found at 3.
                    int currentIndex = sp.getCurrentIndex();
                    if ((currentIndex == -1) || (! AudioItem.isSameItem(p.getItem(currentIndex), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = p.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = p.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An item no longer in the new playlist gives -1 and leaves its current index
                    // unchanged.
                    if (p.isValidIndex(currentIndex)) {
                        p.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes over the service's state, such as Playing or Paused, so
                // the list and menus show it.
                p.playbackState = audioService.getPlaybackState();
                
            }
            
            // Reached whenever both service and playlist exist and the early return was not taken.
            audioService.setPlaylist(p);
            audioService.playerType = 2;
        }
    }
    
    /**
     * Maps a RingtoneManager type to its display name for messages; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(com.valmelio.indo.R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(com.valmelio.indo.R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(com.valmelio.indo.R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }
    
    /**
     * Checks each condition in turn and tells the user about the first that fails: external
     * storage mounted, a playlist, a valid index, not a live stream, and telephony for a ringtone.
     * When all pass it starts SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setRingtoneFromItem(int index, int type) {
        AudioItem item = null;
        
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // A live stream has no fixed file to use as a sound.
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(com.valmelio.indo.R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager tm = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
                        // Only a manager reporting PHONE_TYPE_NONE counts as no phone; a null
                        // manager is treated as a phone. Example: a Wi-Fi-only tablet may set a
                        // notification or alarm sound but not a ringtone.
                        boolean hasPhone = ! ((tm != null) && (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE));
                        if ((! hasPhone) && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, com.valmelio.indo.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The service gets the folder because item URIs may be relative to it.
                            Intent setRingtoneService = new Intent(this, SetRingtoneService.class);
                            setRingtoneService.putExtra("com.valmelio.indo.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneService.putExtra("com.valmelio.indo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneService.putExtra("com.valmelio.indo.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneService);
                        }
                    }
                } else {
                    Toast.makeText(this, com.valmelio.indo.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.valmelio.indo.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(com.valmelio.indo.R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! "com.valmelio.indo.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.valmelio.indo.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Applies the mode to the service, if bound, and to the playlist, then saves its name under
     * REPEAT_MODE in the preferences file named "com.valmelio.indo.SoundBoardActivity". A null or
     * empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // A named preferences file, unlike getPreferences, can be read under the same name by
        // other screens.
        SharedPreferences prefs = getSharedPreferences("com.valmelio.indo.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            if ((toastMessage != null) && (toastMessage.length() > 0)) {
                // The toast is created once with empty text and reused for every later message.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }
    
    /**
     * Player controls. Play, pause and stop go to the bound service and do nothing without it.
     * Previous and next go to the service only while this playlist is playing; otherwise they move
     * the local selection and redraw. The repeat indicator cycles through the modes.
     */
    @Override
    public void onClick(View view) {
        
        if (view == null) {
            return;
        }
        
        switch (view.getId()) {
            case com.valmelio.indo.R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Resumes the playlist's current track, or track 0 when there is no playlist.
                    play.putExtra("com.valmelio.indo.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    play.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
                    startService(play);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case com.valmelio.indo.R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case com.valmelio.indo.R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case com.valmelio.indo.R.id.prev:
                // When something else is playing, only the highlighted row changes and the service
                // is left alone.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.valmelio.indo.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case com.valmelio.indo.R.id.next:
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.valmelio.indo.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case com.valmelio.indo.R.id.indicator_shuffle: {
                String toastMessage = null;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                    toastMessage = getString(com.valmelio.indo.R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastMessage = getString(com.valmelio.indo.R.string.audio_shuffle_is_off);
                }
                break;
            }
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or a null
            // mode counts as OFF, so the first tap gives ONE_TRACK.
            case com.valmelio.indo.R.id.indicator_repeat: {
                Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.valmelio.indo.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.valmelio.indo.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.valmelio.indo.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            }
        }
    }
    
    /**
     * Replaces the refresh item's icon with the progress layout. Before the menu exists it only
     * records the request in refreshSpinnerPending, which onCreateOptionsMenu applies.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, com.valmelio.indo.R.layout.refresh_progress);
            refreshSpinnerPending = false;
        } else {
            refreshSpinnerPending = true;
        }
    }
    
    /**
     * Clearing the action view puts the normal refresh icon back; the pending flag is cleared in
     * both cases.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinnerPending = false;
    }
    
    /**
     * Builds the menu from the resource, then keeps or removes the share and refresh items
     * according to their flags. A spinner requested before the menu existed is shown once the
     * refresh item is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(com.valmelio.indo.R.menu.podcast_list_options_menu, menu);
        // Share is pinned to the toolbar with its own icon, or removed entirely.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(com.valmelio.indo.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.valmelio.indo.R.id.share);
        }
        // refreshNeeded is true only for expandable playlists, so fixed playlists have no refresh
        // item.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(com.valmelio.indo.R.id.refresh);
            if (refreshSpinnerPending) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.valmelio.indo.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }
    
    /**
     * goto_current_track is shown only when this playlist is the service's and has a current
     * track; supportInvalidateOptionsMenu calls elsewhere make this run again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(com.valmelio.indo.R.id.goto_current_track);
        if (item != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                item.setVisible(playlistPlaying && (currentIndex != -1));
            } else {
                item.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Handles menu choices and passes unhandled ones to the superclass. Repeat items count as
     * handled only when a playlist exists, and the shuffle items are never marked handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case com.valmelio.indo.R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            case com.valmelio.indo.R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case com.valmelio.indo.R.id.share:
                // Share text, first choice: the service's now-playing text plus the current item's
                // URI. Example: now playing "Ep 5" gives the listening_to string around "Ep 5", a
                // space, then the URI.
                String tracks = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String desc = audioService.getNowPlayingText();
                    if ((desc != null) && (desc.length() > 0) && (! desc.equals(getString(com.valmelio.indo.R.string.no_track))) ) {
                        tracks = getString(com.valmelio.indo.R.string.listening_to, desc);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        if (tracks.length() > 0) {
                            tracks = tracks + " ";
                        }
                        tracks = tracks + item.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1) ) {
                    tracks = describeItem(playlist.getCurrentItem());
                }
                // Fallback when nothing usable was found: listening_to with this screen's name,
                // looked up by defaultIndex.
                if (tracks.length() == 0) {
                    tracks = getString(com.valmelio.indo.R.string.listening_to, ActivityIds.getName(this, defaultIndex));
                }
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, tracks);
                startActivity(shareIntent);
                handled = true;
                break;
            // Saves the scroll row first so refreshAdapter can return to it after the rebuilt
            // playlist arrives.
            case com.valmelio.indo.R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                Podcast16828.this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case com.valmelio.indo.R.id.shuffle_mode_on: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case com.valmelio.indo.R.id.shuffle_mode_off: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            // Only acts when a playlist exists; otherwise handled stays false and the superclass
            // gets the item.
            case com.valmelio.indo.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case com.valmelio.indo.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case com.valmelio.indo.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Opens the episode screen at the current track. The playlist is published through the
            // manager's static slot, which the episode screen receives alongside TRACK_INDEX.
            case com.valmelio.indo.R.id.goto_current_track:
                if ((playlist != null) && (audioService != null)) {
                    boolean namedPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (namedPlaylistPlaying && (currentIndex != -1)) {
                        Intent intent = new Intent(this, Podcast16828_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast16828_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, com.valmelio.indo.R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, com.valmelio.indo.R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            default:
                break;
        }
        // Handled items return true without asking the superclass.
        return handled || super.onOptionsItemSelected(menuItem);
    }
    
    /**
     * Opens the episode screen for the tapped row. Negative positions, such as
     * RecyclerView.NO_POSITION, are ignored. The launch goes to AdLoader.showInterstitial wrapped
     * in AdActionRunnable rather than to startActivity.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast16828_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Podcast16828_PlaylistManager.setCurrentPlaylist(playlist);
            AdLoader.showInterstitial(this, new AdActionRunnable(Podcast16828.this, intent));
        }
    }
    
    // Context menu entries use the group id for the action and the item id for the track index.
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, com.valmelio.indo.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.valmelio.indo.R.string.audio_context_menu_title);
            }
            // Every download and playback entry depends on cache state, so all are left out until
            // the cache service is bound.
            if (audioCacheService != null) {
                // Remote downloadable items that are not downloaded yet.
                if ((item != null) && item.isDownloadable() && (! item.isLocal()) && (! audioCacheService.isDownloaded(item.uri))) {
                    if (downloadOptionsEnabled) {
                        CacheItem.CacheState state;
                        // Download is offered only when the item is not queued, downloading,
                        // downloaded or playing; state is assigned inside the condition, which
                        // short-circuits after the null check.
                        boolean canDownload = (audioCacheService != null)
                                && ((state = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.QUEUED)
                                && (state != CacheItem.CacheState.DOWNLOADING)
                                && (state != CacheItem.CacheState.DOWNLOADED)
                                && (state != CacheItem.CacheState.PLAYING);
                        if (canDownload) {
                            // "Download and play" is hidden while the item is streaming, since it
                            // is already playing.
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, com.valmelio.indo.R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, com.valmelio.indo.R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel appears only during an active download.
                    if ((audioCacheService != null) && (audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING)) {
                        menu.add(13, position, 0, com.valmelio.indo.R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamState;
                    // Stream is offered under the same conditions as download, except that a
                    // queued item may still be streamed while a streaming one may not.
                    boolean canStream = (audioCacheService != null)
                            && ((streamState = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING)
                            && (streamState != CacheItem.CacheState.DOWNLOADING)
                            && (streamState != CacheItem.CacheState.DOWNLOADED)
                            && (streamState != CacheItem.CacheState.PLAYING);
                    if (canStream) {
                        menu.add(14, position, 0, com.valmelio.indo.R.string.audio_context_menu_stream);
                    }
                    // "Current" means this playlist is the service's and the row is its current
                    // index.
                    boolean isCurrent = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(16, position, 0, com.valmelio.indo.R.string.audio_context_menu_pause);
                    }
                    // Rewind needs a non-zero position, from the player for the current track or
                    // from stored progress for any other.
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, com.valmelio.indo.R.string.audio_context_menu_stop);
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, position, 0, com.valmelio.indo.R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, com.valmelio.indo.R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Local, non-downloadable or downloaded items use the playlist's recorded
                    // playbackState rather than asking the service.
                    boolean isCurrent = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    // Play is offered unless this row is the current track and already Playing;
                    // pause also covers Preparing, and stop covers every state except Stopped.
                    AudioService.PlaybackState state = playlist.playbackState;
                    if ((! isCurrent) || (state != AudioService.PlaybackState.Playing)) {
                        menu.add(15, position, 0, com.valmelio.indo.R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing)) {
                            menu.add(16, position, 0, com.valmelio.indo.R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, com.valmelio.indo.R.string.audio_context_menu_stop);
                        }
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, position, 0, com.valmelio.indo.R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, com.valmelio.indo.R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for items with a downloaded copy in the cache.
                    if ((item != null) && audioCacheService.isDownloaded(item.uri)) {
                        menu.add(19, position, 0, com.valmelio.indo.R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is available for every valid row, even without a cache service.
            if (shareEnabled) {
                menu.add(4, position, 0, com.valmelio.indo.R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * The group id picks the action and the item id is the track position (see
     * onCreateItemContextMenu). A position of -1 or an unknown group goes to the superclass; every
     * known group reports handled even when its action did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent shareIntent = null;
        // Item ids are playlist positions, so -1 means the item did not come from a row menu.
        int position = menuItem.getItemId();
        boolean handled;
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                // Groups 1 to 3 set a sound from the track: write-settings access is settled
                // first, then storage permission, before setRingtoneFromItem runs.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(PERMISSION_REQUEST_SET_RINGTONE, position);
                        } else {
                            handleWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(PERMISSION_REQUEST_SET_NOTIFICATION, position);
                        } else {
                            handleWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(PERMISSION_REQUEST_SET_ALARM, position);
                        } else {
                            handleWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM, position);
                        }
                    }
                    break;
                // Shares the row's description, or the screen name when the description is empty.
                case 4:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                String desc = describeItem(item);
                                String text = desc.length() == 0
                                        ? getString(com.valmelio.indo.R.string.listening_to, ActivityIds.getName(this, defaultIndex))
                                        : desc;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, com.valmelio.indo.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, com.valmelio.indo.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Stores the item and shows the progress dialog; onPrepareDialog for id 3 starts
                // the fetch for pendingItem.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            item.source.isLive();
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                // Download and play. With the cache service bound the call is direct; otherwise a
                // DOWNLOAD intent starts it with AUTOPLAY true, and the later DOWNLOADED broadcast
                // starts playback in AudioCacheServiceReceiver.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if ((item != null) && item.isDownloadable() && (! item.source.isLive())) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(item.uri, false, true);
                            } else {
                                Intent download = new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.valmelio.indo.extra.FROM_URI", item.uri);
                                download.putExtra("com.valmelio.indo.extra.AUTOPLAY", true);
                                startService(download);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Plain download: the same two routes as group 11, with autoplay false.
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if ((item != null) && item.isDownloadable() && (! item.source.isLive())) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(item.uri, false, false);
                            } else {
                                Intent download = new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.valmelio.indo.extra.FROM_URI", item.uri);
                                download.putExtra("com.valmelio.indo.extra.AUTOPLAY", false);
                                startService(download);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                // Stream and Play both go through playTrack, which resumes from stored progress
                // when there is any.
                case 14:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is still the service's current track,
                // because the menu may be stale when the choice is made.
                case 16:
                    if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setUpdateCacheStatus(true);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setUpdateCacheStatus(true);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Rewinding the current track seeks the player to 0 and clears stored progress;
                // for any other row only the stored progress is reset, which needs the cache
                // service. A redraw follows either way.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean rewound;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 2;
                            audioService.setUpdateCacheStatus(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            rewound = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            rewound = true;
                        } else {
                            rewound = false;
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the downloaded copy, directly or through a DELETE intent when the cache
                // is not bound; the DELETED broadcast then shows a toast.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item.uri);
                            } else {
                                Intent delete = new Intent("com.valmelio.indo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                delete.putExtra("com.valmelio.indo.extra.FROM_URI", item.uri);
                                startService(delete);
                            }
                        }
                    }
                    break;
                // Returns at once, so handled is not set to true for unknown groups.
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
     * Builds share text: title, then any artist, album and date in parentheses, then the URI, all
     * wrapped in listening_to. Example: title "Ep 1", artist "A", no album, a pubDate gives "Ep 1
     * (A, <formatted date>) <uri>". Without a title only the URI is used, and a null item wraps an
     * empty string.
     */
    private String describeItem(AudioItem item) {
        String desc = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                desc = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.pubDate;
                boolean showArtist = (artist != null) && (artist.length() > 0);
                boolean showAlbum = (album != null) && (album.length() > 0);
                boolean showYear = (year != null) && (year.length() > 0);
                // Parts are joined with ", ": artist and album give "A, B"; album and date give
                // "B, <date>"; a date alone stands alone in the parentheses.
                if (showArtist || showAlbum || showYear) {
                    desc += " (";
                    if (showArtist) {
                        desc += artist;
                        if (showAlbum) {
                            desc += ", " + album;
                        }
                        if (showYear) {
                            desc += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (showAlbum) {
                        desc += album;
                        if (showYear) {
                            desc += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (showYear) {
                        desc += DateUtils.formatDateTime(this,
                                DateParser.parse(year).getTime(),
                                DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                    }
                    desc += ")";
                }
                // A space separates the text before the URI from the URI itself.
                if (desc.length() > 0) {
                    desc += " ";
                }
                desc += item.uri;
            } else {
                // With no title, an empty or null URI leaves the description empty.
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    desc = item.uri;
                }
            }
        }
        // Every result goes through listening_to, even an empty description.
        desc = getString(com.valmelio.indo.R.string.listening_to, desc);
        return desc;
    }
    
    /**
     * Applies cache events to this screen: redraws rows on a status change, starts playback of a
     * finished download that asked for autoplay, shows toasts for deletions and errors, and
     * resyncs when this screen's cache file finishes loading.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // Status changes affect row icons, so the whole list is redrawn.
            if ("com.valmelio.indo.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.valmelio.indo.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.valmelio.indo.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Only URIs in this playlist count, and only with AUTOPLAY true; an autoplay
                // download from another playlist is ignored here.
                String path = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
                if ((path != null) && (path.length() > 0)) {
                    int index = -1;
                    
                    if (playlist != null) {
                        index = playlist.indexOfUri(path);
                    }
                    // Example: a download started with "download and play" for row 4 finishes,
                    // indexOfUri returns 4, and track 4 starts.
                    if ((index != -1) && (intent.getBooleanExtra("com.valmelio.indo.extra.AUTOPLAY", false))) {
                        
                        if (audioService != null) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                            audioService.setUpdateCacheStatus(true);
                        }
                        
                        // The explicit PLAY action and service class are used because the service
                        // may not be bound, so getPlayAction is not available.
                        Intent play = new Intent("com.valmelio.indo.audio.action.PLAY", null, Podcast16828.this, AudioService.class);
                        play.putExtra("com.valmelio.indo.extra.TRACK_INDEX", index);
                        play.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
                        startService(play);
                        // Starting the service does not bind it; this binds it so the screen can
                        // track playback.
                        startAudioServiceIfNeeded();
                    }
                }
            } else if ("com.valmelio.indo.AudioCache.broadcast.DELETED".equals(action)) {
                String path = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
                if ((path != null) && (path.length() > 0)) {
                    // The toast appears only for files in this playlist.
                    if ((playlist != null) && (playlist.indexOfUri(path) != -1)) {
                        Toast.makeText(Podcast16828.this, com.valmelio.indo.R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.valmelio.indo.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.valmelio.indo.extra.FILENAME");
                // Other screens' cache files also broadcast LOADED; only this screen's file starts
                // a sync.
                if ((filename != null) && filename.equals("Podcast16828_cache.dat")) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute(new Void[0]);
                    }
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.valmelio.indo.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.valmelio.indo.AudioCache.broadcast.ERROR".equals(action)) {
                // The message from the broadcast is shown as it is; an empty or missing one shows
                // nothing.
                String errorMessage = intent.getStringExtra("com.valmelio.indo.extra.ERROR_MESSAGE");
                if ((errorMessage != null) && (errorMessage.length() > 0)) {
                    Toast.makeText(Podcast16828.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    
    /**
     * Builds the two managed dialogs: id 2 holds the track-info view, and id 3 is an indeterminate
     * progress dialog. Their content is filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(com.valmelio.indo.R.layout.audio_track_info, null);
                
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                
                dialog = builder.setTitle(com.valmelio.indo.R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(android.content.DialogInterface dialog, int which) {
                                // OK and cancel both mark the dialog as closed, so
                                // onSaveInstanceState stops saving its scroll position.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // Cancelling stops the running fetch, forgets the pending item and removes the dialog,
            // so the next request builds a new one.
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(com.valmelio.indo.R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dia) {
                        // With no running task the cancel listener changes nothing.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    
    /**
     * Runs each time a managed dialog is shown. For id 2 it copies the track-info fields into the
     * view. For id 3 it starts the fetch that fits pendingItem, or closes the dialog when nothing
     * is pending.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // The view is filled only while showingTrackInfo is set and the view exists.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView shoutcastText = null;
                    // An empty or null title shows the track_has_no_title string instead.
                    TextView textView = (TextView)trackInfoView.findViewById(com.valmelio.indo.R.id.title_text);
                    if (textView != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(com.valmelio.indo.R.string.track_has_no_title));
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(com.valmelio.indo.R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(com.valmelio.indo.R.id.shoutcast_line);
                    shoutcastText = (TextView)trackInfoView.findViewById(com.valmelio.indo.R.id.shoutcast_text);
                    // Each section (heading, divider line, text) is hidden with GONE when its
                    // field is null or empty, so it takes no space, and shown with the text
                    // otherwise; the same pattern repeats for artist, album, year and description.
                    if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(com.valmelio.indo.R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(com.valmelio.indo.R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(com.valmelio.indo.R.id.artist_text);
                    if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(com.valmelio.indo.R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(com.valmelio.indo.R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(com.valmelio.indo.R.id.album_text);
                    if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(com.valmelio.indo.R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(com.valmelio.indo.R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(com.valmelio.indo.R.id.year_text);
                    if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(com.valmelio.indo.R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(com.valmelio.indo.R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(com.valmelio.indo.R.id.description_text);
                    if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            
                            // Restoring the scroll is posted so it runs after the view is laid
                            // out; it happens only when a description is shown.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.valmelio.indo.R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            case 3:
                // A null pendingItem, for example after the fetch ended before this dialog came
                // up, means there is nothing to fetch, so the dialog is removed.
                if (pendingItem != null) {
                    final AudioItem pi = pendingItem;
                    // Live streams get their status from the stream address; other items get their
                    // metadata from the file itself.
                    if (pi.source.isLive()) {
                        // A URI equal to lastBadHtml skips the network request and shows the info
                        // at once with DownloadResult.empty(), which showTrackInfo treats as no
                        // status.
                        if (hasNewHtml(pi.uri)) {
                            pendingItem = pi;
                            final Podcast16828TrackListener callback = new Podcast16828TrackListener(this, pi);
                            // Podcast16828TrackListener remembers a stream whose status failed; the
                            // user is told, and the wait ends.
                            TrackLoader shoutcastTask = new TrackLoader(new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(DownloadResult info) {
                                    callback.onTrackInfo(info);
                                }
                                
                                @Override
                                public void onError(String url, int code) {
                                    callback.onError(url, code);
                                    currentTask = null;
                                    pendingItem = null;
                                    handler.post(new Podcast16828TrackInfoErrorTask(Podcast16828.this));
                                }
                            });
                            currentTask = shoutcastTask;
                            shoutcastTask.execute(new String[] { pi.uri });
                        } else {
                            // Goes straight to the info dialog without status lines.
                            showTrackInfo(pi, DownloadResult.empty());
                        }
                    } else {
                        // Assets are read from the APK through a file descriptor; other items are
                        // fetched by URI. Both report to the same metadata listener.
                        this.pendingItem = pi;
                        Podcast16828TrackInfoListener metadataListener = new Podcast16828TrackInfoListener(this, pi);
                        // The asset path is the URI under the playlist folder.
                        if (pi.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(metadataListener);
                            currentTask = assetTask;
                            try {
                                String uri = pi.uri;
                                String folder = playlist.folder;
                                // Example: folder "audio" and URI "ep1.mp3" give "audio/ep1.mp3";
                                // a null or empty folder leaves the URI as it is.
                                String path = ((folder != null) && (! "".equals(folder))) ? folder + "/" + uri : uri;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                this.pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Podcast16828ShowTrackInfoTask(this, pi));
                                }
                            }
                        } else {
                            // Remote or local files that are not assets have their metadata
                            // fetched by URI in the background.
                            MetadataFetchTask fetchTask = new MetadataFetchTask(metadataListener);
                            currentTask = fetchTask;
                            fetchTask.execute(new String[] { pi.uri });
                        }
                    }
                } else {
                    // The removal is posted, which lets onPrepareDialog finish before the dialog
                    // is removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }
    
    /**
     * Reconciles the cache with disk and playback off the main thread. For each playlist item with
     * a cache entry, it clears the downloaded flag when the file cannot be confirmed and starts
     * auto-downloads. It also puts playing or streaming marks back on only the service's current
     * track. The result says whether anything changed, so the list is redrawn only then.
     */
    private class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        
        /**
         * An empty override, so a cancelled sync does nothing on the main thread.
         */
        @Override
        protected void onCancelled() {
        }
        
        /**
         * Reads the playlist and service fields from a worker thread and stops between items once
         * cancelled.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean changeFound = false;
            if ((playlist != null) && (audioCacheService != null)) {
                // When this is false the files are not checked, and every entry marked downloaded
                // is cleared.
                boolean checkStorageSpace = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isAutoDownloadEnabled();
                AudioItem currentItem;
                boolean samePlaylist;
                // With a service, playing and streaming marks are also corrected; without one only
                // the files are checked (else branch).
                if (audioService != null) {
                    samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, samePlaylist is false, so the
                    // current-track updates below never run.
                    currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    
                    int size = playlist.size();
                    for (int i = 0; i < size; i++) {
                        // Checked before each item so onStop's cancel ends the loop quickly.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);
                            if (audioCacheService.contains(uri)) {
                                CacheItem ci = audioCacheService.getItem(uri);
                                // Kept only when storage is available and the file at getPath
                                // exists. Example: a downloaded episode whose file was removed
                                // outside the app loses its flag, and changeFound becomes true.
                                if (ci.downloaded && (! (checkStorageSpace && (audioCacheService != null) && (uri != null) && (uri.length() > 0) && new File(audioCacheService.getPath(uri)).exists()) ) ) {
                                    audioCacheService.setDownloaded(uri, false);
                                    changeFound = true;
                                }
                                CacheItem.CacheState state = ci.state;
                                // Queued items are downloaded only when StorageUtils.isAutoDownloadEnabled
                                // allows it. Streams are never queued for download, even if they
                                // are marked cacheable.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && ! item.source.isLive()) {
                                        audioCacheService.downloadItem(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // Playing or streaming marks stay only on the service's
                                    // current track of this playlist; all others become STOPPED.
                                    if ((! samePlaylist) || (! currentTrack)) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changeFound = true;
                                    }
                                }
                            }
                            // The current track's mark follows the player: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, and otherwise unchanged.
                            if (samePlaylist && currentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changeFound = true;
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changeFound = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changeFound = true;
                                }
                            }
                        }
                    }
                    
                } else {
                    // Without a bound player only the downloaded flags are checked against the
                    // files.
                    int size = playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (audioCacheService.contains(uri)) {
                                CacheItem ci = audioCacheService.getItem(uri);
                                if (ci.downloaded && (! (checkStorageSpace && (audioCacheService != null) && (uri != null) && (uri.length() > 0) && new File(audioCacheService.getPath(uri)).exists()) ) ) {
                                    audioCacheService.setDownloaded(uri, false);
                                    changeFound = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService acs = audioCacheService;
                }
            }
            return changeFound;
        }
        
        /**
         * The adapter is redrawn only when the sync finished uncancelled and changed at least one
         * entry.
         */
        @Override
        protected void onPostExecute(Boolean changeFound) {
            if ((! isCancelled()) && (changeFound)) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
