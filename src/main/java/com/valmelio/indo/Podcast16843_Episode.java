/*
 * Shows one podcast episode from a shared playlist and lets the user play, stream, download,
 * cancel, delete, rewind, seek and share it. Playback is delegated to AudioService and the offline
 * copy to AudioCacheService: both are bound in onStart and unbound in onStop, and while unbound
 * most actions fall back to startService intents or are skipped. The services report back through
 * three broadcast receivers, which update the status line, seek bar, progress bar, buttons and
 * menu items only for broadcasts about the shown track. The playlist and trackIndex fields are the
 * shared state the helpers read, and the seek bar position doubles as the stored resume point.
 */
package com.valmelio.indo;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Build;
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
 * Extends AndromoActivity and overrides its hooks for layout, toolbar, parent navigation,
 * analytics names and swatch colours. The real work happens between onStart, which binds and
 * registers, and onStop, which undoes it.
 */
public class Podcast16843_Episode extends AndromoActivity
{


    /**
     * Static, so one instance is shared by every instance of this screen; isParentReachable
     * delegates to its isReachable check.
     */
    private static NavigationChecker navigationChecker = new NavigationChecker();

    /**
     * Static flag read by onCreateContextMenu and onPrepareOptionsMenu; while false the download
     * context entries and all three download-related options stay hidden.
     */
    private static boolean downloadEnabled = true;
    /**
     * Stays -1 until onCreate looks it up through ActivityIds, which happens once per instance.
     */
    int activityId = -1;
    private Playlist playlist;
    /**
     * Index into playlist of the episode shown here, with -1 meaning none yet. It can differ from
     * the track the audio service is on, which is why helpers such as isCurrentTrackActive compare
     * the two before touching playback.
     */
    private int trackIndex = -1;

    private AudioService audioService;
    /**
     * Set once the connection delivers a service. audioBindPending keeps onStart from issuing a
     * second bind while one is outstanding; startPlaybackService checks only audioBound. onStop
     * resets both together with the unbind.
     */
    private boolean audioBound;
    private boolean audioBindPending;

    private AudioCacheService audioCacheService;
    /**
     * Same pair for the cache service, checked by onStart before it binds and reset by onStop.
     */
    private boolean cacheBound;
    private boolean cacheBindPending;

    private boolean shareEnabled = true;

    /**
     * Captured in onCreateOptionsMenu and null until then, so updateGotoTrackItem and
     * updateDownloadMenu do nothing before the menu exists.
     */
    private MenuItem gotoCurrentTrackItem;

    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    private ProgressBar downloadProgress;

    /**
     * Flipped by the blink runnable on each tick: true means the next tick shows the current-time
     * text, false means it hides it.
     */
    private boolean blinkOn;

    /**
     * Mode used by the play button and context item 15, replaced in onStart from
     * PodcastPreferences. startPlayback compares only against STREAM, so any other value makes a
     * remote item that is not downloaded start a download instead of streaming.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    private TextView totalTimeView;
    private TextView statusText;

    private SeekBar seekBar;

    private TextView currentTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private int swatchColor;
    private final Handler handler = new Handler();

    /**
     * Color.WHITE is 0xFFFFFFFF, so subtracting 0x20000000 gives 0xDFFFFFFF: white with a lowered
     * alpha byte. applyToolbarColor replaces it, and keeps it when no theme text colour is found.
     */
    private int toolbarColor = Color.WHITE - 0x20000000;



    /**
     * Single listener instances; updatePlayPauseButtons swaps which one the buttons container
     * uses, while the play and pause buttons keep their own from onCreate.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Each tick toggles the current-time text between visible and invisible, producing a blinking
     * clock. Nothing happens until currentTimeView has been looked up by setCurrentTime.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Looks the seek bar up on first use and caches it in the field; onStop clears the field so a
     * fresh view is found on the next start. Callers use the seekBar field directly after a
     * non-null result.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Asks the cache service for the uri's state and falls back to defaultState when the service
     * is unbound or reports NONE. For example, a track the service reports as DOWNLOADED shows
     * that label, while a NONE track shows the caller's PLAYING or STOPPED.
     */
    private CacheState getCacheState(String uri, CacheState defaultState) {
        CacheState returnValue = CacheState.NONE;

        if (audioCacheService != null) {
            returnValue = audioCacheService.getStatus(uri);
        }

        return returnValue == CacheState.NONE ? defaultState : returnValue;
    }

    /**
     * Returns false to the base class's custom window colour hook; this screen colours its own
     * header and controls through onToolbarSwatchReady and applyToolbarColor.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Stores the colour in toolbarColor, then tints the play and pause icons with it in SRC_IN
     * mode, which replaces their own colour, and sets it as text colour on the five toolbar text
     * views. When the theme attribute is missing, themeId is 0 and toolbarColor keeps its previous
     * value, so the initial 0xDFFFFFFF or the last colour is reused.
     */
    private void applyToolbarColor(int newColor) {
        // -1 means: take the text color from the toolbar theme
        if (newColor == -1) {
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
            }
        } else {
            toolbarColor = newColor;
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);

        if (playIcon != null) {
            playIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);

        if (pauseIcon != null) {
            pauseIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null) {
            currentTimeView.setTextColor(toolbarColor);
        }

        TextView statusText = (TextView) findViewById(R.id.status_text);

        if (statusText != null) {
            statusText.setTextColor(toolbarColor);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null) {
            totalTimeView.setTextColor(toolbarColor);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);

        if (trackText != null) {
            trackText.setTextColor(toolbarColor);
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);

