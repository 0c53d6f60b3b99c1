/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services. The playlist comes from Podcast16835_PlaylistManager, and loadTrack
 * renders the track chosen by index. Play, pause, stop, rewind, download, cancel and delete go to
 * the bound AudioService and AudioCacheService directly, or, while a service is not bound, go out
 * as action intents through startService. Three broadcast receivers, registered in onStart and
 * removed in onStop, feed playback, cache and download events back into the status text, seek bar,
 * play/pause buttons and menu visibility. Most updates first check that the service's playlist and
 * current index match this screen's playlist and trackIndex, so events for other tracks leave the
 * screen alone.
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

public class Podcast16835_Episode extends AndromoActivity {

    /**
     * Static, so every instance in the process shares it. When false, onPrepareOptionsMenu hides
     * the download, cancel and delete options, and onCreateContextMenu leaves out its two download
     * entries.
     */
    private static boolean downloadEnabled = true;
    /**
     * These views are looked up lazily by the setters, getSeekBar and the receivers. onStop clears
     * statusText and seekBar, so both are found again on next use.
     */
    private TextView statusText, timeCurrentText, timeTotalText;
    /**
     * Looked up on first use by the download receivers. Hidden once a download finishes, is
     * cancelled or fails for the displayed file.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;
    private View buttonsView;
    /**
     * Captured in onCreateOptionsMenu and null until the options menu is first built, which is why
     * every user checks them before touching visibility.
     */
    private MenuItem downloadItem, cancelDownloadItem, deleteItem, gotoTrackItem;
    /**
     * Filled once from ActivityIds in onCreate while still -1. It is read only to build the
     * analytics label at the end of loadTrack.
     */
    int sourceId = -1;
    /**
     * trackIndex stays -1 until loadTrack accepts an index. It is the key for matching this screen
     * against the service's current track, and it is saved under "Track". toolbarTextColor holds a
     * fixed default until applyTextColor resolves or receives a colour.
     */
    private int trackIndex = -1, toolbarTextColor = 0xDFFFFFFF, toolbarSwatchColor;
    /**
     * Taken from the playlist manager or adopted from the bound AudioService. Null until onStart
     * or a service connection supplies one, and every user checks for that.
     */
    private Playlist playlist;
    /**
     * blinkVisible flips on each blink tick. Each service has a pair of flags: one says the
     * connection arrived, the other says bindService was already called, so onStart never issues a
     * second bind while one is pending.
     */
    private boolean blinkVisible, audioBound, audioBindRequested, cacheServiceBound, cacheServiceBinding;
    /**
     * One checker is shared by all instances and queried in isParentReachable.
     */
    private static AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();
    private boolean showShareAction = true;
    /**
     * onStart overwrites this from PodcastPreferences every time the screen starts, so the initial
     * STREAM value only holds until then.
     */
    private PlaybackMode playMode = PlaybackMode.STREAM;

