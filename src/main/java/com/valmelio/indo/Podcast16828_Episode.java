/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, rewind,
 * download, cancel, delete and share it. Playback runs in a bound AudioService. Downloads,
 * per-episode status and saved positions live in a bound AudioCacheService. onStart binds both
 * services and registers three broadcast receivers, and onStop releases them all. The page itself
 * holds only the playlist and a track index: loadTrack fills the views for that index, while
 * syncPlaybackUi, the receivers and the service connections keep the seek bar, buttons, status
 * line and menus in step with what the services report. Most handlers compare an incoming URI or
 * track index with the page's own episode and ignore everything else.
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
 * Overrides below give the base activity its layout, toolbar title, parent class list, analytics
 * labels and detail-page flag.
 */
public class Podcast16828_Episode extends AndromoActivity {

    /**
     * Stays -1 until onCreate resolves it by class name through ActivityIds; the field initializer
     * makes -1 the not-yet-resolved marker.
     */
    int podcastId = -1;
    // fields for tracking the user selected playlist and track
    private Playlist playlist;
    /**
     * Index of the episode this page shows inside playlist, or -1 before any loadTrack succeeds.
     * loadTrack changes it only when the playlist has an item at the requested index, and
     * onSaveInstanceState keeps it across recreation.
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item; nothing in this class changes it
     * from true.
     */
    private boolean showShareOption = true;
    /**
     * Static, so every instance shares it; onPrepareOptionsMenu and the context menu offer
     * downloads only while it is true.
     */
    private static boolean downloadEnabled = true;
    /**
     * Captured in onCreateOptionsMenu and null until the menu is first built, which is why every
     * use checks them first.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    // current playback mode
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    private final Handler handler = new Handler();
    /**
     * Static and shared by every instance; isParentReachable asks it whether the parent activity
     * can be reached.
     */
    private static AndromoActivity.NavigationChecker navigationHelper = new AndromoActivity.NavigationChecker();

