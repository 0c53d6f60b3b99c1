/*
 * Shows one podcast episode from the current playlist and drives its playback through AudioService
 * and its download cache through AudioCacheService. onStart picks up the playlist from
 * Podcast16827_PlaylistManager, loads the track, binds both services and registers three broadcast
 * receivers; onStop saves the cache file, unbinds and unregisters. The service connection
 * callbacks reconcile this screen's playlist with the one the audio service already holds. After
 * that, broadcasts about playback state, position and download progress update the status text,
 * seek bar, play/pause buttons and menu items. trackIndex and playlist are the shared state that
 * nearly every method reads to decide whether an event concerns the episode on screen.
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
 * Episode detail activity; every service request it builds carries player type 2, and it ignores
 * playback broadcasts of any other player type.
 */
public class Podcast16827_Episode extends AndromoActivity {

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * under the "material" key.
     */
    private static AndromoActivity.NavigationChecker navigator = new AndromoActivity.NavigationChecker();
    /**
     * Static switch read by the context menu and onPrepareOptionsMenu; while false those two never
     * offer the download items.
     */
    private static boolean autoDownloadEnabled = true;

    /**
     * Each receiver is non-null only while registered: onStart creates and registers it when null,
     * and onStop unregisters it and sets it back to null, so a second onStart never registers a
     * duplicate.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Bound is true only after the connection callback received a live service; it is reset on
     * disconnect or in onStop.
     */
    private boolean audioServiceBound;
    private boolean audioCacheBound;
    /**
     * Binding is set just before bindService and cleared in onStop, so an onStart that comes
     * before the connection callback does not issue a second bind.
     */
    private boolean audioServiceBinding;
    private boolean audioCacheBinding;

