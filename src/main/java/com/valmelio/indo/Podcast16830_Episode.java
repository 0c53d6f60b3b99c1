/*
 * Shows one episode from a loaded podcast playlist and controls its playback and its offline copy
 * through two bound services: an audio service that plays playlist tracks and a cache service that
 * downloads files and keeps a status and a saved position per URI. onStart binds both services and
 * registers three broadcast receivers. onStop saves the cache under a fixed file name, unbinds and
 * unregisters, so the service fields are set by the connection callbacks and cleared again on
 * stop. showTrack fills the screen for one playlist index and stores it in trackIndex; the
 * receivers compare incoming URIs with getCurrentUri, which reads that index, to decide whether an
 * event concerns the episode on screen. Commands go to a bound service by direct call, or as a
 * started-service intent when no binding exists, and can come from click listeners, the options
 * menu or a context menu built from the current cache and playback state.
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

import com.valmelio.indo.AudioService.PlaybackState;
import com.valmelio.indo.CacheItem.CacheState;

import java.util.Date;

/**
 * This activity plays a audio file specified by the Intent.
 */
public class Podcast16830_Episode extends AndromoActivity {

   /**
    * A value of -1 means the id is not yet resolved; onCreate looks it up through ActivityIds only
    * while it is still -1, so a value already set survives later onCreate calls on the same
    * instance.
    */
   int episodeId = -1;

   // Members
   private int trackIndex = -1;
   /**
    * audioBound becomes true only in onServiceConnected, once the binder yields a non-null
    * service. audioBindRequested is set before bindService so that onStart does not bind a second
    * time while a connection is still pending. onStop clears both flags.
    */
   private boolean audioBound;
   private boolean audioBindRequested;
   /**
    * Starts as STREAM but onStart replaces it with the preference value on every start; the play
    * button and context item 15 pass it to startPlayback, while context item 14 always passes
    * STREAM.
    */
   private PlaybackMode playerType = PlaybackMode.STREAM;
   private AudioServiceReceiver audioReceiver;
   private AudioService audioService;
   /**
    * Set in onCreateOptionsMenu and null until then, so updateGotoCurrentItem and
    * onPrepareOptionsMenu check for null before changing visibility.
    */
   private MenuItem gotoCurrentMenuItem;
   /**
    * Same pattern as the audio flags: the request flag is set before bindService, cacheBound is
    * set in the cache connection callback, and onStop resets both.
    */
   private boolean cacheBindRequested;
   private boolean cacheBound;
   private AudioCacheService audioCacheService;
   private AudioCacheServiceReceiver cacheReceiver;
   /**
    * Download, cancel-download and delete options-menu items; each is taken from the inflated menu
    * and may stay null if the menu resource lacks it.
    */
   private MenuItem downloadMenuItem;
   private MenuItem cancelDownloadMenuItem;
   private MenuItem deleteMenuItem;
   /**
    * Looked up lazily by the download and cache receivers and hidden once a download finishes, is
    * cancelled or fails.
    */
   private ProgressBar downloadProgress;
   private FileDownloaderReceiver downloadReceiver;
   /**
    * Flipped on every blink tick; while it is false the next tick hides the current time text, and
    * while it is true the next tick shows it.
    */
   private boolean blinkVisible;
   private Playlist playlist;
   /**
    * Static and true, so the download entries in the context menu and the options menu depend only
    * on cache and item state; setting it false hides them.
    */
   private static boolean downloadEnabled = true;
   /**
    * Used only to post the delayed status restore after a cached file is deleted.
    */
   private final Handler handler = new Handler();
   /**
    * Views cached on first use by their setters; onStop drops statusText and seekBar so the next
    * use looks them up again.
    */
   private TextView totalTimeText;
   private TextView currentTimeText;
   private TextView statusText;
   private SeekBar seekBar;
   /**
    * Default tint until updateToolbarColor replaces it with the toolbar theme's text color or a
    * swatch text color.
    */
   private int tintColor = 0xdfffffff;
   /**
    * Read once in onCreateOptionsMenu: true pins the share item as an action with an icon, false
    * removes it from the menu.
    */
   private boolean shareEnabled = true;
   private ImageButton playButton;
   /**
    * One instance is shared by the play button and, while nothing plays, by the whole buttons
    * container, so a tap anywhere on the container starts playback.
    */
   private PlayClickListener playClickListener = new PlayClickListener();
   private ImageButton pauseButton;
   /**
    * Container around the play and pause buttons; updatePlayButtons swaps its click listener
    * between play and pause.
    */
   private View buttonsView;
   private PauseClickListener pauseClickListener = new PauseClickListener();

   // Decides whether the parent activity can be reached
   private static NavigationChecker navigationHelper = new NavigationChecker();

   // Private members
   private int swatchColor;