        if (dateText != null) {
            dateText.setTextColor(toolbarColor);
        }
    }

    /**
     * Sends the intent with startService first so the service keeps the command even before
     * binding, then binds with the same intent if not yet bound. When already bound it only
     * refreshes the seek bar, because otherwise onServiceConnected does that once the binding
     * completes.
     */
    private void startPlaybackService(Intent audioService)
    {
        startService(audioService);

        if (!audioBound)
        {
            audioBindPending = true;
            bindService(
                    audioService,
                    audioServiceConnection,
                    Context.BIND_AUTO_CREATE
            );
        }
        else
        {
            updateSeekBar();
        }
    }

    /**
     * Chooses among three routes for the shown track. Local and asset items play directly. Remote
     * items that are not live and are downloadable play from the cache when already downloaded,
     * stream when mode is STREAM, and otherwise start a download with autoplay. Live or
     * non-downloadable remote items and an invalid index do nothing. Where playback starts, the
     * seek bar position is sent as SEEK_TO and also saved as the track's progress.
     */
    private void startPlayback(PlaybackMode mode)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            // The service is given this playlist first so that the TRACK_INDEX extra in the PLAY
            // intent refers to the same list.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                // Player type 2 is the value this screen puts in its START and PLAY intents and
                // the one its receivers and service connection filter on.
                audioService.playerType = 2;
                audioService.setUpdateCacheStatus(true);
            }

            AudioItem item = playlist.getItem(trackIndex);

            if (item != null)
            {
                if (!item.isLocal() && !item.isAsset())
                {
                    if (!item.source.isLive() && item.isDownloadable())
                    {
                        if (audioCacheService != null)
                        {
                            if (audioCacheService.isDownloaded(item.uri))
                            {
                                Intent audioIntent = new Intent("com.valmelio.indo.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                audioIntent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", trackIndex);
                                audioIntent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);

                                int position = getSeekPosition();

                                audioIntent.putExtra("com.valmelio.indo.extra.SEEK_TO", position);
                                audioCacheService.setProgress(item.uri, position);

                                // If the service is already streaming this same uri, the label
                                // stays STREAMING even though a cached copy now exists.
                                if (audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isStreaming())
                                {
                                    setStatusText(CacheState.STREAMING);
                                }
                                else
                                {
                                    setStatusText(CacheState.PLAYING);
                                }

                                startPlaybackService(audioIntent);
                            }
                            else if (mode == PlaybackMode.STREAM)
                            {
                                Intent audioIntent = new Intent("com.valmelio.indo.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                audioIntent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", trackIndex);
                                audioIntent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);

                                int position = getSeekPosition();

                                audioIntent.putExtra("com.valmelio.indo.extra.SEEK_TO", position);
                                audioCacheService.setProgress(item.uri, position);

                                // Mirror of the cached branch: when the service is already playing
                                // this uri from the cache, the label says PLAYING rather than
                                // STREAMING.
                                if (audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache())
                                {
                                    setStatusText(CacheState.PLAYING);
                                }
                                else
                                {
                                    setStatusText(CacheState.STREAMING);
                                }

                                startPlaybackService(audioIntent);
                            }
                            else if (canDownload(item.uri))
                            {
                                String url = item.uri;

                                if (url != null && url.length() > 0)
                                {
                                    if (StorageUtils.isExternalStorageAvailable())
                                    {
                                        audioCacheService.setProgress(item.uri, getSeekPosition());

                                        // The third argument true matches the AUTOPLAY=true intent
                                        // used by the download-and-play context item, so the
                                        // cache's DOWNLOADED broadcast arrives with autoplay set
                                        // and AudioCacheServiceReceiver starts playback. A false
                                        // return only shows a toast.
                                        if (!audioCacheService.downloadItem(url, false, true))
                                        {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    else
                                    {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    // Local and asset items skip every cache check; the cache service is optional
                    // here and, when bound, only records the start position.
                    Intent audioIntent = new Intent("com.valmelio.indo.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    audioIntent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", trackIndex);
                    audioIntent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);

                    int position = getSeekPosition();

                    audioIntent.putExtra("com.valmelio.indo.extra.SEEK_TO", position);

                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(item.uri, position);
                    }

                    setStatusText(CacheState.PLAYING);
                    startPlaybackService(audioIntent);
                }
            }
        }
    }

    /**
     * Delegates to the shared navigationChecker with the key string as it stands.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * On API 33 (TIRAMISU) and later the receiver is registered with RECEIVER_NOT_EXPORTED, a flag
     * that exists only from that level, so other apps cannot deliver broadcasts to it; older
     * versions use the two-argument overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Converts a broadcast's state name to the enum; null gives null because valueOf would throw
     * on it, and an unknown name gives null via the caught IllegalArgumentException. The match is
     * exact, so "Playing" maps to Playing but "playing" gives null.
     */
    private static PlaybackState parsePlaybackState(String value)
    {
        if (value == null)
        {
            return null;
        }

        try
        {
            return PlaybackState.valueOf(value);
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
    }

    /**
     * Same conversion for cache states, used by the STATUS_CHANGE broadcast; a null or unknown
     * name gives null and the broadcast is ignored.
     */
    private static CacheState parseCacheState(String value)
    {
        if (value == null)
        {
            return null;
        }

        try
        {
            return CacheState.valueOf(value);
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
    }

    /**
     * Adds an entry with no group or order only when no item with that id exists yet, so an id
     * already present in the menu is never duplicated.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleResId)
    {
        MenuItem existingItem = menu.findItem(id);

        if (existingItem == null)
        {
            menu.add(Menu.NONE, id, Menu.NONE , titleResId);
        }
    }

    /**
     * STOPPED and READY blank the line; other states show the label from getLabel. The view is
     * looked up lazily and cached in statusText, which onStop clears.
     */
    private void setStatusText(CacheState cacheState) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if (cacheState == CacheState.STOPPED || cacheState == CacheState.READY) {
                statusText.setText("");
            }
            else {
                statusText.setText(cacheState.getLabel(this));
            }
        }
    }

    /**
     * Sets the range before the position so the position is not clamped to an old maximum. The bar
     * shows while position is below max and hides when they meet: 40 of 100 is visible, 100 of 100
     * hides the bar as complete.
     */
    private void updateDownloadProgress(int position, int max)
    {
        if (downloadProgress == null)
        {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null)
        {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(position);

            if (position < max)
            {
                downloadProgress.setVisibility(View.VISIBLE);
            }
            else
            {
                downloadProgress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps a service state to the controls; the pause button shows only while Playing. Playing
     * refreshes the seek bar, which restarts the once-per-second updater, and shows the cache
     * state defaulting to PLAYING. Paused stops the blink. Stopped zeroes the position and shows
     * the cache state defaulting to STOPPED, which setStatusText blanks. Preparing shows the
     * buffering text only for a downloadable item not yet in the cache. Playing, Stopped and
     * Preparing start the blinking clock. showTrack repeats this mapping for the state found when
     * a track is shown.
     */
    private void onPlaybackStateChanged(PlaybackState state)
    {
        updatePlayPauseButtons(state == PlaybackState.Playing);

        if (state == PlaybackState.Playing)
        {
            updateSeekBar();

            startBlink();

            // update file status text
            setStatusText(getCacheState(getCurrentUrl(), CacheState.PLAYING));
        }
        else if (state == PlaybackState.Paused) {
            stopBlink();

            // update file status text
            setStatusText(CacheState.PAUSED);
        }
        else if (state == PlaybackState.Stopped) {
            resetProgress();
            startBlink();

            // update file status text
            setStatusText(getCacheState(getCurrentUrl(), CacheState.STOPPED));
        }
        else if (state == PlaybackState.Preparing) {
            startBlink();

            // update file status text
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);

                if (item != null && item.isDownloadable()) {
                    boolean isDownloaded = audioCacheService != null && audioCacheService.isDownloaded(item.uri);

                    if (!isDownloaded) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * When the service is on this track, its position is stored together with the new state. -1
     * means no position, and only the state is written.
     */
    private void updateCacheStatus(String fromUri, CacheState cacheState)
    {
        // The uri keys the cache entry, and the playlist is needed by isCurrentTrackActive to tell
        // whether the service is on this track.
        if (fromUri != null && audioCacheService != null && playlist != null) {
            int position = -1;

            if (isCurrentTrackActive()) {
                position = audioService.getPosition();
            }

            if (position != -1) {
                audioCacheService.setProgressStatus(fromUri, position, cacheState);
            }
            else {
                audioCacheService.setStatus(fromUri, cacheState);
            }
        }
    }

    /**
     * Shows exactly one of play and pause and points the buttons container's click listener at the
     * matching action, so a tap anywhere on the container pauses while playing and plays
     * otherwise. The views are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null)
        {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null)
        {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only when the cache service is bound and the uri is not queued, downloading, downloaded
     * or playing; for example NONE, CANCELLED or ERROR allow a new download, and an unbound
     * service gives false.
     */
    private boolean canDownload(String fromUri) {
        boolean returnValue = false;

        if (audioCacheService != null) {
            CacheState cacheState = audioCacheService.getStatus(fromUri);

            if (cacheState != CacheState.QUEUED &&
                    cacheState != CacheState.DOWNLOADING &&
                    cacheState != CacheState.DOWNLOADED &&
                    cacheState != CacheState.PLAYING) {
                returnValue = true;
            }
        }

        return returnValue;
    }

    /**
     * Makes index the shown track and redraws the screen for it; an index with no item leaves
     * everything unchanged, including trackIndex. The cache state and stored progress are applied
     * first, then the menus are recomputed, and finally, when the service is bound, its current
     * playback state overrides the status line and restarts the seek bar updates.
     */
    private void showTrack(int index)
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(index);

            if (item != null)
            {
                trackIndex = index;

                String displayTitle = item.title;
                String displayDescription = item.description;
                String displayDate = "";

                // A parsable pubDate becomes a span relative to now with minute resolution and
                // abbreviated relative words and month names; a pubDate that fails to parse is
                // shown as the raw string.
                if (item.pubDate != null && item.pubDate.length() > 0) {
                    Date pubDate = DateParser.parse(item.pubDate);
                    Date now = new Date();

                    if (pubDate != null) {
                        displayDate = DateUtils.getRelativeTimeSpanString(
                                pubDate.getTime(),
                                now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH
                        ).toString();
                    }
                    else {
                        displayDate = item.pubDate;
                    }
                }

                TextView titleView = (TextView) findViewById(R.id.title_text);

                if (titleView != null)
                {
                    titleView.setText(displayTitle);
                }

                TextView trackView = (TextView) findViewById(R.id.track_text);

                // The text is 1-based: index 0 in a 12-item playlist passes 1 and 12 to the x_of_y
                // string.
                if (trackIndex != -1 && playlist != null)
                {
                    String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

                    if (trackView != null) {
                        trackView.setText(trackText);
                        trackView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (trackView != null) {
                        trackView.setVisibility(View.GONE);
                    }
                }

                TextView dateView = (TextView) findViewById(R.id.date_text);

                // An empty date string hides the date view instead of leaving a blank line.
                if (displayDate != null && displayDate.length() > 0)
                {
                    if (dateView != null)
                    {
                        dateView.setText(displayDate);
                        dateView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (dateView != null)
                    {
                        dateView.setVisibility(View.GONE);
                    }
                }

                TextView descriptionView = (TextView) findViewById(R.id.description_text);

                // A null description shows the no_description placeholder instead.
                if (descriptionView != null)
                {
                    if (displayDescription != null) {
                        descriptionView.setText(displayDescription);
                    } else {
                        descriptionView.setText(getString(R.string.no_description));
                    }
                }

                String displayArtist = "";

                TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                TextView artistView = (TextView) findViewById(R.id.artist_text);

                if (displayArtist.length() > 0)
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistView != null)
                    {
                        artistView.setText(displayArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistView != null)
                    {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // The cache state goes to the status line now; the service-state block below may
                // overwrite it.
                refreshCacheStatus(item.uri);

                // Only a positive duration sets the total label and the seek bar range, which is
                // item.duration times 1000, so 90 gives a maximum of 90000. updateSeekBar later
                // replaces the maximum with the service's getDuration once the track is prepared.
                // A zero duration leaves the previous track's total and range in place.
                if (item.duration > 0)
                {
                    setTotalTime(TimeFormatter.formatDuration(item.duration));

                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // Runs after the range is set so a stored position above the previous track's
                // maximum is not clamped.
                restoreProgress(item.uri);

                updateGotoTrackItem();
                updateDownloadMenu();

                // When bound, the service's state decides the buttons and status line, using the
                // same mapping as onPlaybackStateChanged.
                if (audioService != null)
                {
                    updatePlayPauseButtons(audioService.isPlaying());

                    PlaybackState state = audioService.getPlaybackState();

                    if (state == PlaybackState.Playing)
                    {
                        updateSeekBar();

                        startBlink();

                        // update file status text
                        setStatusText(getCacheState(getCurrentUrl(), CacheState.PLAYING));
                    }
                    else if (state == PlaybackState.Paused) {
                        stopBlink();

                        // update file status text
                        setStatusText(CacheState.PAUSED);
                    }
                    else if (state == PlaybackState.Stopped) {
                        resetProgress();
                        startBlink();

                        // update file status text
                        setStatusText(getCacheState(getCurrentUrl(), CacheState.STOPPED));
                    }
                    else if (state == PlaybackState.Preparing) {
                        startBlink();

                        // update file status text
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);

                            if (audioItem != null && audioItem.isDownloadable()) {
                                boolean isDownloaded = audioCacheService != null && audioCacheService.isDownloaded(audioItem.uri);

                                if (!isDownloaded) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }

                String title = getActivityTitleForAnalytics();
                String action = "Podcast";

                action += " (" + ActivityIds.getName(this, activityId) + ")";
            }
        }
    }

    /**
     * True when the service holds the same playlist as this screen, whatever its playback state or
     * current track.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True only for QUEUED or DOWNLOADING; false when the cache service is unbound.
     */
    private boolean isDownloadPending(String fromUri) {
        boolean retValue = false;

        if (audioCacheService != null) {
            CacheState cacheState = audioCacheService.getStatus(fromUri);

            if (cacheState == CacheState.QUEUED ||
                    cacheState == CacheState.DOWNLOADING) {
                retValue = true;
            }
        }

        return retValue;
    }

    /**
     * Hides the bar without changing its values; the next progress broadcast sets the range and
     * position again.
     */
    private void hideDownloadProgress()
    {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the service holds this playlist and its current index equals the shown
     * trackIndex. isCurrentTrack instead compares a uri against the shown item's uri.
     */
    private boolean isCurrentTrackActive()
    {
        return
                audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Null or empty uris never match, so broadcasts without a file extra are ignored even though
     * getCurrentUrl returns an empty string when nothing is shown.
     */
    private boolean isCurrentTrack(String fromUri)
    {
        boolean returnValue = false;
        String currentUrl = getCurrentUrl();

        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(currentUrl))
        {
            returnValue = true;
        }

        return returnValue;
    }

    /**
     * Acts only when the service is on the shown track: the cache entry is marked PAUSED first,
     * then a PAUSE action is sent through startService; on any other track the call does nothing.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentUrl(), CacheState.PAUSED);
            }

            Intent audioIntent = new Intent("com.valmelio.indo.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(audioIntent);
        }
    }

    /**
     * Free-text variant of setStatusText, used for buffering, download progress, errors and
     * deletion notices; it shares the cached statusText view.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Returns the seek bar's progress, or 0 when the bar cannot be found; startPlayback sends this
     * as SEEK_TO, so playback begins where the bar stands.
     */
    private int getSeekPosition() {
        int position = 0;

        if (getSeekBar() != null)
        {
            position = seekBar.getProgress();
        }

        return position;
    }

    /**
     * Shows the cache's state for the uri; nothing changes while the cache service is unbound.
     */
    private void refreshCacheStatus(String url) {
        if (audioCacheService != null) {
            CacheState cacheState = audioCacheService.getStatus(url);

            setStatusText(cacheState);
        }
    }

    /**
     * The shown item's uri, or an empty string when there is no playlist or no item at trackIndex;
     * receivers compare incoming uris against it to filter broadcasts.
     */
    private String getCurrentUrl() {
        String url = "";

        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                url = item.uri;
            }
        }

        return url;
    }

    /**
     * Applies the position stored in the cache only when it is positive; a track with no saved
     * progress keeps whatever position the bar already had.
     */
    private void restoreProgress(String url)
    {
        if (audioCacheService != null)
        {
            int position = audioCacheService.getProgress(url);

            if (position > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        String title = getString(R.string.Podcast16843_activity_title);

        return title;
    }

    /**
     * Shows the go-to-current-track item only when the service holds this playlist and the
     * playlist's current index differs from the shown track. The menu is invalidated only when the
     * visibility actually changes, so repeated calls with the same result cost nothing.
     */
    private void updateGotoTrackItem()
    {
        if (gotoCurrentTrackItem != null) {
            boolean currentEnabled = gotoCurrentTrackItem.isVisible();
            boolean newEnabled = audioService != null && trackIndex != -1 && isCurrentPlaylistPlaying();

            if (newEnabled) {
                newEnabled = playlist != null && (playlist.getCurrentIndex() != trackIndex);
            }

            if (currentEnabled != newEnabled) {
                gotoCurrentTrackItem.setVisible(newEnabled);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Looked up lazily and cached like the other views; nothing happens if the layout has no
     * total-time view.
     */
    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Updates download menu items
     */
    private void updateDownloadMenu()
    {
        // Download shows for a downloadable item not yet downloaded whose cache state allows a new
        // download, cancel only while that item is DOWNLOADING, and delete once it is downloaded.
        // Without the cache service or a playlist all three are hidden. Each item is compared with
        // its current visibility, and the menu is invalidated once at the end only if something
        // changed.
        boolean supportInvalidate = false;

        if (audioCacheService != null && playlist != null)
        {
            String fromUri = getCurrentUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = item != null && item.isDownloadable() && !audioCacheService.isDownloaded(fromUri);

            if (downloadItem != null)
            {
                boolean currentEnabled = downloadItem.isVisible();
                boolean newEnabled = isDownloadable && canDownload(fromUri);

                if (currentEnabled != newEnabled)
                {
                    downloadItem.setVisible(newEnabled);
                    supportInvalidate = true;
                }
            }

            if (cancelDownloadItem != null)
            {
                boolean currentEnabled = cancelDownloadItem.isVisible();
                boolean newEnabled = isDownloadable;

                if (newEnabled) {
                    newEnabled = audioCacheService != null && audioCacheService.getStatus(fromUri) == CacheState.DOWNLOADING;
                }

                if (currentEnabled != newEnabled)
                {
                    cancelDownloadItem.setVisible(newEnabled);
                    supportInvalidate = true;
                }
            }

            if (deleteItem != null) {
                boolean currentEnabled = deleteItem.isVisible();
                boolean newEnabled = item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentUrl());

                if (currentEnabled != newEnabled) {
                    deleteItem.setVisible(newEnabled);
                    supportInvalidate = true;
                }
            }
        }
        else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                supportInvalidate = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                supportInvalidate = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                supportInvalidate = true;
            }
        }

        if (supportInvalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Also the first place currentTimeView is looked up, which startBlink relies on: until one of
     * the time setters has run, startBlink does nothing.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Zeroes only the displayed position and clock; the progress stored in the cache is left
     * unchanged.
     */
    private void resetProgress()
    {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Polls the service once per second: it refreshes the bar and clock only when the service is
     * on the shown track, and reposts itself through the seek bar only while isPlaying stays true,
     * so pausing or stopping ends the chain. A missing seek bar or unbound service also ends it
     * until updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean currentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean currentTrack = currentPlaylist && audioService.currentTrackIndex == trackIndex;

                if (currentTrack) {
                    int position = audioService.getPosition();

                    // A position of 0 or less is shown as 0:00.
                    if (position > 0)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };


    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries a reference to the service; if get() returns null, nothing is
            // marked bound and the rest is skipped.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            if (audioService != null)
            {
                audioBound = true;

                updateSeekBar();

                if (playlist != null) {

                    Playlist barServicePlaylist = audioService.getPlaylist();

                    // Three cases. If the service has a different, non-empty playlist, ours
                    // replaces it only when it is not preparing, playing or paused, so another
                    // list's playback is not cut off. If it has the same playlist, its instance is
                    // adopted so the current index and state match the service. If it has none,
                    // ours is handed over.
                    if (barServicePlaylist != null && barServicePlaylist.size() != 0) {
                        if (!playlist.isSamePlaylist(barServicePlaylist)) {
                            PlaybackState currentState = barServicePlaylist.playbackState;

                            if (currentState != PlaybackState.Preparing &&
                                    currentState != PlaybackState.Playing &&
                                    currentState != PlaybackState.Paused) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                            }
                        } else {
                            playlist = barServicePlaylist;
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Lets onPrepareOptionsMenu recompute the go-to and download items now that
                    // the service is known.
                    supportInvalidateOptionsMenu();

                    // When the service is paused on exactly the item shown here, the blink is
                    // stopped, matching what onPlaybackStateChanged does for Paused.
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == PlaybackState.Paused) {
                        AudioItem currentItem1 = playlist.getCurrentItem();
                        AudioItem currentItem2 = audioService.getCurrentItem();

                        if (currentItem1 != null && currentItem1.isSameAs(currentItem2)) {
                            stopBlink();
                        }
                    }
                } else {
                    // Without a playlist of our own, the service's playlist is adopted only if it
                    // was set by player type 2 and its class name equals this activity's or is
                    // contained in it as the stored fragment; the service's current track is then
                    // shown.
                    Playlist barServicePlaylist = audioService.getPlaylist();

                    if (barServicePlaylist != null && barServicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                        String className = Podcast16843_Episode.this.getClass().getName();

                        if (className.equals(barServicePlaylist.className) || className.contains(barServicePlaylist.classNameFragment)) {
                            playlist = barServicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Called when the binding is lost without an unbind; clearing audioService makes the
            // helpers take their unbound paths.
            audioBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // cacheBound is set even if the reference yields null, so onStop still unbinds.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            if (audioCacheService != null)
            {
                // Called before the lookups below; the same file name is saved in onStop and
                // matched against the LOADED broadcast.
                audioCacheService.switchCache("Podcast16843_cache.dat");

                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {
                        refreshCacheStatus(item.uri);

                        boolean sameTrackPlaying = false;

                        if (audioService != null) {
                            sameTrackPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                        }

                        // if the same track is playing, leave the play progress where it is so as not to overwrite what the playing track set
                        if (!sameTrackPlaying) {
                            restoreProgress(item.uri);
                        }
                    }

                    updateDownloadMenu();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Re-finds the seek bar on every call and does nothing while the audio service is unbound.
     * When the service is prepared and on the shown track, the bar, clock and total come from the
     * service; otherwise the bar shows the progress stored in the cache for the shown item. It
     * also reinstalls the drag listener and sets the buttons to pause only when the service is
     * playing this track.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null)
        {
            boolean currentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean currentTrack = currentPlaylist && audioService.currentTrackIndex == trackIndex;

            if (audioService.isPrepared() && currentTrack)
            {
                seekBar.setMax(audioService.getDuration());

                int position = audioService.getPosition();

                if (position > 0)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();

                if (duration > 0)
                {
                    setTotalTime(TimeFormatter.formatTime(duration));
                }
                else
                {
                    setTotalTime("0:00");
                }

                // Only this live branch starts the once-per-second updater, and only while
                // playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                AudioItem item = null;

                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }

                if (audioCacheService != null && item != null) {
                    int position = audioCacheService.getProgress(item.uri);

                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only user drags act: the service seeks only when it is on this track, but
                    // the clock and the stored progress always follow, so a later play starts from
                    // the dragged point through getSeekPosition. Programmatic setProgress calls
                    // report fromUser false and are ignored here.
                    if (fromUser && audioService != null)
                    {
                        boolean currentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean currentTrack = currentPlaylist && audioService.currentTrackIndex == trackIndex;

                        if (currentTrack) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.formatTime(progress));

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentUrl(), progress);
                        }
                    }
                }
            });

            updatePlayPauseButtons(audioService.isPlaying() && currentTrack);
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    private void stopBlink()
    {
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
    }

    /**
     * The view is forced visible right after the timer starts, so the blinking begins from a
     * visible clock.
     */
    private void startBlink()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used by the play button and, while not playing, by the buttons container; plays in the mode
     * chosen in preferences.
     */
    private final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            startPlayback(playbackMode);
            String title = getActivityTitleForAnalytics();
        }
    }

    /**
     * Used by the pause button and, while playing, by the buttons container; pausePlayback ignores
     * the tap when the service is on another track.
     */
    private final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            pausePlayback();
        }
    }

    /**
     * Broadcast receiver for AudioService status broadcasts
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles the audio service's state, position, track and error broadcasts, each filtered
         * so it only affects the screen when it concerns the shown track or this playlist.
         */
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.valmelio.indo.broadcast.STATE_CHANGED".equals(action))
            {
                String playbackState = intent.getStringExtra("com.valmelio.indo.extra.STATE");
                int playerType = intent.getIntExtra("com.valmelio.indo.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.valmelio.indo.extra.CURRENT_ITEM");

                // A state change counts only when it comes from player type 2, carries an item
                // equal to the playlist's current item, and that current index is the shown track.
                // Any other state change means the service is busy elsewhere, so this screen shows
                // itself idle: zero position, play button, blinking clock.
                if (playerType == 2
                        && playlist != null
                        && currentItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && currentItem.isSameAs(playlist.getCurrentItem())) {

                    // An unknown state name parses to null and is ignored.
                    PlaybackState state = parsePlaybackState(playbackState);

                    if (state != null)
                    {
                        onPlaybackStateChanged(state);

                        // Playing is the only state that also refreshes the go-to-current-track
                        // item.
                        if (state == PlaybackState.Playing)
                        {
                            updateGotoTrackItem();
                        }
                    }
                }
                else {
                    resetProgress();

                    updatePlayPauseButtons(false);
                    startBlink();
                }
            }
            else if ("com.valmelio.indo.broadcast.POSITION_CHANGED".equals(action))
            {
                String file = intent.getStringExtra("com.valmelio.indo.extra.FILE");

                // Position updates match by uri rather than index, so they apply whenever the
                // service plays the same file as shown here; the position is also saved as that
                // file's progress.
                if (isCurrentTrack(file))
                {
                    int position = intent.getIntExtra("com.valmelio.indo.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, position);
                    }
                }
            }
            else if ("com.valmelio.indo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            }
            else if ("com.valmelio.indo.broadcast.TRACK_CHANGED".equals(action))
            {
                int newIndex = intent.getIntExtra("com.valmelio.indo.extra.TRACK_INDEX", -1);

                // Follows the service to its new track only when it holds this playlist with
                // player type 2 and the index actually changed.
                if (newIndex != trackIndex && isCurrentPlaylistPlaying() && audioService.getPlayerType() == 2)
                {
                    showTrack(newIndex);
                }
            }
            else if ("com.valmelio.indo.broadcast.ERROR".equals(action) && audioService != null)
            {
                setStatusText(CacheState.ERROR);
            }
        }
    }

    /**
     * Handles the downloader's progress, cancel and error broadcasts for the shown item's uri;
     * broadcasts for other uris, or with a missing or empty uri, are dropped.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.valmelio.indo.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUrl())) {
                        long position = intent.getLongExtra("com.valmelio.indo.extra.PROGRESS_BYTES", 0);
                        long length = intent.getLongExtra("com.valmelio.indo.extra.TOTAL_BYTES", 0);

                        // A positive total shows the x-of-y text and drives the bar, with both
                        // byte counts passed through scaleBytes to fit the ProgressBar's int
                        // range. A total of 0, which is also the default when the extra is absent,
                        // shows only the byte count and leaves the bar as it is.
                        if (length > 0) {
                            setStatusMessage(TimeFormatter.formatProgress(context, position, length, context.getString(R.string.downloading_x_of_y_bytesize)));
                            updateDownloadProgress(TimeFormatter.scaleBytes(position), TimeFormatter.scaleBytes(length));
                        } else {
                            setStatusMessage(TimeFormatter.formatProgress(context, position, context.getString(R.string.downloading_x_bytesize)));
                        }

                        updateDownloadMenu();
                    }
                }
            } else if ("com.valmelio.indo.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUrl())) {
                        setStatusText(CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateDownloadMenu();
                    }
                }
            } else if ("com.valmelio.indo.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUrl())) {
                        // A non-empty error message is shown inside the error_message string;
                        // otherwise the plain ERROR label is used.
                        String message = intent.getStringExtra("com.valmelio.indo.extra.ERROR_MESSAGE");

                        if (message != null && message.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, message));
                        } else {
                            setStatusText(CacheState.ERROR);
                        }

                        hideDownloadProgress();
                        updateDownloadMenu();
                    }
                }
            }
        }
    }

    /**
     * Mirrors the cache service's broadcasts onto the screen. LOADED is matched by cache file
     * name, the other actions by the shown item's uri, so events about other episodes are ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.valmelio.indo.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.valmelio.indo.extra.FILENAME");

                if (filename != null && filename.equals("Podcast16843_cache.dat")) {
                    updateDownloadMenu();
                }
            } else if ("com.valmelio.indo.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUrl())) {
                        updateDownloadMenu();
                    }
                }
            } else if (
                    "com.valmelio.indo.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.valmelio.indo.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)
            ) {
                String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUrl())) {
                        hideDownloadProgress();
                        updateDownloadMenu();

                        // With autoplay, playback of the shown track starts at once and the cache
                        // entry is marked PLAYING; without it the entry is marked DOWNLOADED and
                        // only the label changes.
                        boolean autoplay = intent.getBooleanExtra("com.valmelio.indo.extra.AUTOPLAY", false);

                        if (autoplay)
                        {
                            Intent audioIntent = new Intent("com.valmelio.indo.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                            setStatusText(CacheState.PLAYING);
                            // updateCacheStatus also stores the service's position when the
                            // service is on this track.
                            updateCacheStatus(fromUri, CacheState.PLAYING);

                            audioIntent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", trackIndex);
                            audioIntent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);

                            startPlaybackService(audioIntent);
                        }
                        else {
                            setStatusText(CacheState.DOWNLOADED);
                            updateCacheStatus(fromUri, CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.valmelio.indo.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUrl())) {
                        setStatusMessage(context.getString(R.string.status_deleted));

                        // The deleted notice stays for 4500 ms. After that the line is rebuilt
                        // from the service state, PLAYING or PAUSED, or else from the cache's
                        // state for the shown uri, and the download menu is refreshed.
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusText(CacheState.PLAYING);
                                        }
                                        else if (audioService.isPaused()) {
                                            setStatusText(CacheState.PAUSED);
                                        }
                                        else if (audioCacheService != null) {
                                            setStatusText(audioCacheService.getStatus(getCurrentUrl()));
                                        }
                                    }
                                    else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getStatus(getCurrentUrl()));
                                    }

                                    updateDownloadMenu();
                                }
                            }, 4500);
                        }

                        Toast.makeText(Podcast16843_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.valmelio.indo.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUrl())) {
                        setStatusText(CacheState.CANCELLED);
                        updateDownloadMenu();
                    }
                }
            } else if ("com.valmelio.indo.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUrl())) {
                        String message = intent.getStringExtra("com.valmelio.indo.extra.ERROR_MESSAGE");

                        if (message != null && message.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, message));
                        } else {
                            setStatusText(CacheState.ERROR);
                        }

                        updateDownloadMenu();
                    }
                }

            } else if ("com.valmelio.indo.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE carries the uri under the FILE extra rather than FROM_URI; an
                // unparsable status name is ignored.
                String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FILE");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUrl())) {
                        String st = intent.getStringExtra("com.valmelio.indo.extra.STATUS");

                        CacheState status = parseCacheState(st);

                        if (status != null) {
                            setStatusText(status);
                            updateDownloadMenu();
                        }
                    }
                }
            }
        }
    }


    /**
     * Undoes onStart. The cache is saved, directly or through a SAVE_CACHE intent naming the file
     * when unbound; both services are unbound and the three receivers unregistered, so nothing
     * updates this screen while it is stopped. The cached statusText and seekBar views are dropped
     * so the next start looks them up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (audioCacheService != null)
        {
            audioCacheService.saveCache("Podcast16843_cache.dat");
        }
        else
        {
            Intent audioIntent = new Intent("com.valmelio.indo.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);

            audioIntent.putExtra("com.valmelio.indo.extra.FILENAME", "Podcast16843_cache.dat");

            startService(audioIntent);
        }

        if (audioBound)
        {
            unbindService(audioServiceConnection);
            audioBound = false;
            audioBindPending = false;
            audioService = null;
        }

        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindPending = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null)
        {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheServiceReceiver != null)
        {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Only the track index survives recreation; the playlist is fetched again from
        // Podcast16843_PlaylistManager in onStart.
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onBackPressed()
    {
        // Finishes this screen explicitly before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Wires the play, pause and buttons views to their click listeners and context menus, restores
     * the shown index from saved state, loads the banner ad and applies the theme text colour.
     * Binding and broadcast registration wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast16843_activity_title);

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }

        if (activityId == -1)
        {
            activityId = ActivityIds.getId(this, "com.valmelio.indo.Podcast16843");
        }

        // The restored index is drawn by onStart, which loads the playlist before calling
        // showTrack.
        if (savedInstanceState != null)
        {
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1)
            {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1)
        {
            Intent intent = getIntent();

            if (intent != null)
            {
                int playTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast16843_PlaylistManager.getCurrentPlaylist();
                showTrack(playTrackIndex);
            }
        }

        AdLoader.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyToolbarColor to read the text colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Loads the shared playlist if needed and draws the shown track, taking the saved index first
     * and otherwise the TRACK_INDEX intent extra. It then reads the play mode preference, binds
     * both services unless already bound or pending, registers the three receivers and refreshes
     * the seek bar. The service connections arrive later and complete the picture: syncing the
     * playlist with the audio service and applying the cached status and progress.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (playlist == null)
        {
            playlist = Podcast16843_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast16843_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null)
        {
            if (trackIndex != -1)
            {
                showTrack(trackIndex);
            }
            else {
                // check for track index in intent
                Intent intent = getIntent();

                if (intent != null) {
                    int playTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                    if (playTrackIndex != -1) {
                        showTrack(playTrackIndex);
                    }
                }
            }
        }

        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // The bind uses a START intent carrying player type 2; that intent is not sent with
        // startService here.
        if (!audioBound && !audioBindPending)
        {
            audioBindPending = true;

            Intent startIntent = new Intent("com.valmelio.indo.audio.action.START", null, getApplicationContext(), AudioService.class);

            startIntent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindPending)
        {
            cacheBindPending = true;

            Intent startIntent = new Intent("com.valmelio.indo.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

            bindService(startIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once per start; onStop unregisters it and sets
        // the field to null, so this null check prevents double registration.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.valmelio.indo.broadcast.STATE_CHANGED");

            audioFilter.addAction("com.valmelio.indo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.valmelio.indo.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.valmelio.indo.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.valmelio.indo.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.valmelio.indo.FileDownloader.broadcast.DOWNLOADED");

            downloadFilter.addAction("com.valmelio.indo.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.valmelio.indo.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.valmelio.indo.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null) {
                registerAppReceiver(fileDownloaderReceiver, downloadFilter);
            }
        }

        // broadcasts from cache service
        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.valmelio.indo.AudioCache.broadcast.DOWNLOADED");

            cacheFilter.addAction("com.valmelio.indo.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.valmelio.indo.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.valmelio.indo.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.valmelio.indo.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.valmelio.indo.AudioCache.broadcast.ERROR");
            cacheFilter.addAction("com.valmelio.indo.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.valmelio.indo.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();

            if (audioCacheServiceReceiver != null) {
                registerAppReceiver(audioCacheServiceReceiver, cacheFilter);
            }
        }

        // Has effect only when the audio service is already bound; otherwise onServiceConnected
        // repeats the call once binding completes.
        updateSeekBar();
    }

    /**
     * Inflates the options menu and keeps references to the four items whose visibility is later
     * toggled by updateGotoTrackItem, updateDownloadMenu and onPrepareOptionsMenu. The share item
     * is pinned to the toolbar with its icon when sharing is on, or removed otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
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
        }
        else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // Reuses this instance for a new episode: the intent replaces getIntent, so later reads
        // see the new TRACK_INDEX; the latest shared playlist is taken when available; and an
        // index other than -1 is shown at once.
        if (intent != null)
        {
            setIntent(intent);

            Playlist intentPlaylist = Podcast16843_PlaylistManager.getCurrentPlaylist();

            if (intentPlaylist != null)
            {
                playlist = intentPlaylist;
            }

            // This local shadows the field; showTrack is what updates the field.
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

            if (trackIndex != -1)
            {
                showTrack(trackIndex);
            }
        }
    }


    /**
     * Built only when the cache service is bound and a playlist exists. A downloadable item not
     * yet downloaded can get download-and-play (11) and download (12), cancel (13), stream (14),
     * pause (16) and stop (17). Other items get play (15), plus pause and stop when the audio
     * service is bound. Rewind (18) appears when the bar is past 0, and delete (19) when a
     * downloaded copy exists.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCacheService != null && playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                boolean isDownloadable = item != null && item.isDownloadable();
                boolean isDownloaded = isDownloadable && audioCacheService.isDownloaded(getCurrentUrl());

                if (isDownloadable && !isDownloaded) {
                    if (downloadEnabled) {
                        if (canDownload(getCurrentUrl())) {
                            addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                            addMenuItem(menu, 12, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel is offered while the download is queued or running.
                    if (isDownloadPending(getCurrentUrl())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    String url = getCurrentUrl();
                    CacheState cacheState = CacheState.NONE;
                    boolean canStream = true;

                    if (audioCacheService != null) {
                        cacheState = audioCacheService.getStatus(url);
                    }

                    // Streaming is offered only when the cache does not already report streaming,
                    // downloading, downloaded, playing or paused; for example NONE, QUEUED,
                    // CANCELLED or ERROR still allow it.
                    if (cacheState == CacheState.STREAMING ||
                            cacheState == CacheState.DOWNLOADING ||
                            cacheState == CacheState.DOWNLOADED ||
                            cacheState == CacheState.PLAYING ||
                            cacheState == CacheState.PAUSED) {
                        canStream = false;
                    }

                    if (canStream) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream)
                        ;
                    }

                    // Pause and stop are added only while the service is on this very track.
                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                else if (audioService != null) {
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                else {
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }

                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }

                if (audioCacheService.isDownloaded(getCurrentUrl())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Acts on the ids added in onCreateContextMenu, always for the shown track's uri. Download,
     * download-and-play and delete fall back to AudioCacheService intents when the service is
     * unbound, with AUTOPLAY false or true; cancel does nothing when unbound. Unknown ids go to
     * the base class, and handled ids return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean returnValue = true;

        switch (item.getItemId())
        {
            // download
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.downloadItem(getCurrentUrl(), false, false);
                }
                else {
                    Intent cacheDownloadIntent = new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheDownloadIntent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentUrl());
                    cacheDownloadIntent.putExtra("com.valmelio.indo.extra.AUTOPLAY", false);
                    startService(cacheDownloadIntent);
                }
                break;

            // download and play
            case 11:
                if (audioCacheService != null) {
                    audioCacheService.downloadItem(getCurrentUrl(), false, true);
                }
                else {
                    Intent cacheDownloadIntent = new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheDownloadIntent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentUrl());
                    cacheDownloadIntent.putExtra("com.valmelio.indo.extra.AUTOPLAY", true);
                    startService(cacheDownloadIntent);
                }

                String title = getActivityTitleForAnalytics();

                break;

            // cancel download
            case 13:
                if (audioCacheService != null) {
                     audioCacheService.cancelDownload(getCurrentUrl());
                }
                break;

            // pause
            case 16:
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }

                break;

            // stop
            case 17:
                // Stop is sent only when the service holds this playlist, whatever track it is on.
                if (isCurrentPlaylistPlaying()) {
                    Intent audioIntent = new Intent("com.valmelio.indo.audio.action.STOP", null, getApplicationContext(), AudioService.class);

                    startService(audioIntent);
                }
                break;

            // stream
            case 14:
                startPlayback(PlaybackMode.STREAM);

                title = getActivityTitleForAnalytics();

                break;

            // play
            case 15:
                startPlayback(playbackMode);

                title = getActivityTitleForAnalytics();

                break;

            // rewind
            case 18:
                // Rewinds the service and clears the stored progress of the playlist's current
                // item, which may differ from the shown one; the bar and clock are reset only when
                // the service is on the shown track.
                if (isCurrentPlaylistPlaying()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();

                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isCurrentTrackActive()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                break;

            // delete
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentUrl());
                }
                else {
                    Intent cacheDownloadIntent = new Intent("com.valmelio.indo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    cacheDownloadIntent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentUrl());
                    startService(cacheDownloadIntent);
                }
                break;

            default:
                returnValue = super.onContextItemSelected(item);
                break;
        }

        return returnValue;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handles the options menu; handled ids return true and the rest go to the base class.
        boolean returnValue = true;

        switch (item.getItemId())
        {
            case R.id.share:
            {
                String shareText = "";

                String activityTitle = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        String title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String itemDate = audioItem.pubDate;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = itemDate != null && itemDate.length() > 0;
                        Date date = null;

                        // Builds "title (artist, album, date)" from whichever parts exist. For
                        // example, artist A, no album and a parsable date give "Title (A, date)";
                        // with only a date that fails to parse, the result is "Title ()". The uri
                        // is then appended after a space, and the whole text goes into the
                        // listening_to string.
                        if (hasArtist || hasAlbum || hasDate) {
                            title += " (";

                            if (hasArtist) {
                                title += artist;

                                if (hasAlbum) {
                                    title += ", " + album;
                                }

                                if (hasDate) {
                                    date = DateParser.parse(itemDate);

                                    if (date != null) {
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                title += album;

                                if (hasDate) {
                                    date = DateParser.parse(itemDate);

                                    if (date != null) {
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }

                            else if (hasDate) {
                                date = DateParser.parse(itemDate);

                                if (date != null) {
                                    title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            title += ")";
                        }

                        shareText = title;
                        shareText += " ";
                        shareText += audioItem.uri;
                    }
                }
                else {
                    // Without a playlist the activity title is shared instead; with a playlist but
                    // no item at trackIndex, shareText stays empty.
                    shareText = activityTitle;
                }

                Intent sendIntent = new Intent();

                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");

                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));

                startActivity(sendIntent);
            }

            break;

            case R.id.stop:
                // Same rule as context item 17: stop only when the service holds this playlist.
                if (isCurrentPlaylistPlaying())
                {
                    Intent audioIntent = new Intent("com.valmelio.indo.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(audioIntent);
                }
                break;

            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.downloadItem(getCurrentUrl(), false, false);
                }
                else {
                    Intent cacheDownloadIntent = new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheDownloadIntent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentUrl());
                    cacheDownloadIntent.putExtra("com.valmelio.indo.extra.AUTOPLAY", false);
                    startService(cacheDownloadIntent);
                }
                break;

            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                break;

            case R.id.goto_current_track:
            {
                if (playlist != null)
                {
                    int currentTrackIndex = playlist.getCurrentIndex();

                    // -1 means the playlist has no current track, and a toast says so instead of
                    // changing the shown episode.
                    if (currentTrackIndex != -1)
                    {
                        showTrack(currentTrackIndex);
                    }
                    else
                    {
                        Toast.makeText(Podcast16843_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(Podcast16843_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            break;

            case R.id.rewind:
                // Same steps as context item 18: rewind the service, clear the stored progress,
                // and reset the bar only for the active track.
                if (isCurrentPlaylistPlaying())
                {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();

                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isCurrentTrackActive()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                break;

            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentUrl());
                }
                else {
                    Intent cacheDownloadIntent = new Intent("com.valmelio.indo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    cacheDownloadIntent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentUrl());
                    startService(cacheDownloadIntent);
                }
                break;

            case R.id.preferences:
                // The play mode chosen there is read again in onStart when this screen returns.
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);

                startActivity(preferencesIntent);

                break;

            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }

        return returnValue;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Recomputes visibility from scratch each time the menu is prepared, unlike the update
        // methods, which only react to changes. Go-to shows when the service holds this playlist
        // and its current index is set and differs from the shown one.
        if (gotoCurrentTrackItem != null)
        {
            if (playlist != null && audioService != null)
            {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                boolean hasCurrentTrack = currentTrackIndex != -1;
                boolean shouldEnable = isCurrentPlaylist && hasCurrentTrack && currentTrackIndex != trackIndex;

                gotoCurrentTrackItem.setVisible(shouldEnable);
            }
            else
            {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Download shows for a downloadable item not yet downloaded whose state allows a new
        // download, cancel while it is queued or downloading, and delete once downloaded. All
        // three hide when downloads are off, the cache service is unbound or there is no playlist.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String fromUri = getCurrentUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = item != null && item.isDownloadable() && !audioCacheService.isDownloaded(fromUri);

            if (downloadItem != null) {
                boolean shouldEnable = isDownloadable && canDownload(fromUri);

                downloadItem.setVisible(shouldEnable);
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isDownloadPending(fromUri));
            }

            if (deleteItem != null) {
                boolean shouldEnable = item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentUrl());

                deleteItem.setVisible(shouldEnable);
            }
        }
        else {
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
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch other than -1 paints the controls bar and the episode header; the text colour
        // is always passed to applyToolbarColor, where -1 again means using the theme's colour.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.swatchColor);
            }

            LinearLayout episodeHeaderLayout = (LinearLayout) findViewById(R.id.episode_header);

            if (episodeHeaderLayout != null) {
                episodeHeaderLayout.setBackgroundColor(this.swatchColor);
            }
        }

        applyToolbarColor(textColor);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