    /**
     * Set by the connection callbacks and cleared in onStop or on disconnect; callers check these
     * for null before use, and several request paths fall back to startService intents when they
     * are null.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Captured in onCreateOptionsMenu and null until the menu exists; updateMenuItems,
     * updateGoToCurrentItem and onPrepareOptionsMenu toggle their visibility.
     */
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Looked up lazily the first time a download broadcast for this episode arrives.
     */
    private ProgressBar downloadProgressBar;
    private View buttonsView;
    /**
     * May be replaced by the audio service's own instance when both describe the same playlist, so
     * the current index seen here follows the service.
     */
    private Playlist playlist;
    /**
     * -1 until onCreate resolves it from the activity id; loadTrack uses it to look up the
     * activity name.
     */
    int themeId = -1;
    /**
     * Index of the episode on screen, -1 while none is loaded; it is saved under "Track" and
     * restored across recreation.
     */
    private int trackIndex = -1;
    private boolean showShareItem = true;
    /**
     * Mode used by the play button and context item 15; onStart refreshes it from
     * PodcastPreferences each time the screen becomes visible.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;
    /**
     * Cached view reference, cleared in onStop and re-resolved by getSeekBar, resetSeekBar or
     * syncSeekBar.
     */
    private SeekBar seekBar;
    /**
     * Runs the delayed status restore after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    private TextView statusText;
    private TextView timeTotalText;
    private TextView timeCurrentText;
    /**
     * Starting value only; applyToolbarColor overwrites it from the theme or from the toolbar
     * swatch.
     */
    private int iconColor = 0xDFFFFFFF;
    /**
     * Flipped on each BlinkTimer tick to alternate the current-time text between visible and
     * invisible.
     */
    private boolean timeVisible;
    private int toolbarColor;
    /**
     * One instance of each listener is shared by the dedicated button and by buttonsView, which
     * updatePlayPauseButtons switches between them.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private ImageButton playButton;
    private ImageButton pauseButton;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navigator.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast16827_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A value of -1 means no swatch color: the icon color then comes from the text color of the
     * theme referenced by toolbar_theme, and stays unchanged if that attribute resolves to 0. Any
     * other value is used directly. The chosen color tints the play and pause images and colors
     * the time, status, track and date texts; each view is skipped when the layout lacks it.
     */
    private void applyToolbarColor(int colorLight) {
        if (colorLight == -1) {
            int toolbarThemeAttrId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeAttrId != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeAttrId));
            }
        } else {
            iconColor = colorLight;
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(iconColor);
        }
        TextView status = (TextView) findViewById(R.id.status_text);
        if (status != null) {
            status.setTextColor(iconColor);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(iconColor);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(iconColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(iconColor);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Ids 11 to 19 are the ones onCreateContextMenu adds: download and play, download, cancel,
        // stream, play, pause, stop, rewind and delete.
        final int itemId = item.getItemId();
        boolean handled = true;
        switch (itemId) {
            // Download and play. With the cache bound the download starts directly with autoplay;
            // otherwise a DOWNLOAD intent with AUTOPLAY true starts the cache service, and the
            // later DOWNLOADED broadcast starts playback.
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
                break;
            // Same request as id 11 but with autoplay off, so the DOWNLOADED broadcast only marks
            // the episode as downloaded.
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.downloadItem(getCurrentFileUri(), false, false);
                } else {
                    Intent intent = new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.valmelio.indo.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            // Cancelling has no intent fallback, so nothing happens while the cache service is
            // unbound.
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                break;
            // Streams even when the default play mode from preferences is download.
            case 14:
                playTrack(PlaybackMode.STREAM);
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(playerMode);
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pauses only when the service is on this playlist and track, so a pause here
                // never affects another episode.
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                break;
            case 17:
                // Stop is sent only when the service holds this playlist.
                if (isPlaylistActive()) {
                    startService(new Intent("com.valmelio.indo.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                break;
            // Rewinds the service to 0 and clears the stored progress of the playlist's current
            // item; the on-screen bar and time reset only when that item is also the episode on
            // screen.
            case 18:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;
            // Deletes the cached file directly when bound, otherwise through a DELETE intent to
            // the cache service.
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFileUri());
                } else {
                    Intent intent = new Intent("com.valmelio.indo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Wires the play, pause and buttons views for clicks and long-press context menus,
        // resolves the theme id, restores the saved track index, loads the banner ad and tints the
        // controls. Services and receivers are attached later in onStart.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast16827_activity_title);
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
        if (themeId == -1) {
            themeId = ActivityIds.getId(this, "com.valmelio.indo.Podcast16827");
        }
        // The saved index is kept even when no playlist exists yet, so onStart can load it once
        // the playlist is known.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast16827_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBannerAd(this, adLayout);
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 tells applyToolbarColor to take the icon color from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyToolbarColor(-1);
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        // The header is set before the early return, so the menu keeps its title even while the
        // cache service or playlist is missing.
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService == null || playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        // First branch: a downloadable episode not yet in the cache, for which download, cancel
        // and stream entries are offered.
        if (item != null && item.isDownloadable() && !audioCacheService.isDownloaded(getCurrentFileUri())) {
            // Download entries need the static switch and a cache state outside queued,
            // downloading, downloaded and playing; for example a PAUSED state still allows them.
            if (autoDownloadEnabled && isDownloadable(getCurrentFileUri())) {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }
            if (isDownloading(getCurrentFileUri())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }
            String fileUri = getCurrentFileUri();
            boolean streamable = false;
            if (audioCacheService != null) {
                CacheItem.CacheState cacheState = audioCacheService.getStatus(fileUri);
                // Streaming is offered only when the cache reports none of the five active states,
                // so an episode already streaming, downloading, downloaded, playing or paused gets
                // no stream entry.
                streamable =
                        cacheState != CacheItem.CacheState.STREAMING &&
                                cacheState != CacheItem.CacheState.DOWNLOADING &&
                                cacheState != CacheItem.CacheState.DOWNLOADED &&
                                cacheState != CacheItem.CacheState.PLAYING &&
                                cacheState != CacheItem.CacheState.PAUSED;
            }
            if (streamable) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }
            // Pause and stop are checked against both this track and the service state: pause
            // needs playing, while stop also accepts paused.
            if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        } else if (audioService != null) {
            if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                addMenuItem(menu, 15, R.string.audio_context_menu_play);
            }
            if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        } else if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
            addMenuItem(menu, 15, R.string.audio_context_menu_play);
        }
        // Rewind appears only when the bar has moved past 0.
        if (seekBar != null) {
            if (seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
        }
        // The cache service is non-null here because the method returned earlier when it was
        // missing.
        if (audioCacheService.isDownloaded(getCurrentFileUri())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Adds the item only if the menu has no item with that id yet, so no entry appears twice.
     */
    private static void addMenuItem(ContextMenu menu, int menuId, int titleRes) {
        MenuItem menuItem = menu.findItem(menuId);
        if (menuItem == null) {
            menu.add(0, menuId, 0, titleRes);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Kept in fields so later cache and playback events can show or hide them without
        // rebuilding the menu.
        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // Removes the share action when sharing is turned off; otherwise it is shown in the
        // toolbar if there is room, with the share icon.
        if (!showShareItem) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        // Delegates to the base activity's three-argument overload with the same inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Adopts the manager's current playlist when it has one, then loads the requested index;
        // an intent without TRACK_INDEX keeps the episode already on screen.
        if (intent != null) {
            setIntent(intent);
            Playlist currentPlaylist = Podcast16827_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                loadTrack(index);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        boolean handled = true;
        switch (itemId) {
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            case R.id.share:
                // Without a playlist the shared text is the activity title; with a playlist but no
                // item at trackIndex, content stays empty.
                String content = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String itemTitle = audioItem.title;
                        String author = audioItem.artist;
                        String subtitle = audioItem.album;
                        String dateString = audioItem.pubDate;
                        boolean showAuthor = false;
                        if (author != null && author.length() > 0) {
                            showAuthor = true;
                        }
                        boolean showSubtitle = false;
                        if (subtitle != null && subtitle.length() > 0) {
                            showSubtitle = true;
                        }
                        boolean showDate = false;
                        if (dateString != null && dateString.length() > 0) {
                            showDate = true;
                        }
                        // Builds "title (author, subtitle, date)" from whichever parts are
                        // non-empty. For example title "Ep 5", author "Ann", no subtitle and a
                        // parseable date give "Ep 5 (Ann, <short date>)"; with none of the three
                        // the plain item title is used.
                        if (showAuthor || showSubtitle || showDate) {
                            title = itemTitle + " (";
                            if (showAuthor) {
                                title = title + author;
                                if (showSubtitle) {
                                    title = title + ", " + subtitle;
                                }
                                if (showDate) {
                                    // An unparseable date is dropped from the text rather than
                                    // shown raw.
                                    Date date = DateParser.parse(dateString);
                                    if (date != null) {
                                        String dateStr = DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        title = title + ", " + dateStr;
                                    }
                                }
                            } else if (showSubtitle) {
                                title = title + subtitle;
                                if (showDate) {
                                    Date date = DateParser.parse(dateString);
                                    if (date != null) {
                                        String dateStr = DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        title = title + ", " + dateStr;
                                    }
                                }
                            } else if (showDate) {
                                Date date = DateParser.parse(dateString);
                                if (date != null) {
                                    String dateStr = DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    title = title + dateStr;
                                }
                            }
                            title = title + ")";
                        } else title = itemTitle;
                        // The episode URI follows the title after one space, and the whole text is
                        // inserted into the listening_to string.
                        title = title + " ";
                        content = title + audioItem.uri;
                    }
                } else {
                    content = title;
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, content));
                startActivity(shareIntent);
                handled = true;
                break;
            // Same as context item 17: stop is sent only when the service holds this playlist.
            case R.id.stop:
                if (isPlaylistActive()) {
                    startService(new Intent("com.valmelio.indo.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                handled = true;
                break;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.downloadItem(getCurrentFileUri(), false, false);
                } else {
                    Intent downloadIntent = new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentFileUri());
                    downloadIntent.putExtra("com.valmelio.indo.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                handled = true;
                break;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                handled = true;
                break;
            // Jumps to the playlist's current index; -1 means nothing is current and shows a
            // toast, as does a missing playlist.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        loadTrack(index);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            // Same steps as context item 18.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                handled = true;
                break;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFileUri());
                } else {
                    Intent deleteIntent = new Intent("com.valmelio.indo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentFileUri());
                    startService(deleteIntent);
                }
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-current item is shown only when the service holds this same playlist, it has a
        // current index, and that index differs from the one on screen.
        if (goToCurrentTrackItem != null) {
            if (playlist == null || audioService == null) {
                goToCurrentTrackItem.setVisible(false);
            } else {
                boolean inList = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                goToCurrentTrackItem.setVisible(
                        inList && index != -1 && index != trackIndex);
            }
        }
        // Download, cancel and delete are shown only with the static switch on, the cache bound
        // and a playlist present; otherwise all three are hidden.
        if (autoDownloadEnabled && audioCacheService != null && playlist != null) {
            String fileUri = getCurrentFileUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean downloadable = false;
            if (audioItem != null) {
                // An episode counts as downloadable only if its item allows download and the file
                // is not cached yet; cancel then also needs a queued or downloading state.
                downloadable = audioItem.isDownloadable() && !audioCacheService.isDownloaded(fileUri);
            }
            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && isDownloadable(fileUri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isDownloading(fileUri));
            }
            if (deleteItem != null) {
                // Delete needs a downloadable item whose file is already cached.
                deleteItem.setVisible(audioItem != null && audioItem.isDownloadable() && audioCacheService.isDownloaded(getCurrentFileUri()));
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate and loaded again in onStart.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onStart() {
        // Gets the playlist if none is set, loads the saved or requested track, reads the play
        // mode, then binds both services and registers the receivers. The seek bar is synced last
        // so it reflects any service already bound.
        super.onStart();
        if (playlist == null) {
            playlist = Podcast16827_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast16827_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A track restored from saved state wins over the TRACK_INDEX extra of the launch
            // intent.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }
        this.playerMode = PodcastPreferences.getDefaultPlayMode(this);
        // The START intent asks for player type 2; BIND_AUTO_CREATE creates the service if it is
        // not running.
        if (!this.audioServiceBound && !this.audioServiceBinding) {
            this.audioServiceBinding = true;
            Intent serviceIntent = new Intent("com.valmelio.indo.audio.action.START", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // Binding the cache service leads to switchCache to this screen's cache file in the
        // connection callback.
        if (!this.audioCacheBound && !this.audioCacheBinding) {
            this.audioCacheBinding = true;
            Intent serviceIntent = new Intent("com.valmelio.indo.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(serviceIntent, audioCacheServiceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Playback broadcasts: state, now-playing text, position, track change and error.
            IntentFilter intentFilter = new IntentFilter("com.valmelio.indo.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.valmelio.indo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.valmelio.indo.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.valmelio.indo.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.valmelio.indo.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (fileDownloaderReceiver == null) {
            // Raw download progress, completion, cancellation and errors from the downloader.
            IntentFilter intentFilter = new IntentFilter("com.valmelio.indo.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.valmelio.indo.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.valmelio.indo.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.valmelio.indo.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            // Cache-level events; LOADED is filtered by file name and the others by the episode's
            // URI.
            IntentFilter intentFilter = new IntentFilter("com.valmelio.indo.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.valmelio.indo.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.valmelio.indo.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.valmelio.indo.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.valmelio.indo.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.valmelio.indo.AudioCache.broadcast.ERROR");
            intentFilter.addAction("com.valmelio.indo.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.valmelio.indo.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }
        syncSeekBar();
    }

    @Override
    protected void onStop() {
        // Persists cache state under this screen's file name, by direct call when bound or through
        // a SAVE_CACHE intent otherwise.
        super.onStop();
        if (audioCacheService != null) {
            audioCacheService.saveCache("Podcast16827_cache.dat");
        } else {
            Intent intent = new Intent("com.valmelio.indo.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.valmelio.indo.extra.FILENAME", "Podcast16827_cache.dat");
            startService(intent);
        }
        // Unbinding resets both flags and the reference, so the next onStart binds again.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
            audioService = null;
        }
        if (audioCacheBound) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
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
        // Drops view references so the next start looks them up afresh.
        statusText = null;
        seekBar = null;
    }

    /**
     * On connect it adopts the service, syncs the seek bar, then reconciles playlists: an empty
     * service gets this playlist; the same playlist makes this screen use the service's instance;
     * a different playlist is replaced only if the service is not preparing, playing or paused.
     * Without a local playlist it adopts the service's playlist when the player type and class
     * name match.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service that can come back empty, so bound is
            // set only when a service instance is obtained.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService != null) {
                audioServiceBound = true;
                syncSeekBar();
                if (playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    } else {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                        } else {
                            // Guards an active session of another playlist; for example a Playing
                            // service keeps its own playlist and this screen's play requests are
                            // then the only way to switch it.
                            if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                                    servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
                                    servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                            }
                        }
                    }
                    // Service state affects the go-to-current and download items, so the options
                    // menu is rebuilt.
                    supportInvalidateOptionsMenu();
                    if (audioService != null) {
                        // When this track is the paused current item, stopTimeBlink starts the
                        // blinker so the current time flashes.
                        if (playlist.getCurrentIndex() == trackIndex) {
                            if (audioService.playbackState == AudioService.PlaybackState.Paused) {
                                AudioItem currentItem = playlist.getCurrentItem();
                                if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                                    stopTimeBlink();
                                }
                            }
                        }
                    }
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() > 0) {
                        int playerType = audioService.getPlayerType();
                        if (playerType == 2) {
                            String activityName = Podcast16827_Episode.this.getClass().getName();
                            // A service playlist is adopted only if it was created for this
                            // activity, matched by full class name or by its recorded name
                            // fragment; then its current index is loaded.
                            if (activityName.equals(servicePlaylist.className) ||
                                    activityName.contains(servicePlaylist.classNameFragment)) {
                                playlist = servicePlaylist;
                                loadTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears the reference so callers fall back to intents; the binding flag stays set
            // until onStop.
            audioServiceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

        // Takes the service from the binder, marks it bound, switches it to this screen's cache
        // file, and then shows the episode's cache status and restores its stored position.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            audioCacheBound = true;
            if (audioCacheService != null) {
                // Selects the cache file this screen uses; onStop saves to the same name.
                audioCacheService.switchCache("Podcast16827_cache.dat");
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        updateCacheStatus(audioItem.uri);
                        // The stored position is restored only when the service is not on this
                        // track, because for the playing track syncSeekBar shows the live position
                        // instead.
                        if (audioService == null) {
                            restoreSeekPosition(audioItem.uri);
                        } else {
                            boolean itemIsCurrent = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                if (audioService.currentTrackIndex == trackIndex) {
                                    itemIsCurrent = true;
                                }
                            }
                            if (!itemIsCurrent) {
                                restoreSeekPosition(audioItem.uri);
                            }
                        }
                    }
                    // Refreshes the download, cancel and delete items now that cache state is
                    // known.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioCacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Receives playback broadcasts and applies them only when they concern the episode on screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valmelio.indo.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.valmelio.indo.extra.STATE");
                int playerType = intent.getIntExtra("com.valmelio.indo.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.valmelio.indo.extra.CURRENT_ITEM");
                // The state applies only for player type 2, a playlist present, the playlist's
                // current index equal to this track, and the broadcast item matching that current
                // item; any other broadcast resets the bar and shows the play button.
                if (playerType == 2 &&
                        playlist != null &&
                        currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        currentItem.isSameAs(playlist.getCurrentItem())) {
                    // The state string from the extra is read as an AudioService.PlaybackState
                    // constant.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                    updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
                    // Playing resyncs the bar, which restarts the one-second progress updates, and
                    // shows the cache status, using PLAYING when the cache has no state.
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        syncSeekBar();
                        startTimeBlink();
                        CacheItem.CacheState status = resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING);
                        setStatusState(status);
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        stopTimeBlink();
                        setStatusState(CacheItem.CacheState.PAUSED);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startTimeBlink();
                        CacheItem.CacheState status = resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED);
                        setStatusState(status);
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        startTimeBlink();
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                if (audioItem.isDownloadable()) {
                                    if (audioCacheService == null || !audioCacheService.isDownloaded(audioItem.uri)) {
                                        String message = getString(R.string.buffering);
                                        setStatusMessage(message);
                                    }
                                }
                            }
                        }
                    }
                    // Going into Playing can change which track is current, so the go-to-current
                    // item is recomputed.
                    if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
                        updateGoToCurrentItem();
                    }
                } else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startTimeBlink();
                }

            } else if ("com.valmelio.indo.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions apply only to the file on screen; they move the bar and are stored in
                // the cache so the spot survives leaving the screen.
                String fileUri = intent.getStringExtra("com.valmelio.indo.extra.FILE");
                if (isCurrentFile(fileUri)) {
                    int seekPos = intent.getIntExtra("com.valmelio.indo.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPos));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileUri, seekPos);
                    }
                }
            } else if ("com.valmelio.indo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // now-playing text is not shown on this screen
            } else if ("com.valmelio.indo.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("com.valmelio.indo.extra.TRACK_INDEX", -1);
                // Track changes from the service reload the screen unless it already shows that
                // index, or the service plays another playlist or player type.
                if (newTrackIndex != trackIndex && isPlaylistActive() && audioService.getPlayerType() == 2) {
                    loadTrack(newTrackIndex);
                }
            } else if ("com.valmelio.indo.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the audio service is bound.
                if (audioService != null) {
                    setStatusState(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Receives cache events and applies those about this screen's cache file or the episode on
     * screen.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valmelio.indo.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.valmelio.indo.extra.FILENAME");
                // Only the load of this screen's cache file triggers a menu refresh.
                if (fileName != null && fileName.equals("Podcast16827_cache.dat")) {
                    updateMenuItems();
                }
            } else if ("com.valmelio.indo.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    updateMenuItems();
                }
            } else if ("com.valmelio.indo.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.valmelio.indo.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Download finished or file already cached: the progress bar is hidden and the
                // menu refreshed, then the AUTOPLAY extra decides whether to play or only mark the
                // episode downloaded.
                String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    if (downloadProgressBar == null) {
                        downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgressBar != null) {
                        downloadProgressBar.setVisibility(View.GONE);
                    }
                    updateMenuItems();
                    boolean autoPlay = intent.getBooleanExtra("com.valmelio.indo.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        // Autoplay sends PLAY for this track with player type 2, and binds the
                        // audio service if it is not bound yet.
                        Intent playIntent = new Intent("com.valmelio.indo.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        setStatusState(CacheItem.CacheState.PLAYING);
                        if (audioCacheService != null && playlist != null) {
                            int position;
                            if (isCurrentTrackPlaying()) {
                                position = audioService.getPosition();
                            } else {
                                position = -1;
                            }
                            // -1 stands for "no live position". With the audio service unbound or
                            // on another track only the status is stored; otherwise the service's
                            // current position is stored along with it.
                            if (position != -1) {
                                audioCacheService.setProgressStatus(fromUri, position, CacheItem.CacheState.PLAYING);
                            } else {
                                audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                            }
                        }
                        playIntent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
                        startAndBindService(playIntent);
                    } else {
                        setStatusState(CacheItem.CacheState.DOWNLOADED);
                        if (audioCacheService != null && playlist != null) {
                            int position;
                            if (isCurrentTrackPlaying()) {
                                position = audioService.getPosition();
                            } else {
                                position = -1;
                            }
                            if (position != -1) {
                                audioCacheService.setProgressStatus(fromUri, position, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.valmelio.indo.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    // Shows the deleted message at once, then after 4500 ms replaces it with the
                    // playback state if the service is playing or paused, or otherwise with the
                    // cache state.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusState(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusState(CacheItem.CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        CacheItem.CacheState cacheState = audioCacheService.getStatus(getCurrentFileUri());
                                        setStatusState(cacheState);
                                    }
                                } else if (audioCacheService != null) {
                                    CacheItem.CacheState cacheState = audioCacheService.getStatus(getCurrentFileUri());
                                    setStatusState(cacheState);
                                }
                                updateMenuItems();
                            }
                        }, 4500L);
                    }
                    // The toast confirms the deletion alongside the temporary status text.
                    Toast.makeText(Podcast16827_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.valmelio.indo.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    // A cancelled download shows CANCELLED and lets the menu offer download again.
                    setStatusState(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.valmelio.indo.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    // A non-empty error message is shown inside the error_message string;
                    // otherwise the generic ERROR label is used.
                    String errorMessage = intent.getStringExtra("com.valmelio.indo.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusState(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.valmelio.indo.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileUri = intent.getStringExtra("com.valmelio.indo.extra.FILE");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    String statusString = intent.getStringExtra("com.valmelio.indo.extra.STATUS");
                    if (statusString != null) {
                        // The status string is read as a CacheItem.CacheState constant and both
                        // the label and the menu follow it.
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);
                        setStatusState(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Receives raw downloader events for the episode on screen and drives the status text and
     * progress bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valmelio.indo.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    long progressBytes = intent.getLongExtra("com.valmelio.indo.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.valmelio.indo.extra.TOTAL_BYTES", 0);
                    // A total of 0 or less means the size is unknown: only the downloaded amount
                    // is shown and the progress bar is left as is.
                    if (totalBytes > 0) {
                        String formatting = context.getString(R.string.downloading_x_of_y_bytesize);
                        String message = TimeFormatter.formatProgress(context, progressBytes, totalBytes, formatting);
                        setStatusMessage(message);
                        // Both byte counts pass through scaleBytes before reaching the
                        // int-valued ProgressBar, so its max and progress share one unit. The bar
                        // hides once progress reaches the total.
                        int progressK = TimeFormatter.scaleBytes(progressBytes);
                        int totalK = TimeFormatter.scaleBytes(totalBytes);
                        if (downloadProgressBar == null) {
                            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgressBar != null) {
                            downloadProgressBar.setMax(totalK);
                            downloadProgressBar.setProgress(progressK);
                            downloadProgressBar.setVisibility(progressK < totalK ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String formatting = context.getString(R.string.downloading_x_bytesize);
                        String message = TimeFormatter.formatProgress(context, progressBytes, formatting);
                        setStatusMessage(message);
                    }
                    updateMenuItems();
                }
            } else if ("com.valmelio.indo.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Cancelling hides the progress bar and shows CANCELLED.
                String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    setStatusState(CacheItem.CacheState.CANCELLED);
                    if (downloadProgressBar == null) {
                        downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgressBar != null) {
                        downloadProgressBar.setVisibility(View.GONE);
                    }
                    updateMenuItems();
                }
            } else if ("com.valmelio.indo.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    // Same message choice as the cache error, plus hiding the progress bar.
                    String errorMessage = intent.getStringExtra("com.valmelio.indo.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusState(CacheItem.CacheState.ERROR);
                    }
                    if (downloadProgressBar == null) {
                        downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgressBar != null) {
                        downloadProgressBar.setVisibility(View.GONE);
                    }
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Does nothing while the cache service is unbound.
     */
    private void updateCacheStatus(String file) {
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(file);
            setStatusState(status);
        }
    }

    /**
     * An index with no item leaves everything unchanged, including trackIndex. Otherwise it fills
     * title, position, date and description, sets the duration and seek bar range, restores the
     * stored position, updates the menus, and finally overrides the status from the service's
     * playback state when the service is bound.
     */
    private void loadTrack(int index) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                trackIndex = index;

                String title = audioItem.title;
                String trackInfo = "";
                String description = audioItem.description;
                String dateString = "";
                // A parseable date becomes relative text with a one-minute minimum resolution; an
                // unparseable one is shown as the raw string; an empty one hides the date view.
                if (audioItem.pubDate != null && audioItem.pubDate.length() > 0) {
                    Date date = DateParser.parse(audioItem.pubDate);
                    Date currentTime = new Date();
                    if (date != null) {
                        dateString = DateUtils.getRelativeTimeSpanString(date.getTime(),
                                currentTime.getTime(),
                                60000, 65536 | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                    } else {
                        dateString = audioItem.pubDate;
                    }
                }
                TextView titleTextView = (TextView) findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(title);
                }


                TextView trackTextView = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Shown one-based: index 0 in a playlist of 12 displays the values 1 and 12.
                    trackInfo = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
                    if (trackTextView != null) {
                        trackTextView.setText(trackInfo);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }

                TextView dateTextView = (TextView) findViewById(R.id.date_text);
                if (dateString != null && dateString.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(dateString);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }

                TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
                if (descriptionTextView != null) {
                    // A null description shows the no_description text instead.
                    if (description != null) {
                        descriptionTextView.setText(description);
                    } else {
                        descriptionTextView.setText(getString(R.string.no_description));
                    }
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistName = (TextView) findViewById(R.id.artist_text);
                String artistNameString = "";
                if (artistNameString != null && artistNameString.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistName != null) {
                        artistName.setText(artistNameString);
                        artistName.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistName != null) {
                        artistName.setVisibility(View.GONE);
                    }
                }

                updateCacheStatus(audioItem.uri);
                // The item duration is multiplied by 1000 for the bar maximum, so a duration of 90
                // gives 90000, the same scale as the millisecond duration syncSeekBar takes from
                // the service. A duration of 0 or less leaves the total time and range unchanged.
                if (audioItem.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatDuration(audioItem.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }
                // Runs after the range is set so a stored position is not clipped by an older
                // maximum.
                restoreSeekPosition(audioItem.uri);

                updateGoToCurrentItem();
                updateMenuItems();

                // The playback state applies without checking that the service is on this track.
                if (audioService != null) {
                    updatePlayPauseButtons(audioService.isPlaying());
                    AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        syncSeekBar();
                        startTimeBlink();
                        CacheItem.CacheState status = resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING);
                        setStatusState(status);
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        stopTimeBlink();
                        setStatusState(CacheItem.CacheState.PAUSED);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startTimeBlink();
                        CacheItem.CacheState status = resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED);
                        setStatusState(status);
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        startTimeBlink();
                        if (playlist != null) {
                            AudioItem file = playlist.getItem(trackIndex);
                            if (file != null) {
                                if (file.isDownloadable()) {
                                    if (audioCacheService == null || !audioCacheService.isDownloaded(file.uri)) {
                                        String message = getString(R.string.buffering);
                                        setStatusMessage(message);
                                    }
                                }
                            }
                        }
                    }
                }
                String activityTitle = getActivityTitleForAnalytics();
                String activityType = "Podcast (" + ActivityIds.getName(this, themeId) + ")";
            }
        }
    }

    /**
     * True only when the service is bound and holds the same playlist as this screen, whatever
     * track it is on.
     */
    private boolean isPlaylistActive() {
        boolean active = false;
        if (audioService != null && playlist != null) {
            active = this.playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return active;
    }

    /**
     * Prefers the cache's state for the file and uses the fallback only when the cache is unbound
     * or reports NONE; for example a DOWNLOADED file keeps DOWNLOADED while playing, and an
     * uncached one shows PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String fileUri, CacheItem.CacheState fallback) {
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            state = audioCacheService.getStatus(fileUri);
        }
        if (state == CacheItem.CacheState.NONE) {
            state = fallback;
        }
        return state;
    }

    /**
     * Visible only when this playlist is the service's and its current index is not the track on
     * screen; the menu is rebuilt only if visibility changed.
     */
    private void updateGoToCurrentItem() {
        boolean oldVisibility = false;
        if (goToCurrentTrackItem != null) {
            oldVisibility = goToCurrentTrackItem.isVisible();
            boolean visible = false;
            if (audioService != null && this.trackIndex != -1 && isPlaylistActive()) {
                if (playlist != null) {
                    boolean current = playlist.getCurrentIndex() == trackIndex;
                    visible = !current;
                }
            }
            if (oldVisibility != visible) {
                goToCurrentTrackItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes download, cancel and delete visibility, hiding all three when the cache or
     * playlist is missing, and rebuilds the menu only if at least one item changed.
     */
    private void updateMenuItems() {
        boolean supportInvalidateOptionsMenu = false;
        if (audioCacheService != null && playlist != null) {
            String fileUri = getCurrentFileUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean downloadable = false;
            if (audioItem != null) {
                downloadable = audioItem.isDownloadable() && !audioCacheService.isDownloaded(fileUri);
            }
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean newVisible = downloadable && isDownloadable(fileUri);
                if (visible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    supportInvalidateOptionsMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // Cancel here follows only the DOWNLOADING state, while the context menu and
                // onPrepareOptionsMenu also accept QUEUED.
                boolean newVisible = downloadable && (audioCacheService != null && audioCacheService.getStatus(fileUri) == CacheItem.CacheState.DOWNLOADING);
                if (visible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    supportInvalidateOptionsMenu = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean newVisible = audioItem != null && audioItem.isDownloadable() && audioCacheService.isDownloaded(getCurrentFileUri());
                if (visible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    supportInvalidateOptionsMenu = true;
                }
            }
        } else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    supportInvalidateOptionsMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    supportInvalidateOptionsMenu = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    supportInvalidateOptionsMenu = true;
                }
            }
        }

        if (supportInvalidateOptionsMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * False while the cache is unbound; otherwise true for any state outside queued, downloading,
     * downloaded and playing.
     */
    private boolean isDownloadable(String file) {
        boolean isDownloadable = false;
        if (audioCacheService != null) {
            CacheItem.CacheState cacheState = audioCacheService.getStatus(file);
            isDownloadable =
                    cacheState != CacheItem.CacheState.QUEUED &&
                            cacheState != CacheItem.CacheState.DOWNLOADING &&
                            cacheState != CacheItem.CacheState.DOWNLOADED &&
                            cacheState != CacheItem.CacheState.PLAYING;
        }
        return isDownloadable;
    }

    /**
     * True for queued or downloading files, and false while the cache is unbound.
     */
    private boolean isDownloading(String file) {
        boolean isDownloading = false;
        if (audioCacheService != null) {
            CacheItem.CacheState cacheState = audioCacheService.getStatus(file);
            isDownloading =
                    cacheState == CacheItem.CacheState.QUEUED ||
                            cacheState == CacheItem.CacheState.DOWNLOADING;
        }
        return isDownloading;
    }

    /**
     * Does nothing for an invalid index. A bound service first receives this playlist with player
     * type 2 and cache status updates on. Local or asset items play directly; remote downloadable
     * items need the cache and then play from cache, stream, or start a download depending on
     * cache state and the mode.
     */
    private void playTrack(PlaybackMode playbackMode) {
        if (playlist != null) {
            if (playlist.isValidIndex(this.trackIndex)) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUpdateCacheStatus(true);
                }

                AudioItem audioItem = playlist.getItem(this.trackIndex);
                if (audioItem != null) {
                    // Local files and assets skip the cache entirely and play from the seek bar's
                    // position.
                    if (!audioItem.isLocal() && !audioItem.isAsset()) {
                        if (!audioItem.source.isLive() && audioItem.isDownloadable()) {
                            if (audioCacheService != null) {
                                // A cached file plays from the current bar position; that position
                                // is stored first so the cache and the service agree.
                                if (audioCacheService.isDownloaded(audioItem.uri)) {
                                    Intent playIntent = new Intent("com.valmelio.indo.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                    playIntent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", trackIndex);
                                    playIntent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
                                    int seekTo = getSeekPosition();
                                    playIntent.putExtra("com.valmelio.indo.extra.SEEK_TO", seekTo);
                                    audioCacheService.setProgress(audioItem.uri, seekTo);
                                    // The label is STREAMING if the service is already streaming
                                    // this file, else PLAYING.
                                    if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                        setStatusState(CacheItem.CacheState.STREAMING);
                                    } else {
                                        setStatusState(CacheItem.CacheState.PLAYING);
                                    }
                                    startAndBindService(playIntent);
                                } else {
                                    // In STREAM mode the uncached episode plays over the network,
                                    // labelled PLAYING only if the service reports playing this
                                    // file from cache.
                                    if (playbackMode == PlaybackMode.STREAM) {
                                        Intent playIntent = new Intent("com.valmelio.indo.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                        playIntent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", trackIndex);
                                        playIntent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
                                        int seekTo = getSeekPosition();
                                        playIntent.putExtra("com.valmelio.indo.extra.SEEK_TO", seekTo);
                                        audioCacheService.setProgress(audioItem.uri, seekTo);
                                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
                                            setStatusState(CacheItem.CacheState.PLAYING);
                                        } else {
                                            setStatusState(CacheItem.CacheState.STREAMING);
                                        }
                                        startAndBindService(playIntent);
                                    } else if (isDownloadable(audioItem.uri)) {
                                        String fromUri = audioItem.uri;
                                        if (fromUri != null && fromUri.length() > 0) {
                                            if (StorageUtils.isExternalStorageAvailable()) {
                                                audioCacheService.setProgress(audioItem.uri, getSeekPosition());
                                                // A false result means the cache refused to start
                                                // the download, which is reported with a toast.
                                                boolean downloadStarted = audioCacheService.downloadItem(fromUri, false, true);
                                                if (!downloadStarted) {
                                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                                }
                                            } else {
                                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        Intent playIntent = new Intent("com.valmelio.indo.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekPosition();
                        playIntent.putExtra("com.valmelio.indo.extra.SEEK_TO", seekTo);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(audioItem.uri, seekTo);
                        }
                        setStatusState(CacheItem.CacheState.PLAYING);
                        startAndBindService(playIntent);
                    }
                }
            }
        }
    }

    /**
     * True only when the bound service holds this playlist and its current index is the track on
     * screen.
     */
    private boolean isCurrentTrackPlaying() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            isPlaying = this.playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
        }
        return isPlaying;
    }

    /**
     * Null or empty input never matches, even though getCurrentFileUri returns an empty string
     * when no item is loaded.
     */
    private boolean isCurrentFile(String fileUri) {
        boolean isCurrentFile = false;
        if (fileUri != null && fileUri.length() > 0) {
            isCurrentFile = fileUri.equals(getCurrentFileUri());
        }
        return isCurrentFile;
    }

    /**
     * The cache is marked PAUSED before the PAUSE intent goes out, so the status is already set
     * when the service's state broadcast arrives.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist())
                    && audioService.currentTrackIndex == trackIndex);
            if (isCurrent) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
                }
                Intent pauseIntent = new Intent("com.valmelio.indo.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(pauseIntent);
            }
        }
    }

    /**
     * Resets the bar and the current time without touching the service position or the stored
     * progress.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Always looks the bar up again, then shows the live position for the service's current track
     * or the stored cache position for any other, installs the drag listener and sets the
     * play/pause buttons. It does nothing while the audio service is unbound.
     */
    private void syncSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isCurrent = (playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && audioService.currentTrackIndex == trackIndex);
            // Only a prepared player on this track gives a meaningful duration and position.
            if (audioService.isPrepared() && isCurrent) {
                seekBar.setMax(audioService.getDuration());
                int seekPos = audioService.getPosition();
                if (seekPos > 0) {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int totalTimeMs = audioService.getDuration();
                if (totalTimeMs > 0) {
                    setTotalTimeText(TimeFormatter.formatTime(totalTimeMs));
                } else {
                    setTotalTimeText("0:00");
                }
                // Starts the one-second progress loop only while playing; progressRunnable keeps
                // posting itself until playback stops.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                // Not the service's track: the stored progress is shown, or 0 if none; with the
                // cache unbound only the bar is reset.
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && audioItem != null) {
                    int position = audioCacheService.getProgress(audioItem.uri);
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
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar arg0) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar arg0) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                    // Only drags by the user are handled, so setProgress calls from code do not
                    // loop back into seeks.
                    if (fromUser && audioService != null) {
                        boolean isCurrent = (playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.currentTrackIndex == trackIndex);
                        // The service is sought only for its own track; for other episodes the new
                        // spot is just stored in the cache for the next play.
                        if (isCurrent) {
                            audioService.seekTo(position);
                        }
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFileUri(), position);
                        }
                    }
                }
            });
            // The pause button shows only when the service is playing this same track.
            updatePlayPauseButtons(audioService.isPlaying() && isCurrent);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(totalTime);
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(currentTime);
        }
    }

    /**
     * STOPPED and READY clear the status line; any other state shows its label.
     */
    private void setStatusState(CacheItem.CacheState cacheState) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (cacheState == CacheItem.CacheState.STOPPED ||
                    cacheState == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(cacheState.getLabel(Podcast16827_Episode.this));
            }
        }
    }

    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Returns 0 when the seek bar is missing, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        int seekPos = 0;
        if (getSeekBar() != null) {
            seekPos = seekBar.getProgress();
        }
        return seekPos;
    }

    /**
     * Returns the URI of the item at trackIndex, or an empty string when there is no playlist or
     * item.
     */
    private String getCurrentFileUri() {
        String fileUri = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                fileUri = item.uri;
            }
        }
        return fileUri;
    }

    /**
     * Only positions above 0 are applied, so a new episode keeps the bar where it is.
     */
    private void restoreSeekPosition(String fileUri) {
        if (audioCacheService != null) {
            int seekPos = audioCacheService.getProgress(fileUri);
            if (seekPos > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPos));
                }
            }
        }
    }

    /**
     * Starting before binding keeps the service running after this screen unbinds in onStop; when
     * already bound only the bar is resynced.
     */
    private void startAndBindService(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            audioServiceBinding = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            syncSeekBar();
        }
    }

    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Each run refreshes the bar from the service while it is playing or paused and this track is
     * current, and reposts itself after 1000 ms only while playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean isCurrent = (playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist())
                            && audioService.currentTrackIndex == trackIndex);
                    if (isCurrent) {
                        int seekPos = audioService.getPosition();
                        if (seekPos > 0) {
                            seekBar.setProgress(seekPos);
                            setCurrentTimeText(TimeFormatter.formatTime(seekPos));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchColorLight) {
        // -1 means no swatch, so the backgrounds keep their layout colors; the light color is
        // still passed on and, at -1, leads to the theme color.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeHeaderLayout = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeaderLayout != null) {
                episodeHeaderLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(swatchColorLight);
    }

    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Plays using the default mode from preferences.
            playTrack(playerMode);
            getActivityTitleForAnalytics();
        }
    }

    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Shows exactly one of the play and pause buttons and points buttonsView's click at the
     * matching listener, so a tap on the whole area pauses while playing and plays otherwise.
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
            View.OnClickListener listener;
            if (isPlaying) {
                listener = pauseClickListener;
            } else {
                listener = playClickListener;
            }
            buttonsView.setOnClickListener(listener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Starts the blink timer, which flashes the current time; it is called when playback is
     * paused.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Stops the blink timer and leaves the current time visible; it is called when playback is
     * playing, stopped or preparing. Nothing happens until the current-time view has been looked
     * up.
     */
    private void startTimeBlink() {
        if (timeBlinker != null && timeCurrentText != null) {
            timeBlinker.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick alternates the current-time text between visible and invisible by flipping
     * timeVisible.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentText != null) {
                if (timeVisible) {
                    timeCurrentText.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentText.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });
}