   // Toggles the current time text while blinking
   private BlinkTimer blinker = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
         // The tick does nothing until currentTimeText has been looked up. Starting from false,
         // the first tick hides the text and sets the flag, the next shows it again, and so on,
         // which makes the paused position blink.
         if (currentTimeText != null) {
            if (blinkVisible) {
               currentTimeText.setVisibility(View.VISIBLE);
            } else {
               currentTimeText.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
         }
      }
   });

   // Superclass overrides

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // Each view lookup below is null-checked, so a layout without a play, pause or buttons view
      // just leaves that step out.
      super.onCreate(savedInstanceState);

      setToolbarTitle(R.string.Podcast16830_activity_title);

      // Create click handling objects
      if (playButton == null) {
         // The play and pause buttons get both click listeners and a context menu, so a long press
         // opens the playback menu built in onCreateContextMenu.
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

      // Resolved once per instance from the class-name string; showTrack later reads the name
      // behind this id.
      if (this.episodeId == -1) {
         this.episodeId = ActivityIds.getId(this, "com.valmelio.indo.Podcast16830");
      }

      // Get previous track index
      if (savedInstanceState != null) {
         // Key "Track" matches onSaveInstanceState; the restored index is shown again in onStart,
         // after the playlist is loaded from the playlist manager.
         trackIndex = savedInstanceState.getInt("Track");
         if (playlist != null && trackIndex != -1) {
            showTrack(trackIndex);
         }
      }

      // Display track if not done yet
      if (playlist != null && trackIndex == -1) {
         Intent intent = getIntent();
         if (intent != null) {
            // The local index shadows the field; showTrack stores it into the field only when the
            // playlist has an item at that index.
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            playlist = Podcast16830_PlaylistManager.getLoadedPlaylist();
            showTrack(trackIndex);
         }
      }
      // Loads a banner ad into the contentAdLayout container.
      AdLoader.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      // Makes the volume keys change the music stream while this activity is in front, not the
      // ringer volume.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      // Passing -1 makes updateToolbarColor take the tint from the toolbar theme instead of a
      // swatch color.
      updateToolbarColor(-1);
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
   }

   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
      // Saves -1 when no track has been shown; onCreate reads the value back under the same key.
      super.onSaveInstanceState(savedInstanceState);

      // Save track in case of screen rotation
      savedInstanceState.putInt("Track", trackIndex);
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      // Returns false, leaving window color handling to the base activity's default behaviour.
      return false;
   }

   @Override
   protected boolean isDetailActivity() {
      return true;
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected boolean isParentReachable() {
      // Whether the up navigation to the parent can be used is decided by the NavigationChecker
      // with the "material" argument.
      return navigationHelper.isReachable(this, "material");
   }

   @Override
   public String[] getParentClassNamesArray() {
      // Names of the possible parent activity classes, read from a string array resource.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected void onStart() {
      super.onStart();

      // Restore playlist if activity was recreated
      if (playlist == null) {
         // Loaded here because onCreate runs before any playlist is set; a null result leaves the
         // screen empty until a service connection supplies a playlist.
         playlist = Podcast16830_PlaylistManager.getLoadedPlaylist();
         playlist = Podcast16830_PlaylistManager.getLoadedPlaylist();
      }

      // Display track if activity recreated
      if (playlist != null) {
         // A known index means the activity was recreated or restarted, so the same track is
         // redrawn; otherwise the launching intent's TRACK_INDEX is used, and -1 (extra missing)
         // shows nothing.
         if (trackIndex != -1) {
            // Already exists, so must be just rotated
            showTrack(trackIndex);
         } else {
            Intent intent = getIntent();
            if (intent != null) {
               int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
               if (trackIndex != -1) {
                  showTrack(trackIndex);
               }
            }
         }
      }

      // Get default player mode from preferences
      this.playerType = PodcastPreferences.getDefaultPlayMode(this);

      // Connect to service
      if (!this.audioBound && !audioBindRequested) {
         // Flag first, then bind: the START action and player type 2 go with the binding intent,
         // and BIND_AUTO_CREATE creates the service if it is not running. audioBound stays false
         // until the connection callback runs.
         audioBindRequested = true;
         Intent intent = new Intent("com.valmelio.indo.audio.action.START", null, getApplicationContext(), AudioService.class);
         intent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
         bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      if (!this.cacheBound && !cacheBindRequested) {
         // The cache service is bound the same way; its callback switches to this podcast's cache
         // file before any status is read.
         cacheBindRequested = true;
         Intent intent = new Intent("com.valmelio.indo.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
         bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
      }

      // Register broadcast receiver
      if (audioReceiver == null) {
         // Audio service broadcasts: playback state, now-playing text, position, track change and
         // error. Receivers are created only when null, and onStop unregisters and nulls them, so
         // each start registers one receiver per filter.
         IntentFilter intentFilter = new IntentFilter("com.valmelio.indo.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.valmelio.indo.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.valmelio.indo.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.valmelio.indo.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.valmelio.indo.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.audioReceiver = new AudioServiceReceiver();
         if (this.audioReceiver != null) {
            registerReceiver(this.audioReceiver, intentFilter);
         }
      }
      if (downloadReceiver == null) {
         // Byte-level download events from the file downloader: finished, progress, cancelled and
         // error.
         IntentFilter intentFilter = new IntentFilter("com.valmelio.indo.FileDownloader.broadcast.DOWNLOADED");
         intentFilter.addAction("com.valmelio.indo.FileDownloader.broadcast.PROGRESS");
         intentFilter.addAction("com.valmelio.indo.FileDownloader.broadcast.CANCELLED");
         intentFilter.addAction("com.valmelio.indo.FileDownloader.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.downloadReceiver = new FileDownloaderReceiver();
         if (downloadReceiver != null) {
            registerReceiver(this.downloadReceiver, intentFilter);
         }
      }
      if (cacheReceiver == null) {
         // Cache service events: finished or already cached, status change, deletion,
         // cancellation, error, cache file loaded and download start.
         IntentFilter intentFilter = new IntentFilter("com.valmelio.indo.AudioCache.broadcast.DOWNLOADED");
         intentFilter.addAction("com.valmelio.indo.AudioCache.broadcast.STATUS_CHANGE");
         intentFilter.addAction("com.valmelio.indo.AudioCache.broadcast.ALREADY_IN_CACHE");
         intentFilter.addAction("com.valmelio.indo.AudioCache.broadcast.DELETED");
         intentFilter.addAction("com.valmelio.indo.AudioCache.broadcast.CANCELLED");
         intentFilter.addAction("com.valmelio.indo.AudioCache.broadcast.ERROR");
         intentFilter.addAction("com.valmelio.indo.AudioCache.broadcast.LOADED");
         intentFilter.addAction("com.valmelio.indo.AudioCache.broadcast.DOWNLOADING");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.cacheReceiver = new AudioCacheServiceReceiver();
         if (cacheReceiver != null) {
            registerReceiver(this.cacheReceiver, intentFilter);
         }
      }
      // Without a bound audio service this does nothing; the connection callback calls it again
      // once the service arrives.
      refreshPlayerUi();
   }

   @Override
   protected void onStop() {
      super.onStop();

      // The cache is written under the same file name that the cache connection switches to; when
      // the service is not bound, a SAVE_CACHE intent starts it to do the same.
      if (audioCacheService != null) {
         audioCacheService.saveCache("Podcast16830_cache.dat");
      } else {
         Intent intent = new Intent("com.valmelio.indo.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
         intent.putExtra("com.valmelio.indo.extra.FILENAME", "Podcast16830_cache.dat");
         startService(intent);
      }

      // Disconnect from service
      if (this.audioBound) {
         // Both flags and the reference are reset because Android does not call
         // onServiceDisconnected after a voluntary unbind; the next onStart then binds again.
         unbindService(audioConnection);
         this.audioBound = false;
         audioBindRequested = false;
         this.audioService = null;
      }
      if (cacheBound) {
         unbindService(cacheConnection);
         this.cacheBound = false;
         cacheBindRequested = false;
         this.audioCacheService = null;
      }

      // Unregister broadcast receivers
      if (this.audioReceiver != null) {
         // Receivers must be unregistered before they are nulled; the null checks keep a second
         // onStop from unregistering twice.
         unregisterReceiver(this.audioReceiver);
         audioReceiver = null;
      }
      if (this.downloadReceiver != null) {
         unregisterReceiver(this.downloadReceiver);
         downloadReceiver = null;
      }
      if (this.cacheReceiver != null) {
         unregisterReceiver(this.cacheReceiver);
         cacheReceiver = null;
      }

      // Dropped so the next use looks the views up again through their lazy getters.
      this.statusText = null;
      this.seekBar = null;
   }

   @Override
   protected void onNewIntent(Intent intent) {
      if (intent != null) {
         // setIntent makes the new TRACK_INDEX the one onStart reads later; the playlist is
         // replaced only when the manager holds one, and an intent without an index leaves the
         // shown track in place.
         setIntent(intent);

         // Get loaded playlist
         Playlist loadedPlaylist = Podcast16830_PlaylistManager.getLoadedPlaylist();
         if (loadedPlaylist != null) {
            playlist = loadedPlaylist;
         }

         int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
         if (trackIndex != -1) {
            showTrack(trackIndex);
         }
      }
   }

   @Override
   protected void onPause() {
      super.onPause();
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
   protected String getActivityTypeForAnalytics() {
      // Fixed type label and screen title handed to the base class for analytics.
      return "Podcast Episode";
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Podcast16830_activity_title);
   }

   @Override
   protected void onToolbarSwatchReady(int toolbarBackgroundColor, int toolbarTextColor) {
      // A value of -1 means no swatch background was found, so the controls and header keep their
      // layout colors; the text color is still passed on, where -1 falls back to the theme.
      if (toolbarBackgroundColor != -1) {
         swatchColor = toolbarBackgroundColor;

         LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
         if (musicControls != null) {
            musicControls.setBackgroundColor(swatchColor);
         }
         LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
         if (episodeHeader != null) {
            episodeHeader.setBackgroundColor(swatchColor);
         }
      }

      updateToolbarColor(toolbarTextColor);
   }

   @Override
   protected void setContentView() {
      // Layout used for this screen; the ids looked up throughout the class come from it.
      setContentView(R.layout.audio_episode_main);
   }

   // Helper methods

   private void updateToolbarColor(int toolbarTextColor) {
      // Resolves the tint and applies it to the play and pause icons and to the five text views. A
      // theme attribute that resolves to resource id 0 leaves the previous tintColor unchanged.
      if (toolbarTextColor == -1) {
         // No color given, so take it from the toolbar theme
         int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
         if (themeResId != 0) {
            tintColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
         }
      } else {
         tintColor = toolbarTextColor;
      }

      ImageView imageView = (ImageView) findViewById(R.id.play);
      if (imageView != null) {
         // SRC_IN keeps each icon's shape from its alpha channel and paints it entirely in the
         // tint color.
         imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = (ImageView) findViewById(R.id.pause);
      if (imageView != null) {
         imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
      }

      TextView textView = (TextView) findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(tintColor);
      }
      textView = (TextView) findViewById(R.id.status_text);
      if (textView != null) {
         textView.setTextColor(tintColor);
      }
      textView = (TextView) findViewById(R.id.time_total);
      if (textView != null) {
         textView.setTextColor(tintColor);
      }

      textView = (TextView) findViewById(R.id.track_text);
      if (textView != null) {
         textView.setTextColor(tintColor);
      }
      textView = (TextView) findViewById(R.id.date_text);
      if (textView != null) {
         textView.setTextColor(tintColor);
      }
   }

   /**
    * Starting the service makes it run beyond the binding, so playback continues after onStop
    * unbinds. When not yet bound, the same intent is used to bind and the connection callback
    * refreshes the UI; when already bound, the UI is refreshed at once.
    */
   private void startPlaybackService(Intent intent) {

      // Start service
      startService(intent);

      // Bind it
      if (!audioBound) {
         audioBindRequested = true;
         bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
         refreshPlayerUi();
      }
   }

   /**
    * The id doubles as the item id matched in onContextItemSelected; findItem keeps the same entry
    * from being added twice when the menu is built again.
    */
   private static void addMenuItemIfAbsent(ContextMenu menu, int index, int titleResId) {
      if (menu.findItem(index) == null) {
         menu.add(Menu.NONE, index, Menu.NONE, titleResId);
      }
   }

   /**
    * Start playback
    *
    * @param type The player type to start
    */
   private void startPlayback(final PlaybackMode type) {
      // Nothing happens unless the shown index is valid for the playlist. The playlist goes to a
      // bound service first, so the TRACK_INDEX in the PLAY intent refers to this playlist.
      if (playlist != null && playlist.isValidIndex(trackIndex)) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUpdateCacheStatus(true);
         }

         final AudioItem item = playlist.getItem(this.trackIndex);
         if (item != null) {
            // Local and asset items need no cache, so they play in any mode. The seek bar position
            // becomes SEEK_TO and is also saved as the item's cache progress, so playback resumes
            // where the bar points, for example at 30000 after the user dragged there.
            if (item.isLocal() || item.isAsset()) {
               // Play anytime

               // Set intent data
               final Intent intent = new Intent("com.valmelio.indo.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
               intent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", this.trackIndex);
               intent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
               int seekTo = getSeekPosition();
               intent.putExtra("com.valmelio.indo.extra.SEEK_TO", seekTo);

               if (audioCacheService != null) {
                  audioCacheService.setProgress(item.uri, seekTo);
               }

               // Update cache status
               showCacheState(CacheState.PLAYING);

               startPlaybackService(intent);
            } else if (!item.source.isLive() && item.isDownloadable()) {
               // Check how to play
               if (audioCacheService != null) {
                  // For a downloadable, non-live item there are three paths: a cached copy plays
                  // from cache, STREAM mode plays over the network, and any other mode starts a
                  // download with autoplay when canStartDownload allows it. Other non-local items
                  // are not played here.
                  if (audioCacheService.isDownloaded(item.uri)) {
                     // Prepare intent to start AudioService
                     final Intent intent = new Intent("com.valmelio.indo.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                     intent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", this.trackIndex);
                     intent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
                     int seekTo = getSeekPosition();
                     intent.putExtra("com.valmelio.indo.extra.SEEK_TO", seekTo);

                     audioCacheService.setProgress(item.uri, seekTo);

                     // Update cache status
                     if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                        showCacheState(CacheState.STREAMING);
                     } else {
                        showCacheState(CacheState.PLAYING);
                     }

                     // Play mp3 from cache
                     startPlaybackService(intent);
                  } else if (type == PlaybackMode.STREAM) {
                     // Prepare intent to start AudioService
                     final Intent intent = new Intent("com.valmelio.indo.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                     intent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", this.trackIndex);
                     intent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
                     int seekTo = getSeekPosition();
                     intent.putExtra("com.valmelio.indo.extra.SEEK_TO", seekTo);

                     audioCacheService.setProgress(item.uri, seekTo);

                     // Update cache status
                     if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
                        showCacheState(CacheState.PLAYING);
                     } else {
                        showCacheState(CacheState.STREAMING);
                     }

                     // Play using stream
                     startPlaybackService(intent);
                  } else if (canStartDownload(item.uri)) {
                     // A null or empty URI starts nothing. The position is stored before the
                     // download so the autoplay that follows completion can use it; the cache
                     // receiver starts playback once DOWNLOADED arrives with AUTOPLAY.
                     String url = item.uri;
                     if (url != null && url.length() > 0) {
                        if (StorageUtils.isExternalStorageAvailable()) {
                           audioCacheService.setProgress(item.uri, getSeekPosition());
                           // A false return means the cache service refused to queue the download,
                           // reported by a long toast.
                           boolean ok = audioCacheService.downloadItem(url, false, true);
                           if (!ok) {
                              Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                           }
                        } else {
                           Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                     }
                  }
               } else {
                  // When the cache service is not bound, nothing plays on this path, even in
                  // STREAM mode.
                  Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
               }
            }
         }
      }

   }

   /**
    * Pause playback
    */
   private void pausePlayback() {
      // Acts only when the service holds this playlist and its current index is the shown track;
      // otherwise a pause tap does nothing. The cache status is set to PAUSED before the PAUSE
      // action is sent.
      if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
         // Playing, so pause
         if (audioCacheService != null) {
            audioCacheService.setStatus(getCurrentUri(), CacheState.PAUSED);
         }

         Intent intent = new Intent("com.valmelio.indo.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
         startService(intent);
      }
   }

   /**
    * Exactly one of the two buttons is visible. The container's listener mirrors that choice, so
    * tapping the container pauses while playing and plays otherwise.
    */
   private void updatePlayButtons(boolean isPlaying) {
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
    * False while the cache service is not bound. With a status of NONE the result is true; with
    * QUEUED, DOWNLOADING, DOWNLOADED or PLAYING it is false, so no second download of the same URI
    * starts.
    */
   private boolean canStartDownload(String uri) {
      boolean canDownload = false;

      if (audioCacheService != null) {
         CacheState cacheState = audioCacheService.getStatus(uri);
         canDownload = cacheState != CacheState.QUEUED && cacheState != CacheState.DOWNLOADING && cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING;
      }

      return canDownload;
   }

   /**
    * Show a specific track of the playlist
    *
    * @param index The track index of the playlist to show
    */
   private void showTrack(int index) {
      // Only if valid playlist specified
      if (playlist != null) {
         // Nothing changes when the playlist is missing or getItem gives null for the index;
         // trackIndex is only updated once an item exists.
         AudioItem item = playlist.getItem(index);
         if (item != null) {
            // Save current track index
            this.trackIndex = index;

            String title = item.title;
            String description = item.description;
            String dateString = "";

            // Display date (if avaialble)
            if (item.pubDate != null && item.pubDate.length() > 0) {
               Date date = DateParser.parse(item.pubDate);
               Date now = new Date();
               if (date != null) {
                  dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
               } else {
                  dateString = item.pubDate;
               }
            }

            // Display title
            TextView content = (TextView) findViewById(R.id.title_text);
            if (content != null) {
               content.setText(title);
            }

            // Display track position
            TextView trackLabel = (TextView) findViewById(R.id.track_text);
            if (this.trackIndex != -1 && playlist != null) {
               // Shown positions count from one; index 2 in a playlist of 10 passes 3 and 10 to
               // the x_of_y string.
               String currentOfTotal = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
               if (trackLabel != null) {
                  trackLabel.setText(currentOfTotal);
                  trackLabel.setVisibility(View.VISIBLE);
               }
            } else {
               if (trackLabel != null) {
                  trackLabel.setVisibility(View.GONE);
               }
            }

            // Display date
            TextView dateLabel = (TextView) findViewById(R.id.date_text);
            // The date row is hidden when no date text was produced, so it takes no space.
            if (dateString != null && dateString.length() > 0) {
               if (dateLabel != null) {
                  dateLabel.setText(dateString);
                  dateLabel.setVisibility(View.VISIBLE);
               }
            } else {
               if (dateLabel != null) {
                  dateLabel.setVisibility(View.GONE);
               }
            }

            // Display description
            content = (TextView) findViewById(R.id.description_text);
            if (content != null) {
               // A null description shows the no_description string instead of an empty view.
               if (description != null) {
                  content.setText(description);
               } else {
                  content.setText(getString(R.string.no_description));
               }
            }

            // Display artist
            TextView artistLabel = (TextView) findViewById(R.id.artist_heading);
            View artistLine = findViewById(R.id.artist_line);
            TextView artistText = (TextView) findViewById(R.id.artist_text);
            String artist = "";
            if (artist.length() > 0) {
               if (artistLabel != null) {
                  artistLabel.setVisibility(View.VISIBLE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if (artistText != null) {
                  artistText.setText(artist);
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
               if (artistLabel != null) {
                  artistLabel.setVisibility(View.GONE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }
               if (artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }

            // Display cache status
            updateCacheStatus(item.uri);

            // Display total time
            if (item.duration > 0) {
               // Durations of zero or less keep the previous total time and bar range. Otherwise
               // the bar maximum is the duration times 1000, so 125 gives a range of 0 to 125000.
               setTotalTimeText(TimeFormatter.formatDuration(item.duration));
               if (getSeekBar() != null) {
                  seekBar.setMax(item.duration * 1000);
               }
            }
            // The saved cache position is shown before any playback; a position of 0 leaves the
            // bar as it was.
            restoreProgressFromCache(item.uri);

            // Menu items depend on the shown track, so both updaters run again after it changes.
            updateGotoCurrentItem();
            updateDownloadMenu();

            // Set play button status
            if (audioService != null) {
               // With a bound service, buttons and status follow the service's state using the
               // same branches as the STATE_CHANGED receiver: Playing refreshes progress and stops
               // blinking, Paused blinks, Stopped zeroes progress, and Preparing shows buffering
               // only for a downloadable item without a cached copy.
               updatePlayButtons(audioService.isPlaying());
               PlaybackState audioState = audioService.getPlaybackState();
               if (audioState == PlaybackState.Playing) {
                  // Trigger update
                  refreshPlayerUi();
                  stopStatusBlink();

                  // The cache status is shown when it has one, for example DOWNLOADED; a status of
                  // NONE falls back to PLAYING.
                  CacheState status = getCacheStateOrDefault(getCurrentUri(), CacheState.PLAYING);
                  showCacheState(status);
               } else if (audioState == PlaybackState.Paused) {
                  startStatusBlink();
                  showCacheState(CacheState.PAUSED);
               } else if (audioState == PlaybackState.Stopped) {
                  resetProgress();
                  stopStatusBlink();

                  CacheState status = getCacheStateOrDefault(getCurrentUri(), CacheState.STOPPED);
                  showCacheState(status);
               } else if (audioState == PlaybackState.Preparing) {
                  stopStatusBlink();

                  if (playlist != null) {
                     AudioItem cacheCheckItem = playlist.getItem(trackIndex);
                     if (cacheCheckItem != null && cacheCheckItem.isDownloadable()) {
                        if (audioCacheService == null || !audioCacheService.isDownloaded(cacheCheckItem.uri)) {
                           setStatusText(getString(R.string.buffering));
                        }
                     }

                  }
               }
            }

            getActivityTitleForAnalytics();
            new StringBuilder("Podcast (").append(ActivityIds.getName(this, episodeId)).append(")");
         }
      }
   }

   /**
    * True whenever the bound service holds the same playlist, whatever track it is on and whether
    * or not it is playing; false while unbound.
    */
   private boolean isPlaylistPlaying() {
      return
              // Check if still playing
              audioService != null &&
                      // Check if not different playlist
                      playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   /**
    * True only for QUEUED or DOWNLOADING; false while the cache service is not bound.
    */
   private boolean isQueuedOrDownloading(String uri) {
      boolean downloading = false;

      if (audioCacheService != null) {
         CacheState cacheState = audioCacheService.getStatus(uri);
         downloading = cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING;
      }

      return downloading;
   }

   /**
    * Narrows isPlaylistPlaying to the shown track: the service must also report the same current
    * index. False while unbound.
    */
   private boolean isCurrentTrackActive() {
      return
              // Check if still playing
              audioService != null &&
                      // Check if not different playlist
                      playlist != null && playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                      // Check if not different track
                      audioService.currentTrackIndex == trackIndex;
   }

   /**
    * A null or empty name is rejected before the comparison, so a broadcast with no file never
    * matches, even when no item is shown.
    */
   private boolean isCurrentFile(String fileName) {
      return
              // Check if file name exists
              fileName != null && fileName.length() > 0 &&
                      // Check if valid track
                      fileName.equals(getCurrentUri());
   }

   /**
    * Looked up on first use and cached; refreshPlayerUi re-reads it on every call anyway.
    */
   private SeekBar getSeekBar() {
      if (seekBar == null) {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }
      return seekBar;
   }

   /**
    * Does nothing while the cache service is not bound, leaving the previous status text in place.
    */
   private void updateCacheStatus(String uri) {
      if (audioCacheService != null) {
         CacheState cacheState = audioCacheService.getStatus(uri);
         showCacheState(cacheState);
      }
   }

   /**
    * STOPPED and READY clear the status line; any other state shows its own label from CacheState.
    */
   private void showCacheState(CacheState cacheState) {
      if (statusText == null) {
         statusText = (TextView) findViewById(R.id.status_text);
      }
      if (statusText != null) {
         if (cacheState == CacheState.STOPPED || cacheState == CacheState.READY) {
            statusText.setText("");
         } else {
            statusText.setText(cacheState.getLabel(this));
         }
      }
   }

   /**
    * Returns an empty string when there is no playlist or no item at the index, so callers can
    * compare without checking for null.
    */
   private String getCurrentUri() {
      AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
      return item != null ? item.uri : "";
   }

   /**
    * Falls back to 0 when the layout has no seek bar, so playback then starts from the beginning.
    */
   private int getSeekPosition() {
      return getSeekBar() != null ? seekBar.getProgress() : 0;
   }

   /**
    * Unbound and NONE are treated the same, so during playback an unbound cache gives the default
    * PLAYING, while a known state such as DOWNLOADED takes priority over it.
    */
   private CacheState getCacheStateOrDefault(String uri, CacheState defaultCacheState) {
      CacheState cacheState = audioCacheService != null ? audioCacheService.getStatus(uri) : CacheState.NONE;
      if (cacheState == CacheState.NONE) {
         cacheState = defaultCacheState;
      }
      return cacheState;
   }

   /**
    * Only positive positions are applied; 0 or below leaves the bar and time text untouched.
    */
   private void restoreProgressFromCache(String uri) {
      if (audioCacheService != null) {
         int progress = audioCacheService.getProgress(uri);
         if (progress > 0 && getSeekBar() != null) {
            seekBar.setProgress(progress);
            setCurrentTimeText(TimeFormatter.formatTime(progress));
         }
      }
   }

   private void updateGotoCurrentItem() {
      if (gotoCurrentMenuItem != null) {
         boolean visible = gotoCurrentMenuItem.isVisible();
         // Shown when the service holds this playlist and its current index differs from the shown
         // track; for example current index 4 while track 2 is shown makes the item visible. The
         // menu is invalidated only when visibility changes.
         boolean shouldShow = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !(playlist != null && playlist.getCurrentIndex() == trackIndex);
         if (visible != shouldShow) {
            gotoCurrentMenuItem.setVisible(shouldShow);
            supportInvalidateOptionsMenu();
         }
      }
   }

   /**
    * Writes straight to the status line, bypassing the cache state labels, for messages such as
    * buffering or a download error.
    */
   private void setStatusText(String statusMessage) {
      if (statusText == null) {
         statusText = (TextView) findViewById(R.id.status_text);
      }
      if (statusText != null) {
         statusText.setText(statusMessage);
      }
   }

   private void setTotalTimeText(String timeString) {
      if (totalTimeText == null) {
         totalTimeText = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeText != null) {
         totalTimeText.setText(timeString);
      }
   }

   private void setCurrentTimeText(String timeString) {
      if (currentTimeText == null) {
         currentTimeText = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeText != null) {
         currentTimeText.setText(timeString);
      }
   }

   /**
    * Download is offered for a downloadable item that is not cached and whose state allows a
    * start; delete is offered only when a cached copy exists. Without a cache service or playlist,
    * all three items are hidden.
    */
   private void updateDownloadMenu() {
      boolean invalidate = false;

      if (audioCacheService != null && playlist != null) {
         String uri = getCurrentUri();
         AudioItem item = playlist.getItem(this.trackIndex);
         boolean needsDownload = item != null && item.isDownloadable() && !audioCacheService.isDownloaded(uri);
         if (downloadMenuItem != null) {
            boolean downloadVisible = downloadMenuItem.isVisible();
            boolean shouldVisible = needsDownload && canStartDownload(uri);
            if (downloadVisible != shouldVisible) {
               downloadMenuItem.setVisible(shouldVisible);
               invalidate = true;
            }
         }
         if (cancelDownloadMenuItem != null) {
            boolean cancelDownloadVisible = cancelDownloadMenuItem.isVisible();
            // Cancel shows only while the cache reports DOWNLOADING for a not-yet-cached item.
            boolean shouldCancelDownloadVisible = needsDownload && audioCacheService != null && audioCacheService.getStatus(uri) == CacheState.DOWNLOADING;
            if (cancelDownloadVisible != shouldCancelDownloadVisible) {
               cancelDownloadMenuItem.setVisible(shouldCancelDownloadVisible);
               invalidate = true;
            }
         }
         if (deleteMenuItem != null) {
            boolean deleteVisible = deleteMenuItem.isVisible();
            boolean shouldDeleteVisible = item != null && item.isDownloadable() && audioCacheService.isDownloaded(uri);
            if (deleteVisible != shouldDeleteVisible) {
               deleteMenuItem.setVisible(shouldDeleteVisible);
               invalidate = true;
            }
         }
      } else {
         if (downloadMenuItem != null && downloadMenuItem.isVisible()) {
            downloadMenuItem.setVisible(false);
            invalidate = true;
         }
         if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible()) {
            cancelDownloadMenuItem.setVisible(false);
            invalidate = true;
         }
         if (deleteMenuItem != null && deleteMenuItem.isVisible()) {
            deleteMenuItem.setVisible(false);
            invalidate = true;
         }
      }

      // Invalidating makes Android run onPrepareOptionsMenu again, which sets visibility once more
      // with its own rules.
      if (invalidate) {
         supportInvalidateOptionsMenu();
      }
   }

   /**
    * Zeroes the bar and the time text, used when the service stops or a broadcast concerns a
    * different item.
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

   private void refreshPlayerUi() {
      // Re-read on every call because onStop drops the cached reference. Nothing else runs unless
      // both the bar and the service exist.
      this.seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null && audioService != null) {
         // Check if this is current track
         boolean inCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
         boolean isAudioTrack = inCurrentPlaylist && audioService.currentTrackIndex == trackIndex;

         // Get duration
         if (audioService.isPrepared() && isAudioTrack) {
            // Set duration of current track
            seekBar.setMax(audioService.getDuration());

            // Set progress of current track
            int seekPosition = audioService.getPosition();
            if (seekPosition > 0) {
               seekBar.setProgress(seekPosition);
               setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
            } else {
               seekBar.setProgress(0);
               setCurrentTimeText("0:00");
            }

            // Set total time
            int total = audioService.getDuration();
            if (total > 0) {
               setTotalTimeText(TimeFormatter.formatTime(total));
            } else {
               setTotalTimeText("0:00");
            }

            // Starts the one-second polling done by progressUpdater, which keeps rescheduling
            // itself while playback continues.
            if (audioService.isPlaying()) {
               // Check for updates regularly
               seekBar.postDelayed(progressUpdater, 1000);
            }
         } else {
            AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
            if (audioCacheService != null && item != null) {
               int cacheProgress = audioCacheService.getProgress(item.uri);
               if (cacheProgress > 0) {
                  seekBar.setProgress(cacheProgress);
                  setCurrentTimeText(TimeFormatter.formatTime(cacheProgress));
               } else {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }
            } else {
               seekBar.setProgress(0);
            }
         }

         // Replaced on every refresh. Only moves made by the user act: the service seeks only when
         // it is on this track, while the time text and cache progress always follow, so a later
         // play starts from the dragged position.
         seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
               // If user changed time position
               if (fromUser && audioService != null) {
                  boolean _inCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                  boolean isAudio = _inCurrentPlaylist && audioService.currentTrackIndex == trackIndex;

                  if (isAudio) {
                     // Seek to position
                     audioService.seekTo(progress);
                  }

                  // Set current time
                  setCurrentTimeText(TimeFormatter.formatTime(progress));
                  if (audioCacheService != null) {
                     audioCacheService.setProgress(getCurrentUri(), progress);
                  }
               }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
         });

         // Init buttons
         boolean playing = audioService.isPlaying();
         // The pause button appears only when the service is playing this very track, not another
         // one.
         updatePlayButtons(playing && isAudioTrack);
      }

   }

   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         // Stops rescheduling once the service neither plays nor is paused, or the bar or service
         // is gone; a pause keeps one last update, then stops because only playing reschedules.
         if (
                 // Check if seekbar is available
                 seekBar != null &&
                         // Check if audio service is available
                         audioService != null &&
                         // Check if playing or paused
                         (audioService.isPlaying() || audioService.isPaused())) {

            // Check if playlist and track are the active ones
            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.currentTrackIndex == trackIndex) {
               int position = audioService.getPosition();
               // Positions of 0 or less show 0:00; for another playlist or track the bar is left
               // as it is.
               if (position > 0) {
                  seekBar.setProgress(position);

                  // Display time
                  setCurrentTimeText(TimeFormatter.formatTime(position));
               } else {
                  seekBar.setProgress(0);

                  // Display time
                  setCurrentTimeText("0:00");
               }
            }

            if (audioService.isPlaying()) {
               // Check for updates every second
               seekBar.postDelayed(progressUpdater, 1000);
            }
         }
      }
   };
   //region Status Blinker

   private void startStatusBlink() {
      // Starts the BlinkTimer that toggles the current time text.
      if (blinker != null) {
         blinker.start();
      }
   }

   private void stopStatusBlink() {
      // Stops blinking only once the time view is known, and forces it visible so it does not stay
      // hidden after an odd number of ticks.
      if (blinker != null && currentTimeText != null) {
         blinker.stop();
         currentTimeText.setVisibility(View.VISIBLE);
      }
   }

   //endregion
   //region Service Connection

   private ServiceConnection audioConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {

         // The binder carries a reference to the service; a null result leaves audioBound false
         // and skips the whole setup.
         ServiceBinder binder = (ServiceBinder) service;
         audioService = (AudioService) binder.serviceReference.get();

         // check if audioService is not null and add playlist
         if (audioService != null) {
            audioBound = true;

            // Check if player UI needs update
            refreshPlayerUi();

            // Update playlist
            if (playlist != null) {
               Playlist updatePlaylist = audioService.getPlaylist();
               // Reconciles playlists: an empty service takes this one, a matching one is adopted
               // locally with its current index and state, and a different one is replaced only
               // when idle. A different playlist that is preparing, playing or paused is left
               // alone.
               if (updatePlaylist == null || updatePlaylist.size() == 0) {
                  // Update service playlist
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
               } else if (playlist.isSamePlaylist(updatePlaylist)) {
                  // Update local playlist
                  playlist = updatePlaylist;
               } else if (updatePlaylist.playbackState != PlaybackState.Preparing &&
                       updatePlaylist.playbackState != PlaybackState.Playing && updatePlaylist.playbackState != PlaybackState.Paused) {
                  // Update service playlist
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
               }

               supportInvalidateOptionsMenu();

               // Restarts the blink when the service is paused on the shown track and the current
               // items match, so a paused episode keeps blinking after the activity returns.
               if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == PlaybackState.Paused) {
                  AudioItem item = playlist.getCurrentItem();
                  if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                     startStatusBlink();
                  }
               }
            } else {
               // Get loaded playlist
               Playlist loadedPlaylist = audioService.getPlaylist();
               // With no local playlist, the service's playlist is adopted only if it is
               // non-empty, has player type 2 and names this activity's class, exactly or by
               // fragment; its current track is then shown.
               if (loadedPlaylist != null && loadedPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                  // Check if user viewing corresponding episode
                  String activityClassName = getClass().getName();
                  if (activityClassName.equals(loadedPlaylist.className) || activityClassName.contains(loadedPlaylist.classNameFragment)) {
                     playlist = loadedPlaylist;
                     showTrack(playlist.getCurrentIndex());
                  }
               }
            }
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0) {
         // Runs only when the service connection is lost; the binding stays registered and Android
         // reconnects when the service comes back.
         audioBound = false;
         audioService = null;
      }
   };

   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {

         // Dispatches on action; each branch ignores events for items other than the shown one.
         String action = intent.getAction();
         if ("com.valmelio.indo.broadcast.STATE_CHANGED".equals(action)) {
            String playbackStateValue = intent.getStringExtra("com.valmelio.indo.extra.STATE");
            int playerType = intent.getIntExtra("com.valmelio.indo.extra.PLAYER_TYPE", 0);

            AudioItem expectedItem = intent.getParcelableExtra("com.valmelio.indo.extra.CURRENT_ITEM");

            // State changes apply only for player type 2, when the shown track is the playlist's
            // current index and the broadcast's item matches it. valueOf throws for a missing or
            // unknown state name.
            if (playerType == 2 && playlist != null && expectedItem != null && playlist.getCurrentIndex() == trackIndex && expectedItem.isSameAs(playlist.getCurrentItem())) {
               PlaybackState playbackState = PlaybackState.valueOf(playbackStateValue);

               updatePlayButtons(playbackState == PlaybackState.Playing);
               if (playbackState == PlaybackState.Playing) {
                  refreshPlayerUi();
                  stopStatusBlink();
                  showCacheState(getCacheStateOrDefault(getCurrentUri(), CacheState.PLAYING));
               } else if (playbackState == PlaybackState.Paused) {
                  startStatusBlink();
                  showCacheState(CacheState.PAUSED);
               } else if (playbackState == PlaybackState.Stopped) {
                  resetProgress();
                  stopStatusBlink();
                  showCacheState(getCacheStateOrDefault(getCurrentUri(), CacheState.STOPPED));
               } else if (playbackState == PlaybackState.Preparing) {
                  stopStatusBlink();
                  if (playlist != null) {
                     AudioItem cacheCheckItem = playlist.getItem(trackIndex);
                     if (cacheCheckItem != null && cacheCheckItem.isDownloadable()) {
                        if (audioCacheService == null || !audioCacheService.isDownloaded(cacheCheckItem.uri)) {
                           setStatusText(getString(R.string.buffering));
                        }
                     }
                  }
               }

               // A track starting to play may change the playlist's current index, so the
               // go-to-current item is checked again.
               if (playbackState == PlaybackState.Playing) {
                  updateGotoCurrentItem();
               }
            } else {
               // An event about another track or player: this screen goes back to idle controls
               // with zeroed progress.
               resetProgress();
               updatePlayButtons(false);
               stopStatusBlink();
            }
         } else if ("com.valmelio.indo.broadcast.POSITION_CHANGED".equals(action)) {
            // Check if file name specified
            String file = intent.getStringExtra("com.valmelio.indo.extra.FILE");
            // Position updates are matched by URI, not index, and the cache progress is kept in
            // step so a restart or cache reconnect shows the same point.
            if (isCurrentFile(file)) {
               int seekPosition = intent.getIntExtra("com.valmelio.indo.extra.SEEK_POSITION", 0);

               // Display seek position in scrollbar
               SeekBar seekBar = getSeekBar();
               if (seekBar != null) {
                  seekBar.setProgress(seekPosition);
                  // Display time
                  setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
               }
               if (audioCacheService != null) {
                  audioCacheService.setProgress(file, seekPosition);
               }
            }
         } else if ("com.valmelio.indo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // Now playing text is not shown here
         } else if ("com.valmelio.indo.broadcast.TRACK_CHANGED".equals(action)) {
            // A missing extra gives -1, which never matches a shown index and so passes the first
            // check.
            int trackIndex = intent.getIntExtra("com.valmelio.indo.extra.TRACK_INDEX", -1);
            // Only a move to a different index of this playlist redraws. The new index is looked
            // up in this screen's playlist.
            if (trackIndex != Podcast16830_Episode.this.trackIndex && isPlaylistPlaying() && audioService.getPlayerType() == 2) {
               showTrack(trackIndex);
            }
         } else if ("com.valmelio.indo.broadcast.ERROR".equals(action)) {
            // Check if audio service available
            if (audioService != null) {
               // Errors are shown only while bound; the message carried by the broadcast is not
               // displayed.
               showCacheState(CacheState.ERROR);
            }
         }
      }
   }

   //endregion
   //region Download Receiver

   public class FileDownloaderReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // Every downloader event is matched against the shown URI, and other files are ignored.
         if ("com.valmelio.indo.FileDownloader.broadcast.PROGRESS".equals(action)) {
            // Check if file URL specified
            String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
               long progress = intent.getLongExtra("com.valmelio.indo.extra.PROGRESS_BYTES", 0);
               long total = intent.getLongExtra("com.valmelio.indo.extra.TOTAL_BYTES", 0);
               // Update status and downloadProgress bar
               if (total > 0) {
                  setStatusText(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                  final int progressUnits = TimeFormatter.scaleBytes(progress);
                  final int maxUnits = TimeFormatter.scaleBytes(total);
                  if (downloadProgress == null) {
                     downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                  }
                  if (downloadProgress != null) {
                     downloadProgress.setMax(maxUnits);
                     downloadProgress.setProgress(progressUnits);
                     downloadProgress.setVisibility(progressUnits < maxUnits ? View.VISIBLE : View.GONE);
                  }
               } else {
                  setStatusText(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
               }
               updateDownloadMenu();
            }
         } else if ("com.valmelio.indo.FileDownloader.broadcast.CANCELLED".equals(action)) {
            // Check if file URL specified
            String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
               // A cancelled download shows the CANCELLED label, hides the bar and lets the menu
               // offer a download again.
               showCacheState(CacheState.CANCELLED);
               if (downloadProgress == null) {
                  downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
               }
               if (downloadProgress != null) {
                  downloadProgress.setVisibility(View.GONE);
               }
               updateDownloadMenu();
            }
         } else if ("com.valmelio.indo.FileDownloader.broadcast.ERROR".equals(action)) {
            // Check if file URL specified
            String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
               String errorMessage = intent.getStringExtra("com.valmelio.indo.extra.ERROR_MESSAGE");
               // The error text carried by the broadcast is shown when present; otherwise the
               // generic ERROR label is used.
               if (errorMessage != null && errorMessage.length() > 0) {
                  setStatusText(context.getString(R.string.error_message, errorMessage));
               } else {
                  showCacheState(CacheState.ERROR);
               }
               if (downloadProgress == null) {
                  downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
               }
               if (downloadProgress != null) {
                  downloadProgress.setVisibility(View.GONE);
               }
               updateDownloadMenu();
            }
         }
      }
   }

   //endregion
   //region Audio Cache

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.valmelio.indo.AudioCache.broadcast.LOADED".equals(action)) {
            String fileName = intent.getStringExtra("com.valmelio.indo.extra.FILENAME");
            // Only a load of this podcast's cache file refreshes the menu; loads of other cache
            // files are ignored.
            if (fileName != null && fileName.equals("Podcast16830_cache.dat")) {
               updateDownloadMenu();
            }
         } else if ("com.valmelio.indo.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
               // A download start for the shown URI refreshes the menu, which hides Download and
               // may show Cancel.
               if (fromUri.equals(getCurrentUri())) {
                  updateDownloadMenu();
               }
            }
         } else if ("com.valmelio.indo.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.valmelio.indo.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
               if (fromUri.equals(getCurrentUri())) {
                  // A finished or already cached download hides the progress bar and updates the
                  // menu before deciding between autoplay and idle.
                  if (downloadProgress == null) {
                     downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                  }
                  if (downloadProgress != null) {
                     downloadProgress.setVisibility(View.GONE);
                  }
                  updateDownloadMenu();

                  boolean autoPlay = intent.getBooleanExtra("com.valmelio.indo.extra.AUTOPLAY", false);
                  if (autoPlay) {
                     Intent playIntent = new Intent("com.valmelio.indo.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                     // Force playing state
                     showCacheState(CacheState.PLAYING);
                     // The status is forced to PLAYING so the label stays correct until the
                     // service reports its own state.
                     if (fromUri != null && audioCacheService != null && playlist != null) {
                        // -1 marks the case with no bound audio service on this track. Then only
                        // the status is forced, without storing a position.
                        int audioServicePosition = isCurrentTrackActive() ? audioService.getPosition() : -1;
                        CacheState forceState = CacheState.PLAYING;
                        if (audioServicePosition != -1) {
                           audioCacheService.setProgressStatus(fromUri, audioServicePosition, forceState);
                        } else {
                           audioCacheService.setStatus(fromUri, forceState);
                        }
                     }

                     // The PLAY intent carries the shown track index and no SEEK_TO extra; it
                     // starts the service and binds it when needed.
                     playIntent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", trackIndex);
                     playIntent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
                     startPlaybackService(playIntent);
                  } else {
                     // Force downloaded state
                     showCacheState(CacheState.DOWNLOADED);
                     if (fromUri != null && audioCacheService != null && playlist != null) {
                        // Same position rule as above: the live service position is stored only
                        // while the service is on this track, otherwise just the DOWNLOADED state.
                        int audioServicePosition = isCurrentTrackActive() ? audioService.getPosition() : -1;
                        CacheState forceState = CacheState.DOWNLOADED;
                        if (audioServicePosition != -1) {
                           audioCacheService.setProgressStatus(fromUri, audioServicePosition, forceState);
                        } else {
                           audioCacheService.setStatus(fromUri, forceState);
                        }
                     }
                  }
               }
            }
         } else if ("com.valmelio.indo.AudioCache.broadcast.DELETED".equals(action)) {
            String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
               if (fromUri.equals(getCurrentUri())) {
                  // The deleted message stays for 4500 ms, then the status returns to playing,
                  // paused or the cache state, in that order of priority, and the menu is
                  // refreshed.
                  setStatusText(context.getString(R.string.status_deleted));
                  if (handler != null) {
                     // Restore the regular status after a while
                     handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                           if (audioService != null) {
                              if (audioService.isPlaying()) {
                                 showCacheState(CacheState.PLAYING);
                              } else if (audioService.isPaused()) {
                                 showCacheState(CacheState.PAUSED);
                              } else {
                                 if (audioCacheService != null) {
                                    showCacheState(audioCacheService.getStatus(getCurrentUri()));
                                 }
                              }
                           } else {
                              if (audioCacheService != null) {
                                 showCacheState(audioCacheService.getStatus(getCurrentUri()));
                              }
                           }
                           updateDownloadMenu();
                        }
                     }, 4500L);
                  }
                  // Also reported as a long toast, since the status line changes back after the
                  // delay.
                  Toast.makeText(Podcast16830_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
               }
            }
         } else if ("com.valmelio.indo.AudioCache.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
               if (fromUri.equals(getCurrentUri())) {
                  showCacheState(CacheState.CANCELLED);
                  updateDownloadMenu();
               }
            }
         } else if ("com.valmelio.indo.AudioCache.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
               if (fromUri.equals(getCurrentUri())) {
                  String errorMessage = intent.getStringExtra("com.valmelio.indo.extra.ERROR_MESSAGE");
                  if (errorMessage != null && errorMessage.length() > 0) {
                     setStatusText(context.getString(R.string.error_message, errorMessage));
                  } else {
                     showCacheState(CacheState.ERROR);
                  }
                  updateDownloadMenu();
               }
            }
         } else if ("com.valmelio.indo.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            // Check if file name specified
            String file = intent.getStringExtra("com.valmelio.indo.extra.FILE");
            // Status changes for the shown URI update the label and menu; valueOf throws when the
            // status name is not a CacheState constant.
            if (file != null && file.length() > 0) {
               if (file.equals(getCurrentUri())) {
                  String status = intent.getStringExtra("com.valmelio.indo.extra.STATUS");
                  if (status != null) {
                     CacheState cacheState = CacheState.valueOf(status);
                     showCacheState(cacheState);
                     updateDownloadMenu();
                  }
               }
            }
         }
      }
   }

   //endregion
   //region Cache Service Connection

   private ServiceConnection cacheConnection = new ServiceConnection() {

      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         // Set before the null check, so cacheBound is true even when the reference yields no
         // service.
         ServiceBinder binder = (ServiceBinder) service;
         audioCacheService = (AudioCacheService) binder.serviceReference.get();
         cacheBound = true;

         // check if audioCacheService is not null and load the cache
         if (audioCacheService != null) {
            // Switches the service to this podcast's cache file; the onStop save and the LOADED
            // filter use the same name.
            audioCacheService.switchCache("Podcast16830_cache.dat");

            if (playlist != null) {
               AudioItem item = playlist.getItem(trackIndex);
               if (item != null) {
                  updateCacheStatus(item.uri);
                  if (audioService != null) {
                     boolean inCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                     boolean isAudio = inCurrentPlaylist && audioService.currentTrackIndex == trackIndex;
                     // The saved position is restored only when the audio service is not on this
                     // track, so a live position shown by refreshPlayerUi is not overwritten with
                     // an older saved one.
                     if (!isAudio) {
                        restoreProgressFromCache(item.uri);
                     }
                  } else {
                     restoreProgressFromCache(item.uri);
                  }
               }
               updateDownloadMenu();
            }
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0) {
         // Called when the connection is lost; the cache reference is dropped so null checks
         // elsewhere fall back to intents or skip.
         cacheBound = false;
         audioCacheService = null;
      }
   };

   //endregion
   //region Private classes

   private final class PlayClickListener implements View.OnClickListener {
      @Override
      public void onClick(View view) {
         // Plays in the mode read from preferences in onStart.
         startPlayback(playerType);

         getActivityTitleForAnalytics();
      }
   }

   private final class PauseClickListener implements View.OnClickListener {
      @Override
      public void onClick(View view) {
         // Does nothing unless the service is on this playlist and track.
         pausePlayback();
      }
   }

   //endregion
   //region Overridden Android Accessors

   @Override
   public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
      // The header is always set; entries are added only when both the cache service and a
      // playlist are present. Ids: 11 download and play, 12 download, 13 cancel, 14 stream, 15
      // play, 16 pause, 17 stop, 18 rewind, 19 delete.
      super.onCreateContextMenu(menu, view, menuInfo);

      if (menu != null) {
         menu.setHeaderTitle(R.string.audio_context_menu_title);

         if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(this.trackIndex);
            boolean needsDownload = item != null && item.isDownloadable() && !audioCacheService.isDownloaded(getCurrentUri());
            // A downloadable item without a cached copy gets download, cancel and stream entries
            // by cache state, plus pause and stop when the service is on this track.
            if (needsDownload) {
               if (downloadEnabled && canStartDownload(getCurrentUri())) {
                  addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                  addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
               }
               if (isQueuedOrDownloading(getCurrentUri())) {
                  addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
               }

               String uri = getCurrentUri();
               CacheState status;
               // The status is assigned inside the condition; for example NONE offers streaming,
               // while STREAMING, DOWNLOADING, DOWNLOADED, PLAYING or PAUSED do not.
               boolean canStream = audioCacheService != null &&
                       (status = audioCacheService.getStatus(uri)) != CacheState.STREAMING &&
                       status != CacheState.DOWNLOADING &&
                       status != CacheState.DOWNLOADED &&
                       status != CacheState.PLAYING &&
                       status != CacheState.PAUSED;
               if (canStream) {
                  addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
               }
               if (isCurrentTrackActive() && audioService.isPlaying()) {
                  addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
               }
               if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                  addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
               }
            } else {
               // Cached or non-downloadable items get play unless this track is already playing,
               // and pause or stop when the service is on this track.
               if (audioService != null) {
                  if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                     addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                  }
                  if (isCurrentTrackActive() && audioService.isPlaying()) {
                     addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                  }
                  if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                     addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                  }
               } else {
                  if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                     addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                  }
               }
            }
            // Rewind is offered only when the bar is past 0; delete only when a cached copy
            // exists.
            if (seekBar != null && seekBar.getProgress() > 0) {
               addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
            }
            if (audioCacheService.isDownloaded(getCurrentUri())) {
               addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
            }
         }
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      // References to the inflated items are kept so later updaters can change their visibility
      // without looking them up again.
      inflater.inflate(R.menu.podcast_episode_options_menu, menu);

      // Get menu items
      gotoCurrentMenuItem = menu.findItem(R.id.goto_current_track);
      downloadMenuItem = menu.findItem(R.id.download);
      cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
      deleteMenuItem = menu.findItem(R.id.delete);

      if (shareEnabled) {
         // Show the share menu item
         final MenuItem item = menu.findItem(R.id.share);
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

      // Hands the inflater and menu to the base class with true, and returns its result.
      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      if (this.gotoCurrentMenuItem != null) {
         // Show goto current track item if valid
         if (playlist != null && audioService != null) {
            boolean playlistPlaying = this.playlist.isSamePlaylist(audioService.getPlaylist());
            int currentIndex = this.playlist.getCurrentIndex();
            this.gotoCurrentMenuItem.setVisible(playlistPlaying && currentIndex != -1 && currentIndex != this.trackIndex);
         } else {
            this.gotoCurrentMenuItem.setVisible(false);
         }
      }
      // Same rules as updateDownloadMenu, except that these also depend on downloadEnabled and
      // cancel also appears while QUEUED.
      if (downloadEnabled && this.audioCacheService != null && playlist != null) {
         String uri = getCurrentUri();
         AudioItem item = playlist.getItem(this.trackIndex);
         boolean needsDownload = item != null && item.isDownloadable() && !this.audioCacheService.isDownloaded(uri);

         if (this.downloadMenuItem != null) {
            this.downloadMenuItem.setVisible(needsDownload && canStartDownload(uri));
         }
         if (this.cancelDownloadMenuItem != null) {
            this.cancelDownloadMenuItem.setVisible(needsDownload && isQueuedOrDownloading(uri));
         }
         if (this.deleteMenuItem != null) {
            this.deleteMenuItem.setVisible(item != null && item.isDownloadable() && this.audioCacheService.isDownloaded(uri));
         }
      } else {
         if (downloadMenuItem != null) {
            this.downloadMenuItem.setVisible(false);
         }
         if (this.cancelDownloadMenuItem != null) {
            this.cancelDownloadMenuItem.setVisible(false);
         }
         if (this.deleteMenuItem != null) {
            this.deleteMenuItem.setVisible(false);
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;

      // Each case here sets handled to true; ids not listed go to the base class.
      switch (item.getItemId()) {
         case R.id.stop: {
            // Check if playing
            if (isPlaylistPlaying()) {
               // Stop
               Intent intent = new Intent("com.valmelio.indo.audio.action.STOP", null, getApplicationContext(), AudioService.class);
               startService(intent);
            }
            handled = true;
            break;
         }
         case R.id.download: {
            // Direct call when bound; otherwise a DOWNLOAD intent with AUTOPLAY false starts the
            // cache service for the same URI.
            if (audioCacheService != null) {
               audioCacheService.downloadItem(getCurrentUri(), false, false);
            } else {
               Intent downloadIntent = new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
               downloadIntent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentUri());
               downloadIntent.putExtra("com.valmelio.indo.extra.AUTOPLAY", false);
               startService(downloadIntent);
            }
            handled = true;
            break;
         }
         case R.id.cancel_download: {
            // Works only while bound; no fallback intent is sent.
            if (audioCacheService != null) {
               audioCacheService.cancelDownload(getCurrentUri());
            }
            handled = true;
            break;
         }
         case R.id.goto_current_track: {
            // Jumps to the playlist's current index, or explains by toast why no track or playlist
            // is available.
            if (playlist != null) {
               int trackIndex = playlist.getCurrentIndex();
               if (trackIndex != -1) {
                  showTrack(trackIndex);
               } else {
                  Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            // Finish
            handled = true;
            break;
         }
         case R.id.rewind: {
            // Check if playing
            if (isPlaylistPlaying()) {
               // Rewind
               audioService.seekTo(0);
               if (audioCacheService != null && playlist != null) {
                  AudioItem current = playlist.getCurrentItem();
                  if (current != null) {
                     audioCacheService.setProgress(current.uri, 0);
                  }
               }
               if (getSeekBar() != null && isCurrentTrackActive()) {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }
            }
            handled = true;
            break;
         }
         case R.id.delete: {
            // Direct call when bound, otherwise a DELETE intent; the DELETED broadcast then
            // updates the status and menu.
            if (audioCacheService != null) {
               audioCacheService.deleteItem(getCurrentUri());
            } else {
               Intent deleteIntent = new Intent("com.valmelio.indo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
               deleteIntent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentUri());
               startService(deleteIntent);
            }
            handled = true;
            break;
         }
         case R.id.share: {
            String shareText = "";
            String activityTitle = getTitle().toString();

            if (playlist != null) {
               AudioItem current = playlist.getItem(this.trackIndex);
               if (current != null) {
                  String title = current.title;
                  String artist = current.artist;
                  String album = current.album;
                  String pubDate = current.pubDate;
                  boolean hasArtist = artist != null && artist.length() > 0;
                  boolean hasAlbum = album != null && album.length() > 0;
                  boolean hasDate = pubDate != null && pubDate.length() > 0;
                  // Details are added in brackets in the order artist, album, date, joined by
                  // commas; a date that does not parse is dropped. Title "Ep" with artist "A" and
                  // album "B" gives "Ep (A, B" before the date and closing bracket.
                  if (hasArtist || hasAlbum || hasDate) {
                     String details = title + " (";
                     if (hasArtist) {
                        details += artist;

                        if (hasAlbum) {
                           details += ", " + album;
                        }

                        if (hasDate) {
                           Date date = DateParser.parse(pubDate);
                           if (date != null) {
                              details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                           }
                        }
                     } else if (hasAlbum) {
                        details += album;

                        if (hasDate) {
                           Date date = DateParser.parse(pubDate);
                           if (date != null) {
                              details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                           }
                        }
                     } else if (hasDate) {
                        Date date = DateParser.parse(pubDate);
                        if (date != null) {
                           details += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                     }
                     title = details + ")";
                  }

                  // Append the streaming URI
                  shareText = title + " " + current.uri;
               }
            } else {
               // With no playlist at all, only the activity title is shared.
               shareText = activityTitle;
            }

            Intent sendIntent = new Intent();
            // A plain-text ACTION_SEND lets the user pick any app that accepts shared text, with
            // the text wrapped in the listening_to string.
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
            startActivity(sendIntent);

            handled = true;

            break;
         }
         case R.id.preferences: {
            // Opens the preferences screen; a changed default play mode is read again in onStart.
            Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
            startActivity(preferencesIntent);
            handled = true;
            break;
         }
         default: {
            // If we didn't handle it, let our parent class handle it
            handled = super.onOptionsItemSelected(item);
         }
      }

      return handled;
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // Defaults to true, so every listed id counts as handled even when its guard skips the
      // action.
      boolean handled = true;

      switch (item.getItemId()) {

         // Rewind
         case 18: {
            // Same as the options-menu rewind: seek to 0, zero the cache progress of the
            // playlist's current item, and reset the bar only for the active track.
            if (isPlaylistPlaying()) {
               audioService.seekTo(0);
               if (audioCacheService != null && playlist != null) {
                  AudioItem current = playlist.getCurrentItem();
                  if (current != null) {
                     audioCacheService.setProgress(current.uri, 0);
                  }
               }
               if (getSeekBar() != null && isCurrentTrackActive()) {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }
            }
            break;
         }

         // Stop
         case 17: {
            // Check if playing
            if (isPlaylistPlaying()) {
               // Stop is sent only when the service holds this playlist.
               Intent intent = new Intent("com.valmelio.indo.audio.action.STOP", null, getApplicationContext(), AudioService.class);
               startService(intent);
            }
            break;
         }

         // Delete
         case 19: {
            // Deletes the cached copy of the shown item, directly or through a DELETE intent.
            if (audioCacheService != null) {
               audioCacheService.deleteItem(getCurrentUri());
            } else {
               Intent deleteIntent = new Intent("com.valmelio.indo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
               deleteIntent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentUri());
               startService(deleteIntent);
            }
            break;
         }

         // Download only
         case 12: {
            // Download only: the third argument false and AUTOPLAY false mean the DOWNLOADED
            // broadcast marks the item as downloaded instead of playing it.
            if (audioCacheService != null) {
               audioCacheService.downloadItem(getCurrentUri(), false, false);
            } else {
               Intent downloadIntent = new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
               downloadIntent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentUri());
               downloadIntent.putExtra("com.valmelio.indo.extra.AUTOPLAY", false);
               startService(downloadIntent);
            }
            break;
         }

         // Download and play
         case 11: {
            // Download and play: true and AUTOPLAY true make the cache receiver start playback
            // once the file is stored.
            if (audioCacheService != null) {
               audioCacheService.downloadItem(getCurrentUri(), false, true);
            } else {
               Intent downloadIntent = new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
               downloadIntent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentUri());
               downloadIntent.putExtra("com.valmelio.indo.extra.AUTOPLAY", true);
               startService(downloadIntent);
            }
            getActivityTitleForAnalytics();
            break;
         }

         // Play
         case 15: {
            // Uses the preference mode, unlike item 14, which always streams.
            startPlayback(playerType);

            getActivityTitleForAnalytics();
            break;
         }

         // Stream
         case 14: {
            startPlayback(PlaybackMode.STREAM);

            getActivityTitleForAnalytics();
            break;
         }

         // Cancel download
         case 13: {
            // Only while bound; otherwise the item is handled without cancelling anything.
            if (audioCacheService != null) {
               audioCacheService.cancelDownload(getCurrentUri());
            }
            break;
         }

         // Pause
         case 16: {
            // Checked here and again inside pausePlayback; both require the service to be on this
            // playlist and track.
            if (isCurrentTrackActive()) {
               pausePlayback();
            }
            break;
         }

         default: {
            // If we didn't handle it, let our parent class handle it
            handled = super.onContextItemSelected(item);
         }
      }

      return handled;
   }

   @Override
   public void onBackPressed() {
      // Finishes the activity explicitly before the base back handling runs.
      finish();

      super.onBackPressed();
   }

   //endregion
}