    /**
     * Created and registered in onStart, then unregistered and nulled in onStop, so a null field
     * means the receiver is not registered right now.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Maps a cache state to the status line: STOPPED and READY clear it, and any other state shows
     * its label from getLabel. The view is looked up lazily because onStop nulls statusView.
     */
    private void setStatusState(CacheItem.CacheState state) {
        if(statusView == null) statusView = (TextView) findViewById(R.id.status_text);

        if(statusView != null) {
            if(state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
                statusView.setText("");
            } else {
                statusView.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Writes free text to the status line, for messages such as buffering, byte progress or error
     * text that have no CacheState label.
     */
    private void setStatusMessage(String text) {
        if(statusView == null) statusView = (TextView) findViewById(R.id.status_text);

        if(statusView != null)
            statusView.setText(text);
    }

    /**
     * Shows exactly one of play or pause. When playing is true, the pause button is visible and a
     * tap anywhere on the buttons container pauses; otherwise the play button shows and a tap
     * plays. The container's listener is swapped on every call so its action always matches the
     * visible icon.
     */
    private void updateButtons(boolean playing) {
        // UI controls
        if(playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if(pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);

        if(buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if(buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if(playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

        if(pauseButton != null)
            pauseButton.setVisibility(!playing ? View.GONE : View.VISIBLE);
    }

    /**
     * Returns the URI of this page's episode, or an empty string when there is no playlist or no
     * item at trackIndex, for example while trackIndex is still -1. Handlers compare broadcast
     * URIs with this value to decide whether an event concerns this page.
     */
    private String getCurrentUri() {
        AudioItem item;
        String uri = "";

        if(playlist != null) {
            item = playlist.getItem(trackIndex);
            if(item != null)
                uri = item.uri;
        }

        return uri;
    }

    /**
     * Does nothing until the cache service is bound; the cache connection calls it again once
     * binding completes.
     */
    private void updateCacheStatus(String uri) {
        if(audioCacheService != null) {
            setStatusState(audioCacheService.getStatus(uri));
        }
    }

    /**
     * Moves the seek bar and current-time label to the position the cache stored for uri. A stored
     * position of 0 or less leaves the bar untouched, so a fresh episode keeps whatever
     * resetSeekBar or syncPlaybackUi set.
     */
    private void restoreSavedProgress(String uri) {
        // restore saved playback position
        if(audioCacheService != null) {
            int position = audioCacheService.getProgress(uri);

            if(position > 0) {
                SeekBar seekbar = getSeekBar();

                if(seekbar != null) {
                    seekbar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
            }
        }
    }

    /**
     * True whenever the bound service holds the same playlist as this page, whether or not audio
     * is actually playing. False when the service or the playlist is missing.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * False for null or empty names, so an empty URI from getCurrentUri never counts as a match.
     */
    private boolean isCurrentFile(String filename) {
        boolean success = false;

        if(filename != null && filename.length() > 0)
        {
            if(filename.equals(getCurrentUri()))
                success = true;
        }

        return success;
    }

    /**
     * A download counts as pending while the cache reports QUEUED or DOWNLOADING; with no bound
     * cache service it is never pending.
     */
    private boolean isDownloadPending(String uri) {
        boolean pending = false;

        if(audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(uri);
            pending = ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING));
        }

        return pending;
    }

    /**
     * Blinking the current-time label marks the paused state; the blinker callback flips the
     * label's visibility on each tick.
     */
    private void startBlinking() {
        if(blinker != null)
            blinker.start();
    }

    /**
     * Stopping the blinker alone could leave the label hidden mid-cycle, so the label is forced
     * visible afterwards.
     */
    private void stopBlinking() {
        if(blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when the service holds this playlist and its current track index equals this page's
     * trackIndex. It says nothing about whether audio is playing or paused.
     */
    private boolean isCurrentTrackPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex);
    }

    /**
     * The go-to item is wanted only when a different episode of this same playlist is the current
     * one, so the user can jump to it. The menu is invalidated only on an actual change, and that
     * in turn runs onPrepareOptionsMenu.
     */
    private void updateGotoItemVisibility() {
        if(gotoItem != null) {
            boolean needVisible = (audioService != null && trackIndex != -1 && isPlaylistPlaying() && playlist.getCurrentIndex() != trackIndex);

            if(gotoItem.isVisible() != needVisible) {
                gotoItem.setVisible(needVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Puts the bar and the current-time label back to zero; used when playback stops or a state
     * broadcast concerns another track.
     */
    private void resetSeekBar() {
        if(seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);

        if(seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Brings the seek bar, time labels and buttons into line with the audio service. The bar is
     * looked up again on every call and its change listener reinstalled. Without a bound service
     * nothing happens.
     */
    private void syncPlaybackUi() {
        // UI controls
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if(seekBar != null && audioService != null) {
            // The service's figures apply only when this page's episode is the service's current
            // track; otherwise another episode's position would appear here.
            boolean isCurrent = playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.currentTrackIndex == trackIndex;

            // Prepared and current: the service supplies the range, position and total time.
            if(audioService.isPrepared() && isCurrent) {
                seekBar.setMax(audioService.getDuration());

                int position = audioService.getPosition();

                if(position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();

                if(duration > 0) {
                    setTotalTime(TimeFormatter.formatTime(duration));
                } else {
                    setTotalTime("0:00");
                }

                // Starts the once-per-second progressUpdater loop, which keeps reposting itself
                // only while the service reports playing.
                if(audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } else {
                // seekbar not synchronized, use progress saved in cache
                AudioItem item = null;

                // Not current or not prepared: fall back to the position saved in the cache, so an
                // episode the user left partway reopens at that point instead of at zero.
                if(playlist != null)
                    item = playlist.getItem(trackIndex);

                if(audioCacheService != null && item != null) {
                    int position = audioCacheService.getProgress(item.uri);

                    if(position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // With no cache service or no item, only the bar is zeroed and the time label
                    // keeps its text.
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags matter. The setProgress calls elsewhere in this class also
                    // fire this callback, with fromUser false, and are ignored.
                    if(fromUser && audioService != null) {
                        boolean isCurrent = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);

                        // The service seeks only when this episode is its current track. For any
                        // other episode a drag just records a starting point, which playTrack
                        // later reads through getSeekPosition and sends as SEEK_TO.
                        if(isCurrent)
                            audioService.seekTo(progress);

                        setCurrentTime(TimeFormatter.formatTime(progress));

                        // Saving the dragged position to the cache lets restoreSavedProgress and
                        // syncPlaybackUi show it again after the page is rebuilt.
                        if(audioCacheService != null)
                            audioCacheService.setProgress(getCurrentUri(), progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // isCurrent stops a playing service from showing the pause button on the page of a
            // different episode.
            updateButtons(audioService.isPlaying() && isCurrent);
        }
    }

    /**
     * Recomputes the visibility of the download, cancel and delete items and invalidates the menu
     * only when an item changed. Invalidation runs onPrepareOptionsMenu, which recomputes the same
     * items by its own rules, including the downloadEnabled flag and QUEUED as a pending state.
     */
    private void updateDownloadMenuItems() {
        boolean needsRefresh = false;

        if(audioCacheService != null && playlist != null)
        {
            String uri = getCurrentUri();
            boolean isDownloadable = false;
            AudioItem audioItem = playlist.getItem(trackIndex);
            if(audioItem != null)
                isDownloadable = audioItem.isDownloadable() && !audioCacheService.isDownloaded(uri);

            if(downloadItem != null) {
                boolean needsUpdate = (downloadItem.isVisible() != (isDownloadable && canDownload(uri)));
                if(needsUpdate) {
                    downloadItem.setVisible(isDownloadable && canDownload(uri));
                    needsRefresh = true;
                }
            }

            if(cancelDownloadItem != null) {
                // In this method, cancel shows only while the cache reports DOWNLOADING.
                boolean needsUpdate = (cancelDownloadItem.isVisible() != (isDownloadable && audioCacheService != null && audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING));
                if(needsUpdate) {
                    cancelDownloadItem.setVisible(isDownloadable && audioCacheService != null && audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);
                    needsRefresh = true;
                }
            }

            if(deleteItem != null) {
                // Delete depends on the file being downloaded, not on isDownloadable above, which
                // is false for downloaded files.
                boolean needsUpdate = (deleteItem.isVisible() != (audioItem != null && audioItem.isDownloadable() && audioCacheService.isDownloaded(getCurrentUri())));
                if(needsUpdate) {
                    deleteItem.setVisible(audioItem != null && audioItem.isDownloadable() && audioCacheService.isDownloaded(getCurrentUri()));
                    needsRefresh = true;
                }
            }
        } else {
            // Without a cache service or a playlist, every download-related item is hidden.
            if(downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needsRefresh = true;
            }

            if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needsRefresh = true;
            }

            if(deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needsRefresh = true;
            }
        }

        if(needsRefresh)
            supportInvalidateOptionsMenu();
    }

    /**
     * Lazily looked up. The blinker and stopBlinking also read it and do nothing while it is still
     * null.
     */
    private TextView currentTimeView;

    private void setCurrentTime(String time) {
        if(currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);

        if(currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Cleared in onStop, so the next status update looks the view up again.
     */
    private TextView statusView;

    private TextView totalTimeView;

    private void setTotalTime(String time) {
        if(totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);

        if(totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Returns the bar's progress, or 0 when there is no bar; playTrack sends this value as the
     * start position.
     */
    private int getSeekPosition() {
        int position = 0;
        SeekBar seekbar = getSeekBar();

        if(seekbar != null) {
            position = seekbar.getProgress();
        }

        return position;
    }

    /**
     * Cached seek bar. onStop clears it, and syncPlaybackUi always replaces it with a fresh
     * lookup.
     */
    private SeekBar seekBar;

    private SeekBar getSeekBar() {
        if(seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);

        return seekBar;
    }

    /**
     * Looked up on first use by the receivers; shown while bytes arrive and hidden when a download
     * finishes, is cancelled or fails.
     */
    private ProgressBar downloadProgress;
    /**
     * Captured in onCreateOptionsMenu and toggled by updateGotoItemVisibility and
     * onPrepareOptionsMenu.
     */
    private MenuItem gotoItem;

    /**
     * Play uses playbackMode, which onStart reads from preferences and which is STREAM until then.
     */
    private final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {
            playTrack(playbackMode);
            getActivityTitleForAnalytics();
        }
    }

    private final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Single listener instances: onCreate attaches them to the buttons, and updateButtons swaps
     * them onto the buttons container.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    // set once a bind to the audio service has been requested
    private boolean serviceBinding;
    /**
     * Set only in onServiceConnected with a non-null service; together with serviceBinding it
     * keeps onStart from binding twice.
     */
    private boolean serviceConnected;
    // set once a bind to the caching service has been requested
    private boolean cacheBindRequested;
    /**
     * Set as soon as the cache connection reports in; onStop unbinds only while it is true.
     */
    private boolean cacheBound;

    // Audio playback service
    private AudioService audioService;

    /**
     * Flipped on each blinker tick. It starts false, so the first tick hides the label and the
     * next one shows it.
     */
    private boolean blinkVisible;
    // toggles the visibility of the current time on every tick
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                if(blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Refreshes the bar from the service once per second. It moves the bar only for this page's
     * episode but reschedules as long as the service is playing anything, and stops on the first
     * tick after playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isCurrent = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

                if(isCurrent) {
                    int position = audioService.getPosition();

                    if(position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if(audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast16828_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast16828_activity_title);

        // The play and pause buttons and their container get click listeners and context menus, so
        // a long press opens the menu built in onCreateContextMenu.
        if(playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if(playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if(pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if(buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if(buttonsView != null)
            registerForContextMenu(buttonsView);

        // Resolved once per instance from this podcast's class name.
        if(podcastId == -1)
            podcastId = ActivityIds.getId(this, "com.valmelio.indo.Podcast16828");

        // Only the track index is restored here; onStart then fetches the playlist and calls
        // loadTrack with this index.
        if(savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");

            if(playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if(playlist != null && trackIndex == -1) {
            Intent intent = getIntent();

            if(intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast16828_PlaylistManager.getCurrentPlaylist();

                loadTrack(index);
            }
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBannerAd(this, adLayout);

        // handle the setVolumeControlStream to ensure that the volume control acts on the app's audio
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // White here means "use the toolbar theme's text color"; see applyToolbarColor.
        applyToolbarColor(android.graphics.Color.WHITE);
    }

    /**
     * Background swatch color recorded in onToolbarSwatchReady.
     */
    private int accentColor;
    /**
     * Color.WHITE is 0xFFFFFFFF, so subtracting 0x20000000 gives 0xDFFFFFFF: white with alpha
     * 0xDF, 223 of 255. This value stays in use when the theme offers no toolbar text color.
     */
    private int iconColor = android.graphics.Color.WHITE - 0x20000000;

    /**
     * Color.WHITE works as a request for the toolbar theme's text color, used when the
     * toolbar_theme attribute resolves; otherwise iconColor keeps its previous value. Any other
     * color is used as given. The result tints the play and pause icons with SRC_IN, which keeps
     * each icon's shape and replaces its color, and it also colors the time, status, track and
     * date labels.
     */
    private void applyToolbarColor(int color) {
        if(color == android.graphics.Color.WHITE) {
            int toolbarThemeAttr = ThemeUtils.resolveAttribute(Podcast16828_Episode.this, R.attr.toolbar_theme);

            if(toolbarThemeAttr != 0) {
                iconColor = ThemeUtils.getTextColor(
                        ThemeUtils.createThemedContext(Podcast16828_Episode.this, toolbarThemeAttr));
            }
        } else {
            iconColor = color;
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);

        if(playImage != null) {
            playImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);

        if(pauseImage != null) {
            pauseImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if(currentTimeText != null) {
            currentTimeText.setTextColor(iconColor);
        }

        TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if(statusTextView != null) {
            statusTextView.setTextColor(iconColor);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if(totalTimeText != null) {
            totalTimeText.setTextColor(iconColor);
        }

        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if(trackTextView != null) {
            trackTextView.setTextColor(iconColor);
        }

        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if(dateTextView != null) {
            dateTextView.setTextColor(iconColor);
        }
    }

    /**
     * Receives the toolbar colors. A backgroundColor of -1 leaves the backgrounds alone; any other
     * value becomes the accent for the control strip and the episode header. The text color is
     * always passed on to applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if(backgroundColor != -1) {
            accentColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(accentColor);
            }

            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if(episodeHeader != null) {
                episodeHeader.setBackgroundColor(accentColor);
            }
        }

        applyToolbarColor(textColor);
    }

    /**
     * Fills every episode view for the item at audioItemIndex and makes it this page's track. With
     * no playlist or no item at that index nothing changes, including trackIndex. After the views
     * it refreshes cache status, the saved position and the menus, then mirrors the service's
     * playback state.
     */
    private void loadTrack(int audioItemIndex) {
        if(playlist != null)
        {
            AudioItem item = playlist.getItem(audioItemIndex);
            if(item != null)
            {
                trackIndex = audioItemIndex;
                String title = item.title;
                String description = item.description;
                String dateTitle = "";

                // A date DateParser understands is shown relative to now, at minute resolution,
                // with abbreviated units and months. One it cannot parse is shown as raw text. A
                // missing or empty date leaves dateTitle empty, and the date view is hidden below.
                if(item.pubDate != null && item.pubDate.length() > 0) {
                    Date podcastPubDate = DateParser.parse(item.pubDate);
                    Date now = new Date();

                    if(podcastPubDate != null) {
                        long episodeTimeMs = podcastPubDate.getTime();
                        long nowMs = now.getTime();
                        dateTitle = DateUtils.getRelativeTimeSpanString(episodeTimeMs, nowMs, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateTitle = item.pubDate;
                    }
                }

                final TextView titleTextView = (TextView) findViewById(R.id.title_text);
                if(titleTextView != null)
                    titleTextView.setText(title);

                // track position in the playlist
                TextView trackTextView = (TextView) findViewById(R.id.track_text);

                // x_of_y receives a 1-based position: trackIndex 0 in a 12-item playlist passes 1
                // and 12.
                if(trackIndex != -1 && playlist != null) {
                    String trackX = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());

                    if(trackTextView != null) {
                        trackTextView.setText(trackX);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }

                // publication date
                TextView dateTextView = (TextView) findViewById(R.id.date_text);
                if(dateTitle != null && dateTitle.length() > 0) {
                    if(dateTextView != null) {
                        dateTextView.setText(dateTitle);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(dateTextView != null)
                        dateTextView.setVisibility(View.GONE);
                }

                // A missing description falls back to the no_description string, so the view never
                // keeps an earlier episode's text.
                final TextView descriptionTextView = (TextView) findViewById(R.id.description_text);

                if(descriptionTextView != null) {
                    if(description != null) {
                        descriptionTextView.setText(description);
                    } else {
                        descriptionTextView.setText(getString(R.string.no_description));
                    }
                }

                // Display artist
                TextView artistTextView1 = (TextView) findViewById(R.id.artist_heading);
                View artistTextView2 = findViewById(R.id.artist_line);
                TextView artistTextView3 = (TextView) findViewById(R.id.artist_text);

                String podcastArtist = "";
                if(podcastArtist.length() > 0)
                {
                    if(artistTextView1 != null)
                        artistTextView1.setVisibility(View.VISIBLE);
                    if(artistTextView2 != null)
                        artistTextView2.setVisibility(View.VISIBLE);
                    if(artistTextView3 != null)
                    {
                        artistTextView3.setText(podcastArtist);
                        artistTextView3.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistTextView1 != null)
                        artistTextView1.setVisibility(View.GONE);
                    if(artistTextView2 != null)
                        artistTextView2.setVisibility(View.GONE);
                    if(artistTextView3 != null)
                        artistTextView3.setVisibility(View.GONE);
                }

                // display cache status
                updateCacheStatus(item.uri);

                // display duration
                if(item.duration > 0)
                {
                    // The seek bar's range is item.duration times 1000, so 90 becomes 90000, while
                    // the total label formats the raw value with formatDuration. Once this episode
                    // is prepared in the service, syncPlaybackUi replaces the range with the
                    // service's own duration.
                    setTotalTime(TimeFormatter.formatDuration(item.duration));
                    SeekBar seekbar = getSeekBar();

                    if(seekbar != null)
                        seekbar.setMax(item.duration * 1000);
                }

                // restore saved playback position
                restoreSavedProgress(item.uri);

                // Both menu refreshes depend on trackIndex, so they run after it has been set.
                updateGotoItemVisibility();
                updateDownloadMenuItems();

                // Without a bound service the buttons are left alone; onServiceConnected later
                // runs syncPlaybackUi, which sets them.
                if(audioService != null)
                {
                    updateButtons(audioService.isPlaying());
                    AudioService.PlaybackState playbackState = audioService.getPlaybackState();

                    // Mirrors the service's state. Playing syncs the bar and shows the cache
                    // status, or PLAYING when the cache has none. Paused blinks the time. Stopped
                    // zeroes the bar. Preparing shows buffering only for a downloadable episode
                    // not yet in the cache.
                    if(playbackState == AudioService.PlaybackState.Playing)
                    {
                        syncPlaybackUi();
                        stopBlinking();
                        setStatusState(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
                    } else if(playbackState == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        setStatusState(CacheItem.CacheState.PAUSED);
                    } else if(playbackState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlinking();
                        setStatusState(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
                    } else if(playbackState == AudioService.PlaybackState.Preparing) {
                        stopBlinking();

                        if(playlist != null) {
                            item = playlist.getItem(trackIndex);

                            if(item != null && item.isDownloadable() && !(audioCacheService != null && audioCacheService.isDownloaded(item.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }

                getActivityTitleForAnalytics();

                String activityTitle = "Podcast (" + ActivityIds.getName(this, podcastId) + ")";
            }
        }
    }

    /**
     * Prefers the cache's own status for uri and falls back to defaultState only when that status
     * is NONE. With no cache service the status counts as NONE, so a call with PLAYING then
     * returns PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState defaultState) {
        CacheItem.CacheState status = audioCacheService != null ? audioCacheService.getStatus(uri) : CacheItem.CacheState.NONE;
        return (status == CacheItem.CacheState.NONE ? defaultState : status);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if(playlist == null) {
            playlist = Podcast16828_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast16828_PlaylistManager.getCurrentPlaylist();
        }

        // try updating the user interface
        if(playlist != null) {
            // A known trackIndex, from saved state or an earlier load, takes precedence over the
            // launching intent's TRACK_INDEX.
            if(trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();

                if(intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);

                    if(index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }

        // Read again on every start, so a change made on the preferences screen applies when the
        // user comes back.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // serviceBinding blocks a second bind while the first is still pending, and onStop resets
        // both flags after unbinding. The PLAYER_TYPE extra of 2 matches the value this page puts
        // on its play intents and checks in state broadcasts.
        if(!serviceConnected && !serviceBinding) {
            serviceBinding = true;
            Intent bindIntent = new Intent("com.valmelio.indo.audio.action.START", null, getApplicationContext(), AudioService.class);
            bindIntent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache binding follows the same pattern with its own pair of flags.
        if(!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent bindIntent = new Intent("com.valmelio.indo.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(bindIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters and nulls
        // all three, so registrations stay paired with starts.
        if(audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valmelio.indo.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.valmelio.indo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.valmelio.indo.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.valmelio.indo.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.valmelio.indo.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if(audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentFilter);
        }

        if(fileDownloaderReceiver == null) {
            IntentFilter fileDownloaderIntentFilter = new IntentFilter("com.valmelio.indo.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderIntentFilter.addAction("com.valmelio.indo.FileDownloader.broadcast.PROGRESS");
            fileDownloaderIntentFilter.addAction("com.valmelio.indo.FileDownloader.broadcast.CANCELLED");
            fileDownloaderIntentFilter.addAction("com.valmelio.indo.FileDownloader.broadcast.ERROR");
            fileDownloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();

            if(fileDownloaderReceiver != null)
                registerReceiver(fileDownloaderReceiver, fileDownloaderIntentFilter);
        }

        if(audioCacheServiceReceiver == null) {
            IntentFilter cacheIntentFilter = new IntentFilter("com.valmelio.indo.AudioCache.broadcast.DOWNLOADED");
            cacheIntentFilter.addAction("com.valmelio.indo.AudioCache.broadcast.STATUS_CHANGE");
            cacheIntentFilter.addAction("com.valmelio.indo.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheIntentFilter.addAction("com.valmelio.indo.AudioCache.broadcast.DELETED");
            cacheIntentFilter.addAction("com.valmelio.indo.AudioCache.broadcast.CANCELLED");
            cacheIntentFilter.addAction("com.valmelio.indo.AudioCache.broadcast.ERROR");
            cacheIntentFilter.addAction("com.valmelio.indo.AudioCache.broadcast.LOADED");
            cacheIntentFilter.addAction("com.valmelio.indo.AudioCache.broadcast.DOWNLOADING");
            cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();

            if(audioCacheServiceReceiver != null)
                registerReceiver(audioCacheServiceReceiver, cacheIntentFilter);
        }

        // If the service is not bound yet this does nothing, and onServiceConnected repeats it
        // once binding completes.
        syncPlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Only trackIndex is saved; onCreate reads it back under the same "Track" key.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * An intent delivered to an existing page replaces the stored one, so later getIntent calls
     * see it. The page then picks up the manager's current playlist when there is one and loads
     * the requested episode; a missing TRACK_INDEX keeps the current episode.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if(intent != null) {
            setIntent(intent);
            Playlist currentPlaylist = Podcast16828_PlaylistManager.getCurrentPlaylist();

            if(currentPlaylist != null)
                playlist = currentPlaylist;
            int trackToOpen = intent.getIntExtra("TRACK_INDEX", -1);

            if(trackToOpen != -1) {
                loadTrack(trackToOpen);
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    /**
     * Download is allowed for any cache status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING,
     * so NONE, CANCELLED or ERROR allow a fresh attempt. With no bound cache service the answer is
     * false.
     */
    private boolean canDownload(String filename) {
        boolean canDownload = false;

        if(audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(filename);

            canDownload = !(status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING ||
                    status == CacheItem.CacheState.DOWNLOADED || status == CacheItem.CacheState.PLAYING);
        }

        return canDownload;
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.valmelio.indo.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must be the name of a PlaybackState constant, because valueOf
                // converts it below.
                String state = intent.getStringExtra("com.valmelio.indo.extra.STATE");
                int playerType = intent.getIntExtra("com.valmelio.indo.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.valmelio.indo.extra.CURRENT_ITEM");

                // A state change counts for this page only when all of these hold: player type 2,
                // an item in the broadcast, the playlist's current index equal to trackIndex, and
                // that item the same as the playlist's current item.
                if(playerType == 2 && playlist != null && currentItem != null
                        && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
                    // handle playing or stopped state here
                    AudioService.PlaybackState theState = AudioService.PlaybackState.valueOf(state);

                    updateButtons(theState == AudioService.PlaybackState.Playing);

                    if(theState == AudioService.PlaybackState.Playing) {
                        syncPlaybackUi();
                        stopBlinking();

                        setStatusState(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
                    } else if(theState == AudioService.PlaybackState.Paused) {
                        startBlinking();

                        setStatusState(CacheItem.CacheState.PAUSED);
                    } else if(theState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();

                        stopBlinking();

                        setStatusState(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
                    } else if(theState == AudioService.PlaybackState.Preparing) {
                        stopBlinking();

                        if(playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);

                            if(audioItem != null && audioItem.isDownloadable()) {
                                // online
                                boolean isDownloaded = audioCacheService != null && audioCacheService.isDownloaded(audioItem.uri);

                                if(!isDownloaded) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    if(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoItemVisibility();
                    }
                } else {
                    // A state change for another track or player puts this page back to its idle
                    // look.
                    resetSeekBar();
                    updateButtons(false);
                    stopBlinking();
                }
            } else if("com.valmelio.indo.broadcast.POSITION_CHANGED".equals(action)) {
                String filename = intent.getStringExtra("com.valmelio.indo.extra.FILE");

                // Position updates for other files are ignored. For this episode the bar follows
                // the service, and the cache records each position for restoreSavedProgress to
                // read later.
                if(isCurrentFile(filename)) {
                    int position = intent.getIntExtra("com.valmelio.indo.extra.SEEK_POSITION", 0);
                    SeekBar seekbar = getSeekBar();

                    if(seekbar != null) {
                        seekbar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }

                    if(audioCacheService != null)
                        audioCacheService.setProgress(filename, position);
                }
            } else if("com.valmelio.indo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update
            } else if("com.valmelio.indo.broadcast.TRACK_CHANGED".equals(action)) {
                int index = intent.getIntExtra("com.valmelio.indo.extra.TRACK_INDEX", -1);

                // Only a different index of this playlist reloads. loadTrack leaves everything
                // unchanged when the index has no item.
                if(index != trackIndex && isPlaylistPlaying() && audioService.getPlayerType() == 2) {
                    loadTrack(index);
                }
            } else if("com.valmelio.indo.broadcast.ERROR".equals(action)) {
                // Playback errors mark the status only while the service is bound.
                if(audioService != null) {
                    setStatusState(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder, and its serviceReference yields the
            // AudioService; a null reference leaves the page unconnected.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            if(audioService != null) {
                serviceConnected = true;

                syncPlaybackUi();

                if(playlist != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();

                    // Playlist handover: if the service already holds this same playlist, the page
                    // adopts the service's instance, so both share its current index. A different
                    // playlist replaces the service's only while that one is not preparing,
                    // playing or paused, so connecting never interrupts other audio. A missing or
                    // empty service playlist is always replaced, and the service is tagged with
                    // player type 2.
                    if(currentPlaylist != null && currentPlaylist.size() != 0) {
                        // update the playlist
                        if(playlist.isSamePlaylist(currentPlaylist)) {
                            // same playlist
                            playlist = currentPlaylist;
                        } else {
                            // not same playlist
                            if(!(currentPlaylist.playbackState == AudioService.PlaybackState.Preparing || currentPlaylist.playbackState == AudioService.PlaybackState.Playing || currentPlaylist.playbackState == AudioService.PlaybackState.Paused)) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // The go-to and download items depend on the playlist chosen above.
                    supportInvalidateOptionsMenu();

                    if(audioService != null) {
                        // Connecting while this episode is paused in the service resumes the
                        // blinking that marks the paused state.
                        if(playlist.getCurrentIndex() == trackIndex) {
                            if(audioService.playbackState == AudioService.PlaybackState.Paused) {
                                AudioItem currentItem = playlist.getCurrentItem();

                                if(currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                                    startBlinking();
                                }
                            }
                        }
                    }
                } else {
                    // With no playlist of its own, the page adopts the service's playlist only
                    // when it is non-empty, has player type 2, and names this class either exactly
                    // through className or by containing classNameFragment; the page then shows
                    // that playlist's current track.
                    Playlist currentPlaylist = audioService.getPlaylist();

                    if(currentPlaylist != null && currentPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                        String className = Podcast16828_Episode.this.getClass().getName();

                        if(className.equals(currentPlaylist.className) || className.contains(currentPlaylist.classNameFragment)) {
                            playlist = currentPlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing the reference makes every null check below treat the service as absent.
            serviceConnected = false;
            audioService = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.valmelio.indo.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.valmelio.indo.extra.FILENAME");

                // LOADED matters only for this podcast's cache file, the one switchCache selects
                // when the cache connects.
                if(filename != null && filename.equals("Podcast16828_cache.dat")) {
                    updateDownloadMenuItems();
                }
            } else if("com.valmelio.indo.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // The remaining cache events carry the episode in the FROM_URI extra and are acted
                // on only when it equals this page's URI.
                String filename = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");

                if(filename != null && filename.length() > 0) {
                    if(filename.equals(getCurrentUri())) {
                        updateDownloadMenuItems();
                    }
                }
            } else if("com.valmelio.indo.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.valmelio.indo.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String filename = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");

                if(filename != null && filename.length() > 0) {
                    if(filename.equals(getCurrentUri())) {
                        if(downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        if(downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }

                        updateDownloadMenuItems();

                        // AUTOPLAY carries the flag given with the download request; context item
                        // 11 sets it to true in its intent form, and plain downloads set it to
                        // false.
                        boolean autoPlay = intent.getBooleanExtra("com.valmelio.indo.extra.AUTOPLAY", false);

                        if(autoPlay) {
                            // Autoplay path: the cache also records PLAYING, keeping the live
                            // position when this episode is the service's current track, then a
                            // PLAY intent for this track index starts the service and binds it if
                            // needed.
                            Intent playIntent = new Intent("com.valmelio.indo.audio.action.PLAY", null, Podcast16828_Episode.this.getApplicationContext(), AudioService.class);
                            setStatusState(CacheItem.CacheState.PLAYING);
                            if(audioCacheService != null && playlist != null) {

                                // When the audio service is not bound or is on another track, -1
                                // stands for "no position", and only the status is stored.
                                int position = (isCurrentTrackPlaying() ? audioService.getPosition() : -1);

                                if(position != -1)
                                    audioCacheService.setProgressStatus(filename, position, CacheItem.CacheState.PLAYING);
                                else
                                    audioCacheService.setStatus(filename,  CacheItem.CacheState.PLAYING);
                            }
                            // send the track index and the playerType
                            playIntent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);

                            startAudioService(playIntent);
                        } else {
                            // Plain download: the status becomes DOWNLOADED, again keeping the
                            // live position when this episode is the service's current track.
                            setStatusState(CacheItem.CacheState.DOWNLOADED);

                            if(audioCacheService != null && playlist != null) {
                                int position = (isCurrentTrackPlaying() ? audioService.getPosition() : -1);

                                if(position != -1)
                                    audioCacheService.setProgressStatus(filename, position, CacheItem.CacheState.DOWNLOADED);
                                else
                                    audioCacheService.setStatus(filename,  CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if("com.valmelio.indo.AudioCache.broadcast.DELETED".equals(action)) {
                String filename = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");

                if(filename != null && filename.length() > 0) {
                    if(filename.equals(getCurrentUri())) {
                        // A deletion shows a temporary notice and a toast. After 4500 ms the
                        // status returns to PLAYING or PAUSED if the service is in that state,
                        // otherwise to the cache's own status, and the menus are refreshed.
                        setStatusMessage(context.getString(R.string.status_deleted));

                        if(handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(audioService != null) {
                                        if(audioService.isPlaying()) {
                                            setStatusState(CacheItem.CacheState.PLAYING);
                                        } else if(audioService.isPaused()) {
                                            setStatusState(CacheItem.CacheState.PAUSED);
                                        } else {
                                            // restore appropriate cache status
                                            if(audioCacheService != null)
                                                setStatusState(audioCacheService.getStatus(getCurrentUri()));
                                        }
                                    } else {
                                        // restore appropriate cache status
                                        if(audioCacheService != null)
                                            setStatusState(audioCacheService.getStatus(getCurrentUri()));
                                    }

                                    updateDownloadMenuItems();
                                }
                            }, 4500);
                        }

                        Toast toast = Toast.makeText(Podcast16828_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if("com.valmelio.indo.AudioCache.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");

                if(filename != null && filename.length() > 0) {
                    if(filename.equals(getCurrentUri())) {
                        setStatusState(CacheItem.CacheState.CANCELLED);
                        updateDownloadMenuItems();
                    }
                }
            } else if("com.valmelio.indo.AudioCache.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");

                if(filename != null && filename.length() > 0) {
                    if(filename.equals(getCurrentUri())) {
                        // A non-empty error message is shown through the error_message format;
                        // otherwise the generic ERROR label appears.
                        String errorMessage = intent.getStringExtra("com.valmelio.indo.extra.ERROR_MESSAGE");

                        if(errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusState(CacheItem.CacheState.ERROR);
                        }

                        updateDownloadMenuItems();
                    }
                }
            } else if("com.valmelio.indo.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String path = intent.getStringExtra("com.valmelio.indo.extra.FILE");

                if(path != null && path.length() > 0) {
                    if(path.equals(getCurrentUri())) {
                        String status = intent.getStringExtra("com.valmelio.indo.extra.STATUS");

                        if(status != null) {
                            // The status extra must name a CacheState constant for valueOf.
                            CacheItem.CacheState theStatus = CacheItem.CacheState.valueOf(status);

                            setStatusState(theStatus);
                            updateDownloadMenuItems();
                        }
                    }
                }
            }
        }
    }

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // cacheBound is set even when the reference is null, so onStop still unbinds.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            if(audioCacheService != null) {
                // load this podcast's cache
                audioCacheService.switchCache("Podcast16828_cache.dat");

                // Because switchCache runs first, the getStatus and getProgress calls below read
                // this podcast's entries.
                if(playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if(item != null) {
                        updateCacheStatus(item.uri);

                        boolean needsRestore = true;

                        // The saved position is skipped when this episode is the service's current
                        // track, because syncPlaybackUi already shows the live position there.
                        if(audioService != null) {
                            boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());

                            if(isCurrentList && audioService.currentTrackIndex == trackIndex) {
                                needsRestore = false;
                            }
                        }

                        if(needsRestore)
                            restoreSavedProgress(item.uri);
                    }

                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    // Audio cache service
    private AudioCacheService audioCacheService;

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.valmelio.indo.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");

                if(fileUri != null && fileUri.length() > 0) {
                    if(fileUri.equals(getCurrentUri())) {
                        long progressBytes = intent.getLongExtra("com.valmelio.indo.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.valmelio.indo.extra.TOTAL_BYTES", 0);

                        // With a known total, the status line shows both counts and the bar fills;
                        // an unknown total of 0 shows only the bytes so far. Both counts pass
                        // through the same scaleBytes call to become ints for the bar, and the bar
                        // hides once the scaled progress reaches the scaled total.
                        if(totalBytes > 0) {
                            setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                            int progress = TimeFormatter.scaleBytes(progressBytes);
                            int max = TimeFormatter.scaleBytes(totalBytes);

                            if(downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            if(downloadProgress != null) {
                                downloadProgress.setMax(max);
                                downloadProgress.setProgress(progress);

                                if(progress < max) {
                                    downloadProgress.setVisibility(View.VISIBLE);
                                } else {
                                    downloadProgress.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                        }

                        updateDownloadMenuItems();
                    }
                }
            } else if("com.valmelio.indo.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");

                if(fileUri != null && fileUri.length() > 0) {
                    if(fileUri.equals(getCurrentUri())) {
                        // Cancel and error both hide the download bar and refresh the menus, so
                        // download becomes available again.
                        setStatusState(CacheItem.CacheState.CANCELLED);
                        if(downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        if(downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }

                        updateDownloadMenuItems();
                    }
                }
            } else if("com.valmelio.indo.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");

                if(fileUri != null && fileUri.length() > 0) {
                    if(fileUri.equals(getCurrentUri())) {
                        String errorMessage = intent.getStringExtra("com.valmelio.indo.extra.ERROR_MESSAGE");

                        if(errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusState(CacheItem.CacheState.ERROR);
                        }

                        if(downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        if(downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }

                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart and unregistered in onStop.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;

    @Override
    protected void onStop()
    {
        // Stopping saves this podcast's cache, then unbinds both services and unregisters the
        // receivers, resetting the flags onStart checks so the next start binds and registers
        // afresh. When the cache service is not bound, a SAVE_CACHE intent names the file, so the
        // service can save it once started.
        super.onStop();

        // persist the cache
        if(audioCacheService != null) {
            audioCacheService.saveCache("Podcast16828_cache.dat");
        } else {
            Intent saveIntent = new Intent("com.valmelio.indo.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            saveIntent.putExtra("com.valmelio.indo.extra.FILENAME", "Podcast16828_cache.dat");
            startService(saveIntent);
        }

        if(serviceConnected) {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            serviceBinding = false;
            audioService = null;
        }

        if(cacheBound) {
            unbindService(audioCacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(fileDownloaderReceiver != null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if(audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Cleared so that lookups after the next start find the views again.
        statusView = null;
        seekBar = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // find menu item by id
        gotoItem = menu.findItem(R.id.goto_current_track);

        // References are kept so updateDownloadMenuItems and updateGotoItemVisibility can toggle
        // the items between menu rebuilds.
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // When sharing is enabled, the share item is forced into the toolbar with its icon;
        // otherwise it is removed from the menu.
        if(showShareOption) {
            android.view.MenuItem shareItem = menu.findItem(R.id.share);

            if(shareItem != null) {
                shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(shareItem != null) {
                    shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {
        // Go-to shows only when the service holds this playlist, that playlist has a current
        // index, and the index differs from this page's track.
        if(gotoItem != null) {
            if(playlist != null && audioService != null) {
                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();

                gotoItem.setVisible(isCurrentList && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                gotoItem.setVisible(false);
            }
        }

        // The download items need the static downloadEnabled flag, a bound cache and a playlist.
        // Cancel shows while the download is QUEUED or DOWNLOADING.
        if(downloadEnabled && audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            boolean isDownloadable = false;
            AudioItem audioItem = playlist.getItem(trackIndex);
            if(audioItem != null)
                isDownloadable = audioItem.isDownloadable() && !audioCacheService.isDownloaded(uri);

            if(downloadItem != null) {
                downloadItem.setVisible(isDownloadable && canDownload(uri));
            }

            if(cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isDownloadPending(uri));
            }

            if(deleteItem != null) {
                deleteItem.setVisible(audioItem != null && audioItem.isDownloadable() && audioCacheService.isDownloaded(getCurrentUri()));
            }
        } else {
            if(downloadItem != null) {
                downloadItem.setVisible(false);
            }

            if(cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }

            if(deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean menuItemSelected = false;

        switch (item.getItemId()) {
            // open the podcast preferences
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                menuItemSelected = true;
                break;
            // The share text is the title, an optional bracketed part with album, artist and
            // formatted date joined by commas, then a space and the episode URI. For title T,
            // album A, artist B and no date, the label is "T (A, B) U". Without a playlist, the
            // activity title is shared instead.
            case R.id.share:
                {
                    String shareLabel = "";
                    String title = getTitle().toString();

                    if(playlist != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);

                        if(item2 != null) {
                            String podcastTitle = item2.title;
                            String podcastResourceUrl = item2.uri;
                            String podcastAuthor = item2.album;
                            String podcastArtist = item2.artist;
                            String podcastPubDate = item2.pubDate;
                            int hasAuthor = podcastAuthor != null && podcastAuthor.length() > 0 ? 1 : 0;
                            int hasArtist = podcastArtist != null && podcastArtist.length() > 0 ? 1 : 0;
                            int hasPubDate = podcastPubDate != null && podcastPubDate.length() > 0 ? 1 : 0;

                            if(hasAuthor != 0 || hasArtist != 0 || hasPubDate != 0) {
                                podcastTitle += " (";
                                if(hasAuthor != 0) {
                                    podcastTitle += podcastAuthor;

                                    if(hasArtist != 0)
                                        podcastTitle += ", " + podcastArtist;
                                    if(hasPubDate != 0) {
                                        Date date = DateParser.parse(podcastPubDate);
                                        if(date != null) {
                                            podcastTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }
                                } else if(hasArtist != 0) {
                                    podcastTitle += podcastArtist;
                                    if(hasPubDate != 0) {
                                        Date date = DateParser.parse(podcastPubDate);
                                        if(date != null) {
                                            podcastTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }
                                } else if(hasPubDate != 0) {
                                    // only the date is known
                                    Date date = DateParser.parse(podcastPubDate);
                                    if(date != null) {
                                        podcastTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                                podcastTitle += ")";
                            }
                            String text = podcastTitle;
                            String link = podcastResourceUrl;
                            String articleLink = link;
                            shareLabel = text + " " + articleLink;
                        }
                    } else {
                        shareLabel = title;
                    }

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    // The label is wrapped by the listening_to format and sent as plain text
                    // through ACTION_SEND.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareLabel));
                    startActivity(sendIntent);
                    menuItemSelected = true;
                }
                break;
            // stop
            case R.id.stop:
                // Stop is sent only when the service holds this playlist.
                if(isPlaylistPlaying()) {
                    startService(new Intent("com.valmelio.indo.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                menuItemSelected = true;
                break;
            // download
            case R.id.download:
                // Download without autoplay. When the cache service is not bound, the same request
                // goes by intent with AUTOPLAY false.
                if(audioCacheService != null) {
                    audioCacheService.downloadItem(getCurrentUri(), false, false);
                } else {
                    Intent downloadIntent = new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentUri());
                    downloadIntent.putExtra("com.valmelio.indo.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                menuItemSelected = true;
                break;
            // cancel download
            case R.id.cancel_download:
                // Cancel needs a bound cache service; otherwise the tap does nothing.
                if(audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                menuItemSelected = true;
                break;
            // go to current playing audio item
            case R.id.goto_current_track:
                if(playlist != null) {
                    // Jumps the page to the playlist's current episode, or explains with a toast
                    // why it cannot.
                    int index = playlist.getCurrentIndex();

                    if(index != -1) {
                        loadTrack(index);
                    } else {
                        Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
                menuItemSelected = true;
                break;
            case R.id.rewind:
                // Rewind seeks the service to 0 and clears the saved position of the playlist's
                // current item, which can be a different episode from this page's. The bar here is
                // reset only when this page shows that current episode.
                if(isPlaylistPlaying()) {
                    audioService.seekTo(0);

                    if(audioCacheService != null && playlist != null) {
                        AudioItem item2 = playlist.getCurrentItem();

                        if(item2 != null) {
                            audioCacheService.setProgress(item2.uri, 0);
                        }
                    }

                    // reset the current time
                    if(getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                menuItemSelected = true;
                break;
            // delete a downloaded or cached file
            case R.id.delete:
                if(audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentUri());
                } else {
                    Intent deleteIntent = new Intent("com.valmelio.indo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentUri());
                    startService(deleteIntent);
                }
                menuItemSelected = true;
                break;
            default:
                menuItemSelected = super.onOptionsItemSelected(item);
        }

        return menuItemSelected;
    }

    /**
     * Starts the service with the intent, then binds with that same intent if no connection exists
     * yet. When already connected it only resyncs the UI, since onServiceConnected will not run
     * again.
     */
    private void startAudioService(Intent intent) {
        startService(intent);

        if(!serviceConnected) {
            serviceBinding = true;
            int flags = Context.BIND_AUTO_CREATE;
            bindService(intent, audioServiceConnection, flags);
        } else {
            syncPlaybackUi();
        }
    }

    /**
     * Pausing applies only when this episode is the service's current track; PAUSED is stored in
     * the cache before the PAUSE intent goes out.
     */
    private void pausePlayback() {
        if(isCurrentTrackPlaying()) {
            if(audioCacheService != null)
                audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);

            startService(new Intent("com.valmelio.indo.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Starts this page's episode. Local or asset items play directly. Non-live downloadable items
     * play from the cached file if it exists, stream in STREAM mode, or otherwise download first
     * with autoplay. Each play route sends the seek bar position as SEEK_TO and stores it in the
     * cache. An item matching none of these cases leaves everything as it is.
     */
    private void playTrack(PlaybackMode mode) {
        if(playlist != null && playlist.isValidIndex(trackIndex)) {
            if(audioService != null) {
                // When bound, the service gets this playlist and player type 2 before the PLAY
                // intent, so TRACK_INDEX refers to this list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUpdateCacheStatus(true);
            }

            AudioItem item = playlist.getItem(trackIndex);

            if(item != null) {
                if(item.isLocal() || item.isAsset()) {
                    // local audio is played directly
                    Intent playIntent = new Intent("com.valmelio.indo.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
                    int position = getSeekPosition();
                    playIntent.putExtra("com.valmelio.indo.extra.SEEK_TO", position);
                    if(audioCacheService != null)
                        audioCacheService.setProgress(item.uri, position);
                    setStatusState(CacheItem.CacheState.PLAYING);
                    startAudioService(playIntent);
                } else if(!item.source.isLive() && item.isDownloadable()) {
                    if(audioCacheService != null) {
                        if(audioCacheService.isDownloaded(item.uri)) {
                            // play the downloaded file
                            Intent playIntent = new Intent("com.valmelio.indo.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
                            int position = getSeekPosition();
                            playIntent.putExtra("com.valmelio.indo.extra.SEEK_TO", position);
                            audioCacheService.setProgress(item.uri, position);

                            // If the service is already streaming this same file, the status reads
                            // STREAMING rather than PLAYING.
                            if(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                setStatusState(CacheItem.CacheState.STREAMING);
                            } else {
                                setStatusState(CacheItem.CacheState.PLAYING);
                            }

                            startAudioService(playIntent);
                        } else if(mode == PlaybackMode.STREAM) {
                            // stream from the network
                            Intent playIntent = new Intent("com.valmelio.indo.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
                            int position = getSeekPosition();
                            playIntent.putExtra("com.valmelio.indo.extra.SEEK_TO", position);
                            audioCacheService.setProgress(item.uri, position);

                            // Conversely, if the service already plays this file from the cache,
                            // the status reads PLAYING rather than STREAMING.
                            if(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
                                setStatusState(CacheItem.CacheState.PLAYING);
                            } else {
                                setStatusState(CacheItem.CacheState.STREAMING);
                            }

                            startAudioService(playIntent);
                        } else if(canDownload(item.uri)) {
                            // download first, then play
                            String uri = item.uri;

                            // The download route stores the start position first; when the
                            // download completes, the cache receiver's autoplay branch starts
                            // playback. External storage is required, and a refused download or
                            // missing storage is reported with a toast.
                            if(uri != null && uri.length() > 0) {
                                if(StorageUtils.isExternalStorageAvailable()) {
                                    audioCacheService.setProgress(item.uri, getSeekPosition());

                                    if(!audioCacheService.downloadItem(uri, false, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        // A downloadable episode needs a bound cache service to choose among these
                        // routes.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Skips ids already present, because onCreateContextMenu can reach the same id from more than
     * one branch.
     */
    private static void addMenuItem(ContextMenu menu, int menuId, int titleResId) {
        if(menu.findItem(menuId) == null) {
            menu.add(Menu.NONE, menuId, Menu.NONE, titleResId);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if(menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Items are added only with a bound cache and a playlist; otherwise the menu has just
            // its header. Ids 11 to 19 are local to this class and are handled in
            // onContextItemSelected.
            if(audioCacheService != null && playlist != null) {
                AudioItem item2 = playlist.getItem(trackIndex);

                boolean isDownloadable = false;

                if(item2 != null)
                    isDownloadable = item2.isDownloadable() && !audioCacheService.isDownloaded(getCurrentUri());

                // An episode that can still be downloaded offers download, cancel, stream, pause
                // and stop as its state allows; plain play is not offered in this branch.
                if(isDownloadable)
                {
                    if(downloadEnabled && canDownload(getCurrentUri())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }

                    if(isDownloadPending(getCurrentUri())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    boolean showStreamOption = false;

                    if(audioCacheService != null) {
                        CacheItem.CacheState status = audioCacheService.getStatus(getCurrentUri());

                        // Stream is hidden when the cache says the episode is streaming,
                        // downloading, downloaded, playing or paused.
                        showStreamOption = status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING &&
                                status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING &&
                                status != CacheItem.CacheState.PAUSED;
                    }

                    if(showStreamOption)
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);

                    if(isCurrentTrackPlaying()) {
                        if(audioService.isPlaying()) {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }
                    }

                    if(isCurrentTrackPlaying()) {
                        if(audioService.isPlaying() || audioService.isPaused()) {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                } else {
                    // Episodes already downloaded, or not downloadable, offer play unless this
                    // episode is the service's current track and playing.
                    if(audioService != null) {
                        if(!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }

                        if(isCurrentTrackPlaying()) {
                            if(audioService.isPlaying()) {
                                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                            }
                        }

                        if(isCurrentTrackPlaying()) {
                            if(audioService.isPlaying() || audioService.isPaused()) {
                                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                            }
                        }
                    } else {
                        // Here the service is null, so isCurrentTrackPlaying is false and the
                        // first operand is true. The isPlaying call is never reached, and play is
                        // always offered.
                        if(!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                    }
                }

                // if the user isn't at the beginning of the track, add menu item for Rewind
                if(seekBar != null && seekBar.getProgress() > 0) {
                    // Reads the cached seekBar field, which stays null after onStop until a later
                    // lookup fills it.
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }

                if(audioCacheService.isDownloaded(getCurrentUri())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = true;

        switch(item.getItemId())
        {
            // Items 11 and 12 differ only in autoplay: 11 plays once the download finishes, while
            // 12 only downloads.
            case 11:
            {
                if(audioCacheService != null) {
                    audioCacheService.downloadItem(getCurrentUri(), false, true);
                } else {
                    Intent downloadIntent = new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentUri());
                    downloadIntent.putExtra("com.valmelio.indo.extra.AUTOPLAY", true);
                    startService(downloadIntent);
                }

                getActivityTitleForAnalytics();
            }
            break;
            case 12:
            {
                if(audioCacheService != null) {
                    audioCacheService.downloadItem(getCurrentUri(), false, false);
                } else {
                    Intent downloadIntent = new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentUri());
                    downloadIntent.putExtra("com.valmelio.indo.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
            }
            break;
            case 13:
            {
                if(audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                break;
            }
            // Item 14 forces streaming whatever the preferred mode, while 15 uses the mode read
            // from preferences.
            case 14:
            {
                playTrack(PlaybackMode.STREAM);

                getActivityTitleForAnalytics();
            }
            break;
            case 15:
            {
                playTrack(playbackMode);

                getActivityTitleForAnalytics();
            }
            break;
            case 16:
            {
                if(isCurrentTrackPlaying()) {
                    pausePlayback();
                }

                break;
            }
            case 17:
            {
                if(isPlaylistPlaying()) {
                    startService(new Intent("com.valmelio.indo.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }

                break;
            }
            case 18:
            {
                // Same rewind as the options menu item, including clearing the playlist current
                // item's saved position.
                if(isPlaylistPlaying()) {
                    audioService.seekTo(0);

                    if(audioCacheService != null && playlist != null) {
                        AudioItem item2 = playlist.getCurrentItem();

                        if(item2 != null) {
                            audioCacheService.setProgress(item2.uri, 0);
                        }
                    }

                    // reset the current time
                    if(getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                break;
            }
            case 19:
            {
                if(audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentUri());
                } else {
                    Intent deleteIntent = new Intent("com.valmelio.indo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentUri());
                    startService(deleteIntent);
                }
            }
            break;
            default:
                // Ids not created by this class go to the base class.
                handled = super.onContextItemSelected(item);
        }

        return handled;
    }

}
