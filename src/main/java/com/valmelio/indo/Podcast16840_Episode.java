/*
 * Shows one podcast episode from the shared playlist and lets the user play, pause, seek, stream,
 * download, cancel, delete and share it. onStart loads the playlist and the selected track, binds
 * the playback service and the download-cache service, and registers three broadcast receivers;
 * onStop saves the cache, unbinds and unregisters them. The two service connections, the receivers
 * and the click and menu handlers all read and update the same fields (playlist, trackIndex, both
 * services and lazily found views), so most helpers null-check the services, since either may be
 * unbound at any time. Play requests reach the service as intents tagged with player type 2, and
 * per-episode progress and status are mirrored into the cache service.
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
 * Detail screen for a single playlist item, chosen by trackIndex; every action works on the item
 * that trackIndex resolves to in playlist.
 */
public class Podcast16840_Episode extends AndromoActivity {

    // activity identification
    int themeIndex = -1;
    /**
     * Index of the shown item in playlist, or -1 when none is shown. showTrack sets it only when
     * the playlist resolves the index to an item. onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;

    /**
     * Shared by all instances; when false, the context menu leaves out the download items and
     * onPrepareOptionsMenu hides download, cancel and delete.
     */
    private static boolean downloadEnabled = true;

    /**
     * One checker shared by every instance of this activity answers isParentReachable.
     */
    private static AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same string resource onCreate uses as the toolbar title.
        return getString(com.valmelio.indo.R.string.Podcast16840_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected void setContentView() {
        // Every view lookup in this class searches this layout, and each lookup is null-checked,
        // so a view the layout lacks just skips its update.
        setContentView(com.valmelio.indo.R.layout.audio_episode_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Returns the class names listed in the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Created and registered in onStart and unregistered and set to null in onStop, so a non-null
     * receiver is always a registered one.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * The Bound flags become true only in onServiceConnected; the BindRequested flags become true
     * as soon as bindService is called, so onStart does not issue a second bind while one is
     * pending. onStop resets both pairs after unbinding.
     */
    private boolean audioBound, audioBindRequested;
    private boolean cacheBound, cacheBindRequested;
    /**
     * Null whenever the matching service is unbound; onServiceDisconnected and onStop clear them,
     * which is why nearly every use is guarded.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * onServiceConnected may swap this for the service's own instance when both hold the same
     * list, so both sides then share one object.
     */
    private Playlist playlist;
    private boolean showShareAction = true;
    /**
     * Found in onCreateOptionsMenu; they stay null until the options menu is built, and
     * updateMenuItems and updateGotoMenu skip null items.
     */
    private MenuItem gotoTrackItem, downloadItem, cancelDownloadItem, deleteItem;
    /**
     * Found lazily by their setters; onStop clears statusText so it is looked up again after a
     * restart.
     */
    private TextView statusText, timeCurrentText, timeTotalText;
    /**
     * Last dominant swatch colour, applied as the background of the controls and header in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;
    private View buttonsView;
    /**
     * Mode used by the play button and the PLAY context item; STREAM until onStart replaces it
     * with the stored preference.
     */
    private PlaybackMode playMode = PlaybackMode.STREAM;

    /**
     * Created while the activity is constructed on the main thread, so the delayed status reset
     * posted after a delete runs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Finds the seek bar once and caches it in the field; callers check the result and then use
     * the field directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(com.valmelio.indo.R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns the cache's state for uri, or fallback when the cache reports NONE or is unbound.
     * Example: with the cache unbound the lookup yields NONE, so a PLAYING fallback is returned; a
     * cached DOWNLOADING state wins over the fallback.
     */
    private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState fallback) {
        CacheItem.CacheState cacheState = audioCacheService != null ? audioCacheService.getStatus(uri) : CacheItem.CacheState.NONE;
        if (cacheState == CacheItem.CacheState.NONE) {
            cacheState = fallback;
        }
        return cacheState;
    }

    /**
     * Tint for the controls and text views; starts at this fixed ARGB value and is replaced in
     * applyToolbarColor by the theme's toolbar text colour or by a swatch colour.
     */
    private int currentColor = 0xdfffffff;

    /**
     * A value of -1 means no swatch: the colour then comes from the text colour of the theme named
     * by the toolbar_theme attribute, and if that attribute resolves to 0 the previous colour
     * stays. Any other value is used as is.
     */
    private void applyToolbarColor(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveAttribute(this, com.valmelio.indo.R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                currentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
            }
        } else {
            currentColor = swatchColor;
        }

        ImageView playIcon = (ImageView) findViewById(com.valmelio.indo.R.id.play);
        if (playIcon != null) {
            // SRC_IN keeps the icon's shape and alpha but replaces its colour with currentColor.
            playIcon.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(com.valmelio.indo.R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        // The three time and status texts and the track and date texts all get the same colour as
        // the icons.
        TextView timeCurrent = (TextView) findViewById(com.valmelio.indo.R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(currentColor);
        }
        TextView statusTextView = (TextView) findViewById(com.valmelio.indo.R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(currentColor);
        }
        TextView timeTotal = (TextView) findViewById(com.valmelio.indo.R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(currentColor);
        }

        TextView trackText = (TextView) findViewById(com.valmelio.indo.R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(currentColor);
        }
        TextView dateText = (TextView) findViewById(com.valmelio.indo.R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(currentColor);
        }
    }

    /**
     * Connection to the playback service; on connect it syncs the seek bar and reconciles the
     * local playlist with the service's one, or adopts the service's playlist when none is loaded
     * yet.
     */
    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service that may yield null; in that case
            // nothing below runs and audioBound stays false.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService != null) {
                audioBound = true;

                // update seek bar from service
                syncWithService();

                // With a playlist already loaded: an empty service list, or a different list that
                // is not Preparing, Playing or Paused, is replaced by ours; an equal list is
                // adopted so both share one instance; a different list that is busy is left alone
                // so its playback keeps running.
                if (playlist != null) {
                    // check if the service has a different playlist
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        // service has no playlist; assign current playlist
                        audioService.setPlaylist(playlist);
                        // Sets the same player type 2 that this class puts in PLAYER_TYPE extras
                        // and compares against in the STATE_CHANGED and TRACK_CHANGED handlers and
                        // on reconnect.
                        audioService.playerType = 2;
                    } else if (playlist.isSamePlaylist(servicePlaylist)) {
                        // service has the same playlist
                        playlist = servicePlaylist;
                    } else if (servicePlaylist.playbackState == AudioService.PlaybackState.Preparing ||
                            servicePlaylist.playbackState == AudioService.PlaybackState.Playing ||
                            servicePlaylist.playbackState == AudioService.PlaybackState.Paused) {
                        // we're in the middle of playing another playlist; do nothing
                    } else {
                        // service has an unknown playlist; assign current playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // update menu
                    supportInvalidateOptionsMenu();

                    // check if we're the current track but not playing
                    if (audioService != null) {
                        // When the shown track is the playlist's current one and the service is
                        // paused on that same item, the blink timer is stopped.
                        if (playlist.getCurrentIndex() == trackIndex) {
                            if (audioService.playbackState == AudioService.PlaybackState.Paused) {
                                // check if the current song is the one we're paused on
                                AudioItem item = playlist.getCurrentItem();
                                if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                                    stopBlink();
                                }
                            }
                        }
                    }
                } else {
                    // no playlist; check if we're the owner
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // With no local playlist, the service's list is adopted only if it is
                    // non-empty, was set with player type 2, and its className equals this class's
                    // name or its classNameFragment occurs in that name; the service's current
                    // track is then shown.
                    if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                        String className = Podcast16840_Episode.this.getClass().getName();
                        if (className.equals(servicePlaylist.className) || className.contains(servicePlaylist.classNameFragment)) {
                            // display track
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes every null check treat playback as unavailable;
            // audioBindRequested keeps its value.
            audioBound = false;
            audioService = null;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // cacheBound is set before the null check, so it is true even when the binder's
            // reference yields no service.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The cache file is switched first so that the status and progress lookups below read
            // this podcast's entries; then the shown track's status, progress and menu items are
            // refreshed.
            if (audioCacheService != null) {
                // load current cache
                audioCacheService.switchCache("Podcast16840_cache.dat");

                // update menu
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // update status and progress
                        updateCacheStatus(audioItem.uri);
                        // Cached progress is shown only when the service is not on this track,
                        // whose live position comes from syncWithService and the position
                        // broadcasts instead.
                        boolean isCurrentSong = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
                        if (!isCurrentSong) {
                            // set current progress
                            showCachedProgress(audioItem.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * startService delivers the intent every time; a bind is added only when not yet bound, and
     * when already bound the seek bar is synced at once instead of waiting for onServiceConnected.
     */
    private void startAndBindAudio(Intent intent) {
        startService(intent);
        if (!audioBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        } else {
            syncWithService();
        }
    }

    /**
     * Adds an item only if its id is not yet in the menu, so calling it again for the same id
     * never creates a duplicate.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId) {
        if (menu.findItem(id) == null) {
            menu.add(COM_VALMELIO_INDO_MENU_GROUP, id, 0, titleId);
        }
    }

    private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * Tap handler for the play button and, while nothing plays, for the whole buttons area; plays
     * the shown track in the preferred mode.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // play selected track
            playWithMode(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * STOPPED and READY clear the status line; any other state shows the label returned by
     * getLabel. Example: DOWNLOADING shows its label, READY shows an empty line.
     */
    private void setStatusState(CacheItem.CacheState cacheState) {
        if (statusText == null) {
            statusText = (TextView) findViewById(com.valmelio.indo.R.id.status_text);
        }
        if (statusText != null) {
            if (cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(cacheState.getLabel(this));
            }
        }
    }

    /**
     * Needs a playlist and a valid trackIndex, otherwise nothing happens. The playlist is handed
     * to the bound service first so the TRACK_INDEX extra refers to that list; then the item is
     * played locally, played from a downloaded copy, streamed or downloaded. Live and
     * non-downloadable remote items start nothing here.
     */
    private void playWithMode(PlaybackMode playMode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // update playlist
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                // set auto start
                audioService.setUpdateCacheStatus(true);
            }

            // download or play the selected track
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                // Local and asset items do not depend on the cache service: they play even when it
                // is unbound, and only the progress write needs it.
                if (audioItem.isLocal() || audioItem.isAsset()) {
                    // play local or embedded file
                    Intent intent = new Intent("com.valmelio.indo.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
                    // SEEK_TO carries the seek bar's value so playback starts where the bar shows,
                    // and the same value is stored as the item's cached progress. Example: a bar
                    // at 42000 sends 42000 and stores 42000.
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.valmelio.indo.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(audioItem.uri, seekPosition);
                    }
                    setStatusState(CacheItem.CacheState.PLAYING);

                    startAndBindAudio(intent);
                } else if (audioItem.source.isLive()) {
                    // stream only
                } else if (!audioItem.isDownloadable()) {
                    // file is not downloadable
                } else if (audioCacheService != null) {
                    // is the item in the cache?
                    if (audioCacheService.isDownloaded(audioItem.uri)) {
                        // play downloaded file
                        Intent intent = new Intent("com.valmelio.indo.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekPosition();
                        intent.putExtra("com.valmelio.indo.extra.SEEK_TO", seekPosition);
                        // The status shown is PLAYING unless the service is already on this file
                        // and streaming it, in which case it is STREAMING. Example: current item
                        // uri equal to this one and isStreaming true gives STREAMING.
                        audioCacheService.setProgress(audioItem.uri, seekPosition);
                        // check if we're already playing this file
                        if (audioService == null || !isCurrentFile(audioService.getCurrentItem().uri) || !audioService.isStreaming()) {
                            setStatusState(CacheItem.CacheState.PLAYING);
                        } else {
                            setStatusState(CacheItem.CacheState.STREAMING);
                        }

                        // now start and bind the service
                        startAndBindAudio(intent);
                    } else {
                        // Not yet downloaded: STREAM plays from the remote source; any other mode
                        // downloads instead, and only when canDownload finds no download queued,
                        // running or finished and the item not playing.
                        if (playMode == PlaybackMode.STREAM) {
                            // stream
                            Intent intent = new Intent("com.valmelio.indo.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.valmelio.indo.extra.SEEK_TO", seekPosition);
                            // The status is STREAMING unless the service is already on this file
                            // and playing it from the cache, in which case it is PLAYING.
                            audioCacheService.setProgress(audioItem.uri, seekPosition);
                            // check if we're already playing this file
                            if (audioService == null || !isCurrentFile(audioService.getCurrentItem().uri) || !audioService.isPlayingFromCache()) {
                                setStatusState(CacheItem.CacheState.STREAMING);
                            } else {
                                setStatusState(CacheItem.CacheState.PLAYING);
                            }

                            // now start and bind the service
                            startAndBindAudio(intent);
                        } else if (canDownload(audioItem.uri)) {
                            // download
                            String fileToken = audioItem.uri;
                            // A null or empty uri starts nothing and shows no message.
                            if (fileToken != null && fileToken.length() > 0) {
                                // check if we have external storage available
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    // Progress is stored before the download starts; the download
                                    // uses the same arguments as the context menu's
                                    // download-and-play action, and a false return shows an error
                                    // toast.
                                    audioCacheService.setProgress(audioItem.uri, getSeekPosition());

                                    // start download
                                    if (!audioCacheService.downloadItem(fileToken, false, true)) {
                                        // display error
                                        Toast.makeText(this, com.valmelio.indo.R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, com.valmelio.indo.R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                } else {
                    // cache service not available
                    Toast.makeText(this, com.valmelio.indo.R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Acts only when the service holds this playlist and is on the shown track; the cache entry is
     * marked PAUSED before the PAUSE intent is sent to the service.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // pause audio service
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
                // set status to paused
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
                }
                // send pause intent
                Intent intent = new Intent("com.valmelio.indo.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);

                startService(intent);
            }
        }
    }

    /**
     * The argument means playback is active: true shows the pause button, hides play and sends
     * taps on the whole buttons area to the pause handler; false does the opposite.
     */
    private void setPlayPauseVisible(boolean visible) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.valmelio.indo.R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.valmelio.indo.R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(com.valmelio.indo.R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(visible ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only with a bound cache service and a status other than QUEUED, DOWNLOADING, DOWNLOADED
     * or PLAYING. Example: PAUSED or CANCELLED allow a download; an unbound cache always gives
     * false.
     */
    private boolean canDownload(String uri) {
        boolean canDownload = false;
        if (audioCacheService != null) {
            CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);
            if (cacheState != CacheItem.CacheState.QUEUED &&
                    cacheState != CacheItem.CacheState.DOWNLOADING &&
                    cacheState != CacheItem.CacheState.DOWNLOADED &&
                    cacheState != CacheItem.CacheState.PLAYING) {
                canDownload = true;
            }
        }
        return canDownload;
    }

    /**
     * Current seek bar value, or 0 when the layout has no seek bar; this is the SEEK_TO value sent
     * with play intents.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Does nothing while the cache is unbound, so the status line keeps its last text.
     */
    private void updateCacheStatus(String uri) {
        if (audioCacheService != null) {
            CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);
            setStatusState(cacheState);
        }
    }

    /**
     * Uri of the shown item, or an empty string when there is no playlist or trackIndex does not
     * resolve; it is the key for every cache call and for matching broadcasts to this screen.
     */
    private String getCurrentUri() {
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        return item != null ? item.uri : "";
    }

    /**
     * Only a positive stored progress moves the bar; a stored 0 leaves the bar and time text as
     * they are.
     */
    private void showCachedProgress(String uri) {
        if (audioCacheService != null) {
            int seekPos = audioCacheService.getProgress(uri);
            if (seekPos > 0) {
                // set progress
                if (getSeekBar() != null) {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPos));
                }
            }
        }
    }

    /**
     * Switches the screen to the item at the given index; an index the playlist cannot resolve
     * changes nothing, not even this.trackIndex. It fills title, position label, date, description
     * and artist views, then status, total time, cached progress and menus, and, if the service is
     * bound, the play controls for the service's playback state.
     */
    private void showTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                this.trackIndex = trackIndex;
                String title = audioItem.title;
                String description = audioItem.description;
                String dateText = "";
                // A parsable date is shown relative to now, with abbreviated units and month; a
                // date the parser rejects is shown as the raw string.
                if (audioItem.pubDate != null && audioItem.pubDate.length() > 0) {
                    // check if we have a valid date
                    Date date = DateParser.parse(audioItem.pubDate);
                    Date currentDate = new Date();
                    if (date != null) {
                        // show relative date
                        dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        // show as is
                        dateText = audioItem.pubDate;
                    }
                }

                TextView titleText = (TextView) findViewById(com.valmelio.indo.R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                TextView trackText = (TextView) findViewById(com.valmelio.indo.R.id.track_text);
                if (this.trackIndex != -1 && playlist != null) {
                    // The label is 1-based: trackIndex 0 in a 12-item playlist passes 1 and 12 to
                    // the x_of_y string.
                    String strTrackLabel = getString(com.valmelio.indo.R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(strTrackLabel);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                TextView dateTextView = (TextView) findViewById(com.valmelio.indo.R.id.date_text);
                // An empty date hides its view instead of showing a blank line.
                if (dateText != null && dateText.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(dateText);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }

                TextView descriptionText = (TextView) findViewById(com.valmelio.indo.R.id.description_text);
                if (descriptionText != null) {
                    // A null description shows the no_description text instead.
                    if (description != null) {
                        descriptionText.setText(description);
                    } else {
                        descriptionText.setText(getString(com.valmelio.indo.R.string.no_description));
                    }
                }

                TextView artistHeadingText = (TextView) findViewById(com.valmelio.indo.R.id.artist_heading);
                View artistLine = findViewById(com.valmelio.indo.R.id.artist_line);
                TextView artistText = (TextView) findViewById(com.valmelio.indo.R.id.artist_text);
                String artistTitle = "";
                if (artistTitle != null && artistTitle.length() > 0) {
                    if (artistHeadingText != null) artistHeadingText.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(artistTitle);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingText != null) artistHeadingText.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                // show cache status
                updateCacheStatus(audioItem.uri);

                // update time text
                if (audioItem.duration > 0) {
                    // set text
                    String text = TimeFormatter.formatDuration(audioItem.duration);
                    setTotalTimeText(text);

                    // set seek bar
                    if (getSeekBar() != null) {
                        // The bar's maximum is the duration times 1000: a duration of 90 gives
                        // 90000. syncWithService later replaces it with the service's getDuration
                        // when this track is prepared.
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }

                // show cached progress entry, if available
                showCachedProgress(audioItem.uri);

                // update go to menu item
                updateGotoMenu();

                // update menu items
                updateMenuItems();

                // if playing, show play / pause button
                if (audioService != null) {
                    // Buttons follow the service's isPlaying; the branches below match the
                    // STATE_CHANGED handling for each playback state, so opening a track shows the
                    // same status a live broadcast would.
                    setPlayPauseVisible(audioService.isPlaying());

                    AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        // get duration and position from service
                        syncWithService();
                        startBlink();
                        // While playing, any cache state other than NONE, such as STREAMING or
                        // DOWNLOADING, is shown in preference to PLAYING.
                        setStatusState(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        // paused
                        stopBlink();
                        setStatusState(CacheItem.CacheState.PAUSED);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        // stopped
                        resetSeekBar();
                        startBlink();
                        // When stopped, the bar goes back to 0 and the cache state is shown; the
                        // STOPPED fallback clears the status line.
                        setStatusState(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        startBlink();
                        // if we're preparing to stream the selected track, display buffering status
                        if (playlist != null) {
                            // check if the item is downloadable and not yet downloaded
                            AudioItem selectedItem = playlist.getItem(this.trackIndex);
                            // Buffering is reported only for a downloadable item with no
                            // downloaded copy, or when the cache is unbound; other items keep
                            // their current status.
                            if (selectedItem != null && selectedItem.isDownloadable() &&
                                    (audioCacheService == null || !audioCacheService.isDownloaded(selectedItem.uri))) {
                                String status = getString(com.valmelio.indo.R.string.buffering);
                                setStatusMessage(status);
                            }
                        }
                    }
                }

                getActivityTitleForAnalytics();
                String activityUrl = "Podcast (" + ActivityIds.getName(this, themeIndex) + ")";
            }
        }
    }

    /**
     * The goto item is visible only when the service holds this playlist, a track is shown, and
     * the playlist's current index differs from it; the menu is invalidated only when the
     * visibility actually changes.
     */
    private void updateGotoMenu() {
        if (gotoTrackItem != null) {
            boolean shouldShow = audioService != null && trackIndex != -1 && isPlaylistPlaying();
            if (shouldShow) {
                // show only if the current track is not the same as the selected track
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex == trackIndex) {
                        shouldShow = false;
                    }
                }
            }
            if (gotoTrackItem.isVisible() != shouldShow) {
                gotoTrackItem.setVisible(shouldShow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Finds the total-time view once and caches it; a missing view makes the call do nothing.
     */
    private void setTotalTimeText(String text) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(com.valmelio.indo.R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(text);
        }
    }

    /**
     * Matches download, cancel and delete visibility to the cache and invalidates the menu only if
     * something changed. Example: a downloadable, not downloaded item in state DOWNLOADING hides
     * download (canDownload is false), shows cancel and hides delete. Without a bound cache or a
     * playlist all three are hidden.
     */
    private void updateMenuItems() {
        boolean isChanged = false;

        // update menu items
        if (audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem audioItem = playlist.getItem(trackIndex);

            // get menu items valid state
            boolean canDownload = audioItem != null && audioItem.isDownloadable() && !audioCacheService.isDownloaded(uri);
            // Here cancel follows DOWNLOADING only, while onPrepareOptionsMenu also shows it for
            // QUEUED.
            boolean isDownloading = audioCacheService != null && audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;

            if (downloadItem != null) {
                boolean shouldShow = canDownload && this.canDownload(uri);
                if (downloadItem.isVisible() != shouldShow) {
                    downloadItem.setVisible(shouldShow);
                    isChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean shouldShow = canDownload && isDownloading;
                if (cancelDownloadItem.isVisible() != shouldShow) {
                    cancelDownloadItem.setVisible(shouldShow);
                    isChanged = true;
                }
            }
            if (deleteItem != null) {
                // Delete is offered only for a downloadable item that already has a downloaded
                // copy.
                boolean shouldShow = (audioItem != null && audioItem.isDownloadable() && audioCacheService.isDownloaded(getCurrentUri()));
                if (deleteItem.isVisible() != shouldShow) {
                    deleteItem.setVisible(shouldShow);
                    isChanged = true;
                }
            }

        } else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    isChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    isChanged = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    isChanged = true;
                }
            }
        }

        if (isChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * True when the service holds a playlist equal to ours by isSamePlaylist, whatever its
     * playback state; it does not require audio to be playing.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Like isPlaylistPlaying, and additionally the service's current index must be the shown
     * track; paused or stopped states still count.
     */
    private boolean isCurrentTrackPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
    }

    /**
     * True only with a bound cache and a status of QUEUED or DOWNLOADING; decides whether the
     * context menu offers cancel.
     */
    private boolean isQueuedOrDownloading(String uri) {
        boolean isQueuedOrDownloading = false;
        if (audioCacheService != null) {
            CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);
            if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                isQueuedOrDownloading = true;
            }
        }
        return isQueuedOrDownloading;
    }

    /**
     * Null and empty uris never match, which also keeps an empty uri from matching the empty
     * string getCurrentUri returns when no item is shown.
     */
    private boolean isCurrentFile(String uri) {
        return (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()));
    }

    /**
     * Puts the bar and the time text back to zero; the total time is left as it is.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(com.valmelio.indo.R.id.seekbar);
        }
        if (seekBar != null) {
            // set progress to 0
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Refreshes the seek bar from the service and installs the user-seek listener; the bar is
     * looked up again on each call. Live duration and position are used only when the service is
     * prepared and on this playlist and track; otherwise the item's stored cache progress is
     * shown, or 0. Nothing happens if the layout has no seek bar or the service is unbound.
     */
    private void syncWithService() {
        // check if we already playing
        seekBar = (SeekBar) findViewById(com.valmelio.indo.R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {
                boolean isCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                // retrieve values
                if (audioService.isPrepared() && isCurrentTrack) {
                    seekBar.setMax(audioService.getDuration());

                    int position = audioService.getPosition();
                    // A position of 0 or less shows 0:00 rather than formatting a negative or zero
                    // value.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration > 0) {
                        setTotalTimeText(TimeFormatter.formatTime(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts the one-second refresh only while playing; progressUpdater
                        // reposts itself from then on.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // different playlist; retrieve values from cache
                    AudioItem item = null;
                    if (playlist != null) {
                        item = playlist.getItem(trackIndex);
                    }
                    // Not the live track: the bar shows the item's stored progress, so each
                    // episode reopens at its own saved position.
                    if (audioCacheService != null && item != null) {
                        int position = audioCacheService.getProgress(item.uri);
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.formatTime(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    } else {
                        seekBar.setProgress(0);
                    }
                }

                // Only user drags act: the service seeks only when it is on this track, but the
                // time text and the stored cache progress update either way, so a later visit to a
                // track that is not playing restores the dragged position.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            boolean isCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                            if (isCurrentTrack) {
                                // send seek command to service
                                audioService.seekTo(progress);
                            }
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

                // The pause button appears only when the service is playing and is on this track.
                setPlayPauseVisible(audioService.isPlaying() && isCurrentTrack);
            }
        }
    }

    /**
     * Runs about once a second on the seek bar's queue: while the service is playing or paused it
     * copies the live position to the bar for the current track, and it reposts itself only while
     * playing. Example: paused, it updates once and is not rescheduled; onStop clears seekBar, so
     * the next tick ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                if (isCurrentTrack) {
                    // retrieve values
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Receives the playback service's broadcasts: state changes, position ticks, track changes and
     * errors; now-playing text changes are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // get action and track
            String action = intent.getAction();
            if ("com.valmelio.indo.broadcast.STATE_CHANGED".equals(action)) {
                final String playbackState = intent.getStringExtra("com.valmelio.indo.extra.STATE");
                int playerType = intent.getIntExtra("com.valmelio.indo.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.valmelio.indo.extra.CURRENT_ITEM");
                // State updates apply only to player type 2 broadcasts whose current item is the
                // playlist's current item, and only when that index is the shown track; anything
                // else takes the reset branch below.
                if (playerType == 2 && playlist != null && item != null &&
                        (playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem()))) {
                    // The STATE extra holds a PlaybackState constant name, turned back into the
                    // enum with valueOf.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);

                    setPlayPauseVisible(state == AudioService.PlaybackState.Playing);

                    if (state == AudioService.PlaybackState.Playing) {
                        // get duration and position from service
                        syncWithService();
                        startBlink();
                        setStatusState(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        // paused
                        stopBlink();
                        setStatusState(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        // stopped
                        resetSeekBar();
                        startBlink();
                        setStatusState(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        startBlink();

                        // if we're preparing to stream the selected track, display buffering status
                        if (playlist != null) {
                            // check if the item is downloadable and not yet downloaded
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null && selectedItem.isDownloadable() &&
                                    (audioCacheService == null || !audioCacheService.isDownloaded(selectedItem.uri))) {
                                String status = getString(com.valmelio.indo.R.string.buffering);
                                setStatusMessage(status);
                            }
                        }
                    }

                    // The goto menu is refreshed only when the new state is Playing.
                    if (AudioService.PlaybackState.valueOf(playbackState) == AudioService.PlaybackState.Playing) {
                        // update menu
                        updateGotoMenu();
                    }
                } else {
                    // track may have been reset; reset to start
                    resetSeekBar();
                    // Reached also when the broadcast concerns another track or player, so a state
                    // change elsewhere returns this screen to its idle controls.
                    setPlayPauseVisible(false);
                    startBlink();
                }
            } else if ("com.valmelio.indo.broadcast.POSITION_CHANGED".equals(action)) {
                // get file and position
                String filename = intent.getStringExtra("com.valmelio.indo.extra.FILE");
                // Ticks for the shown file move the bar and are stored as that file's cached
                // progress; ticks for other files are ignored.
                if (isCurrentFile(filename)) {
                    int position = intent.getIntExtra("com.valmelio.indo.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(filename, position);
                    }
                }
            } else if ("com.valmelio.indo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update
            } else if ("com.valmelio.indo.broadcast.TRACK_CHANGED".equals(action)) {
                // The service is followed to a new track only when it differs from the shown one,
                // the service holds this playlist, and its player type is 2.
                int trackIndex = intent.getIntExtra("com.valmelio.indo.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast16840_Episode.this.trackIndex && isPlaylistPlaying() && audioService.getPlayerType() == 2) {
                    showTrack(trackIndex);
                }
            } else if ("com.valmelio.indo.broadcast.ERROR".equals(action)) {
                // The ERROR state is shown whenever the service is bound, without checking which
                // track the error concerns.
                if (audioService != null) {
                    setStatusState(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Each tick flips the current-time text between visible and invisible; nothing happens until
     * setCurrentTimeText has found that view.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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
     * Whether the next tick shows the time text; inverted after every tick.
     */
    private boolean blinkVisible;

    /**
     * Stops the timer only; the time text keeps whatever visibility the last tick left.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Needs the time view to have been found already; starts the timer and makes the text visible
     * at once.
     */
    private void startBlink() {
        if (blinkTimer != null && timeCurrentText != null) {
            blinkTimer.start();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Receives downloader broadcasts and acts only on those whose FROM_URI is the shown item's
     * uri: progress, cancel and error.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // get action and track
            String action = intent.getAction();
            if ("com.valmelio.indo.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileToken = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
                if (fileToken != null && fileToken.length() > 0) {
                    String currentUri = getCurrentUri();
                    if (fileToken.equals(currentUri)) {
                        // update progress bar
                        final long progressBytes = intent.getLongExtra("com.valmelio.indo.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.valmelio.indo.extra.TOTAL_BYTES", 0);

                        // With a known total, the status shows both sizes and the progress bar
                        // uses scaled values, hiding once the scaled progress reaches the scaled
                        // total. A total of 0 means the size is unknown: only the received bytes
                        // are shown and the bar is left as is.
                        if (totalBytes > 0) {
                            int progressValue, totalValue;
                            setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(com.valmelio.indo.R.string.downloading_x_of_y_bytesize)));

                            // update values
                            progressValue = TimeFormatter.scaleBytes(progressBytes);
                            totalValue = TimeFormatter.scaleBytes(totalBytes);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(com.valmelio.indo.R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalValue);
                                downloadProgress.setProgress(progressValue);
                                // check if finished
                                downloadProgress.setVisibility(progressValue < totalValue ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            // display progress bytes only
                            setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, context.getString(com.valmelio.indo.R.string.downloading_x_bytesize)));
                        }

                        // update menu text
                        updateMenuItems();
                    }
                }
            } else if ("com.valmelio.indo.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // retrieve file
                String fileToken = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
                // A cancel for the shown file sets CANCELLED, hides the progress bar and refreshes
                // the menu items.
                if (fileToken != null && fileToken.length() > 0) {
                    String currentUri = getCurrentUri();
                    if (fileToken.equals(currentUri)) {
                        setStatusState(CacheItem.CacheState.CANCELLED);

                        // hide progress bar
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(com.valmelio.indo.R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }

                        // update menu text
                        updateMenuItems();
                    }
                }
            } else if ("com.valmelio.indo.FileDownloader.broadcast.ERROR".equals(action)) {
                // retrieve file
                String fileToken = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
                if (fileToken != null && fileToken.length() > 0) {
                    String errorMessage = intent.getStringExtra("com.valmelio.indo.extra.ERROR_MESSAGE");
                    String currentUri = getCurrentUri();
                    if (fileToken.equals(currentUri)) {
                        // A non-empty error message is shown through the error_message format;
                        // otherwise the generic ERROR label appears.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(com.valmelio.indo.R.string.error_message, errorMessage));
                        } else {
                            setStatusState(CacheItem.CacheState.ERROR);
                        }

                        // hide progress bar
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(com.valmelio.indo.R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }

                        // update menu text
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Receives cache-service broadcasts: cache loaded, download started, finished or already
     * cached, deleted, cancelled, error and status change. Every file-specific action is ignored
     * unless it names the shown item's uri.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // get action and track
            String action = intent.getAction();
            if ("com.valmelio.indo.AudioCache.broadcast.LOADED".equals(action)) {
                // caches were loaded
                String filename = intent.getStringExtra("com.valmelio.indo.extra.FILENAME");
                // Only a load of this podcast's cache file refreshes the menu; loads of other
                // cache files are ignored.
                if (filename != null && filename.equals("Podcast16840_cache.dat")) {
                    // update menu
                    updateMenuItems();
                }
            } else if ("com.valmelio.indo.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // retrieve file
                String fileToken = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
                if (fileToken != null && fileToken.length() > 0) {
                    String currentUri = getCurrentUri();
                    if (fileToken.equals(currentUri)) {
                        // update menu
                        updateMenuItems();
                    }
                }
            } else if ("com.valmelio.indo.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.valmelio.indo.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // retrieve file
                String fileToken = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
                if (fileToken != null && fileToken.length() > 0) {
                    String currentUri = getCurrentUri();
                    // A finished or already-cached download of the shown file hides the progress
                    // bar and refreshes the menu; with AUTOPLAY set it marks the entry PLAYING and
                    // starts the service on the shown track, otherwise it marks it DOWNLOADED.
                    if (fileToken.equals(currentUri)) {
                        // hide progress bar
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(com.valmelio.indo.R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }

                        // update menu
                        updateMenuItems();

                        // see if we have to start playing
                        if (intent.getBooleanExtra("com.valmelio.indo.extra.AUTOPLAY", false)) {
                            // start player
                            Intent playIntent = new Intent("com.valmelio.indo.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            setStatusState(CacheItem.CacheState.PLAYING);
                            if (audioCacheService != null && playlist != null) {
                                // A position of -1 means no player is bound or it is on another
                                // track. In that case only the status is written, without a position.
                                int seekPosition = -1;
                                // isCurrentTrackPlaying already requires a bound service, so
                                // getPosition is never called on a null audioService.
                                if (isCurrentTrackPlaying()) {
                                    seekPosition = audioService.getPosition();
                                }
                                if (seekPosition != -1) {
                                    audioCacheService.setProgressStatus(fileToken, seekPosition, CacheItem.CacheState.PLAYING);
                                } else {
                                    audioCacheService.setStatus(fileToken, CacheItem.CacheState.PLAYING);
                                }
                            }
                            playIntent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
                            // now start and bind the service
                            startAndBindAudio(playIntent);
                        } else {
                            // Without autoplay the same position rule applies, recording
                            // DOWNLOADED instead of PLAYING.
                            setStatusState(CacheItem.CacheState.DOWNLOADED);
                            if (audioCacheService != null && playlist != null) {
                                int seekPosition = -1;
                                if (isCurrentTrackPlaying()) {
                                    seekPosition = audioService.getPosition();
                                }
                                if (seekPosition != -1) {
                                    audioCacheService.setProgressStatus(fileToken, seekPosition, CacheItem.CacheState.DOWNLOADED);
                                } else {
                                    audioCacheService.setStatus(fileToken, CacheItem.CacheState.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            } else if ("com.valmelio.indo.AudioCache.broadcast.DELETED".equals(action)) {
                // retrieve file
                String fileToken = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
                if (fileToken != null && fileToken.length() > 0) {
                    String currentUri = getCurrentUri();
                    if (fileToken.equals(currentUri)) {
                        // Shows the deleted message, then 4500 ms later restores a status: PLAYING
                        // or PAUSED from the service if it is in either state, otherwise the
                        // cache's status for whichever track is shown by then, followed by a menu
                        // refresh.
                        setStatusMessage(context.getString(com.valmelio.indo.R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // reset status to playing / paused / cache state
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusState(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusState(CacheItem.CacheState.PAUSED);
                                        } else if (audioCacheService != null) {
                                            setStatusState(audioCacheService.getStatus(getCurrentUri()));
                                        }
                                    } else if (audioCacheService != null) {
                                        setStatusState(audioCacheService.getStatus(getCurrentUri()));
                                    }

                                    // update menu
                                    updateMenuItems();
                                }
                            }, 4500);
                        }

                        Toast.makeText(Podcast16840_Episode.this, context.getString(com.valmelio.indo.R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.valmelio.indo.AudioCache.broadcast.CANCELLED".equals(action)) {
                // retrieve file
                String fileToken = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
                if (fileToken != null && fileToken.length() > 0) {
                    String currentUri = getCurrentUri();
                    if (fileToken.equals(currentUri)) {
                        // A cancelled cache download of the shown file sets CANCELLED and
                        // refreshes the menu; the progress bar is not touched here.
                        setStatusState(CacheItem.CacheState.CANCELLED);

                        // update menu
                        updateMenuItems();
                    }
                }
            } else if ("com.valmelio.indo.AudioCache.broadcast.ERROR".equals(action)) {
                // retrieve file
                String fileToken = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
                if (fileToken != null && fileToken.length() > 0) {
                    String currentUri = getCurrentUri();
                    if (fileToken.equals(currentUri)) {
                        String errorMessage = intent.getStringExtra("com.valmelio.indo.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(com.valmelio.indo.R.string.error_message, errorMessage));
                        } else {
                            setStatusState(CacheItem.CacheState.ERROR);
                        }

                        // update menu
                        updateMenuItems();
                    }
                }
            } else if ("com.valmelio.indo.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // retrieve file
                String filename = intent.getStringExtra("com.valmelio.indo.extra.FILE");
                if (filename != null && filename.length() > 0) {
                    String currentUri = getCurrentUri();
                    if (filename.equals(currentUri)) {
                        // The STATUS extra is a CacheState constant name; valueOf throws
                        // IllegalArgumentException for any other non-null string, and a null extra
                        // skips the update.
                        String strCacheState = intent.getStringExtra("com.valmelio.indo.extra.STATUS");
                        if (strCacheState != null) {
                            CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(strCacheState);
                            setStatusState(cacheState);

                            // update menu
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows free text in the status line (progress, buffering, deleted or error messages), while
     * setStatusState shows enum labels in the same view.
     */
    private void setStatusMessage(final String status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(com.valmelio.indo.R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(status);
        }
    }

    /**
     * Also the first place timeCurrentText is looked up, which startBlink and the blink timer
     * depend on.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(com.valmelio.indo.R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(text);
        }
    }

    /**
     * Wires the play and pause controls, resolves themeIndex once, restores the saved track index
     * and tints the controls. The playlist is normally loaded in onStart, so the showTrack calls
     * here run only if a playlist is already present.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(com.valmelio.indo.R.string.Podcast16840_activity_title);

        // hook up play / pause buttons and their context menus
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.valmelio.indo.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering these views makes a long press open the menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.valmelio.indo.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(com.valmelio.indo.R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (themeIndex == -1) {
            // themeIndex is looked up only while still -1, so later calls keep the first result.
            themeIndex = ActivityIds.getId(this, "com.valmelio.indo.Podcast16840");
        }

        // restore selected track
        if (savedInstanceState != null) {
            // onSaveInstanceState always writes this key, so a saved -1 comes back as -1.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                // TRACK_INDEX is -1 when the intent carries none.
                int selectedIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast16840_PlaylistManager.getCurrentPlaylist();
                showTrack(selectedIndex);
            }
        }

        AdLoader.loadBannerAd(this, (LinearLayout) findViewById(com.valmelio.indo.R.id.contentAdLayout));
        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 applies the theme's toolbar text colour until onToolbarSwatchReady supplies a swatch.
        applyToolbarColor(-1);
    }

    /**
     * Stores trackIndex under "Track" so onCreate can restore the shown episode after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        // save the selected track
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Loads the playlist and shows the track from the saved index or the launch intent, reads the
     * preferred play mode, binds both services if no bind is pending, registers the receivers,
     * then syncs the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // locate the current playlist
        if (playlist == null) {
            playlist = Podcast16840_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast16840_PlaylistManager.getCurrentPlaylist();
        }
        // A saved index wins over the intent's TRACK_INDEX; with neither, no track is shown.
        if (playlist != null) {
            // open selected track
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                // check intent extras
                Intent intent = getIntent();
                if (intent != null) {
                    // look for track index
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        // open selected track
                        showTrack(trackIndex);
                    }
                }
            }
        }

        // get default mode
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // bind audio service
        if (!audioBound && !audioBindRequested) {
            // BIND_AUTO_CREATE creates the service if needed but does not deliver the START action
            // through onStartCommand; play requests later go through startAndBindAudio.
            audioBindRequested = true;
            Intent intent = new Intent("com.valmelio.indo.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            // The cache service is bound the same way; its onServiceConnected switches to this
            // podcast's cache file.
            cacheBindRequested = true;
            bindService(new Intent("com.valmelio.indo.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when null, so repeated onStart calls
        // without an onStop in between never register twice.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valmelio.indo.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.valmelio.indo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.valmelio.indo.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.valmelio.indo.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.valmelio.indo.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valmelio.indo.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.valmelio.indo.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.valmelio.indo.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.valmelio.indo.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valmelio.indo.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.valmelio.indo.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.valmelio.indo.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.valmelio.indo.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.valmelio.indo.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.valmelio.indo.AudioCache.broadcast.ERROR");
            intentFilter.addAction("com.valmelio.indo.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.valmelio.indo.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, intentFilter);
            }
        }

        // After onStop the service reference is null, so this returns early on a restart;
        // onServiceConnected syncs again once the service connects.
        syncWithService();
    }

    /**
     * Saves this podcast's cache file, directly if bound and through a SAVE_CACHE intent
     * otherwise, so progress and statuses persist. Then it unbinds, unregisters the receivers and
     * forgets two cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // save cache so it can be recreated if the app shuts down
        if (audioCacheService != null) {
            audioCacheService.saveCache("Podcast16840_cache.dat");
        } else {
            // execute service instead
            Intent intent = new Intent("com.valmelio.indo.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.valmelio.indo.extra.FILENAME", "Podcast16840_cache.dat");
            startService(intent);
        }

        // unbind or intent will leak
        if (audioBound) {
            // Unbinding does not stop a service that was started with startService, so playback
            // started from here continues after the screen stops.
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // erase references to the views
        statusText = null;
        // Clearing seekBar also ends progressUpdater at its next tick, since the runnable checks
        // it.
        seekBar = null;
    }

    /**
     * Keeps references to four items so their visibility can be changed later outside the menu
     * callbacks; onPrepareOptionsMenu sets their actual visibility.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.valmelio.indo.R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(com.valmelio.indo.R.id.goto_current_track);
        downloadItem = menu.findItem(com.valmelio.indo.R.id.download);
        cancelDownloadItem = menu.findItem(com.valmelio.indo.R.id.cancel_download);
        deleteItem = menu.findItem(com.valmelio.indo.R.id.delete);

        // Share is forced into the toolbar with a share icon; when showShareAction is false it is
        // removed from the menu.
        if (showShareAction) {
            // show share as an action
            MenuItem shareMenuItem = menu.findItem(com.valmelio.indo.R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(com.valmelio.indo.R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(com.valmelio.indo.R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Ids of the context menu items added in code, all in group 0 and matched in
     * onContextItemSelected; each id must stay distinct.
     */
    private static final int COM_VALMELIO_INDO_MENU_GROUP = 0;
    private static final int COM_VALMELIO_INDO_PLAY_DOWNLOAD_ID = 11;
    private static final int COM_VALMELIO_INDO_DOWNLOAD_ID = 12;
    private static final int COM_VALMELIO_INDO_CANCEL_DOWNLOAD_ID = 13;
    private static final int COM_VALMELIO_INDO_STREAM_ID = 14;
    private static final int COM_VALMELIO_INDO_PLAY_ID = 15;
    private static final int COM_VALMELIO_INDO_PAUSE_ID = 16;
    private static final int COM_VALMELIO_INDO_STOP_ID = 17;
    private static final int COM_VALMELIO_INDO_REWIND_ID = 18;
    private static final int COM_VALMELIO_INDO_DELETE_ID = 19;

    /**
     * Builds the long-press menu only when the cache is bound and a playlist exists; otherwise
     * only the title is set. A downloadable, not yet downloaded item offers download, cancel,
     * stream, pause and stop as their states allow; other items offer play, pause and stop. Rewind
     * is added when the bar is past 0, delete when a downloaded copy exists.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu != null) {
            // set menu title
            menu.setHeaderTitle(com.valmelio.indo.R.string.audio_context_menu_title);

            // check if we already have the file in our cache
            if (audioCacheService != null && playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);

                // downloadable item that is not yet downloaded
                if (audioItem != null && audioItem.isDownloadable() && !audioCacheService.isDownloaded(getCurrentUri())) {
                    // Both download items need downloads enabled and no download queued, running
                    // or finished for this uri.
                    if (downloadEnabled && canDownload(getCurrentUri())) {
                        addMenuItem(menu, COM_VALMELIO_INDO_PLAY_DOWNLOAD_ID, com.valmelio.indo.R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, COM_VALMELIO_INDO_DOWNLOAD_ID, com.valmelio.indo.R.string.audio_context_menu_download);
                    }

                    if (isQueuedOrDownloading(getCurrentUri())) {
                        addMenuItem(menu, COM_VALMELIO_INDO_CANCEL_DOWNLOAD_ID, com.valmelio.indo.R.string.audio_context_menu_cancel_download);
                    }

                    boolean showStream = true;
                    String fileToken = getCurrentUri();
                    if (audioCacheService != null) {
                        CacheItem.CacheState status = audioCacheService.getStatus(fileToken);
                        // Stream is hidden while the item is streaming, downloading, downloaded,
                        // playing or paused. Example: a QUEUED item still offers stream.
                        if (status == CacheItem.CacheState.STREAMING || status == CacheItem.CacheState.DOWNLOADING ||
                                status == CacheItem.CacheState.DOWNLOADED || status == CacheItem.CacheState.PLAYING ||
                                status == CacheItem.CacheState.PAUSED) {
                            // don't show
                            showStream = false;
                        }
                    }

                    if (showStream) {
                        addMenuItem(menu, COM_VALMELIO_INDO_STREAM_ID, com.valmelio.indo.R.string.audio_context_menu_stream);
                    }

                    // isCurrentTrackPlaying is checked first, so isPlaying and isPaused are
                    // reached only with a bound service.
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        // check only if we're playing
                        addMenuItem(menu, COM_VALMELIO_INDO_PAUSE_ID, com.valmelio.indo.R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        // check only if we're playing or paused
                        addMenuItem(menu, COM_VALMELIO_INDO_STOP_ID, com.valmelio.indo.R.string.audio_context_menu_stop);
                    }

                } else {
                    // item can't be downloaded, so playlist only
                    if (audioService != null) {
                        // Play is offered unless this track is the service's current one and is
                        // playing.
                        if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                            addMenuItem(menu, COM_VALMELIO_INDO_PLAY_ID, com.valmelio.indo.R.string.audio_context_menu_play);
                        }

                        if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                            // check only if we're playing
                            addMenuItem(menu, COM_VALMELIO_INDO_PAUSE_ID, com.valmelio.indo.R.string.audio_context_menu_pause);
                        }

                        if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                            // check only if we're playing or paused
                            addMenuItem(menu, COM_VALMELIO_INDO_STOP_ID, com.valmelio.indo.R.string.audio_context_menu_stop);
                        }
                    } else {
                        // play menu item
                        if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                            // With no service, isCurrentTrackPlaying is false, so the first
                            // operand is true and play is always added without calling into
                            // audioService.
                            addMenuItem(menu, COM_VALMELIO_INDO_PLAY_ID, com.valmelio.indo.R.string.audio_context_menu_play);
                        }
                    }
                }

                // check if we've already started playing
                if (seekBar != null && seekBar.getProgress() > 0) {
                    // rewind
                    addMenuItem(menu, COM_VALMELIO_INDO_REWIND_ID, com.valmelio.indo.R.string.audio_context_menu_rewind);
                }

                // check if we're downloaded
                if (audioCacheService.isDownloaded(getCurrentUri())) {
                    // delete
                    addMenuItem(menu, COM_VALMELIO_INDO_DELETE_ID, com.valmelio.indo.R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Runs the chosen context action. Download and delete fall back to the matching
     * AudioCacheService intent when the cache is unbound; cancel does nothing then.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case COM_VALMELIO_INDO_PLAY_DOWNLOAD_ID:
                // download and play selected track
                if (audioCacheService != null) {
                    // The third argument matches the AUTOPLAY extra of the fallback intent: true
                    // for download-and-play, false for plain download below.
                    audioCacheService.downloadItem(getCurrentUri(), false, true);
                } else {
                    // execute service instead
                    Intent intent = new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.valmelio.indo.extra.AUTOPLAY", true);
                    startService(intent);
                }
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case COM_VALMELIO_INDO_DOWNLOAD_ID:
                // download selected track
                if (audioCacheService != null) {
                    audioCacheService.downloadItem(getCurrentUri(), false, false);
                } else {
                    // execute service instead
                    Intent intent = new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.valmelio.indo.extra.AUTOPLAY", false);
                    startService(intent);
                }
                handled = true;
                break;
            case COM_VALMELIO_INDO_CANCEL_DOWNLOAD_ID:
                // cancel selected track download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                handled = true;
                break;
            case COM_VALMELIO_INDO_DELETE_ID:
                // delete downloaded item
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentUri());
                } else {
                    // execute service instead
                    Intent intent = new Intent("com.valmelio.indo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                handled = true;
                break;
            // Forces streaming whatever the preferred play mode is.
            case COM_VALMELIO_INDO_STREAM_ID:
                playWithMode(PlaybackMode.STREAM);
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Uses the preferred mode read in onStart, the same as tapping play.
            case COM_VALMELIO_INDO_PLAY_ID:
                playWithMode(playMode);
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case COM_VALMELIO_INDO_PAUSE_ID:
                // pause selected track
                pausePlayback();
                handled = true;
                break;
            // STOP is sent only when the service holds this playlist, so playback of another list
            // is left alone.
            case COM_VALMELIO_INDO_STOP_ID:
                if (isPlaylistPlaying()) {
                    // stop playback
                    Intent intent = new Intent("com.valmelio.indo.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                handled = true;
                break;
            // Seeks the service to 0 and clears the stored progress of the playlist's current
            // item, which need not be the shown one; the bar is reset only when the shown track is
            // the current one.
            case COM_VALMELIO_INDO_REWIND_ID:
                // rewind selected track
                if (isPlaylistPlaying()) {
                    // rewind
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                handled = true;
                break;
            default:
                handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Reuses this instance for a new selection: the new intent replaces the old one for later
     * getIntent calls, the playlist is refreshed if the manager returns one, and a TRACK_INDEX
     * other than -1 is shown.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // received when activity is already running
        if (intent != null) {
            setIntent(intent);
            // retrieve playlist
            Playlist newPlaylist = Podcast16840_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                // set playlist
                playlist = newPlaylist;
            }
            // get selected audio file
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                // open selected track
                showTrack(trackIndex);
            }
        }
    }

    /**
     * Same steps as PauseClickListener; used by the context menu's pause item.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
            // update cache status
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
            }

            // send pause intent
            Intent intent = new Intent("com.valmelio.indo.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);

            startService(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Builds "title (author, publisher, date) uri" and sends it through ACTION_SEND
            // wrapped in listening_to. Example: title "Ep 5", author "A", publisher "P" and a
            // parsable date give "Ep 5 (A, P, formatted date) uri"; with only a date it is "Ep 5
            // (formatted date) uri".
            case com.valmelio.indo.R.id.share: {
                // publish podcast entry
                String title = "";
                // The activity title is the fallback text when there is no playlist.
                String url = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        title = audioItem.title;
                        url = audioItem.uri;

                        String author = audioItem.artist;
                        String publisher = audioItem.album;
                        String dateText = audioItem.pubDate;

                        // append author, publisher and date text
                        if ((author != null && author.length() > 0) ||
                                (publisher != null && publisher.length() > 0) ||
                                (dateText != null && dateText.length() > 0)) {
                            title += " (";

                            // The date is appended after a comma only when author or publisher
                            // came first; the block below adds it without a comma only when
                            // neither was written, so it never appears twice.
                            boolean appended = false;
                            if (author != null && author.length() > 0) {
                                title += author;
                                appended = true;

                                if (publisher != null && publisher.length() > 0) {
                                    title += ", " + publisher;
                                }
                                if (dateText != null && dateText.length() > 0) {
                                    Date date = DateParser.parse(dateText);
                                    if (date != null) {
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (publisher != null && publisher.length() > 0) {
                                title += publisher;
                                appended = true;

                                if (dateText != null && dateText.length() > 0) {
                                    Date date = DateParser.parse(dateText);
                                    if (date != null) {
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }

                            // If only a date the parser rejects is present, the parentheses stay
                            // empty.
                            if (dateText != null && dateText.length() > 0 && !appended) {
                                Date date = DateParser.parse(dateText);
                                if (date != null) {
                                    title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }

                            // add closing parentheses
                            title += ")";
                        }

                        title += " ";
                        title += url;
                    }
                } else {
                    title = url;
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(com.valmelio.indo.R.string.listening_to, title));
                startActivity(intent);
                return true;
            }
            // Shows the playlist's current track, or a toast when the playlist has none or there
            // is no playlist.
            case com.valmelio.indo.R.id.goto_current_track:
                // display currently playing or buffering track
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                    } else {
                        Toast.makeText(this, com.valmelio.indo.R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, com.valmelio.indo.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            // Stop, like the context menu's stop, acts only while the service holds this playlist.
            case com.valmelio.indo.R.id.stop:
                if (isPlaylistPlaying()) {
                    // stop playback
                    Intent stopIntent = new Intent("com.valmelio.indo.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            // Same as the context menu's download: plain download without autoplay, through the
            // intent when the cache is unbound.
            case com.valmelio.indo.R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.downloadItem(getCurrentUri(), false, false);
                } else {
                    // execute service instead
                    Intent downloadIntent = new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentUri());
                    downloadIntent.putExtra("com.valmelio.indo.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            // Without a bound cache service, cancel has no effect.
            case com.valmelio.indo.R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case com.valmelio.indo.R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentUri());
                } else {
                    // execute service instead
                    Intent deleteIntent = new Intent("com.valmelio.indo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentUri());
                    startService(deleteIntent);
                }
                return true;
            // Same rewind steps as the context menu: service to 0, current item's stored progress
            // cleared, and the bar reset only for the current track.
            case com.valmelio.indo.R.id.rewind:
                if (isPlaylistPlaying()) {
                    // rewind
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;
            // A changed play mode takes effect when onStart next reads the preference.
            case com.valmelio.indo.R.id.preferences:
                Intent settingsActivity = new Intent(this, PodcastPreferences.class);
                startActivity(settingsActivity);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Recomputes the visibility of every tracked item each time the menu is prepared. Unlike
     * updateGotoMenu, goto needs the service to hold this playlist and a current index that is not
     * -1 and differs from the shown track.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            // show only if the current track is not the same as the selected track
            if (playlist != null && audioService != null) {
                boolean shouldShow = false;
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (isSamePlaylist) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        shouldShow = (currentTrackIndex != trackIndex);
                    }
                }
                gotoTrackItem.setVisible(shouldShow);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // Download, cancel and delete are all hidden when downloads are disabled, the cache is
        // unbound or there is no playlist.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean canDownload = audioItem != null && audioItem.isDownloadable() && !audioCacheService.isDownloaded(uri);
            if (downloadItem != null) {
                downloadItem.setVisible(canDownload && this.canDownload(uri));
            }
            if (cancelDownloadItem != null) {
                // Here cancel shows for QUEUED as well as DOWNLOADING.
                cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible((audioItem != null && audioItem.isDownloadable() && audioCacheService.isDownloaded(getCurrentUri())));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // finish this activity to navigate up
        finish();
        super.onBackPressed();
    }

    /**
     * A dominant colour of -1 leaves the backgrounds unchanged; a vibrant colour of -1 makes
     * applyToolbarColor fall back to the theme text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int dominantColor, int vibrantColor) {
        // tint the controls and header with the toolbar swatch
        if (dominantColor != -1) {
            toolbarColor = dominantColor;

            LinearLayout linearLayout = (LinearLayout) findViewById(com.valmelio.indo.R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
            linearLayout = (LinearLayout) findViewById(com.valmelio.indo.R.id.episode_header);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        // Icons and texts are tinted with the vibrant colour, which is separate from the dominant
        // background colour.
        applyToolbarColor(vibrantColor);
    }

}