    /**
     * Both references are set by the ServiceConnection callbacks and set to null in onStop and
     * onServiceDisconnected. Any method may therefore see them null and must check first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Created on the thread that builds the activity. Used only to post the delayed status restore
     * after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    /**
     * One listener instance for each action, so updatePlayPauseButtons can swap the container's
     * click target without allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast16835_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isParentReachable() {
        // Delegates to the static checker, passing this activity and the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handles the IDs that onCreateContextMenu adds through addMenuItem. Any other ID goes to
        // the base class.
        switch (item.getItemId()) {
            // ID 11 carries the download-and-play label. It downloads with autoplay set, so
            // AudioCacheServiceReceiver starts playback when DOWNLOADED or ALREADY_IN_CACHE
            // arrives for this URI.
            case 11: {
                if (audioCacheService != null)
                    audioCacheService.downloadItem(getCurrentFileUri(), false, true);
                else {
                    // With no bound cache service, the same request goes out as a DOWNLOAD action
                    // intent, which also starts the service. The FROM_URI and AUTOPLAY extras
                    // carry what the direct call would pass.
                    Intent downloadIntent = new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                    downloadIntent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentFileUri());
                    downloadIntent.putExtra("com.valmelio.indo.extra.AUTOPLAY", true);

                    startService(downloadIntent);
                }

                getActivityTitleForAnalytics();

                return true;
            }

            // ID 12 downloads without autoplay, so the cache receiver only records the track as
            // DOWNLOADED when the file arrives.
            case 12: {
                if (audioCacheService != null)
                    audioCacheService.downloadItem(getCurrentFileUri(), false, false);
                else {
                    Intent downloadIntent = new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                    downloadIntent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentFileUri());
                    downloadIntent.putExtra("com.valmelio.indo.extra.AUTOPLAY", false);

                    startService(downloadIntent);
                }

                return true;
            }

            // ID 13 can cancel only through a bound cache service. Without one, the tap changes
            // nothing but is still reported as handled.
            case 13:
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFileUri());

                return true;

            // ID 14 forces streaming whatever the preferred playMode is, for tracks not yet
            // cached.
            case 14:
                playWithMode(PlaybackMode.STREAM);
                getActivityTitleForAnalytics();

                return true;

            // ID 15 uses the preference-driven playMode. For an uncached downloadable track
            // outside STREAM mode, playWithMode starts a download instead of playing at once.
            case 15:
                playWithMode(playMode);
                getActivityTitleForAnalytics();

                return true;

            // ID 16 pauses only when the service is on this screen's track. pausePlayback repeats
            // that check before sending PAUSE.
            case 16:
                if (isCurrentTrackPlaying())
                    pausePlayback();

                return true;

            // ID 17 sends STOP only when the bound service holds this playlist, so a different
            // playlist the service is busy with is never stopped from here.
            case 17:
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.valmelio.indo.audio.action.STOP", null, getApplicationContext(), AudioService.class);

                    startService(stopIntent);
                }

                return true;

            // ID 18 seeks the service to zero and clears the stored progress of
            // playlist.getCurrentItem(), which can differ from the on-screen item at trackIndex.
            case 18:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem trackItem = playlist.getCurrentItem();

                        if (trackItem != null)
                            audioCacheService.setProgress(trackItem.uri, 0);
                    }

                    // The on-screen bar is zeroed only when it shows the track the service is on.
                    // Otherwise it keeps that track's own saved position.
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                return true;

            // ID 19 deletes the cached file. The DELETED broadcast that follows drives the status
            // message, the toast and the menu refresh.
            case 19: {
                if (audioCacheService != null)
                    audioCacheService.deleteItem(getCurrentFileUri());
                else {
                    Intent deleteIntent = new Intent("com.valmelio.indo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                    deleteIntent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentFileUri());

                    startService(deleteIntent);
                }

                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast16835_activity_title);

        // Each button is looked up once and registered for the context menu, so a long press on
        // play, pause or their container opens the menu built in onCreateContextMenu.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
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

        // sourceId keeps any value it already has. It is looked up only while still -1.
        if (sourceId == -1) sourceId = ActivityIds.getId(this, "com.valmelio.indo.Podcast16835");

        // Restores the index written by onSaveInstanceState. The track is drawn in onStart, once
        // the playlist has been fetched and trackIndex is no longer -1.
        if (savedInstanceState != null) {

            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1)
                loadTrack(trackIndex);
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();

            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast16835_PlaylistManager.getPlaylist();

                loadTrack(index);
            }
        }

        // A banner ad is loaded into the content ad layout whether or not a track is shown.
        LinearLayout layout = findViewById(R.id.contentAdLayout);

        AdLoader.loadBannerAd(this, layout);

        // While this screen is in front, the hardware volume keys adjust the music stream rather
        // than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passing -1 makes applyTextColor derive the colour from the toolbar theme.
        // onToolbarSwatchReady later replaces it with the swatch's text colour.
        applyTextColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The header title is always set. Entries are added only once the cache service is bound
        // and a playlist exists.
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCacheService != null && playlist != null) {
                AudioItem trackItem = playlist.getItem(trackIndex);

                // Tracks that are not downloadable, are already cached, or have no item at
                // trackIndex get the plain playback entries. Every other track gets the
                // download-oriented set in the else branch.
                if (trackItem == null || !trackItem.isDownloadable() || audioCacheService.isDownloaded(getCurrentFileUri())) {
                    if (audioService != null) {
                        // Play is offered unless this exact track is playing. Pause appears only
                        // while it plays, and Stop while it is playing or paused.
                        if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }

                        if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }

                        if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    } else {
                        if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                    }
                }
                else {
                    // The download pair appears only when the feature is on and canDownload
                    // reports a state other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
                    if (downloadEnabled && canDownload(getCurrentFileUri())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }

                    // isDownloadPending is true only for QUEUED or DOWNLOADING, exactly the states
                    // canDownload rejects. The download pair and Cancel therefore never appear
                    // together.
                    if (isDownloadPending(getCurrentFileUri())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState status;

                    if (audioCacheService != null) {
                        status = audioCacheService.getStatus(getCurrentFileUri());

                        // Stream is offered only for states where the item is not already
                        // streaming, downloading, downloaded, playing or paused, for example NONE,
                        // QUEUED, CANCELLED or ERROR.
                        if ((status != CacheItem.CacheState.STREAMING) &&
                                (status != CacheItem.CacheState.DOWNLOADING) &&
                                (status != CacheItem.CacheState.DOWNLOADED) &&
                                (status != CacheItem.CacheState.PLAYING) &&
                                (status != CacheItem.CacheState.PAUSED))
                            addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }

                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }

                // Rewind depends only on the seek bar showing a position above zero. That includes
                // a saved position restored for a track that is not playing.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }

                // Delete is added for any cached file, whichever branch above ran.
                if (audioCacheService.isDownloaded(getCurrentFileUri())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // References to the four toggled items are kept, so that onPrepareOptionsMenu and
        // updateMenuItems can change their visibility later without searching the menu.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing enabled, the share item is pinned to the toolbar with a fixed icon.
        // Otherwise it is removed, so R.id.share never reaches onOptionsItemSelected.
        if (showShareAction) {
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

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Reuses this instance for a new episode. The intent replaces getIntent() so later onStart
        // calls read its TRACK_INDEX, and the playlist is refreshed from the manager when the
        // manager returns one. A valid index loads at once; a missing index (-1) keeps the current
        // track on screen.
        if (intent != null) {
            setIntent(intent);

            Playlist p = Podcast16835_PlaylistManager.getPlaylist();

            if (p != null)
                this.playlist = p;

            // This local shadows the trackIndex field. loadTrack updates the field only if the
            // playlist has an item at this index.
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

            if (trackIndex != -1)
                loadTrack(trackIndex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Stop, rewind, download, cancel and delete behave exactly like context IDs 17, 18, 12, 13
        // and 19. Preferences, share and goto exist only here.
        switch (item.getItemId()) {
            case R.id.preferences:
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);

                startActivity(preferencesIntent);

                return true;

            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.valmelio.indo.audio.action.STOP", null, getApplicationContext(), AudioService.class);

                    startService(intent);
                }

                return true;

            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem trackItem = playlist.getCurrentItem();

                        if (trackItem != null)
                            audioCacheService.setProgress(trackItem.uri, 0);
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                return true;

            case R.id.download:
                if (audioCacheService != null)
                    audioCacheService.downloadItem(getCurrentFileUri(), false, false);
                else {
                    Intent downloadIntent = new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                    downloadIntent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentFileUri());
                    downloadIntent.putExtra("com.valmelio.indo.extra.AUTOPLAY", false);

                    startService(downloadIntent);
                }

                return true;

            case R.id.cancel_download:
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFileUri());

                return true;

            case R.id.delete:
                if (audioCacheService != null)
                    audioCacheService.deleteItem(getCurrentFileUri());
                else {
                    Intent deleteIntent = new Intent("com.valmelio.indo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                    deleteIntent.putExtra("com.valmelio.indo.extra.FROM_URI", getCurrentFileUri());

                    startService(deleteIntent);
                }

                return true;

            // Builds "title (artist, album, date) uri" from the track at trackIndex, dropping
            // empty parts. Artist "A", no album and a parseable date give "T (A, date) uri". With
            // only a date, the date follows "(" without a comma. An unparseable date is left out,
            // but the parentheses it opened remain.
            case R.id.share: {
                String titleText   = getTitle().toString();
                String shareText   = "";

                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);

                    if (currentItem != null) {
                        String itemTitle = currentItem.title;
                        String itemArtist = currentItem.artist;
                        String itemAlbum = currentItem.album;
                        String itemDate = currentItem.pubDate;
                        boolean showArtist = false;
                        boolean showAlbum = false;
                        boolean showDate = false;

                        if (itemArtist != null && itemArtist.length() > 0)
                            showArtist = true;

                        if (itemAlbum != null && itemAlbum.length() > 0)
                            showAlbum = true;

                        if (itemDate != null && itemDate.length() > 0)
                            showDate = true;

                        if (showArtist || showAlbum || showDate) {
                            itemTitle += " (";

                            if (showArtist) {
                                itemTitle += itemArtist;

                                if (showAlbum)
                                    itemTitle += ", " + itemAlbum;

                                if (showDate) {
                                    // DateParser may return null. The date is then skipped rather
                                    // than shown raw, unlike loadTrack, which shows an unparseable
                                    // pubDate verbatim.
                                    Date date = DateParser.parse(itemDate);

                                    if (date != null)
                                        itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            else if (showAlbum) {
                                itemTitle += itemAlbum;

                                if (showDate) {
                                    Date date = DateParser.parse(itemDate);

                                    if (date != null)
                                        itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            else if (showDate) {
                                Date date = DateParser.parse(itemDate);

                                if (date != null)
                                    itemTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }

                            itemTitle += ")";
                        }

                        // The track URI always ends the text, after a single space, whatever
                        // metadata came before it.
                        itemTitle += " ";
                        itemTitle += currentItem.uri;

                        shareText = itemTitle;
                    }
                }
                else {
                    // The activity title is shared only when there is no playlist. With a playlist
                    // but no item at trackIndex, the shared text stays empty.
                    shareText = titleText;
                }

                // Plain-text ACTION_SEND. The built text is wrapped in the listening_to string
                // resource as its format argument.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));

                startActivity(shareIntent);

                return true;
            }

            case R.id.goto_current_track:
                // Moves the screen to the playlist's current index. A toast appears when the
                // playlist has no current track (-1) or there is no playlist.
                if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();

                    if (trackIndex != -1)
                        loadTrack(trackIndex);
                    else
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Enable or disable the Goto Current Track menu item
        if (gotoTrackItem != null) {
            // Goto is shown only when the service holds this playlist, the playlist has a current
            // index, and that index is not the one already displayed.
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int playlistTrackIndex = playlist.getCurrentIndex();

                gotoTrackItem.setVisible(isCurrentPlaylist && playlistTrackIndex != -1 && playlistTrackIndex != trackIndex);
            }
            else
                gotoTrackItem.setVisible(false);
        }

        // Enable or disable the Download, Cancel Download, and Delete menu items
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            // isDownloadable here means downloadable and not yet cached. Download also needs
            // canDownload, Cancel needs a QUEUED or DOWNLOADING state, and Delete needs the file
            // to be cached.
            String currentFileUri = getCurrentFileUri();
            AudioItem trackItem = playlist.getItem(trackIndex);
            boolean isDownloadable = trackItem != null && trackItem.isDownloadable() && !audioCacheService.isDownloaded(currentFileUri);

            if (downloadItem != null)
                downloadItem.setVisible(isDownloadable && canDownload(currentFileUri));

            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(isDownloadable && isDownloadPending(currentFileUri));

            if (deleteItem != null)
                deleteItem.setVisible(trackItem != null && trackItem.isDownloadable() && audioCacheService.isDownloaded(getCurrentFileUri()));
        }
        else {
            // With downloads disabled, no bound cache service or no playlist, all three cache
            // items are hidden.
            if (downloadItem != null)
                downloadItem.setVisible(false);

            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);

            if (deleteItem != null)
                deleteItem.setVisible(false);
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
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only the track index is saved. onCreate reads it back under the same "Track" key, and
        // the rest of the state is rebuilt from the playlist and the services.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onStart() {
        // Binding is asynchronous. The track is first drawn from the playlist alone, and the two
        // connection callbacks later add cache status, saved progress and the live playback
        // position.
        super.onStart();

        // Fetch the current playlist if none is set yet
        if (playlist == null) {
            // The manager may still return null. The screen then stays empty until a service
            // connection adopts the service's playlist.
            playlist = Podcast16835_PlaylistManager.getPlaylist();

            playlist = Podcast16835_PlaylistManager.getPlaylist();
        }

        // A restored or previously loaded index wins over the intent. TRACK_INDEX is read only
        // while trackIndex is still -1.
        if (playlist != null) {
            if (trackIndex != -1)
                loadTrack(trackIndex);
            else {
                Intent intent = getIntent();

                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);

                    if (index != -1)
                        loadTrack(index);
                }
            }
        }

        // Re-read at every start, so a change made in PodcastPreferences takes effect on return.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the AudioService, if necessary
        if (!audioBound && !audioBindRequested) {
            // The flag is set before bindService so a repeated onStart cannot bind twice. The
            // START intent carries player type 2, the value the receivers and connection callbacks
            // compare against.
            audioBindRequested = true;

            Intent intent = new Intent("com.valmelio.indo.audio.action.START", null, getApplicationContext(), AudioService.class);

            intent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceBinding) {
            // Same guard for the cache service. The connection callback selects the episode cache
            // file once bound.
            cacheServiceBinding = true;

            Intent intent = new Intent("com.valmelio.indo.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

            bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when null, and onStop sets it back to null after
        // unregistering. Every start/stop cycle therefore registers each receiver once.
        if (audioServiceReceiver == null) {
            // Playback events from AudioService: state, now-playing text, position, track change
            // and error. The NOW_PLAYING_TEXT_CHANGED action is registered but has no branch in
            // AudioServiceReceiver.
            IntentFilter audioServiceFilter = new IntentFilter("com.valmelio.indo.broadcast.STATE_CHANGED");

            audioServiceFilter.addAction("com.valmelio.indo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.valmelio.indo.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.valmelio.indo.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.valmelio.indo.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, audioServiceFilter);
        }

        if (fileDownloaderReceiver == null) {
            // Raw downloader events: progress, cancel and error. The DOWNLOADED action registered
            // here has no branch in FileDownloaderReceiver, so completion is handled by the cache
            // receiver instead.
            IntentFilter fileDownloaderFilter = new IntentFilter("com.valmelio.indo.FileDownloader.broadcast.DOWNLOADED");

            fileDownloaderFilter.addAction("com.valmelio.indo.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("com.valmelio.indo.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("com.valmelio.indo.FileDownloader.broadcast.ERROR");
            fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null)
                registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
        }

        if (audioCacheServiceReceiver == null) {
            // Cache-level events. Every branch of AudioCacheServiceReceiver except LOADED filters
            // on the currently displayed URI.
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

            if (audioCacheServiceReceiver != null)
                registerReceiver(audioCacheServiceReceiver, audioCacheServiceFilter);
        }

        // Does nothing while audioService is null. audioServiceConnection calls it again once the
        // binding delivers the service.
        syncPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Persists the cache to Podcast16835_cache.dat, the file switchCache selects on connect,
        // before the binding is dropped. Without a binding, a SAVE_CACHE intent asks the service
        // to do it.
        if (audioCacheService != null)
            audioCacheService.saveCache("Podcast16835_cache.dat");
        else {
            Intent saveIntent = new Intent("com.valmelio.indo.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);

            saveIntent.putExtra("com.valmelio.indo.extra.FILENAME", "Podcast16835_cache.dat");
            startService(saveIntent);
        }

        // Tear down the service connections
        if (audioBound) {
            unbindService(audioServiceConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheServiceBound) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }

        // Receivers are unregistered here rather than in onDestroy, so no broadcast reaches this
        // screen while it is stopped.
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

        // Clearing seekBar also ends the progressRunnable loop, which checks it for null before
        // reposting. The views are found again on next use.
        statusText = null;
        seekBar = null;
    }

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A swatch of -1 leaves the controls and header backgrounds with their layout colours. The
		// text colour is still applied, and a text colour of -1 falls back to the theme.
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;

                LinearLayout controls = findViewById(R.id.music_controls);

                if (controls != null) controls.setBackgroundColor(toolbarSwatchColor);

                LinearLayout episode_header = findViewById(R.id.episode_header);

                if (episode_header != null) episode_header.setBackgroundColor(toolbarSwatchColor);
		}

		applyTextColor(textColor);
	}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Adds the context entries in group 0 with order 0. The IDs are the ones onContextItemSelected
     * dispatches on.
     */
    private static void addMenuItem(final ContextMenu menu, int id, int titleResourceId) {
        // Only add the item if the menu doesn't already contain it, to prevent duplicate entries.

        if (menu.findItem(id) == null)
            menu.add(0, id, 0, titleResourceId);
    }

