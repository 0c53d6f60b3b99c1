/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline copy
 * through two bound services: an audio service that plays tracks, and a cache service that keeps
 * each episode's progress, status and downloaded file in the "Podcast16841_cache.dat" cache.
 * onStart picks the playlist and the shown track, binds both services and registers three
 * broadcast receivers, and onStop saves the cache, unbinds and unregisters them again. Service
 * callbacks and broadcasts all lead into loadTrack, syncProgress, setStatus and refreshMenuItems,
 * which redraw the labels, seek bar, play/pause buttons and menu items for the track at
 * trackIndex. Play, download, delete and stop requests reach the services as direct calls when a
 * service is bound, and otherwise as start intents. Most broadcasts are acted on only when they
 * name the shown track's uri or, for playback state, the playlist's current item.
 */
package com.valmelio.indo;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Detail activity (isDetailActivity returns true) whose parent classes come from the
 * activity_000_classes string array. The receivers and click listeners below are inner classes, so
 * they read and change this activity's fields directly and run on its main thread.
 */
public class Podcast16841_Episode extends AndromoActivity {

    /**
     * Static, so every instance shares it. When false, onPrepareOptionsMenu hides the download,
     * cancel and delete items, and the context menu leaves out its two download entries.
     */
    private static boolean canDownload = true;
    /**
     * Set in onServiceConnected from the binder's reference and cleared on disconnect or in
     * onStop, so every use must allow for null.
     */
    private AudioService audioService;
    private boolean serviceBound;
    /**
     * Set before bindService is called and cleared in onStop, so onStart does not bind a second
     * time while a connection is still pending.
     */
    private boolean serviceBindRequested;
    private AudioCacheService audioCacheService;
    /**
     * Set as soon as the binder arrives, before the null check on the reference, so onStop still
     * unbinds even when the reference was already cleared.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBindRequested;
    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers it, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private int swatchColor;
    /**
     * Playlist shown by this screen. It may be replaced by the audio service's own instance when
     * both describe the same playlist, so index and state are read from one object.
     */
    private Playlist playlist;
    /**
     * -1 until onCreate resolves it through ActivityIds; loadTrack turns it into a content name.
     */
    int categoryId = -1;
    /**
     * Index of the shown episode in playlist, or -1 when none is shown. It is saved under "Track"
     * when the activity is recreated, and it is compared with the service's currentTrackIndex to
     * decide whether the service is playing this episode.
     */
    private int trackIndex = -1;
    /**
     * True keeps the share item as an always-shown action with its icon; false removes it from the
     * menu.
     */
    private boolean shareEnabled = true;
    /**
     * Replaced in onStart by the preferred mode; the play button and the context Play entry use
     * it, while the Stream entry always forces STREAM.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;
    /**
     * Runs the delayed status restore after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private TextView statusText;
    /**
     * The four menu item fields stay null until onCreateOptionsMenu runs, so each use checks them
     * first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private static NavigationChecker navigationChecker = new NavigationChecker();
    /**
     * Tint for the play/pause icons and color for the header text labels. applyToolbarColor
     * replaces it with a theme contrast color or with the swatch text color.
     */
    private int toolbarColor = 0xdfffffff;
    /**
     * Single listener instances, so updatePlayPauseButtons can swap which one the buttons
     * container uses.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Decides, once the audio service connects, whether this screen's playlist or the service's
     * playlist wins.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
            // The binder holds the service through a reference that can be empty, hence the null
            // check before anything is marked bound.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            if (audioService != null) {
                serviceBound = true;

                // Brings the seek bar and buttons up to date with what the service is doing as
                // soon as it is reachable.
                syncProgress();

                if (playlist != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    // A service with no playlist or an empty one simply takes this screen's
                    // playlist and player type 2.
                    if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    } else {
                        // Same playlist: the service's instance is adopted, so its current index
                        // and playback state are the ones this screen reads afterwards.
                        if (playlist.isSamePlaylist(audioServicePlaylist)) {
                            playlist = audioServicePlaylist;
                        } else {
                            // A different playlist replaces the service's only when the service is
                            // not Preparing, Playing or Paused; otherwise the other playlist keeps
                            // playing and this screen only displays its own.
                            if (audioServicePlaylist.playbackState != AudioService.PlaybackState.Preparing && audioServicePlaylist.playbackState != AudioService.PlaybackState.Playing && audioServicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                            }
                        }
                    }

                    // The goto-track item depends on the service's playlist, so the menu is
                    // rebuilt once that playlist is settled.
                    supportInvalidateOptionsMenu();

                    // When the service is paused on the shown track, stopBlink is called; it
                    // starts blinkTimer, so the current-time label blinks to mark the pause.
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == AudioService.PlaybackState.Paused) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                            stopBlink();
                        }
                    }
                } else {
                    // With no playlist of its own, the screen adopts the service's playlist only
                    // if it has items, its player type is 2, and it was made for this class (exact
                    // class name match or class name containing its fragment); it then shows that
                    // playlist's current track.
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist != null && currentPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                        String clsName = getClass().getName();
                        if (clsName.equals(currentPlaylist.className) || clsName.contains(currentPlaylist.classNameFragment)) {
                            playlist = currentPlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
            audioService = null;
        }
    };
    /**
     * On connect it selects this screen's cache file and then fills in the status, saved progress
     * and menu items that depend on the cache.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {
                // Must come first: every later status and progress read goes to whichever cache
                // file is selected.
                audioCacheService.switchCache("Podcast16841_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatusFor(item.uri);
                        if (audioService != null) {
                            boolean audioServicePlaylistCurrent = false;

                            Playlist audioServicePlaylist = audioService.getPlaylist();
                            // When the service is already on this exact track, the live position
                            // set by syncProgress stays; otherwise the saved progress from the
                            // cache is put on the seek bar.
                            if (playlist.isSamePlaylist(audioServicePlaylist) && audioService.currentTrackIndex == trackIndex) {
                                audioServicePlaylistCurrent = true;
                            }

                            if (!audioServicePlaylistCurrent) {
                                restoreSavedProgress(item.uri);
                            }
                        } else {
                            restoreSavedProgress(item.uri);
                        }
                    }

                    refreshMenuItems();
                }
            }
        }

        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };
    /**
     * Flips on each blink tick. It starts false, so the first tick hides the label, the second
     * shows it, and so on.
     */
    private boolean blinkVisible;
    // Toggles the current-time label on each tick so that it blinks.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public final void run() {
            if (timeCurrentText != null) {
                if (blinkVisible) {
                    timeCurrentText.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position once per second and copies it to the seek bar, but only while the
     * service is on this playlist and on the shown track. It posts itself again only while the
     * service is playing, so a pause ends the polling after one last update.
     */
    private Runnable positionRunnable = new Runnable() {
        public final void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean audioServicePlaylistCurrent = false;
                    boolean audioServiceTrackCurrent = false;

                    if (playlist != null) {
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(audioServicePlaylist)) {
                            audioServicePlaylistCurrent = true;
                        }
                    }

                    if (audioServicePlaylistCurrent) {
                        if (audioService.currentTrackIndex == trackIndex) {
                            audioServiceTrackCurrent = true;
                        }
                    }

                    if (audioServiceTrackCurrent) {
                        int pos = audioService.getPosition();
                        // A position of 0 or below shows as 0:00 with an empty seek bar.
                        if (pos > 0) {
                            seekBar.setProgress(pos);
                            setCurrentTimeText(TimeFormatter.formatTime(pos));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        // Posting through the seek bar runs the next poll on the main thread,
                        // which the view updates need.
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    private SeekBar seekBar;

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Parent navigation is allowed only when the navigation checker reports it reachable for the
     * "material" key.
     */
    protected boolean isParentReachable() {
        return navigationChecker.isReachable(this, "material");
    }

    protected boolean isDetailActivity() {
        return true;
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast16841_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Long-pressing the play button, the pause button or the buttons container opens the context
     * menu built in onCreateContextMenu, so all three are registered here.
     */
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setToolbarTitle(R.string.Podcast16841_activity_title);

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Resolved only once; the resulting id is used in loadTrack to name the content.
        if (categoryId == -1) {
            categoryId = ActivityIds.getId(this, "com.valmelio.indo.Podcast16841");
        }
        // The saved track index is restored here; onStart loads it once the playlist is known,
        // because a non-negative trackIndex takes priority there over the intent's TRACK_INDEX.
        if (icicle != null) {
            trackIndex = icicle.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast16841_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }

        // A banner ad is placed in the contentAdLayout container.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBannerAd(this, adLayout);

        // Lets the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyToolbarColor to take the color from the theme instead of from a swatch.
        applyToolbarColor(-1);
    }

    /**
     * Sets toolbarColor and applies it to the play/pause icons and the five header labels. For -1
     * it uses the contrast color of the toolbar_theme attribute's color; if that attribute
     * resolves to 0, the previous toolbarColor, initially the default, stays. SRC_IN keeps each
     * icon's shape but replaces its color.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, theme));
            }
        } else {
            toolbarColor = color;
        }

        ImageView playButtonView = (ImageView) findViewById(R.id.play);
        if (playButtonView != null) {
            playButtonView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
        if (pauseButtonView != null) {
            pauseButtonView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(toolbarColor);
        }
        TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(toolbarColor);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(toolbarColor);
        }
        TextView episodeTextView = (TextView) findViewById(R.id.track_text);
        if (episodeTextView != null) {
            episodeTextView.setTextColor(toolbarColor);
        }
        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(toolbarColor);
        }
    }

    /**
     * A swatch color of -1 means none was found, so the controls and header backgrounds stay as
     * they are. The title text color is still applied, and a -1 there makes applyToolbarColor fall
     * back to the theme color.
     */
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleTextColor) {
        if (swatchRgb != -1) {
            swatchColor = swatchRgb;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(swatchColor);
            }

            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColor(swatchTitleTextColor);
    }

    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Starts or prepares playback of the shown track, and does nothing unless trackIndex is valid
     * for the playlist. The service is first given this playlist, player type 2 and cache status
     * updates, and then one of three paths runs: play a local or asset file straight away; play a
     * downloaded file; or, for a remote file not yet stored, either stream it or download it
     * first, depending on playerMode. Non-local live items take no path.
     */
    private void playEpisode(PlaybackMode playerMode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUpdateCacheStatus(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local and asset items need no cache check; they always play, starting at the
                // position shown on the seek bar.
                if (item.isLocal() || item.isAsset()) {
                    Intent audioIntent = new Intent("com.valmelio.indo.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    audioIntent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", trackIndex);
                    audioIntent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);

                    // Starting from the seek bar's position resumes where the user left off or
                    // dragged to. Storing it as the item's progress keeps the cache in step.
                    int seekTo = getSeekPosition();
                    audioIntent.putExtra("com.valmelio.indo.extra.SEEK_TO", seekTo);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, seekTo);
                    }

                    setStatus(CacheItem.CacheState.PLAYING);

                    startAudioService(audioIntent);
                } else if (!item.source.isLive() && item.isDownloadable()) {
                    if (audioCacheService != null) {
                        if (audioCacheService.isDownloaded(item.uri)) {
                            Intent audioIntent = new Intent("com.valmelio.indo.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            audioIntent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", trackIndex);
                            audioIntent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);

                            int seekTo = getSeekPosition();
                            audioIntent.putExtra("com.valmelio.indo.extra.SEEK_TO", seekTo);
                            audioCacheService.setProgress(item.uri, seekTo);

                            // The label says STREAMING only when the service is already on this
                            // same file and is streaming it; in every other case the stored copy
                            // is labelled PLAYING.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
                                if (audioService.isStreaming()) {
                                    setStatus(CacheItem.CacheState.STREAMING);
                                } else {
                                    setStatus(CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                setStatus(CacheItem.CacheState.PLAYING);
                            }

                            startAudioService(audioIntent);
                        } else {
                            // STREAM mode plays without downloading. The label stays PLAYING when
                            // the service already plays this file from its cache, and shows
                            // STREAMING otherwise.
                            if (playerMode == PlaybackMode.STREAM) {
                                Intent audioIntent = new Intent("com.valmelio.indo.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                audioIntent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", trackIndex);
                                audioIntent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);

                                int seekTo = getSeekPosition();
                                audioIntent.putExtra("com.valmelio.indo.extra.SEEK_TO", seekTo);
                                audioCacheService.setProgress(item.uri, seekTo);

                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
                                    if (audioService.isPlayingFromCache()) {
                                        setStatus(CacheItem.CacheState.PLAYING);
                                    } else {
                                        setStatus(CacheItem.CacheState.STREAMING);
                                    }
                                } else {
                                    setStatus(CacheItem.CacheState.STREAMING);
                                }

                                startAudioService(audioIntent);
                            } else if (isDownloadable(item.uri)) {
                                String fileUri = item.uri;
                                // An empty or null uri cannot be downloaded, so this branch then
                                // does nothing.
                                if (fileUri != null && fileUri.length() > 0) {
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        // The seek bar position is stored as the item's progress
                                        // before the download begins, so the cache keeps it while
                                        // the file is fetched.
                                        audioCacheService.setProgress(item.uri, getSeekPosition());

                                        // A false return means the cache service could not start
                                        // the download; the user sees a toast and nothing else
                                        // changes.
                                        if (!audioCacheService.downloadItem(fileUri, false, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    } else {
                        // Remote items cannot be checked or fetched without the cache service, so
                        // only an error toast is shown.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Falls back to 0, the start of the track, when the layout has no seek bar.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Looks the seek bar up lazily. onStop clears the field, so after a restart it is found again
     * in the current layout.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Saves the cache and releases both services and all three receivers. The matching calls in
     * onStart run again on the next start.
     */
    protected void onStop() {
        super.onStop();

        // The cache is saved while the service is still bound; when it is not bound, a SAVE_CACHE
        // intent carrying the file name asks the service to save it instead.
        if (audioCacheService != null) {
            audioCacheService.saveCache("Podcast16841_cache.dat");
        } else {
            Intent saveCacheIntent = new Intent("com.valmelio.indo.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            saveCacheIntent.putExtra("com.valmelio.indo.extra.FILENAME", "Podcast16841_cache.dat");
            startService(saveCacheIntent);
        }

        // Both the bound and the bind-requested flags are reset, so onStart binds again when the
        // screen returns.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Cached view references are dropped, and the next lookups use findViewById again.
        statusText = null;
        seekBar = null;
    }

    /**
     * Chooses the playlist and shown track, reads the preferred play mode, binds both services
     * once, registers the receivers and syncs the seek bar.
     */
    protected void onStart() {
        super.onStart();

        // A playlist that is already set, possibly one adopted from the audio service, is kept;
        // only a missing one is fetched from the playlist manager.
        if (playlist == null) {
            playlist = Podcast16841_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast16841_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A track index kept from earlier, or restored in onCreate, takes priority over the
            // intent's TRACK_INDEX; -1 in the intent leaves nothing loaded.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        loadTrack(track);
                    }
                }
            }
        }

        // Read on every start, so a mode changed in the preferences screen opened from the menu
        // applies when the user comes back.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // The requested flag covers the gap between bindService and onServiceConnected, so
        // repeated starts inside that gap do not bind twice.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.valmelio.indo.audio.action.START", null, getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheServiceBindRequested) {
            cacheServiceBindRequested = true;
            Intent startIntent = new Intent("com.valmelio.indo.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(startIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, which is the state
        // onStop leaves it in.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.valmelio.indo.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.valmelio.indo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.valmelio.indo.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.valmelio.indo.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.valmelio.indo.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter fileDownloaderFilter = new IntentFilter("com.valmelio.indo.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction("com.valmelio.indo.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("com.valmelio.indo.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("com.valmelio.indo.FileDownloader.broadcast.ERROR");
            fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter audioCacheServiceFilter = new IntentFilter("com.valmelio.indo.AudioCache.broadcast.DOWNLOADED");
            audioCacheServiceFilter.addAction("com.valmelio.indo.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheServiceFilter.addAction("com.valmelio.indo.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheServiceFilter.addAction("com.valmelio.indo.AudioCache.broadcast.DELETED");
            audioCacheServiceFilter.addAction("com.valmelio.indo.AudioCache.broadcast.CANCELLED");
            audioCacheServiceFilter.addAction("com.valmelio.indo.AudioCache.broadcast.ERROR");
            audioCacheServiceFilter.addAction("com.valmelio.indo.AudioCache.broadcast.LOADED");
            audioCacheServiceFilter.addAction("com.valmelio.indo.AudioCache.broadcast.DOWNLOADING");
            audioCacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                registerReceiver(audioCacheServiceReceiver, audioCacheServiceFilter);
            }
        }

        // Has effect only once the audio service is connected, because syncProgress needs
        // audioService; onServiceConnected calls it again after binding.
        syncProgress();
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onPause() {
        super.onPause();
    }

    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Stores the shown track under "Track", which onCreate reads back after recreation.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reuses this screen for a new request. The playlist is replaced only when the manager has
     * one, and a TRACK_INDEX of -1 keeps the track already shown.
     */
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist current = Podcast16841_PlaylistManager.getCurrentPlaylist();
            if (current != null) {
                playlist = current;
            }

            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1) {
                loadTrack(track);
            }
        }
    }

    /**
     * Shows the episode at the given index and makes it the current trackIndex. If the playlist
     * has no item there, nothing changes, not even trackIndex. It fills the title, position, date
     * and description labels, the cache status, the seek bar range and saved progress, and the
     * menu items, then matches the buttons and status to the audio service's state.
     */
    private void loadTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                this.trackIndex = trackIndex;

                String titleText = currentItem.title;
                String descriptionText = currentItem.description;
                String initialDate = currentItem.pubDate;
                String infoText = "";
                // A parsed publication date is shown as a span relative to now, with minute
                // resolution and abbreviated units and months. A date that cannot be parsed is
                // shown as its raw text, and an empty or missing date hides the date label.
                if (initialDate != null && initialDate.length() > 0) {
                    Date publicationDate = DateParser.parse(initialDate);
                    Date nowDate = new Date();
                    if (publicationDate != null) {
                        infoText = DateUtils.getRelativeTimeSpanString(publicationDate.getTime(), nowDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        infoText = initialDate;
                    }
                }

                TextView titleTextView = (TextView) findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(titleText);
                }

                TextView episodeTextView = (TextView) findViewById(R.id.track_text);
                String trackText = "";
                if (this.trackIndex != -1 && playlist != null) {
                    // Uses a 1-based position: trackIndex 0 in a 12-item playlist passes 1 and 12
                    // to the x_of_y string.
                    trackText = getString(R.string.x_of_y, (this.trackIndex + 1), playlist.size());
                    if (episodeTextView != null) {
                        episodeTextView.setText(trackText);
                        episodeTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (episodeTextView != null) {
                        episodeTextView.setVisibility(View.GONE);
                    }
                }

                TextView dateTextView = (TextView) findViewById(R.id.date_text);
                if (infoText != null && infoText.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(infoText);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }

                // A missing description shows the no_description text instead of leaving the old
                // one.
                TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
                if (descriptionTextView != null) {
                    if (descriptionText != null) {
                        descriptionTextView.setText(descriptionText);
                    } else {
                        descriptionTextView.setText(getString(R.string.no_description));
                    }
                }

                TextView artistsHeaderTextView = (TextView) findViewById(R.id.artist_heading);
                View artistsRuleView = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) findViewById(R.id.artist_text);
                String artists = "";
                if (artists.length() > 0) {
                    if (artistsHeaderTextView != null) {
                        artistsHeaderTextView.setVisibility(View.VISIBLE);
                    }
                    if (artistsRuleView != null) {
                        artistsRuleView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(artists);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistsHeaderTextView != null) {
                        artistsHeaderTextView.setVisibility(View.GONE);
                    }
                    if (artistsRuleView != null) {
                        artistsRuleView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // Does nothing while the cache service is not bound, so the status label keeps its
                // previous text until the cache connects.
                updateStatusFor(currentItem.uri);

                // The item duration is multiplied by 1000 to give the seek bar's range: a duration
                // of 125 sets the maximum to 125000. A duration of 0 leaves both the total label
                // and the previous maximum as they were.
                if (currentItem.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatDuration(currentItem.duration));

                    if (getSeekBar() != null) {
                        seekBar.setMax(currentItem.duration * 1000);
                    }
                }

                // Puts the stored position for this uri on the seek bar when it is above 0.
                restoreSavedProgress(currentItem.uri);

                updateGotoTrackItem();
                refreshMenuItems();

                // Uses the same state handling as the STATE_CHANGED broadcast, so a newly loaded
                // track matches the service without waiting for the next broadcast.
                if (audioService != null) {
                    updatePlayPauseButtons(audioService.isPlaying());
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    // Playing: startBlink stops the blink timer and shows the label, and the
                    // status is the cache's status, or PLAYING when the cache reports NONE.
                    if (state == AudioService.PlaybackState.Playing) {
                        syncProgress();
                        startBlink();
                        setStatus(getStatusOrDefault(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopBlink();
                        setStatus(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        // Stopped: the seek bar and time go back to 0:00 and the status is the
                        // cache's status or STOPPED.
                        resetProgress();
                        startBlink();
                        setStatus(getStatusOrDefault(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        startBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(this.trackIndex);
                            if (item != null && item.isDownloadable()) {
                                if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }

                getActivityTitleForAnalytics();
                String contentId = "Podcast (" + ActivityIds.getName(this, categoryId) + ")";
            }
        }
    }

    /**
     * Keeps references to the items whose visibility changes later and sets up the share item,
     * then hands over to the base class's three-argument overload.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Recomputes item visibility each time the menu is prepared. goto_current_track appears only
     * when the service plays this playlist and its current index is a track other than the shown
     * one: showing track 2 while the service is on 5 shows it, while service index -1 or 2 hides
     * it.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean currentPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int track = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(currentPlaylistActive && (track != -1 && track != trackIndex));
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // Without download permission, a bound cache service and a playlist, the three file items
        // are all hidden.
        if (!canDownload || audioCacheService == null || playlist == null) {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        } else {
            String uri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            // mayBeStreamed means a downloadable item with no stored copy. Download shows when its
            // status also allows a new download, cancel shows while the download is queued or
            // running, and delete shows once a copy is stored.
            boolean mayBeStreamed = (item != null && item.isDownloadable() && !audioCacheService.isDownloaded(uri));
            if (downloadItem != null) {
                downloadItem.setVisible(mayBeStreamed && isDownloadable(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(mayBeStreamed && isDownloadPending(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentFileUri()));
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            // Stop is sent only when the service plays this screen's playlist, so it never stops
            // another screen's playback.
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent stopAudioIntent = new Intent("com.valmelio.indo.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopAudioIntent);
                }
                return true;

            case R.id.rewind:
                // Rewind moves the service to 0 and clears the saved progress of the playlist's
                // current item, which is the track the service is on. The seek bar is reset only
                // when that track is also the one shown.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem item1 = playlist.getCurrentItem();
                        if (item1 != null) {
                            audioCacheService.setProgress(item1.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            // Builds the share text as title, an optional bracket of artist, album and formatted
            // date, then the uri: a title "Ep" with artist "A", no album and a parseable date
            // gives "Ep (A, <date>) <uri>". Without a playlist, the activity title is shared
            // instead.
            case R.id.share:
                String shareSubject = getTitle().toString();
                String shareText = "";
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.pubDate;
                        boolean showArtist = (artist != null && artist.length() > 0);
                        boolean showAlbum = (album != null && album.length() > 0);
                        boolean showDate = (date != null && date.length() > 0);
                        if (showArtist || showAlbum || showDate) {
                            title += " (";
                            if (showArtist) {
                                title += artist;
                                if (showAlbum) title += ", " + album;
                                if (showDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (showAlbum) {
                                title += album;
                                if (showDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (showDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                    title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title += ")";
                        }
                        title += " ";
                        title += audioItem.uri;

                        shareText = title;
                    }
                } else {
                    shareText = shareSubject;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The text is wrapped in the listening_to string before it goes to the system
                // share chooser.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(shareIntent);
                return true;

            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;

            // Download only, with no autoplay, through the bound cache service or else through a
            // DOWNLOAD intent with AUTOPLAY false.
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.downloadItem(getCurrentFileUri(), false, false);
                } else {
                    Intent intent = new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.valmelio.indo.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            // Cancel needs the bound cache service; without it the selection is still reported as
            // handled but nothing happens.
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;

            // Jumps the screen to the playlist's current track; -1 means the playlist has none,
            // and a toast says so.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int current = playlist.getCurrentIndex();
                    if (current != -1) {
                        loadTrack(current);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            // Removes the stored copy, directly or through a DELETE intent; the DELETED broadcast
            // then updates the status and menu.
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFileUri());
                } else {
                    Intent intent = new Intent("com.valmelio.indo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * True when the audio service is bound and plays the same playlist as this screen, whatever
     * the track.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stricter than isPlaylistActive: the service must also be on the shown track.
     */
    private boolean isCurrentTrackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Builds the long-press menu from the shown track's cache and playback state. Item ids are 11
     * plus an offset: 11 download and play, 12 download, 13 cancel, 14 stream, 15 play, 16 pause,
     * 17 stop, 18 rewind, 19 delete, and onContextItemSelected dispatches on the same ids. The
     * header is set first, so without a cache service or a playlist the menu shows only the
     * header.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        int uniqueRequestCode = 11;
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCacheService == null || playlist == null) return;

            AudioItem item = playlist.getItem(trackIndex);
            // Remote items without a stored copy get the download choices, cancel while pending,
            // stream, and pause and stop depending on the service state.
            if (item != null && item.isDownloadable() && !audioCacheService.isDownloaded(getCurrentFileUri())) {
                if (canDownload && isDownloadable(getCurrentFileUri())) {
                    addMenuItemIfMissing(menu, uniqueRequestCode, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, uniqueRequestCode + 1, R.string.audio_context_menu_download);
                }

                if (isDownloadPending(getCurrentFileUri())) {
                    addMenuItemIfMissing(menu, uniqueRequestCode + 2, R.string.audio_context_menu_cancel_download);
                }

                String uri = getCurrentFileUri();
                CacheItem.CacheState status = null;
                if (audioCacheService != null) {
                    status = audioCacheService.getStatus(uri);
                }
                // These statuses mean a download or playback of this file is already under way, so
                // the stream entry is left out.
                boolean isDownloading = (status == CacheItem.CacheState.STREAMING || status == CacheItem.CacheState.DOWNLOADING || status == CacheItem.CacheState.DOWNLOADED || status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.PAUSED);

                if (!isDownloading) {
                    addMenuItemIfMissing(menu, uniqueRequestCode + 3, R.string.audio_context_menu_stream);
                }

                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, uniqueRequestCode + 5, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, uniqueRequestCode + 6, R.string.audio_context_menu_stop);
                }
            } else {
                // Local, asset, already stored or non-downloadable items get play (unless this
                // track is already playing), pause while it plays, and stop while it plays or is
                // paused.
                if (audioService != null) {
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, uniqueRequestCode + 4, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, uniqueRequestCode + 5, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfMissing(menu, uniqueRequestCode + 6, R.string.audio_context_menu_stop);
                    }
                } else {
                    // With the audio service unbound, isCurrentTrackActive is false, so the left
                    // operand is true and audioService is never dereferenced; Play is always added
                    // here.
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, uniqueRequestCode + 4, R.string.audio_context_menu_play);
                    }
                }
            }

            // Rewind is offered only when the seek bar field is set and shows a position above 0.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfMissing(menu, uniqueRequestCode + 7, R.string.audio_context_menu_rewind);
            }

            // Delete is offered whenever a stored copy exists, in both branches above.
            if (audioCacheService.isDownloaded(getCurrentFileUri())) {
                addMenuItemIfMissing(menu, uniqueRequestCode + 8, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Adds an item only if no item with that id exists yet, so each id appears at most once.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int requestCode, int stringRes) {
        if (menu.findItem(requestCode) == null) {
            menu.add(Menu.NONE, requestCode, Menu.NONE, stringRes);
        }
    }

    /**
     * Handles the ids added in onCreateContextMenu; any other id goes to the base class.
     */
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            // Download and play: the same download as id 12 but with AUTOPLAY true, so the
            // DOWNLOADED handler starts playback.
            case 11:
                if (audioCacheService != null) {
                    audioCacheService.downloadItem(getCurrentFileUri(), false, true);
                } else {
                    Intent intent = new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.valmelio.indo.extra.AUTOPLAY", true);
                    startService(intent);
                }
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.downloadItem(getCurrentFileUri(), false, false);
                } else {
                    Intent intent = new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.valmelio.indo.extra.AUTOPLAY", false);
                    startService(intent);
                }
                handled = true;
                break;
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                handled = true;
                break;
            case 14:
                // Stream always forces STREAM mode, whatever the preferred playerMode.
                playEpisode(PlaybackMode.STREAM);
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case 15:
                // Play uses the preferred playerMode, the same as the play button.
                playEpisode(playerMode);
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case 16:
                // Pause applies only when the service is on the shown track.
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                handled = true;
                break;
            case 17:
                if (isPlaylistActive()) {
                    Intent stopAudioIntent = new Intent("com.valmelio.indo.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopAudioIntent);
                }
                handled = true;
                break;
            case 18:
                if (isPlaylistActive()) {
                    // Same rewind steps as the options menu item: service to 0, saved progress of
                    // the service's current item to 0, and the seek bar reset only for the shown
                    // track.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem item1 = playlist.getCurrentItem();
                        if (item1 != null) {
                            audioCacheService.setProgress(item1.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                handled = true;
                break;
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFileUri());
                } else {
                    Intent intent = new Intent("com.valmelio.indo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;

    }

    /**
     * True unless the cache reports QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, so statuses such
     * as PAUSED or STREAMING still allow a download. With no cache service bound it is always
     * false.
     */
    private boolean isDownloadable(String uri) {
        boolean result = false;

        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(uri);
            if (status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING) {
                result = true;
            }
        }
        return result;
    }

    /**
     * True only while the cache reports the file as QUEUED or DOWNLOADING, the two states that
     * cancel applies to.
     */
    private boolean isDownloadPending(String uri) {
        boolean result = false;
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(uri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                result = true;
            }
        }
        return result;
    }

    /**
     * A null or empty uri never matches; otherwise it compares against the shown track's uri,
     * which is "" when nothing is shown.
     */
    private boolean isCurrentFile(String fileUri) {
        boolean result = false;
        if (fileUri != null && fileUri.length() > 0) {
            String uri = getCurrentFileUri();
            result = fileUri.equals(uri);
        }
        return result;
    }

    /**
     * Starts the audio service with the request. Binding is then requested if it is not bound yet,
     * and onServiceConnected syncs the progress; if it is already bound, the seek bar is synced at
     * once.
     */
    private void startAudioService(Intent startAudioServiceIntent) {
        startService(startAudioServiceIntent);

        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(startAudioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            syncProgress();
        }
    }

    /**
     * Pauses only when the service is on the shown track. The cache status is set to PAUSED first,
     * so the stored status is already right when the pause request arrives.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
            }
            Intent pauseAudioIntent = new Intent("com.valmelio.indo.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseAudioIntent);
        }
    }

    /**
     * Uri of the shown track, or an empty string when there is no playlist or no shown track.
     */
    private String getCurrentFileUri() {
        String result = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                result = item.uri;
            }
        }
        return result;
    }

    /**
     * STOPPED and READY leave the label empty; every other state shows its own label.
     */
    private void setStatus(CacheItem.CacheState cacheState) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            String status = "";
            if (cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY) {
                status = "";
            } else {
                status = cacheState.getLabel(this);
            }

            statusText.setText(status);
        }
    }

    /**
     * Shows free text, such as buffering, download progress or error messages, on the same label
     * that setStatus uses.
     */
    private void setStatusText(String statusText) {
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }

        if (this.statusText != null) {
            this.statusText.setText(statusText);
        }
    }

    /**
     * The label is left unchanged while the cache service is not bound.
     */
    private void updateStatusFor(String fileUri) {
        if (audioCacheService != null) {
            setStatus(audioCacheService.getStatus(fileUri));
        }
    }

    private void setTotalTimeText(String timeText) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalText != null) {
            timeTotalText.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentText != null) {
            timeCurrentText.setText(timeText);
        }
    }

    /**
     * Works out the download, cancel and delete visibility in the same way as
     * onPrepareOptionsMenu. It changes only items whose visibility differs and rebuilds the menu
     * only then, so frequent callers such as download progress broadcasts do not rebuild it every
     * time. Without a cache service or a playlist, it hides any visible item.
     */
    private void refreshMenuItems() {
        boolean updated = false;

        if (audioCacheService != null && playlist != null) {
            String uri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean mayBeStreamed = (item != null && item.isDownloadable() && !audioCacheService.isDownloaded(uri));
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean download = mayBeStreamed && isDownloadable(uri);
                if (visible != download) {
                    downloadItem.setVisible(download);
                    updated = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // Cancel shows here only while the status is DOWNLOADING.
                boolean download = mayBeStreamed && audioCacheService != null && audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
                if (visible != download) {
                    cancelDownloadItem.setVisible(download);
                    updated = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean delete = item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentFileUri());
                if (visible != delete) {
                    deleteItem.setVisible(delete);
                    updated = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                updated = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                updated = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                updated = true;
            }
        }

        if (updated) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Visible when the service is bound, a track is shown, the service plays this playlist and its
     * current index differs from trackIndex. The menu is rebuilt only when that visibility
     * changes.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();
            boolean nowVisible = (audioService != null && trackIndex != -1 && isPlaylistActive() && (playlist == null || playlist.getCurrentIndex() != trackIndex));
            if (visible != nowVisible) {
                gotoTrackItem.setVisible(nowVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * A saved progress of 0 leaves the seek bar and time label unchanged; it does not reset them.
     */
    private void restoreSavedProgress(String uri) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(uri);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.formatTime(progress));
            }
        }
    }

    /**
     * Returns the cache's status, but NONE or an unbound cache gives the default instead: with
     * default PLAYING and cache NONE, the result is PLAYING.
     */
    private CacheItem.CacheState getStatusOrDefault(String currentFileUri, CacheItem.CacheState defaultStatus) {
        CacheItem.CacheState currentStatus;
        if (audioCacheService != null) {
            currentStatus = audioCacheService.getStatus(currentFileUri);
        } else {
            currentStatus = CacheItem.CacheState.NONE;
        }
        return currentStatus == CacheItem.CacheState.NONE ? defaultStatus : currentStatus;
    }

    /**
     * Puts the seek bar at 0 when it exists and always sets the current time label to 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Always looks the seek bar up again and matches it to the audio service. When the service is
     * prepared on this playlist and track, the range, position and total come from the service and
     * polling starts if it is playing; otherwise the saved progress for the shown item is
     * displayed. It then installs the drag listener and sets the buttons, and does nothing without
     * a seek bar or a bound service.
     */
    private void syncProgress() {
        boolean playlistTrack = false;

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            if (playlist != null) {
                playlistTrack = playlist.isSamePlaylist(audioService.getPlaylist());
            }

            boolean activeTrack = false;
            if (playlistTrack) {
                if (audioService.currentTrackIndex == trackIndex) {
                    activeTrack = true;
                }
            }

            boolean playing = audioService.isPrepared();
            if (playing && playlistTrack && activeTrack) {
                // While the service owns the track, the range is the service's duration, replacing
                // the one loadTrack derived from the item's duration.
                seekBar.setMax(audioService.getDuration());
                int pos = audioService.getPosition();
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.formatTime(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int dur = audioService.getDuration();
                if (dur > 0) {
                    setTotalTimeText(TimeFormatter.formatTime(dur));
                } else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Starts the once-per-second polling of positionRunnable, which keeps posting
                    // itself while playback continues.
                    seekBar.postDelayed(positionRunnable, 1000);
                }
            } else {
                AudioItem item = null;

                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }

                if (audioCacheService != null && item != null) {
                    int progress = audioCacheService.getProgress(item.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    // Without a cache service or a shown item, the seek bar goes to 0 but the time
                    // label is not changed.
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                // Only drags by the user count; setProgress calls from polling and broadcasts
                // arrive with fromUser false and do not send a seek.
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            // The service seeks only when it is on the shown track. In any case
                            // the new position is saved, and getSeekPosition later uses it as the
                            // start point.
                            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.formatTime(progress));
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(getCurrentFileUri(), progress);
                            }
                        }
                    }
                }
            });

            // Shows pause only while the service plays the shown track; otherwise play is shown.
            updatePlayPauseButtons(audioService.isPlaying() && activeTrack);
        }
    }

    /**
     * Calls start on blinkTimer, so the current-time label starts blinking; the paused states use
     * it.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Calls stop on blinkTimer and forces the label visible, so it never stays hidden mid-blink.
     * It does nothing while timeCurrentText has not been looked up yet.
     */
    private void startBlink() {
        if (blinkTimer != null && timeCurrentText != null) {
            blinkTimer.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of play and pause is visible, and the buttons container's click acts as a
     * toggle: pause while playing, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Follows the audio service's broadcasts about state, position, track and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valmelio.indo.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.valmelio.indo.extra.STATE");
                int playerType = intent.getIntExtra("com.valmelio.indo.extra.PLAYER_TYPE", 0);
                AudioItem item = (AudioItem) intent.getParcelableExtra("com.valmelio.indo.extra.CURRENT_ITEM");
                // State is shown only for player type 2, when the playlist's current index is the
                // shown track and the broadcast item is that same item. Any other state broadcast
                // resets this screen to look stopped.
                if (playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())) {
                    // The state name must match a PlaybackState constant exactly, because valueOf
                    // accepts no other value.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing) {
                        syncProgress();
                        startBlink();
                        setStatus(getStatusOrDefault(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopBlink();
                        setStatus(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlink();
                        setStatus(getStatusOrDefault(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        startBlink();
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(trackIndex);
                            if (item1 != null && item1.isDownloadable()) {
                                if (audioCacheService == null || !audioCacheService.isDownloaded(item1.uri)) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // goto_current_track is updated only when playback starts.
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    // The service is busy with some other track or player, so this screen shows
                    // 0:00, the play button and a steady label.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlink();
                }
            } else if ("com.valmelio.indo.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates for the shown file move the seek bar and are also saved as that
                // file's progress in the cache.
                String fileUri = intent.getStringExtra("com.valmelio.indo.extra.FILE");
                if (isCurrentFile(fileUri)) {
                    int pos = intent.getIntExtra("com.valmelio.indo.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.formatTime(pos));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileUri, pos);
                    }
                }
            } else if ("com.valmelio.indo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The now-playing text is not shown on this screen.
            } else if ("com.valmelio.indo.broadcast.TRACK_CHANGED".equals(action)) {
                // The index is -1 when the broadcast has no TRACK_INDEX extra.
                int index = intent.getIntExtra("com.valmelio.indo.extra.TRACK_INDEX", -1);
                // The screen follows the service to the track it moved to within this playlist.
                if (index != trackIndex && isPlaylistActive() && audioService.getPlayerType() == 2) {
                    loadTrack(index);
                }
            } else if ("com.valmelio.indo.broadcast.ERROR".equals(action)) {
                // Any audio error shows the ERROR status while the service is bound, whichever
                // track it concerns.
                if (audioService != null) {
                    setStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Follows the file downloader's progress, cancel and error broadcasts for the shown track's
     * uri, updating the status text, the download progress bar and the menu.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valmelio.indo.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    String currentFileUri = getCurrentFileUri();
                    if (uri.equals(currentFileUri)) {
                        long progress = intent.getLongExtra("com.valmelio.indo.extra.PROGRESS_BYTES", 0);
                        long size = intent.getLongExtra("com.valmelio.indo.extra.TOTAL_BYTES", 0);
                        // With a known total, the text shows bytes of total, and both values pass
                        // through scaleBytes so the bar's maximum and progress use the same scale.
                        // The bar hides once progress reaches the maximum: 512 of 1024 bytes shows
                        // it half full, and 1024 of 1024 hides it.
                        if (size > 0) {
                            setStatusText(TimeFormatter.formatProgress(context, progress, size, context.getString(R.string.downloading_x_of_y_bytesize)));

                            int current = TimeFormatter.scaleBytes(progress);
                            int max = TimeFormatter.scaleBytes(size);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(max);
                                downloadProgress.setProgress(current);
                                downloadProgress.setVisibility(current < max ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            // A total of 0 means the size is unknown, so only the bytes received
                            // so far are shown and the bar is left as it is.
                            setStatusText(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
                        }
                        refreshMenuItems();
                    }
                }
            } else if ("com.valmelio.indo.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    String currentFileUri = getCurrentFileUri();
                    if (uri.equals(currentFileUri)) {
                        setStatus(CacheItem.CacheState.CANCELLED);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }
                        refreshMenuItems();
                    }
                }
            } else if ("com.valmelio.indo.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    String currentFileUri = getCurrentFileUri();
                    if (uri.equals(currentFileUri)) {
                        String errorMessage = intent.getStringExtra("com.valmelio.indo.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // The downloader's own message is shown when present; otherwise the
                            // generic ERROR status label is used.
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatus(CacheItem.CacheState.ERROR);
                        }

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }
                        refreshMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Follows the cache service's broadcasts for this cache file and for the shown track's uri:
     * load, download start, completion, deletion, cancel, errors and status changes.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valmelio.indo.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.valmelio.indo.extra.FILENAME");
                // Only the loading of this screen's own cache file matters; other screens' cache
                // files are ignored.
                if (fileName != null && fileName.equals("Podcast16841_cache.dat")) {
                    refreshMenuItems();
                }
            } else if ("com.valmelio.indo.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    String currentFileUri = getCurrentFileUri();
                    if (uri.equals(currentFileUri)) {
                        refreshMenuItems();
                    }
                }
            } else if ("com.valmelio.indo.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.valmelio.indo.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Both completion and already-in-cache end a download, so both hide the progress
                // bar and refresh the menu.
                String uri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    String currentFileUri = getCurrentFileUri();
                    if (uri.equals(currentFileUri)) {
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }
                        refreshMenuItems();
                        // AUTOPLAY is set for download and play. When the audio service is on this
                        // track, its position is stored together with the new status. A position of
                        // -1 marks the service as unbound or elsewhere, and then only the status
                        // changes.
                        boolean autoplay = intent.getBooleanExtra("com.valmelio.indo.extra.AUTOPLAY", false);
                        if (autoplay) {
                            Intent startIntent = new Intent("com.valmelio.indo.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            setStatus(CacheItem.CacheState.PLAYING);
                            if (uri != null && audioCacheService != null && playlist != null) {
                                int position = -1;
                                if (isCurrentTrackActive()) {
                                    position = audioService.getPosition();
                                }
                                if (position != -1) {
                                    audioCacheService.setProgressStatus(uri, position, CacheItem.CacheState.PLAYING);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            }
                            // The play request names the shown track and player type 2, and
                            // startAudioService then binds or syncs as needed.
                            startIntent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", trackIndex);
                            startIntent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
                            startAudioService(startIntent);
                        } else {
                            // Plain downloads only mark the track DOWNLOADED; playback does not
                            // start.
                            setStatus(CacheItem.CacheState.DOWNLOADED);
                            if (uri != null && audioCacheService != null && playlist != null) {
                                int position = -1;
                                if (isCurrentTrackActive()) {
                                    position = audioService.getPosition();
                                }
                                if (position != -1) {
                                    audioCacheService.setProgressStatus(uri, position, CacheItem.CacheState.DOWNLOADED);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            } else if ("com.valmelio.indo.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    String currentFileUri = getCurrentFileUri();
                    if (uri.equals(currentFileUri)) {
                        // The deleted notice stays for 4500 ms. After that the status is restored
                        // from the service if it is playing or paused, and otherwise from the
                        // cache, and the menu is refreshed so delete disappears.
                        setStatusText(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatus(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatus(CacheItem.CacheState.PAUSED);
                                        } else if (audioCacheService != null) {
                                            setStatus(audioCacheService.getStatus(getCurrentFileUri()));
                                        }
                                    } else {
                                        if (audioCacheService != null) {
                                            setStatus(audioCacheService.getStatus(getCurrentFileUri()));
                                        }
                                    }
                                    refreshMenuItems();
                                }
                            }, 4500L);
                        }
                        Toast.makeText(Podcast16841_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.valmelio.indo.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    String currentFileUri = getCurrentFileUri();
                    if (uri.equals(currentFileUri)) {
                        // A cancelled download shows CANCELLED and brings back the download item
                        // in the menu.
                        setStatus(CacheItem.CacheState.CANCELLED);
                        refreshMenuItems();
                    }
                }
            } else if ("com.valmelio.indo.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    String currentFileUri = getCurrentFileUri();
                    if (uri.equals(currentFileUri)) {
                        String errorMessage = intent.getStringExtra("com.valmelio.indo.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // The cache's own error message is shown when present; otherwise the
                            // generic ERROR label is used.
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatus(CacheItem.CacheState.ERROR);
                        }
                        refreshMenuItems();
                    }
                }
            } else if ("com.valmelio.indo.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileUri = intent.getStringExtra("com.valmelio.indo.extra.FILE");
                if (fileUri != null && fileUri.length() > 0) {
                    String currentFileUri = getCurrentFileUri();
                    if (fileUri.equals(currentFileUri)) {
                        String status = intent.getStringExtra("com.valmelio.indo.extra.STATUS");
                        if (status != null) {
                            // The status name must match a CacheState constant exactly, because
                            // valueOf accepts no other value.
                            CacheItem.CacheState cacheStatus = CacheItem.CacheState.valueOf(status);
                            setStatus(cacheStatus);
                            refreshMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Plays the shown episode in the preferred playerMode; used by the play button and, while
     * nothing plays, by the buttons container.
     */
    private final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {
        }

        public void onClick(View view) {
            playEpisode(playerMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses only if the service is on the shown track, because pausePlayback checks that first.
     */
    private final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {
        }

        public void onClick(View view) {
            pausePlayback();
        }
    }
}