    /**
     * True only with a bound cache service and a state outside QUEUED, DOWNLOADING, DOWNLOADED and
     * PLAYING, so CANCELLED or ERROR allow a retry. Unbound always gives false.
     */
    private boolean canDownload(String filePath) {
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(filePath);

            return status != CacheItem.CacheState.QUEUED &&
                    status != CacheItem.CacheState.DOWNLOADING &&
                    status != CacheItem.CacheState.DOWNLOADED &&
                    status != CacheItem.CacheState.PLAYING;
        } else
            return false;
    }

    /**
     * Returns the cache state unless it is NONE or the service is unbound, in which case the
     * fallback is used. Callers pass PLAYING or STOPPED, so a track with no cache entry is
     * labelled by its playback state.
     */
    private CacheItem.CacheState getCacheStateOr(String filePath, CacheItem.CacheState fallback) {
        CacheItem.CacheState state = audioCacheService != null
                ? audioCacheService.getStatus(filePath)
                : CacheItem.CacheState.NONE;

        return state == CacheItem.CacheState.NONE ? fallback : state;
    }

    /**
     * This returns an empty string when there is no playlist or no item at trackIndex. The cache
     * and receiver checks compare against this value.
     */
    private String getCurrentFileUri() {
        // Every per-file receiver branch compares its URI extra against this value, after first
        // rejecting null or empty extras.
        AudioItem item = null;

        if (playlist != null) {
            item = playlist.getItem(trackIndex);

            return item != null ? item.uri : "";
        }
        else
            return "";
    }

    /**
     * Gives the position that playWithMode sends as SEEK_TO and stores as progress. Returns 0 when
     * the layout has no seek bar.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Finds the seek bar again after onStop has cleared it. May still return null if the layout
     * lacks the view.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);

        return seekBar;
    }

    /**
     * Null or empty paths never match, because getCurrentFileUri returns an empty string when no
     * track is loaded and those two would otherwise compare equal.
     */
    private boolean isCurrentFile(final String filePath) {
        return filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFileUri());
    }

    /**
     * True when the service holds this playlist and its current index equals trackIndex, whether
     * playing, paused or stopped. Callers add isPlaying or isPaused when the actual state matters.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null &&
               playlist != null &&
               playlist.isSamePlaylist(audioService.getPlaylist()) &&
               audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Shows goto when a service is bound, a track is displayed, the service holds this playlist
     * and the playlist's current index differs from trackIndex. The menu is invalidated only when
     * visibility actually changes.
     */
    private void updateGotoTrackVisibility() {
        if (gotoTrackItem != null) {
            boolean isVisible = gotoTrackItem.isVisible();

            boolean shouldBeVisible = audioService != null &&
                    trackIndex != -1 &&
                    isPlaylistActive() &&
                    (playlist == null || playlist.getCurrentIndex() != trackIndex);

            if (isVisible != shouldBeVisible) {
                gotoTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * False when unbound, so Cancel stays hidden until the cache service connects.
     */
    private boolean isDownloadPending(String filePath) {
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(filePath);

            return status == CacheItem.CacheState.QUEUED ||
                   status == CacheItem.CacheState.DOWNLOADING;
        } else
            return false;
    }

    /**
     * A null service or playlist gives false, so the actions guarded by it never dereference a
     * missing service.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Ignores indices with no item, so trackIndex changes only to an index the playlist returned
     * an item for. It then fills the header and description, restores saved progress, refreshes
     * menus and, with a bound service, mirrors its playback state.
     */
    private void loadTrack(int index) {
        if (playlist != null) {
            AudioItem trackItem = playlist.getItem(index);

            if (trackItem != null) {
                this.trackIndex = index;

                String titleText  = trackItem.title;
                String descText   = trackItem.description;
                String authorText = "";
                String pubDate = "";

                // A parseable pubDate becomes a relative phrase against the current time at minute
                // granularity. An unparseable one is shown verbatim, and an empty or null one
                // hides the date view.
                if (trackItem.pubDate != null && trackItem.pubDate.length() > 0) {
                    Date date = DateParser.parse(trackItem.pubDate);
                    Date now = new Date();
                    String formattedDate;

                    if (date != null) {
                        formattedDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        formattedDate = trackItem.pubDate;
                    }

                    pubDate = formattedDate;
                }

                // Set the track title
                TextView titleView = findViewById(R.id.title_text);

                if (titleView != null)
                    titleView.setText(titleText);

                // Hide the track number if it doesn't apply
                TextView trackNumberView = findViewById(R.id.track_text);

                // Track numbers are shown 1-based. Index 0 of a 12-item playlist passes 1 and 12
                // to the x_of_y string.
                if (trackIndex != -1 && playlist != null) {
                    String trackInfo  = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

                    if (trackNumberView != null) {
                        trackNumberView.setText(trackInfo);
                        trackNumberView.setVisibility(View.VISIBLE);
                    }
                }
                else if (trackNumberView != null) {
                    trackNumberView.setVisibility(View.GONE);
                }

                // Set the pub date, or hide it if not available
                TextView dateView = findViewById(R.id.date_text);

                if (pubDate != null && pubDate.length() > 0) {
                    if (dateView != null) {
                        dateView.setText(pubDate);
                        dateView.setVisibility(View.VISIBLE);
                    }
                }
                else if (dateView != null)
                    dateView.setVisibility(View.GONE);

                // Set the track description
                TextView descriptionView = findViewById(R.id.description_text);

                if (descriptionView != null) {
                    String description;

                    // Only a null description is replaced by the placeholder. An empty string is
                    // shown as it is.
                    if (descText != null)
                        description = descText;
                    else
                        description = getString(R.string.no_description);

                    descriptionView.setText(description);
                }

                // Set the track author
                TextView artistHeading = findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistView = findViewById(R.id.artist_text);

                if (authorText.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);

                    if (artistView != null) {
                        artistView.setText("");
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);

                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }

                // The cache status is set first, so the playback-state branches below can override
                // it when the service is bound.
                refreshStatus(trackItem.uri);

                // The factor of 1000 scales the item duration to the seek bar's units, so a
                // duration of 90 gives a max of 90000. A duration of zero or less leaves the
                // previous max and total time in place.
                if (trackItem.duration > 0) {
                	 setTotalTime(TimeFormatter.formatDuration(trackItem.duration));

                     if (getSeekBar() != null)
                         seekBar.setMax(trackItem.duration * 1000);
                }

                // A positive saved position for this URI is put on the seek bar, so the next play
                // resumes from it through getSeekPosition.
                restoreSavedProgress(trackItem.uri);

                updateGotoTrackVisibility();
                updateMenuItems();

                // These branches repeat the STATE_CHANGED handling in AudioServiceReceiver, so
                // opening a track shows the same status the broadcasts would produce.
                if (audioService != null) {
                    updatePlayPauseButtons(audioService.isPlaying());

                    AudioService.PlaybackState playbackState = audioService.getPlaybackState();

                    if (playbackState == AudioService.PlaybackState.Playing) {
                        syncPlaybackUi();
                        startBlinking();
                        setStatusState(getCacheStateOr(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
                    }
                    else if (playbackState == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        setStatusState(CacheItem.CacheState.PAUSED);
                    }
                    else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetTimeDisplay();
                        startBlinking();
                        setStatusState(getCacheStateOr(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
                    }
                    else if (playbackState == AudioService.PlaybackState.Preparing) {
                        startBlinking();

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);

                            if (item != null && item.isDownloadable()) {
                                if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))
                                    setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }

                getActivityTitleForAnalytics();

                // The label is built but not used further
                String analyticsLabel = "Podcast (" + ActivityIds.getName(this, sourceId) + ")";
            }
        }
    }

    /**
     * Returns at once unless trackIndex is valid in the playlist. Local and asset items play
     * directly in any mode. Downloadable, non-live items play from cache when downloaded, stream
     * in STREAM mode, and otherwise start an autoplay download. Items matching none of these cases
     * lead to no action.
     */
    private void playWithMode(PlaybackMode mode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // Hand the playlist to the service before playing
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUpdateCacheStatus(true);
            }

            AudioItem trackItem = playlist.getItem(trackIndex);

            if (trackItem != null) {
                if (trackItem.isLocal() || trackItem.isAsset()) {
                    Intent intent = new Intent("com.valmelio.indo.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                    intent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);

                    // The seek bar position becomes both the SEEK_TO extra and the stored
                    // progress, so a position restored or dragged while idle is where playback
                    // starts.
                    int seekTo = getSeekPosition();

                    intent.putExtra("com.valmelio.indo.extra.SEEK_TO", seekTo);
                    if (audioCacheService != null)
                        audioCacheService.setProgress(trackItem.uri, seekTo);
                    setStatusState(CacheItem.CacheState.PLAYING);
                    // Starting and then binding, or syncing if already bound, is shared by every
                    // PLAY path through startAndBind.
                    startAndBind(intent);
                }
                else if (!trackItem.source.isLive() && trackItem.isDownloadable()) {
                    if (audioCacheService != null) {
                        if (audioCacheService.isDownloaded(trackItem.uri)) {
                            Intent intent = new Intent("com.valmelio.indo.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                            intent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);

                            int seekTo = getSeekPosition();

                            intent.putExtra("com.valmelio.indo.extra.SEEK_TO", seekTo);
                            audioCacheService.setProgress(trackItem.uri, seekTo);

                            // If the service is already on this file and streaming, the label
                            // stays STREAMING even though a cached copy is used for this request.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
                                setStatusState(CacheItem.CacheState.STREAMING);
                            else
                                setStatusState(CacheItem.CacheState.PLAYING);

                            startAndBind(intent);
                        }
                        else if (mode == PlaybackMode.STREAM){
                            Intent intent = new Intent("com.valmelio.indo.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                            intent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);

                            int seekTo = getSeekPosition();

                            intent.putExtra("com.valmelio.indo.extra.SEEK_TO", seekTo);
                            audioCacheService.setProgress(trackItem.uri, seekTo);

                            // Conversely, a service already on this file and playing from cache
                            // keeps the PLAYING label while streaming is requested.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache())
                                setStatusState(CacheItem.CacheState.PLAYING);
                            else
                                setStatusState(CacheItem.CacheState.STREAMING);

                            startAndBind(intent);
                        }
                        else {
                            // When canDownload is false, for example while already QUEUED or
                            // DOWNLOADING, this branch does nothing further.
                            if (canDownload(trackItem.uri)) {
                                String url = trackItem.uri;

                                if (url != null && url.length() > 0) {
                                    // External storage must be available before a download is
                                    // requested. Otherwise only a toast appears, and no progress
                                    // is stored.
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        audioCacheService.setProgress(trackItem.uri, getSeekPosition());

                                        // The flags match context ID 11, so completion autoplays
                                        // through the cache receiver. A false result from
                                        // downloadItem shows an error toast.
                                        if (!audioCacheService.downloadItem(url, false, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Used when playback stops or another track's state arrives. The bar goes to zero and the
     * label to "0:00", while the stored progress stays as it is.
     */
    private void resetTimeDisplay() {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTime("0:00");
    }

    /**
     * Only positive saved positions are applied. Zero or no saved entry leaves the seek bar and
     * the time label unchanged.
     */
    private void restoreSavedProgress(final String filePath) {
        if (audioCacheService != null) {
            int seekTo = audioCacheService.getProgress(filePath);

            if (seekTo > 0 && getSeekBar() != null) {
                seekBar.setProgress(seekTo);
                setCurrentTime(TimeFormatter.formatTime(seekTo));
            }
        }
    }

    /**
     * STOPPED and READY clear the label. Every other state shows the text that its getLabel
     * returns.
     */
    private void setStatusState(final CacheItem.CacheState state) {
        if (statusText == null)
            statusText = findViewById(R.id.status_text);

        if (statusText != null) {
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY)
                statusText.setText("");
            else
                statusText.setText(state.getLabel(this));
        }
    }

    /**
     * Free-text counterpart to setStatusState, used for buffering, download progress, deletion and
     * error messages.
     */
    private void setStatusMessage(String message) {
        if (statusText == null)
            statusText = findViewById(R.id.status_text);

        if (statusText != null)
            statusText.setText(message);
    }

    private void setCurrentTime(String currentTime) {
        if (timeCurrentText == null)
            timeCurrentText = findViewById(R.id.time_current);

        if (timeCurrentText != null)
            timeCurrentText.setText(currentTime);
    }

    private void setTotalTime(String totalTime) {
        if (timeTotalText == null)
            timeTotalText = findViewById(R.id.time_total);

        if (timeTotalText != null)
            timeTotalText.setText(totalTime);
    }

    /**
     * Starts the service first so it keeps running apart from the binding, then binds if needed.
     * When already bound, no connection callback will follow, so the UI is synced here instead.
     */
    private void startAndBind(final Intent intent) {
        startService(intent);

        if (!audioBound) {
            audioBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
            syncPlaybackUi();
    }

    /**
     * Does nothing until setCurrentTime has looked up the time label. The label is made visible as
     * the blink cycle starts.
     */
    private void startBlinking() {
        if (blinker != null && timeCurrentText != null) {
            blinker.start();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking() {
        if (blinker != null)
            blinker.stop();
    }

    private void syncPlaybackUi() {
        // Always finds the seek bar again, since onStop clears it. Nothing further happens without
        // both the bar and a bound service.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean playlistMatch = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentTrack = playlistMatch && audioService.currentTrackIndex == trackIndex;

            // If the duration has been determined and this track is active, configure the UI accordingly
            if (audioService.isPrepared() && isCurrentTrack) {
                seekBar.setMax(audioService.getDuration());

                int position = audioService.getPosition();

                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();

                if (duration > 0)
                	 setTotalTime(TimeFormatter.formatTime(duration));
                else
                    setTotalTime("0:00");

                // If this track is playing, configure a timer to update the playback progress indicator
				if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            }
            else {
                AudioItem item = null;

                if (playlist != null)
                    item = playlist.getItem(trackIndex);

                // Otherwise, attempt to determine how far the user has previously progressed within this track
                if (audioCacheService != null && item != null) {
                    int seekTo = audioCacheService.getProgress(item.uri);

                    if (seekTo > 0) {
                        seekBar.setProgress(seekTo);
                        setCurrentTime(TimeFormatter.formatTime(seekTo));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else
                    seekBar.setProgress(0);
            }

            // Update the playback progress indicator when it is moved by the user
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user act. The service seeks only when it is on this track,
                    // but the label and stored progress update either way, so dragging an idle
                    // track sets where its playback will start.
                    if (fromUser && audioService != null) {
                        boolean playlistMatch = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = playlistMatch && audioService.currentTrackIndex == trackIndex;

                        if (isCurrentTrack)
                            audioService.seekTo(progress);

                        setCurrentTime(TimeFormatter.formatTime(progress));

                        if (audioCacheService != null)
                            audioCacheService.setProgress(getCurrentFileUri(), progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Do nothing
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Do nothing
                }
            });

            // The buttons show Pause only when the service is playing this exact track of this
            // playlist. Everything else shows Play.
            boolean isPlaying = audioService.isPlaying() && playlistMatch && audioService.currentTrackIndex == trackIndex;

            updatePlayPauseButtons(isPlaying);
        }
    }
    
    /**
     * Called from loadTrack, the cache connection and the receivers while the menu is already
     * built. It changes visibility directly, shows Cancel only for the DOWNLOADING state, and
     * calls supportInvalidateOptionsMenu only when an item actually changed. That invalidation
     * reruns onPrepareOptionsMenu, which recomputes the items by its own rules.
     */
    private void updateMenuItems() {
        boolean menuUpdated = false;

        if (audioCacheService != null && playlist != null) {
            String currentFileUri = getCurrentFileUri();
            AudioItem trackItem = playlist.getItem(trackIndex);
            boolean isDownloadable = trackItem != null && trackItem.isDownloadable() && !audioCacheService.isDownloaded(currentFileUri);

            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean shouldBeVisible = isDownloadable && canDownload(currentFileUri);

                if (isVisible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    menuUpdated = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = isDownloadable && audioCacheService != null && audioCacheService.getStatus(currentFileUri) == CacheItem.CacheState.DOWNLOADING;

                if (isVisible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    menuUpdated = true;
                }
            }

            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean shouldBeVisible = trackItem != null && trackItem.isDownloadable() && audioCacheService.isDownloaded(getCurrentFileUri());

                if (isVisible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    menuUpdated = true;
                }
            }
        }
        else {
            // Without a cache service or playlist, visible items are hidden. Items already hidden
            // count as no change, so the menu is not invalidated.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menuUpdated = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menuUpdated = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                menuUpdated = true;
            }
        }

        if (menuUpdated)
            supportInvalidateOptionsMenu();
    }

    /**
     * Exactly one of play and pause is visible. The container's click goes to the matching
     * listener, so a tap anywhere on it toggles playback.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Setup the toggle play and pause buttons, if necessary
        if (playButton == null)
            playButton = findViewById(R.id.play);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null)
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);

        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Marks the cache entry PAUSED before sending PAUSE, so the stored status already matches.
     * Nothing happens when the service is on another track or playlist.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentTrack = playlistMatch && audioService.currentTrackIndex == trackIndex;

            if (isCurrentTrack) {
                if (audioCacheService != null)
                    audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheState.PAUSED);

                Intent intent = new Intent("com.valmelio.indo.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);

                startService(intent);
            }
        }
    }

    /**
     * With -1, the toolbar_theme attribute is resolved and its contrasting colour used. If the
     * attribute is missing (0), the previous toolbarTextColor stays. The colour tints the play and
     * pause icons with SRC_IN and colours the time, status, track and date labels.
     */
    private void applyTextColor(int color) {
        if (color == -1) {
            int toolbarThemeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

            if (toolbarThemeAttr != 0)
                toolbarTextColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, toolbarThemeAttr));
        }
        else
            toolbarTextColor = color;

        ImageView playView = findViewById(R.id.play);

        if (playView != null)
            playView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = findViewById(R.id.pause);

        if (pauseView != null)
            pauseView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

        TextView currentTimeView = findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setTextColor(toolbarTextColor);

        TextView statusView = findViewById(R.id.status_text);

        if (statusView != null)
            statusView.setTextColor(toolbarTextColor);

        TextView totalTimeView = findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setTextColor(toolbarTextColor);

        TextView trackView = findViewById(R.id.track_text);

        if (trackView != null)
            trackView.setTextColor(toolbarTextColor);

        TextView dateView = findViewById(R.id.date_text);

        if (dateView != null)
            dateView.setTextColor(toolbarTextColor);
    }

    /**
     * Ticks once a second. While the service is playing or paused, it copies the service position
     * onto the seek bar for this track. It reposts only while playing, so a pause ends the chain,
     * and it also stops once seekBar is null.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean playlistMatch = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrentTrack = playlistMatch && audioService.currentTrackIndex == trackIndex;

                // Another track's position is never drawn here, but the loop keeps reposting while
                // that other track plays.
                if (isCurrentTrack) {
                    int position = audioService.getPosition();

                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible. blinkVisible records
     * which state the next tick applies.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentText != null) {
                if (blinkVisible)
                    timeCurrentText.setVisibility(View.VISIBLE);
                else
                    timeCurrentText.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Plays with the mode loaded from preferences in onStart, so a tap follows the user's default
     * play mode.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            playWithMode(playMode);
            getActivityTitleForAnalytics();
        }
    }

    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Cache broadcasts. Every per-file branch checks the URI extra against getCurrentFileUri, so
     * events for other episodes are ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.valmelio.indo.AudioCache.broadcast.LOADED".equals(action)) {
                String filePath = intent.getStringExtra("com.valmelio.indo.extra.FILENAME");

                // LOADED is matched by cache file name instead of URI: the same name switchCache
                // and saveCache use.
                if (filePath != null && filePath.equals("Podcast16835_cache.dat"))
                    updateMenuItems();
            }
            else if ("com.valmelio.indo.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String filePath = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");

                if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFileUri()))
                    updateMenuItems();
            }
            else if ("com.valmelio.indo.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.valmelio.indo.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // DOWNLOADED and ALREADY_IN_CACHE are handled alike. The progress bar is hidden
                // and the menus refreshed, then the track either plays when AUTOPLAY is set or is
                // recorded as DOWNLOADED.
                final String filePath = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");

                if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFileUri())) {
                    if (downloadProgress == null)
                        downloadProgress = findViewById(R.id.download_progress);

                    if (downloadProgress != null)
                        downloadProgress.setVisibility(View.GONE);

                    updateMenuItems();

                    boolean autoplay = intent.getBooleanExtra("com.valmelio.indo.extra.AUTOPLAY", false);

                    if (autoplay) {
                        Intent audioIntent = new Intent("com.valmelio.indo.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                        setStatusState(CacheItem.CacheState.PLAYING);

                        if (filePath != null && audioCacheService != null && playlist != null) {
                            // Record the playing state along with the current position, if known
                            int seekTo = isCurrentTrackPlaying() ? audioService.getPosition() : -1;

                            if (seekTo != -1)
                                audioCacheService.setProgressStatus(filePath, seekTo, CacheItem.CacheState.PLAYING);
                            else
                                audioCacheService.setStatus(filePath, CacheItem.CacheState.PLAYING);
                        }

                        // TRACK_INDEX is the displayed index, which the URI check has just tied to
                        // this file. No SEEK_TO extra is added on this path.
                        audioIntent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", trackIndex);
                        audioIntent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
                        startAndBind(audioIntent);
                    }
                    else {
                        setStatusState(CacheItem.CacheState.DOWNLOADED);

                        if (filePath != null && audioCacheService != null && playlist != null) {
                            // Record the downloaded state along with the current position, if known
                            int seekTo = isCurrentTrackPlaying() ? audioService.getPosition() : -1;

                            if (seekTo != -1)
                                audioCacheService.setProgressStatus(filePath, seekTo, CacheItem.CacheState.DOWNLOADED);
                            else
                                audioCacheService.setStatus(filePath, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.valmelio.indo.AudioCache.broadcast.DELETED".equals(action)) {
                String filePath = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");

                if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFileUri())) {
                    // The deleted message shows for 4500 ms. Then the runnable puts back a
                    // playback label, or the cache status when idle, and refreshes the menus.
                    setStatusMessage(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override public void run() {
                                // Restore the status text from the current playback or cache state
                                if (audioService != null) {
                                    if (audioService.isPlaying())
                                        setStatusState(CacheItem.CacheState.PLAYING);
                                    else if (audioService.isPaused())
                                        setStatusState(CacheItem.CacheState.PAUSED);
                                    else if (audioCacheService != null)
                                        setStatusState(audioCacheService.getStatus(getCurrentFileUri()));
                                }
                                else if (audioCacheService != null)
                                    setStatusState(audioCacheService.getStatus(getCurrentFileUri()));

                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    // The toast appears at once, independently of the delayed status restore.
                    Toast.makeText(Podcast16835_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.valmelio.indo.AudioCache.broadcast.CANCELLED".equals(action)) {
                String filePath = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");

                if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFileUri())) {
                    setStatusState(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("com.valmelio.indo.AudioCache.broadcast.ERROR".equals(action)) {
                String filePath = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");

                if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFileUri())) {
                    // A non-empty error text is shown through the error_message format. Otherwise
                    // the generic ERROR label is used.
                    String errorMessage = intent.getStringExtra("com.valmelio.indo.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    else
                        setStatusState(CacheItem.CacheState.ERROR);

                    updateMenuItems();
                }
            }
            else if ("com.valmelio.indo.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE uses the FILE extra rather than FROM_URI. STATUS must name a
                // CacheState constant, because valueOf throws IllegalArgumentException for any
                // other text.
                String filePath = intent.getStringExtra("com.valmelio.indo.extra.FILE");

                if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFileUri())) {
                    String statusString = intent.getStringExtra("com.valmelio.indo.extra.STATUS");

                    if (statusString != null) {
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);

                        setStatusState(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Playback broadcasts from AudioService: state changes, position updates, track changes and
     * errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Handle playback state changes
            if ("com.valmelio.indo.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.valmelio.indo.extra.STATE");
                int playerType = intent.getIntExtra("com.valmelio.indo.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.valmelio.indo.extra.CURRENT_ITEM");

                // State events apply only for player type 2, when the playlist's current index is
                // the displayed one and the broadcast item matches that current item. Any other
                // state event runs the else branch, returning the screen to its idle look.
                if (playerType == 2 &&
                        playlist != null &&
                        currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        currentItem.isSameAs(playlist.getCurrentItem())) {
                    // Update the play/pause button state
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);

                    updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);

                    if (playbackState == AudioService.PlaybackState.Playing) {
                        syncPlaybackUi();
                        startBlinking();
                        setStatusState(getCacheStateOr(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
                    }
                    else if (playbackState == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        setStatusState(CacheItem.CacheState.PAUSED);
                    }
                    else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetTimeDisplay();
                        startBlinking();
                        setStatusState(getCacheStateOr(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
                    }
                    else if (playbackState == AudioService.PlaybackState.Preparing) {
                        startBlinking();

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);

                            if (item != null && item.isDownloadable()) {
                                if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))
                                    setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }

                    // The goto item is re-evaluated only when the new state is Playing.
                    if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing)
                        updateGotoTrackVisibility();
                }
                else {
                    resetTimeDisplay();
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
            }
            // Update the progress indicator as the track plays
            else if ("com.valmelio.indo.broadcast.POSITION_CHANGED".equals(action)) {
                String filePath = intent.getStringExtra("com.valmelio.indo.extra.FILE");

                // isCurrentFile rejects null and empty paths. Positions for other files neither
                // move the bar nor touch this file's stored progress.
                if (isCurrentFile(filePath)) {
                    int seekPosition = intent.getIntExtra("com.valmelio.indo.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        // A missing SEEK_POSITION extra reads as 0, so the bar and the stored
                        // progress both go back to the start.
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }

                    if (audioCacheService != null)
                        audioCacheService.setProgress(filePath, seekPosition);
                }
            }
            // Show the new track when the track changes on the AudioService
            else if ("com.valmelio.indo.broadcast.TRACK_CHANGED".equals(action)) {
                int trackIndex = intent.getIntExtra("com.valmelio.indo.extra.TRACK_INDEX", -1);

                // The local index shadows the field. The track is reloaded only when the service
                // moved to a different index of this playlist.
                if (trackIndex != Podcast16835_Episode.this.trackIndex && isPlaylistActive() && audioService.getPlayerType() == 2)
                    loadTrack(trackIndex);
            }
            else if ("com.valmelio.indo.broadcast.ERROR".equals(action)) {
            	// An error is shown only while a service is bound. Without one the broadcast is
            	// ignored.
            	if (audioService != null)
            		setStatusState(CacheItem.CacheState.ERROR);
            }
        }
    }

    /**
     * Raw download progress, cancellation and errors, each applied only when the FROM_URI extra is
     * the displayed file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.valmelio.indo.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String filePath = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");

                if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFileUri())) {
                    long downloadProgressBytes = intent.getLongExtra("com.valmelio.indo.extra.PROGRESS_BYTES", 0);
                    long downloadSizeBytes = intent.getLongExtra("com.valmelio.indo.extra.TOTAL_BYTES", 0);

                    // With a known total, both byte counts pass through TimeFormatter.scaleBytes
                    // before filling the int-based ProgressBar, which hides once progress reaches
                    // the total. A total of 0 shows only the downloaded byte count.
                    if (downloadSizeBytes > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, downloadProgressBytes, downloadSizeBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                        int downloadProgressKilobytes = TimeFormatter.scaleBytes(downloadProgressBytes);
                        int downloadSizeKilobytes = TimeFormatter.scaleBytes(downloadSizeBytes);

                        if (downloadProgress == null)
                            downloadProgress = findViewById(R.id.download_progress);

                        if (downloadProgress != null) {
                            downloadProgress.setMax(downloadSizeKilobytes);
                            downloadProgress.setProgress(downloadProgressKilobytes);
                            downloadProgress.setVisibility(downloadProgressKilobytes < downloadSizeKilobytes ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                        setStatusMessage(TimeFormatter.formatProgress(context, downloadProgressBytes, context.getString(R.string.downloading_x_bytesize)));

                    // Menus refresh on every progress event, but updateMenuItems invalidates only
                    // when an item actually changes visibility.
                    updateMenuItems();
                }
            }
            else if ("com.valmelio.indo.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String filePath = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");

                if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFileUri())) {
                    // A cancel hides the progress bar as well as setting the CANCELLED label, so
                    // no half-filled bar remains.
                    setStatusState(CacheItem.CacheState.CANCELLED);

                    if (downloadProgress == null)
                        downloadProgress = findViewById(R.id.download_progress);

                    if (downloadProgress != null)
                        downloadProgress.setVisibility(View.GONE);

                    updateMenuItems();
                }
            }
            else if ("com.valmelio.indo.FileDownloader.broadcast.ERROR".equals(action)) {
                String filePath = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");

                if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("com.valmelio.indo.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    else
                        setStatusState(CacheItem.CacheState.ERROR);

                    if (downloadProgress == null)
                        downloadProgress = findViewById(R.id.download_progress);

                    if (downloadProgress != null)
                        downloadProgress.setVisibility(View.GONE);

                    updateMenuItems();
                }
            }
        }
    }

    /**
     * On connect it selects the Podcast16835_cache.dat cache, shows the stored status of the
     * displayed track, and restores saved progress unless the service is on that track. In that
     * case syncPlaybackUi supplies the live position instead.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder<AudioCacheService> serviceBinder = (ServiceBinder<AudioCacheService>) binder;

            audioCacheService = serviceBinder.serviceReference.get();
            // The bound flag is set even when the reference comes back null. The service calls
            // that follow are skipped in that case.
            cacheServiceBound = true;

            if (audioCacheService != null) {
                audioCacheService.switchCache("Podcast16835_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {
                        refreshStatus(item.uri);

                        // Determine if the selected track is already playing.
                        // If it is, don't reset the position tracker.
                        boolean isPlayingTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

                        if (!isPlayingTrack)
                        	restoreSavedProgress(item.uri);
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag and the reference are cleared here. The binding flag stays as it
            // was.
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Does nothing while unbound. Otherwise it shows the label for the stored cache state of the
     * given file.
     */
    private void refreshStatus(String filePath) {
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(filePath);

            setStatusState(status);
        }
    }

    /**
     * Syncs the UI and then reconciles playlists. If the service holds the same playlist, its
     * instance is adopted. A different non-empty playlist that is preparing, playing or paused is
     * left alone, and otherwise this playlist is installed with player type 2. With no local
     * playlist, a matching service playlist of that type is adopted.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName tray, IBinder binder) {
            ServiceBinder<AudioService> serviceBinder = (ServiceBinder<AudioService>) binder;

            audioService = serviceBinder.serviceReference.get();

            if (audioService != null) {
                audioBound = true;
                syncPlaybackUi();

                // Reconcile this activity's playlist with the one held by the service

                if (playlist != null) {
                    Playlist p = audioService.getPlaylist();

                    if (p != null && p.size() != 0) {
                        if (playlist.isSamePlaylist(p)) {
                            // Adopting the service's instance means current index and playback
                            // state are read from one shared object afterwards.
                            playlist = p;
                        }
                        else if (p.playbackState == AudioService.PlaybackState.Preparing ||
                                p.playbackState == AudioService.PlaybackState.Playing ||
                                p.playbackState == AudioService.PlaybackState.Paused) {
                            // The service is busy with another playlist (preparing, playing or paused),
                            // so leave it alone.
                        }
                        else {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                    else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Invalidation reruns onPrepareOptionsMenu, which can now decide the goto item
                    // with a bound service.
                    supportInvalidateOptionsMenu();

                    // When the displayed track is the one paused in the service, blinking stops,
                    // as it does for a Paused broadcast.
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == AudioService.PlaybackState.Paused) {
                        AudioItem trackItem = playlist.getCurrentItem();

                        if (trackItem != null && trackItem.isSameAs(audioService.getCurrentItem()))
                            stopBlinking();
                    }
                }
                else {
                    Playlist p = audioService.getPlaylist();

                    if (p != null && p.size() > 0 && audioService.getPlayerType() == 2) {
                        // The service playlist is adopted only when its className equals this
                        // class name or the name contains its classNameFragment. loadTrack then
                        // shows the playlist's current track.
                        String className1 = Podcast16835_Episode.this.getClass().getName();

                        if (className1.equals(p.className) || className1.contains(p.classNameFragment)) {
                            playlist = p;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName tray) {
            // Only the bound flag and the reference are cleared. audioBindRequested stays set
            // until onStop.
            audioBound = false;
            audioService = null;
        }
    };
}
