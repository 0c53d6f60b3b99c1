/*
 * Shows a podcast's episodes in a RecyclerView and drives two bound services: AudioService for
 * playback and AudioCacheService for downloads and per-track cache state. The playlist is loaded,
 * expanded or saved by the Podcast16830_PlaylistManager service, which answers through broadcasts
 * and passes the playlist itself through its static setLoadedPlaylist/getLoadedPlaylist pair. The
 * playlist, audioService and audioCacheService fields are shared by the receivers, menus, dialogs
 * and CacheCleanupTask. onCreate builds the list and starts a load or expansion, and onStart binds
 * both services and registers four receivers. The service connections then run CacheCleanupTask,
 * and onStop saves, cancels the task, unbinds and unregisters, so each start pairs with one stop.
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
 * The activity answers taps on transport buttons, row clicks and row context menus through the
 * listener interfaces it implements. Playback commands go to AudioService as start intents whose
 * action comes from the bound instance, and AudioService.playerType is set to 2 each time this
 * activity hands over its playlist.
 */
public class Podcast16830 extends AndromoActivity
		implements View.OnClickListener, EpisodeListAdapter.ItemClickListener, EpisodeListAdapter.ItemContextMenuListener,
		ActivityCallbacks.ActionCallback, ActivityCallbacks.ActionCallbackExtra {
	/**
	 * Registered in onStart for seven cache actions and unregistered in onStop. Status changes
	 * redraw the list, and a finished download that asked for autoplay starts that track. A LOADED
	 * broadcast for this activity's cache file starts a cleanup pass, and errors are shown as
	 * toasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String s = intent.getAction();
			if ("com.valmelio.indo.AudioCache.broadcast.STATUS_CHANGE".equals(s)) {
				// recyclerView is assigned in onCreate, before onStart registers this receiver, so
				// only the adapter can be missing here.
				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			} else if ("com.valmelio.indo.AudioCache.broadcast.DOWNLOADED".equals(s) ||
					"com.valmelio.indo.AudioCache.broadcast.ALREADY_IN_CACHE".equals(s)) {
				String uri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					// A result of -1 means the uri is not in this playlist, so broadcasts about
					// files from other lists are ignored.
					int dlIndex = (playlist != null) ? playlist.indexOfUri(uri) : -1;
					// Only requests that carried AUTOPLAY true start playback here, such as the
					// DOWNLOAD intent sent by context menu code 11 when the cache service is not
					// bound. Plain downloads only finish.
					if (dlIndex != -1 && intent.getBooleanExtra("com.valmelio.indo.extra.AUTOPLAY", false)) {
						if (audioService != null) {
							// The service must hold this playlist before the PLAY intent arrives,
							// because TRACK_INDEX is an index into whatever playlist the service
							// holds.
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
							audioService.setUpdateCacheStatus(true);
						}
						Intent serviceIntent =
								new Intent("com.valmelio.indo.audio.action.PLAY", null,
										Podcast16830.this, AudioService.class);
						serviceIntent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", dlIndex);
						serviceIntent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
						startService(serviceIntent);
						// bindAudioService returns at once when the service is already bound or a
						// bind is in progress, so repeated downloads do not stack bindings.
						bindAudioService();
					}
				}
			} else if ("com.valmelio.indo.AudioCache.broadcast.DELETED".equals(s)) {
				String uri = intent.getStringExtra("com.valmelio.indo.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					int dlIndex = (playlist != null) ? playlist.indexOfUri(uri) : -1;
					if (dlIndex != -1) {
						Toast.makeText(Podcast16830.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.valmelio.indo.AudioCache.broadcast.LOADED".equals(s)) {
				String filename = intent.getStringExtra("com.valmelio.indo.extra.FILENAME");
				// The cache service broadcasts LOADED for any cache file. Only the name passed to
				// switchCache in cacheServiceConnection triggers cleanup for this list.
				if (filename != null && filename.equals("Podcast16830_cache.dat")) {
					// A fresh task is created each time because an AsyncTask instance can be
					// executed only once. The field keeps the latest one so onStop can cancel it.
					cacheCleanupTask = new CacheCleanupTask();
					if (cacheCleanupTask != null) {
						cacheCleanupTask.execute();
					}
					RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				}
			} else if ("com.valmelio.indo.AudioCache.broadcast.CANCELLED".equals(s)) {
			} else if ("com.valmelio.indo.AudioCache.broadcast.ERROR".equals(s)) {
				String message = intent.getStringExtra("com.valmelio.indo.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast16830.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Every broadcast is ignored unless AudioService is playing this activity's playlist, so
	 * another screen's playback cannot move this seek bar. STATE_CHANGED redraws the rows,
	 * POSITION_CHANGED moves the seek bar and time label, and ERROR puts the message into the
	 * title view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String s = intent.getAction();
			boolean playlistActive = Podcast16830.this.isPlaylistActive();

			if (playlistActive) {
				if ("com.valmelio.indo.broadcast.STATE_CHANGED".equals(s)) {
					intent.getStringExtra("com.valmelio.indo.extra.STATE");
					intent.getIntExtra("com.valmelio.indo.extra.PLAYER_TYPE", 0);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.valmelio.indo.broadcast.POSITION_CHANGED".equals(s)) {
					// onStop sets seekBar to null, so position updates that arrive after that are
					// dropped.
					if (seekBar != null) {
						int position = intent.getIntExtra("com.valmelio.indo.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						if (timeCurrentView == null) {
							// The time label is looked up once and cached in timeCurrentView.
							// seekBarUpdater shares the same lazy lookup.
							timeCurrentView = (TextView)findViewById(R.id.time_current);
						}
						if (timeCurrentView != null) {
							timeCurrentView.setText(TimeFormatter.formatTime(position));
						}
					}
				} else if ("com.valmelio.indo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s)) {
				} else if ("com.valmelio.indo.broadcast.TRACK_CHANGED".equals(s)) {
				} else if ("com.valmelio.indo.broadcast.ERROR".equals(s)) {
					String message = intent.getStringExtra("com.valmelio.indo.extra.ERROR_MESSAGE");
					if (message != null) {
						// setStatusText also stores the message in statusText, so
						// onSaveInstanceState keeps it across recreation.
						setStatusText(message);
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's per-uri records with the files on disk and with what
	 * AudioService is doing now, off the UI thread, because it checks files for existence. It
	 * returns true when any record was rewritten, and onPostExecute then redraws the list. It is
	 * started from both service connections and from the LOADED broadcast, and cancelled in
	 * onStop.
	 */
	final class CacheCleanupTask extends AsyncTask<Void, Void, Boolean> {
		public CacheCleanupTask() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean changed = false;

			if (playlist != null && audioCacheService != null) {
				// When StorageUtils reports external storage unavailable, fileExists below stays
				// false, so every entry marked downloaded is reset to not downloaded.
				boolean cleanupOnDelete = StorageUtils.isExternalStorageAvailable();
				boolean queueUncachedTracks = StorageUtils.isAutoDownloadEnabled();
				if (audioService != null) {
					// currentAudioItemMatches is read only together with playlistActive, so when
					// the service plays another list no row here is treated as the current track.
					boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentAudioItem = (playlistActive) ? audioService.getCurrentItem() : AudioItem.empty();
					int tracks = playlist.size();
					// isCancelled is checked before each track, so cancel(true) from onStop ends
					// the pass early instead of finishing the whole list.
					for (int i = 0; i < tracks && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean currentAudioItemMatches = audioItem.isSameAs(currentAudioItem);
							if (audioCacheService.contains(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									// a downloaded entry is kept only while caching is on and its file is still there
									boolean fileExists = false;
									if (cleanupOnDelete) {
										if (audioCacheService != null && uri != null && uri.length() > 0) {
											// getPath maps the uri to its cache file. A record
											// whose file has gone is flipped back to not
											// downloaded so the row offers download again.
											if (new File(audioCacheService.getPath(uri)).exists()) {
												fileExists = true;
											}
										}
									}
									if (!fileExists) {
										audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, a QUEUED record is requested again,
								// except for items that are not downloadable or whose source is
								// live.
								if (queueUncachedTracks && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable()) {
										if (!audioItem.source.isLive()) {
											audioCacheService.downloadItem(audioItem.uri, false, false);
										}
									}
								} else {
									// A record left as PLAYING or STREAMING for a track the
									// service is not playing now is reset to STOPPED. For example,
									// if track 3 was marked PLAYING and the service now holds
									// another playlist, playlistActive is false and track 3
									// becomes STOPPED, so its row stops showing a playing state.
									if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
										if (!playlistActive || !currentAudioItemMatches) {
											audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
											changed = true;
										}
									}
								}
							}
							// The current track's record is rewritten from the live service state:
							// playing and streaming gives STREAMING, playing from a file gives
							// PLAYING, and paused gives PAUSED. A stopped service leaves the
							// record unchanged. This runs whether or not the cache already held
							// the uri.
							if (playlistActive && currentAudioItemMatches) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else {
									if (audioService.isPaused()) {
										audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				} else {
					// With no bound audio service only the file-existence pass runs, and playback
					// states are left as stored.
					int tracks = playlist.size();
					for (int i = 0; i < tracks && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (audioCacheService.contains(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									boolean fileExists = false;
									if (cleanupOnDelete) {
										if (audioCacheService != null && uri != null && uri.length() > 0) {
											if (new File(audioCacheService.getPath(uri)).exists()) {
												fileExists = true;
											}
										}
									}
									if (!fileExists) {
										audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			} else if (playlist != null) {
				if (audioCacheService != null) {
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected void onCancelled() {

		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The list is redrawn only when at least one record changed, which avoids a rebind of
			// every row after a pass that found nothing.
			if (!isCancelled()) {
				if (result) {
					RecyclerView r = Podcast16830.this.recyclerView;
					if (r != null) {
						RecyclerView.Adapter listAdapter = r.getAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Handles answers from the playlist manager. The new playlist is read from
	 * Podcast16830_PlaylistManager.getLoadedPlaylist rather than from the intent. LOADED and
	 * EXPANDED replace the shown list and, when allowed, the service's list. NOT_LOADED falls back
	 * to a fresh expansion, and ERROR_EXPANDING stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.valmelio.indo.Podcast16830.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The check runs against the playlist shown before replacement. The loaded list
				// goes to the service only when the service is bound and holds either no playlist
				// or this same one. If it is playing another list, useLoadedPlaylist is false and
				// the new list is only displayed.
				boolean useLoadedPlaylist = true;
				if (Podcast16830.this.audioService != null) {
					Playlist servicePlaylist = Podcast16830.this.audioService.getPlaylist();
					if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(Podcast16830.this.playlist)) {
						useLoadedPlaylist = false;
					}
				} else {
					useLoadedPlaylist = false;
				}
				// Repeat is forced to OFF and shuffle is taken from getShuffleMode on every load,
				// overriding whatever the stored playlist carried.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Podcast16830.this.getShuffleMode();
				Playlist loadedPlaylist = Podcast16830_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					Podcast16830.this.playlist = loadedPlaylist;
					Podcast16830.this.playlist.repeatMode = repeatMode;
					Podcast16830.this.playlist.shuffleMode = shuffleMode;
					// syncWithService moves the service's current track onto the matching item of
					// the new list before handing it over, so a refreshed list does not jump the
					// playing position.
					Podcast16830.this.syncWithService(Podcast16830.this.playlist);
					Podcast16830.this.refreshList();
					// The loaded list is written straight back through the manager, which also
					// republishes it through setLoadedPlaylist.
					Podcast16830.this.savePlaylist();
					if (useLoadedPlaylist) {
						Podcast16830.this.audioService.setPlaylist(Podcast16830.this.playlist);
						Podcast16830.this.audioService.playerType = 2;
					}
					// Rebuilding the menu reruns onPrepareOptionsMenu, whose "go to current track"
					// entry depends on the playlist just replaced.
					Podcast16830.this.supportInvalidateOptionsMenu();
				}
			} else if ("com.valmelio.indo.Podcast16830.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the manager reports that no stored playlist was loaded, the activity falls
				// back to building it afresh through expandPlaylist.
				Podcast16830.this.expandPlaylist();
			} else if ("com.valmelio.indo.Podcast16830.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED but without a save, because expandPlaylist already
				// asked the manager to save after expanding. The refresh spinner is hidden whether
				// or not a playlist came back.
				boolean useExpandedPlaylist = true;
				if (Podcast16830.this.audioService != null) {
					Playlist servicePlaylist = Podcast16830.this.audioService.getPlaylist();
					if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(Podcast16830.this.playlist)) {
						useExpandedPlaylist = false;
					}
				} else {
					useExpandedPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Podcast16830.this.getShuffleMode();
				Playlist expandedPlaylist = Podcast16830_PlaylistManager.getLoadedPlaylist();
				if (expandedPlaylist != null) {
					Podcast16830.this.playlist = expandedPlaylist;
					Podcast16830.this.playlist.repeatMode = repeatMode;
					Podcast16830.this.playlist.shuffleMode = shuffleMode;
					Podcast16830.this.syncWithService(Podcast16830.this.playlist);
					Podcast16830.this.refreshList();
					if (useExpandedPlaylist) {
						Podcast16830.this.audioService.setPlaylist(Podcast16830.this.playlist);
						Podcast16830.this.audioService.playerType = 2;
					}
					Podcast16830.this.supportInvalidateOptionsMenu();
				}
				Podcast16830.this.hideRefreshProgress();
			} else if ("com.valmelio.indo.Podcast16830.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.valmelio.indo.Podcast16830.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.valmelio.indo.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// PlaylistStatus.valueOf throws IllegalArgumentException when the text is not
					// the name of an enum constant. Only ERROR_EXPANDING changes anything here.
					PlaylistStatus ps = PlaylistStatus.valueOf(statusText);
					switch (ps) {
						case ERROR_EXPANDING:
							Podcast16830.this.hideRefreshProgress();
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
			String s = intent.getAction();
			if ("com.valmelio.indo.SetRingtoneService.RINGTONE_SET".equals(s)) {

			} else if ("com.valmelio.indo.SetRingtoneService.ERROR".equals(s)) {

			}
		}
	}

	/**
	 * Builds the share text for one item as the title, then artist, album and formatted
	 * publication date in parentheses, then the uri. For example, title "Intro", no artist, album
	 * "Season 2" and no date gives "Intro (Season 2) " followed by the uri. With no title only the
	 * uri is used, and a null item passes an empty string to R.string.listening_to.
	 */
	private String describeItem(AudioItem audioItem) {
		String trackInfo = "";
		if (audioItem != null) {
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String trackArtist = audioItem.artist;
				String trackAlbum = audioItem.album;
				String trackYear = audioItem.pubDate;
				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					trackInfo = trackTitle + " (";
					if (hasArtist) {
						trackInfo += trackArtist;
						if (hasAlbum) {
							trackInfo += ", " + trackAlbum;
						}
						if (hasYear) {
							// The stored date text goes through DateParser.parse and is shown by
							// DateUtils as a date only, with month and weekday names abbreviated.
							trackInfo += ", " + DateUtils.formatDateTime(this, DateParser.parse(trackYear).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else {
						if (hasAlbum) {
							trackInfo += trackAlbum;
							if (hasYear) {
								trackInfo += ", " + DateUtils.formatDateTime(this, DateParser.parse(trackYear).getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						} else {
							if (hasYear) {
								trackInfo += DateUtils.formatDateTime(this, DateParser.parse(trackYear).getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
					}
					trackInfo += ")";
				} else {
					trackInfo = trackTitle;
				}
				if (trackInfo.length() > 0) {
					// A space separates the description from the uri appended next.
					trackInfo += " ";
				}
				trackInfo += audioItem.uri;
			} else {
				String fileName = audioItem.uri;
				if (fileName != null && fileName.length() > 0) {
					trackInfo = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackInfo);
	}

	/**
	 * The type and index are kept in fields because the grant arrives later, in
	 * onRequestPermissionsResult, which reads them back. The request code is the pending type
	 * itself (1, 2 or 3). If storage access is already granted, the ringtone is set at once and
	 * the pending values are cleared.
	 */
	private void requestStoragePermission(int pendingPermissionType, final int pendingPermissionIndex) {
		this.pendingPermissionType = pendingPermissionType;
		this.pendingPermissionIndex = pendingPermissionIndex;
		if (ContextCompat.checkSelfPermission((android.app.Activity)this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When Android reports that the user denied the request before, an explanation dialog
			// is shown first. Only its OK button goes on to the system request, and any other
			// button or a cancel clears the pending values.
			if (ActivityCompat.shouldShowRequestPermissionRationale((android.app.Activity)this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String permissionMessage = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener yesNoListener =
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int button) {
								switch (button) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions((android.app.Activity)Podcast16830.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												Podcast16830.this.pendingPermissionType);
										break;
									default:
										Podcast16830.this.pendingPermissionType = -1;
										Podcast16830.this.pendingPermissionIndex = -1;
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										Podcast16830.this.pendingPermissionType = -1;
										Podcast16830.this.pendingPermissionIndex = -1;
										break;
								}
							}
						};
				DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Podcast16830.this.pendingPermissionType = -1;
						Podcast16830.this.pendingPermissionIndex = -1;
					}
				};
				showPermissionDialog(permissionMessage, yesNoListener, onCancel);
			} else {
				ActivityCompat.requestPermissions((android.app.Activity)this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						pendingPermissionType);
			}
		} else {
			// Menu types map to ringtone types as 1 to 1, 2 to 2 and 3 to 4. These are the values
			// describeRingtoneType and SetRingtoneService accept.
			switch (pendingPermissionType) {
				default:
					break;
				case 1:
					setRingtone(pendingPermissionIndex, 1);
					break;
				case 2:
					setRingtone(pendingPermissionIndex, 2);
					break;
				case 3:
					setRingtone(pendingPermissionIndex, 4);
					break;
			}
			this.pendingPermissionType = -1;
			this.pendingPermissionIndex = -1;
		}
	}

	// Implements ItemClickListener
	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (position >= 0) {
			Intent i = new Intent(this, Podcast16830_Episode.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("TRACK_INDEX", position);
			// Only the index travels in the intent. The episode screen reads the list itself
			// through the static setLoadedPlaylist slot, so this must be set before the launch.
			Podcast16830_PlaylistManager.setLoadedPlaylist(playlist);
			// The launch is handed to AdLoader.showInterstitial wrapped in an AdActionRunnable
			// rather than started directly.
			AdLoader.showInterstitial(this, new AdActionRunnable(this, i));
		}
	}

	// Implements ContextMenuListener
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry's group id is the action code and its item id is the row position.
		// onContextItemSelected reads them back as getGroupId and getItemId. The codes are 4
		// share, 6 track info, 11 download and play, 12 download, 13 cancel download, 14 stream,
		// 15 play, 16 pause, 17 stop, 18 rewind and 19 delete.
		boolean playlistActive = false;

		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				// download entries are offered only for remote items that are not cached yet
				boolean downloadedAudioItemNotPlaying = true;
				if (audioItem != null && audioItem.isDownloadable()) {
					if (!audioItem.isLocal() && !audioCacheService.isDownloaded(audioItem.uri)) {
						downloadedAudioItemNotPlaying = false;
					}
				}

				// This branch handles items that can play without downloading: non-downloadable,
				// local, or already downloaded. It offers plain playback controls plus delete for
				// a downloaded file.
				if (downloadedAudioItemNotPlaying) {
					playlistActive = false;
					if (audioService != null) {
						playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
					}
					boolean isCurrentTrackInPlaylist = playlistActive && playlist.isCurrentIndex(position);
					// The state is read from the playlist copy, which syncWithService fills from
					// the service when the playlist is handed over.
					AudioService.PlaybackState playerStatus = playlist.playbackState;
					// Play is offered unless this exact row is the service's current track and is
					// Playing. For example, a paused current track gets Play, Stop (its state is
					// not Stopped) and Rewind when the service position is above 0.
					if (!isCurrentTrackInPlaylist || playerStatus != AudioService.PlaybackState.Playing) {
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackInPlaylist) {
						if (playerStatus == AudioService.PlaybackState.Playing || playerStatus == AudioService.PlaybackState.Preparing) {
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						}
						if (playerStatus != AudioService.PlaybackState.Stopped) {
							menu.add(17, position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						// For a row that is not playing now, rewind is offered when the cache
						// stores a saved position above 0 for it.
						if (audioCacheService.getProgress(audioItem.uri) > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					if (audioItem != null) {
						if (audioCacheService.isDownloaded(audioItem.uri)) {
							menu.add(19, position, 0, R.string.audio_context_menu_delete);
						}
					}
				} else {
					if (downloadMenuEnabled) {
						String downloadPlayUri = audioItem.uri;
						// Download entries are hidden once the uri is queued, downloading,
						// downloaded or playing. Download-and-play is also hidden while the uri is
						// streaming, but plain download stays available.
						boolean isDownloadEnqueued =
								(audioCacheService != null) &&
										(audioCacheService.getStatus(downloadPlayUri) == CacheItem.CacheState.QUEUED ||
												audioCacheService.getStatus(downloadPlayUri) == CacheItem.CacheState.DOWNLOADING ||
												audioCacheService.getStatus(downloadPlayUri) == CacheItem.CacheState.DOWNLOADED ||
												audioCacheService.getStatus(downloadPlayUri) == CacheItem.CacheState.PLAYING);
						if (!isDownloadEnqueued) {
							if (audioCacheService.getStatus(downloadPlayUri) != CacheItem.CacheState.STREAMING) {
								menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}
					String downloadCancelUri = audioItem.uri;
					boolean isDownloading =
							(audioCacheService != null) &&
									(audioCacheService.getStatus(downloadCancelUri) == CacheItem.CacheState.DOWNLOADING);
					if (isDownloading) {
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}
					String streamingUri = audioItem.uri;
					// QUEUED is not in this list, so an item waiting to download can still be
					// streamed.
					boolean isStreamingEnqueued =
							(audioCacheService != null) &&
									(audioCacheService.getStatus(streamingUri) == CacheItem.CacheState.STREAMING ||
											audioCacheService.getStatus(streamingUri) == CacheItem.CacheState.DOWNLOADING ||
											audioCacheService.getStatus(streamingUri) == CacheItem.CacheState.DOWNLOADED ||
											audioCacheService.getStatus(streamingUri) == CacheItem.CacheState.PLAYING);
					if (!isStreamingEnqueued) {
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					}
					playlistActive = false;
					if (audioService != null) {
						playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
					}
					boolean isCurrentTrackInPlaylist = playlistActive && playlist.isCurrentIndex(position);
					if (isCurrentTrackInPlaylist) {
						if (audioService.isPlaying()) {
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						}
					}
					// Unlike the branch above, pause and stop here follow the service's live
					// isPlaying and isPaused rather than the playlist's stored playbackState.
					if (isCurrentTrackInPlaylist && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						if (audioCacheService.getProgress(audioItem.uri) > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					}
				}
			}

			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Makes trackIndex current, hands the playlist to the service and sends its play action.
	 * SEEK_TO carries the cache's saved position, so a track resumes where it was left. A progress
	 * of 0 is still sent, and a negative one is left out. With no bound service only the index
	 * changes.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		EpisodeListAdapter listAdapter = (EpisodeListAdapter)recyclerView.getAdapter();
		// The adapter shows the same playlist, so its item at trackIndex is the one the service
		// will play.
		AudioItem audioItem = (listAdapter != null) ? (AudioItem)listAdapter.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setUpdateCacheStatus(true);

			Intent intent = new Intent(audioService.getPlayAction(),
					null, Podcast16830.this, audioService.getClass());
			intent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", trackIndex);
			if (audioCacheService != null) {
				int progress = audioCacheService.getProgress(audioItem.uri);
				if (progress >= 0) {
					intent.putExtra("com.valmelio.indo.extra.SEEK_TO", progress);
				}
			}
			startService(intent);

			// Clearing the cached view makes the next setStatusText look the title view up again.
			trackTitleView = null;

			// The bind reuses the play intent. serviceBinding is set first, so bindAudioService
			// will not start a second bind while this one connects.
			if (!serviceBound) {
				this.serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks that external storage is mounted ("mounted" is the value of
	 * Environment.MEDIA_MOUNTED), that the index is valid and that the item is not a live stream.
	 * It then starts SetRingtoneService with the item, the playlist folder and the type. Type 1
	 * (ringtone) is refused on devices whose TelephonyManager reports PHONE_TYPE_NONE, and each
	 * refusal is a toast naming the sound type.
	 */
	private void setRingtone(int trackIndex, int type) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(trackIndex) ?
						playlist.getItem(trackIndex) : null;
				if (audioItem != null) {
					if (audioItem.source.isLive()) {
						Toast.makeText(this, Podcast16830.this.getString(R.string.unable_to_set_live_stream,
								describeRingtoneType(type)), Toast.LENGTH_LONG).show();
					} else {
						boolean mobileDevice = true;
						TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
						if (tm != null) {
							int phoneType = tm.getPhoneType();
							if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
								mobileDevice = false;
							}
						}
						if (!mobileDevice && type == 1) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra("com.valmelio.indo.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.valmelio.indo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.valmelio.indo.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, Podcast16830.this.getString(R.string.unable_to_set_no_external_storage,
					describeRingtoneType(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Set by onToolbarSwatchReady, which ignores a background colour of -1.
	 */
	private int toolbarColor;

	/**
	 * Last status message. It is kept under "StatusText" and shown again in onCreate.
	 */
	private String statusText;

	/**
	 * -1 marks it unset. onCreate fills it once from ActivityIds.getId.
	 */
	int accentColor = -1;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast16830_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// parentChecker is static, so every instance of this activity shares one checker.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case 2: {
				trackInfoView =
						LayoutInflater.from(this).
								inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder =
						new android.support.v7.app.AlertDialog.Builder(this)
								.setTitle(R.string.audio_context_menu_track_info)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										// Clearing showingTrackInfo on OK or cancel stops
										// onSaveInstanceState from recording an open dialog, so
										// the info is not reopened after recreation.
										showingTrackInfo = false;
									}
								})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								});

				dialog = builder.create();
				break;
			}

			case 3: {
				ProgressDialog progDialog = new ProgressDialog(this);
				progDialog.setMessage(this.getString(R.string.getting_track_info));
				progDialog.setIndeterminate(true);
				progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the running fetch and clears pendingTrackItem so it is
						// not saved. removeDialog forces the next showDialog(3) to build a new
						// dialog and run onPrepareDialog again. All of this runs only while a task
						// is set.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progDialog;
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	private void showPermissionDialog(String permissionRequest,
									  DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// Use the Builder class for convenient dialog construction
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		// The same listener receives OK and Cancel and tells them apart by the button code it is
		// given.
		builder.setMessage(permissionRequest)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = true;

		MenuInflater menuInflater = getMenuInflater();
		// inflate, regardless
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareActionShown) {
			MenuItem shareActionItem = menu.findItem(R.id.share);
			if (shareActionItem != null) {
				shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareActionItem != null) {
					shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshActionNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		result = super.onCreateOptionsMenu (menuInflater, menu, true);

		return result;
	}

	/**
	 * If the menu item does not exist yet, only the flag is set. onCreateOptionsMenu applies it
	 * once the item is inflated, and the flag is saved as "StartProgressWhenActionReady" across
	 * recreation.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshProgressPending = false;
		} else {
			refreshProgressPending = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshProgressPending = false;
	}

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

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean result = false;

		switch (menuItem.getItemId()) {
			case R.id.preferences: {
				Intent i = new Intent(this, PodcastPreferences.class);
				startActivity(i);
				result = true;
				break;
			}

			case R.id.share: {
				String audioInfo = "";
				// Share text comes from the service's now-playing text and current uri when it has
				// a prepared track. Otherwise it comes from describeItem of the playlist's current
				// item. When both are empty, the text names the app through ActivityIds.getName.
				if (audioService != null && audioService.isPrepared()) {
					String trackDescription = audioService.getNowPlayingText();
					if (trackDescription != null && trackDescription.length() > 0) {
						String noTrackLiteral = getString(R.string.no_track);
						// A now-playing text equal to R.string.no_track is not shared as a title,
						// but the current item's uri may still be appended below.
						if (!trackDescription.equals(noTrackLiteral)) {
							audioInfo = getString(R.string.listening_to, trackDescription);
						}
					}
					AudioItem nowPlayingAudioItem = audioService.getCurrentItem();
					if (nowPlayingAudioItem != null) {
						if (audioInfo.length() > 0) {
							audioInfo += " ";
						}
						audioInfo += nowPlayingAudioItem.uri;
					}
				} else if (playlist != null) {
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1) {
						audioInfo = describeItem(playlist.getCurrentItem());
					}
				}
				if (audioInfo.length() == 0) {
					audioInfo = getString(R.string.listening_to, ActivityIds.getName(this, accentColor));
				}
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, audioInfo);
				startActivity(intent);
				result = true;
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, Podcast16830.this, audioService.getClass()));
				}
				result = true;
				break;
			}

			case R.id.refresh: {
				// The list position is saved before the refresh, so refreshList can scroll back to
				// it once PLAYLIST_EXPANDED arrives.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			}

			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}

			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(newRepeatMode, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(newRepeatMode, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(newRepeatMode, null);
					result = true;
				}
				break;

			case R.id.goto_current_track:
				{
					boolean playlistActive = false;
					int currentTrack = -1;
					if (playlist != null && audioService != null) {
						playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
						currentTrack = playlist.getCurrentIndex();
					}
					if (!playlistActive || currentTrack == -1) {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					} else {
						Intent i = new Intent(this, Podcast16830_Episode.class);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						i.putExtra("TRACK_INDEX", currentTrack);
						Podcast16830_PlaylistManager.setLoadedPlaylist(playlist);
						startActivity(i);
					}
					result = true;
				}
				break;
		}

		return result || super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
					requestStoragePermission(pendingPermissionType, pendingPermissionIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;

		int code = item.getGroupId();
		int position = item.getItemId();
		// Items with an item id of -1 did not come from the row menu and go to the base class.
		if (position != -1) {
			switch (code) {
				case 1:
					if (audioRingtonePermitted) {
						if (canWriteSettings()) {
							requestStoragePermission(1, position);
						} else {
							requestSettingsPermission(1, position);
						}
					}
					break;
				case 2:
					if (notificationPermitted) {
						if (canWriteSettings()) {
							requestStoragePermission(2, position);
						} else {
							requestSettingsPermission(2, position);
						}
					}
					break;
				case 3:
					if (alarmPermitted) {
						if (canWriteSettings()) {
							requestStoragePermission(3, position);
						} else {
							requestSettingsPermission(3, position);
						}
					}
					break;
				case 4: {
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String audioInfo = describeItem(audioItem);
								if (audioInfo.length() == 0) {
									audioInfo = getString(R.string.listening_to, ActivityIds.getName(this, accentColor));
								}
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, audioInfo);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
				}
				break;
				case 6: {
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// Setting pendingTrackItem before showDialog(3) matters, because
							// onPrepareDialog(3) reads it to choose and start the fetch.
							final boolean isFileTrack = audioItem.source.isLive();
							pendingTrackItem = audioItem;
							showDialog(3);
						}
					}
				}
				break;
				case 11:
					// download (if necessary) and play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioItem.isDownloadable()) {
								if (!audioItem.source.isLive()) {
									// With the cache service bound the download is requested
									// directly. Otherwise the service is started with an AUTOPLAY
									// intent, and AudioCacheServiceReceiver starts playback when
									// the DOWNLOADED or ALREADY_IN_CACHE broadcast arrives.
									if (audioCacheService != null) {
										audioCacheService.downloadItem(audioItem.uri, false, true);
									} else {
										Intent intent =
												new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD",
														null, getApplicationContext(),
														AudioCacheService.class);
										intent.putExtra("com.valmelio.indo.extra.FROM_URI", audioItem.uri);
										// true: download and play when done
										intent.putExtra("com.valmelio.indo.extra.AUTOPLAY", true);
										startService(intent);
									}
									getEventName();
									getActivityTitleForAnalytics();
								}
							}
						}
					}
					break;
				case 12:
					// download only (if necessary)
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioItem.isDownloadable()) {
								if (!audioItem.source.isLive()) {
									if (audioCacheService != null) {
										audioCacheService.downloadItem(audioItem.uri, false, false);
									} else {
										Intent intent =
												new Intent("com.valmelio.indo.AudioCache.action.DOWNLOAD",
														null, getApplicationContext(),
														AudioCacheService.class);
										intent.putExtra("com.valmelio.indo.extra.FROM_URI", audioItem.uri);
										intent.putExtra("com.valmelio.indo.extra.AUTOPLAY", false);
										startService(intent);
									}
								}
							}
						}
					}
					break;
				case 13:
					// cancel download
					if (playlist != null) {
						if (audioCacheService != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					break;
				case 14: {
					// Stream and play take the same path here; the menus differ only in which of
					// the two they offer.
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
				case 15: {
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
				case 16: {
					boolean playlistActive = false;
					if (audioService != null && playlist != null) {
						playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
					}
					boolean isCurrentTrackInPlaylist = playlistActive && playlist.isCurrentIndex(position);
					// Pause and stop act only on the row that is the current track of the playlist
					// the service holds, so a stale menu cannot pause another screen's playback.
					if (isCurrentTrackInPlaylist) {
						audioService.playerType = 2;
						audioService.setUpdateCacheStatus(true);

						Intent i = new Intent(audioService.getPauseAction(),
								null, Podcast16830.this, audioService.getClass());
						startService(i);
					}
				}
				break;
				case 17: {
					boolean playlistActive = false;
					if (audioService != null && playlist != null) {
						playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
					}
					boolean isCurrentTrackInPlaylist = playlistActive && playlist.isCurrentIndex(position);
					if (isCurrentTrackInPlaylist) {
						audioService.playerType = 2;
						audioService.setUpdateCacheStatus(true);

						Intent intent = new Intent(audioService.getStopAction(),
								null, Podcast16830.this, audioService.getClass());
						startService(intent);
					}
				}
				break;
				case 18: {
					if (audioService != null && playlist != null) {
						boolean handled = false;
						boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isCurrentTrackInPlaylist = playlistActive && playlist.isCurrentIndex(position);
						// For the playing track the player seeks to 0 and the saved position is
						// cleared. For any other row only the saved position is cleared, so its
						// next play starts from 0 because playTrack sends SEEK_TO from this value.
						// The list is redrawn only when something was reset.
						if (isCurrentTrackInPlaylist) {
							audioService.playerType = 2;
							audioService.setUpdateCacheStatus(true);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}
							handled = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
								handled = true;
							}
						}
						if (handled) {
							RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
							if (listAdapter != null) {
								listAdapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
				case 19:
					// delete the downloaded file
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								// Deletion goes through the cache service either way. Its DELETED
								// broadcast makes AudioCacheServiceReceiver show a toast when the
								// uri belongs to this playlist.
								audioCacheService.deleteItem(audioItem.uri);
							} else {
								Intent intent =
										new Intent("com.valmelio.indo.AudioCache.action.DELETE",
												null, getApplicationContext(),
												AudioCacheService.class);
								intent.putExtra("com.valmelio.indo.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					result = super.onContextItemSelected(item);
					break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list scroll position and playback state every time the screen leaves the
		// foreground, so refreshList can scroll back later.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						} else {
							// An item with an empty title still gets a heading line, using
							// R.string.track_has_no_title.
							titleText.setText(this.getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the description has been
								// laid out. Otherwise the view would have no height to scroll
								// into, and the offset restored from "TrackInfoScrollY" would be
								// lost.
								scrollView.post(
										new Runnable() {
											public void run() {
												scrollView.scrollTo(0, trackInfoScrollY);
											}
										});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			// There are four routes. A live source whose uri isNewBad7Html accepts runs
			// TrackLoader. Any other live source shows the dialog at once with
			// DownloadResult.empty(). An asset item reads its file descriptor through
			// AssetTrackInfoTask, and other non-live items run MetadataFetchTask.
			final AudioItem audioItem = pendingTrackItem;
			if (audioItem != null) {
				if (audioItem.source.isLive()) {
					if (isNewBad7Html(audioItem.uri)) {
						pendingTrackItem = audioItem;
						final Podcast16830TrackListener callback = new Podcast16830TrackListener(this, audioItem);
						// Podcast16830TrackListener remembers a stream whose status failed; the
						// user is told, and the wait ends.
						TrackInfoTask.Listener listener =
								new TrackInfoTask.Listener() {
									@Override
									public void onTrackInfo(DownloadResult trackInfo2) {
										callback.onTrackInfo(trackInfo2);
									}

									@Override
									public void onError(String url, int code) {
										callback.onError(url, code);
										// The task and pending item are cleared before the error
										// runnable is posted through handler, which runs it on the
										// UI thread.
										trackInfoTask = null;
										pendingTrackItem = null;
										handler.post(new Podcast16830TrackInfoErrorTask(Podcast16830.this));
									}
								};
						TrackLoader trackInfoLoader =
								new TrackLoader(listener);
						trackInfoTask = trackInfoLoader;
						trackInfoLoader.execute(new String[]{audioItem.uri});
					} else {
						showTrackInfo(audioItem, DownloadResult.empty());
					}
				} else {
					pendingTrackItem = audioItem;
					Podcast16830TrackInfoListener listener = new Podcast16830TrackInfoListener(this, audioItem);
					if (audioItem.isAsset()) {
						AssetTrackInfoTask assetTrackInfoTask =
								new AssetTrackInfoTask(listener);
						trackInfoTask = assetTrackInfoTask;
						try {
							String uri = audioItem.uri;
							String assetFolder = playlist.folder;
							// The asset path joins the playlist folder and the uri. For example,
							// folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3", while a null
							// or empty folder uses "ep1.mp3" as is.
							String assetPath = (assetFolder != null && !"".equals(assetFolder)) ?
									assetFolder + "/" + uri : uri;
							AssetFileDescriptor afd = getAssets().openFd(assetPath);
							assetTrackInfoTask.execute(afd);
						} catch (IOException e) {
							// An asset that cannot be opened clears the pending fetch and posts
							// Podcast16830ShowTrackInfoTask for the item instead of leaving the
							// progress dialog waiting.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(
										new Podcast16830ShowTrackInfoTask(this, audioItem));
							}
						}
					} else {
						MetadataFetchTask streamTrackInfoTask =
								new MetadataFetchTask(listener);
						trackInfoTask = streamTrackInfoTask;
						streamTrackInfoTask.execute(new String[]{audioItem.uri});
					}
				}
			} else {
				if (handler != null) {
					// With nothing pending, such as after a cancel, the progress dialog is removed
					// in a posted runnable, so the removal runs after this prepare call returns.
					handler.post(
							new Runnable() {
								public void run() {
									removeDialog(3);
								}
							});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = true;

		// "Go to current track" is visible only while the service holds this playlist and its
		// current index is not -1. supportInvalidateOptionsMenu reruns this after loads and
		// service connections.
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);
		if (menuItem != null) {
			boolean enable = false;
			if (playlist != null && audioService != null) {
				boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				enable = playlistActive && currentTrack != -1;
			}
			menuItem.setVisible(enable);
		}

		result = super.onPrepareOptionsMenu(menu);

		return result;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;

			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionIndex, 1);
				}
			}
			break;

			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionIndex, 2);
				}
			}
			break;

			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionIndex, 4);
				}
			}
			break;
		}
		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return, an expandable playlist follows the manager's stored status: EXPANDED expands
		// again, and SAVED reloads the saved file with a maximum age of 86400000 ms, which is 24 ×
		// 60 × 60 × 1000, one day.
		if (playlistExpandable) {
			AdLoader.resetInterstitial();
			PlaylistStatus playlistStatus = Podcast16830_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the activity is being recreated with retained state; onPause sets it back to
		// false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast16830_activity_title);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = ActivityIds.getId(this);
		}
		boolean gettingTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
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
			refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}
		resumeOnConnect = false;
		// If the manager is already loading or expanding, no second request is sent and its
		// broadcast will deliver the playlist. Only a fresh start recomputes the expandable flags,
		// and the spinner is shown when an expansion is under way.
		if (!Podcast16830_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast16830_track_types,
					R.array.Podcast16830_track_files);
			if (playlistExpandable) {
				refreshActionNeeded = true;
				// a saved playlist is reused for a day unless track info is being restored
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			} else {
				// A list that is not expandable is built at once from the four resource arrays, so
				// no manager round trip is needed.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				// expandPlaylist builds the same id string, so the resource-built and expanded
				// lists share one playlist id.
				playlistExpander.playlistId = "Podcast16830" + "/" + "podcast_playlist_543692_341420_16830";
				Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this,
						R.array.Podcast16830_track_files,
						R.array.Podcast16830_track_titles,
						R.array.Podcast16830_track_descriptions,
						R.array.Podcast16830_track_types);
				resourceExpander.advanceMode = Playlist.AdvanceMode.MANUAL;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.itemClassName = "com.valmelio.indo.Podcast16830_Episode";
				playlist = resourceExpander.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast16830_track_types, R.array.Podcast16830_track_files);
			}
			if (Podcast16830_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadBannerAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		bindAudioService();
		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;
			bindService(new Intent("com.valmelio.indo.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valmelio.indo.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.valmelio.indo.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.valmelio.indo.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.valmelio.indo.AudioCache.broadcast.DELETED");
			filter.addAction("com.valmelio.indo.AudioCache.broadcast.LOADED");
			filter.addAction("com.valmelio.indo.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.valmelio.indo.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				registerReceiver(audioCacheServiceReceiver, filter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valmelio.indo.broadcast.STATE_CHANGED");
			filter.addAction("com.valmelio.indo.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.valmelio.indo.broadcast.POSITION_CHANGED");
			filter.addAction("com.valmelio.indo.broadcast.TRACK_CHANGED");
			filter.addAction("com.valmelio.indo.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valmelio.indo.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.valmelio.indo.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valmelio.indo.Podcast16830.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.valmelio.indo.Podcast16830.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.valmelio.indo.Podcast16830.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.valmelio.indo.Podcast16830.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.valmelio.indo.Podcast16830.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Podcast16830_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheCleanupTask != null) {
			cacheCleanupTask.cancel(true);
			cacheCleanupTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		EpisodeListAdapter listAdapter = (EpisodeListAdapter)recyclerView.getAdapter();
		if (listAdapter != null) {
			listAdapter.setCacheSnapshot((CacheSnapshot)null);
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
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
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.valmelio.indo.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the service only when it is playing this playlist.
				// Otherwise they move the playlist's own current index and redraw, so the next
				// play starts from the new row.
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				} else {
					Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat) {
				// A null repeat mode counts as OFF. Taps then cycle OFF to ONE_TRACK to ALL_TRACKS
				// and back to OFF, each with its toast.
				Playlist.RepeatMode currentRepeatMode = (playlist != null && playlist.repeatMode != null) ?
						playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (currentRepeatMode) {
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
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private boolean retainingInstance;

	static private AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();

	private boolean playlistExpandable;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	private boolean refreshProgressPending;
	private boolean refreshActionNeeded;

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	private static boolean downloadMenuEnabled = true;

	boolean showingTrackInfo;
	int trackInfoScrollY;

	private Playlist playlist;

	/**
	 * -1 means nothing is pending. The type is 1 to 3 from the context menu codes, and the index
	 * is the playlist row. Both are carried through the settings screen and the permission dialog.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionIndex = -1;

	private boolean audioRingtonePermitted = false;
	private boolean notificationPermitted = false;
	private boolean alarmPermitted = false;

	private boolean shareEnabled = true;

	private boolean shareActionShown = true;

	/**
	 * Replaced in onStart from PodcastPreferences.getDefaultPlayMode.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;

	private TextView timeCurrentView;

	private TextView trackTitleView;

	private CacheSnapshot ringtoneAdapterSource;

	private Toast toast = null;

	private int noneLiteral = -536870913;
	private int noneLiteralAlt = -536870913;

	/**
	 * serviceBinding is set before bindService and serviceBound on connection. Together they keep
	 * onStart, playTrack and the receivers from binding twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private ServiceConnection audioServiceConnection =
			new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName className, IBinder service) {
					ServiceBinder binder = (ServiceBinder)service;
					audioService = (AudioService)(binder.serviceReference.get());
					serviceBound = true;
					if (Podcast16830.this.playlist != null && Podcast16830.this.audioService != null) {
						Playlist servicePlaylist = Podcast16830.this.audioService.getPlaylist();
						if (servicePlaylist == null || servicePlaylist.size() == 0) {
							Podcast16830.this.audioService.setPlaylist(playlist);
							Podcast16830.this.audioService.playerType = 2;
							Podcast16830.this.audioService.setUpdateCacheStatus(true);
						} else if (Podcast16830.this.playlist.isSamePlaylist(servicePlaylist)) {
							Podcast16830.this.playlist = servicePlaylist;
							Podcast16830.this.audioService.playerType = 2;
							Podcast16830.this.audioService.setUpdateCacheStatus(true);
							EpisodeListAdapter listAdapter = (EpisodeListAdapter)recyclerView.getAdapter();
							if (listAdapter != null) {
								listAdapter.setPlaylist(servicePlaylist);
							}
						}
						Podcast16830.this.cacheCleanupTask = new CacheCleanupTask();
						if (Podcast16830.this.cacheCleanupTask != null) {
							Podcast16830.this.cacheCleanupTask.execute();
						}
						if (resumeOnConnect) {
							playTrack(0);
							resumeOnConnect = false;
						}
					}
					Podcast16830.this.supportInvalidateOptionsMenu();
				}

				@Override
				public void onServiceDisconnected(ComponentName className) {
					serviceBound = false;
				}
			};
	private boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheServiceConnection =
			new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName className, IBinder service) {
					ServiceBinder binder = (ServiceBinder)service;
					audioCacheService = (AudioCacheService)(binder.serviceReference.get());
					cacheServiceBound = true;
					Podcast16830.this.audioCacheService.switchCache("Podcast16830_cache.dat");
					if (Podcast16830.this.audioService != null && Podcast16830.this.playlist != null) {
						if (Podcast16830.this.playlist.isSamePlaylist(Podcast16830.this.audioService.getPlaylist())) {
							Podcast16830.this.audioService.setUpdateCacheStatus(true);
						}
					}
					EpisodeListAdapter listAdapter = (EpisodeListAdapter)recyclerView.getAdapter();
					if (listAdapter != null) {
						listAdapter.setCacheSnapshot(audioCacheService);
					}
					Podcast16830.this.cacheCleanupTask = new CacheCleanupTask();
					if (Podcast16830.this.cacheCleanupTask != null) {
						Podcast16830.this.cacheCleanupTask.execute();
					}
				}

				@Override
				public void onServiceDisconnected(ComponentName className) {
					cacheServiceBound = false;
					ringtoneAdapterSource = null;
					EpisodeListAdapter listAdapter = (EpisodeListAdapter)recyclerView.getAdapter();
					if (listAdapter != null) {
						listAdapter.setCacheSnapshot((CacheSnapshot)null);
					}
				}
			};
	private View trackInfoView;
	private CacheCleanupTask cacheCleanupTask;

	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Each tick toggles the time label's visibility. titleVisible starts false, so the first tick
	 * hides the label and the next shows it again.
	 */
	private BlinkTimer titleBlinker =
			new BlinkTimer(
					new Runnable() {
						public void run() {
							if (Podcast16830.this.timeCurrentView != null) {
								if (titleVisible) {
									timeCurrentView.setVisibility(View.VISIBLE);
								} else {
									timeCurrentView.setVisibility(View.INVISIBLE);
								}
								titleVisible = !titleVisible;
							}
						}
					});
	private boolean titleVisible = false;

	/**
	 * Binds with the START action and PLAYER_TYPE 2. Nothing is done while a bind is in progress
	 * or already connected.
	 */
	private void bindAudioService() {
		if (!serviceBound) {
			if (!serviceBinding) {
				this.serviceBinding = true;
				Intent startServiceIntent =
						new Intent("com.valmelio.indo.audio.action.START",
								null, Podcast16830.this,
								AudioService.class);
				startServiceIntent.putExtra("com.valmelio.indo.extra.PLAYER_TYPE", 2);
				bindService(startServiceIntent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * The stored uri that isNewBad7Html compares against. It is kept across recreation under
	 * "LastBad7Html".
	 */
	volatile String lastBad7Html;

	/**
	 * The item whose info dialog 3 is fetching. It is saved as "GettingTrackInfo" and cleared when
	 * the fetch ends or is cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info fetch, kept so cancelling dialog 3 or onDestroy can stop it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run on the
	 * UI thread even when a fetch task calls back from elsewhere.
	 */
	private final Handler handler = new Handler();

	private static String getEventName() {
		// Always returns "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	private boolean resumeOnConnect;

	private Runnable seekBarUpdater =
			new Runnable() {
				public void run() {
					if (Podcast16830.this.audioService != null) {
						if (Podcast16830.this.seekBar != null) {
							int position = Podcast16830.this.audioService.getPosition();
							if (position != -1) {
								seekBar.setProgress(position);
								if (timeCurrentView == null) {
									timeCurrentView = (TextView)findViewById(R.id.time_current);
								}
								if (timeCurrentView != null) {
									timeCurrentView.setText(TimeFormatter.formatTime(position));
								}
							} else {
								seekBar.setProgress(position);
								if (timeCurrentView == null) {
									timeCurrentView = (TextView)findViewById(R.id.time_current);
								}
								if (timeCurrentView != null) {
									timeCurrentView.setText("0:00");
								}
							}
							if (Podcast16830.this.audioService.isPlaying()) {
								seekBar.postDelayed(seekBarUpdater, 1000);
							}
						}
					}
				}
			};

	/**
	 * Screen rotation recorded in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	private SeekBar seekBar;

	/**
	 * Asks the manager to load "Podcast16830_playlist.json" if it is no older than
	 * maxAgeMillisecs. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent =
				new Intent("com.valmelio.indo.Podcast16830.PlaylistManager.action.LOAD", null,
						Podcast16830.this, Podcast16830_PlaylistManager.class);
		intent.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", "Podcast16830_playlist.json");
		intent.putExtra("com.valmelio.indo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	private void savePlaylist() {
			Intent intent =
					new Intent("com.valmelio.indo.Podcast16830.PlaylistManager.action.SAVE", null,
							Podcast16830.this, Podcast16830_PlaylistManager.class);
			intent.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", "Podcast16830_playlist.json");
			// The playlist to write is passed through the manager's static slot, not in the
			// intent, so it must be set before the service starts.
			Podcast16830_PlaylistManager.setLoadedPlaylist(playlist);
			startService(intent);
	}

	/**
	 * The text is stored even when the title view is missing, so onSaveInstanceState can keep it.
	 * The view lookup is cached until playTrack or onStop clears it.
	 */
	private void setStatusText(String statusText) {
		this.statusText = statusText;
		if (trackTitleView == null) {
			trackTitleView = (TextView)Podcast16830.this.findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	private String describeRingtoneType(int type) {
		String description;

		// Only 1 (ringtone), 2 (notification sound) and 4 (alarm) are valid; any other type throws
		// IllegalArgumentException.
		switch (type) {
			case 1:
			{
				description = Podcast16830.this.getString(R.string.ringtone);
			}
			break;

			case 2:
			{
				description = Podcast16830.this.getString(R.string.notification_sound);
			}
			break;

			case 4:
			{
				description = Podcast16830.this.getString(R.string.alarm_sound);
			}
			break;

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return description;
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 (API 23) the write-settings permission is granted at install, so true
		// is returned; from then on Settings.System.canWrite decides.
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(Podcast16830.this);
		}
		return result;
	}

	private void requestSettingsPermission(int pendingPermissionType, final int pendingPermissionIndex) {
		// Stores the pending request, then explains, and on OK opens the system write-settings
		// screen for this package with request code 50. onActivityResult picks up from there, and
		// any other button or a cancel clears the pending values.
		this.pendingPermissionType = pendingPermissionType;
		this.pendingPermissionIndex = pendingPermissionIndex;
		String permissionMessage = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener yesNoListener =
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								Podcast16830.this.startActivityForResult(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
										Uri.parse("package:com.valmelio.indo")), 50);
								break;

							default:
							case DialogInterface.BUTTON_NEGATIVE:
								Podcast16830.this.pendingPermissionType = -1;
								Podcast16830.this.pendingPermissionIndex = -1;
								break;
						}
					}
				};
		DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Podcast16830.this.pendingPermissionType = -1;
				Podcast16830.this.pendingPermissionIndex = -1;
			}
		};
		showPermissionDialog(permissionMessage, yesNoListener, onCancel);
	}

	// Setup preplaylist
	private void expandPlaylist() {
		Intent intent =
				new Intent("com.valmelio.indo.Podcast16830.PlaylistManager.action.EXPAND", null,
						getApplicationContext(), Podcast16830_PlaylistManager.class);
		// The list published here carries the playlist id and settings but is built without
		// withResources. The manager receives the four resource ids and fills the tracks itself.
		Playlist.PlaylistExpander playlistExpander =
				new Playlist.PlaylistExpander(this);
		playlistExpander.playlistId = "Podcast16830" + "/" + "podcast_playlist_543692_341420_16830";
		playlistExpander.advanceMode = Playlist.AdvanceMode.MANUAL;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.itemClassName = "com.valmelio.indo.Podcast16830_Episode";
		Playlist preplaylist = playlistExpander.build();
		Podcast16830_PlaylistManager.setLoadedPlaylist(preplaylist);
		int filesResId = R.array.Podcast16830_track_files;
		int titlesResId = R.array.Podcast16830_track_titles;
		int descriptionsResId = R.array.Podcast16830_track_descriptions;
		int trackTypesResId = R.array.Podcast16830_track_types;
		intent.putExtra("com.valmelio.indo.PlaylistManager.extra.FILES_RES_ID", filesResId);
		intent.putExtra("com.valmelio.indo.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
		intent.putExtra("com.valmelio.indo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
		intent.putExtra("com.valmelio.indo.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResId);
		intent.putExtra("com.valmelio.indo.PlaylistManager.extra.FILENAME", "Podcast16830_playlist.json");
		// Because the manager saves after expanding, the PLAYLIST_EXPANDED handler does not save
		// again. The spinner shown next stays until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
		intent.putExtra("com.valmelio.indo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	private void refreshList() {
		// The adapter is created on first use with the current playlist and cache service, which
		// may still be null before the cache connection supplies the snapshot. Later calls swap
		// the playlist into the existing adapter. The list then scrolls to the "listIndex" that
		// savePlaybackState wrote, 0 if none.
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(
						new EpisodeListAdapter(this, this, this, playlist,
								audioCacheService, R.layout.podcast_list_row_podcast16830));
			} else {
				EpisodeListAdapter playlistAdapter = (EpisodeListAdapter)recyclerView.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						playlistAdapter.setCacheSnapshot(audioCacheService);
					}
				}
			}
			SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
			if (sharedPrefs != null) {
				int listIndex = sharedPrefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			// When resuming is requested, track 0 plays if the service is stopped, or if it is
			// paused on a different playlist. The flag is cleared only once both playlist and
			// service exist.
			if (resumeOnConnect) {
				if (playlist != null && audioService != null) {
					boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped()) {
						playTrack(0);
					} else {
						if (audioService.isPaused()) {
							if (!playlistActive) {
								playTrack(0);
							}
						}
					}
					resumeOnConnect = false;
				}
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	private void savePlaybackState() {
		// Stores the first fully visible row as "listIndex", with -1 (no row fully visible) stored
		// as 0. For example, with row 4 half off screen and rows 5 to 9 fully shown, 5 is stored.
		// The playback state name and current index are stored too, and commit writes them before
		// returning.
		if (layoutManager != null) {
			int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstCompletelyVisibleItemPosition == -1) {
				firstCompletelyVisibleItemPosition = 0;
			}

			SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
			if (sharedPrefs != null) {
				SharedPreferences.Editor editor = sharedPrefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstCompletelyVisibleItemPosition);
					String previousPlayer;

					if (playlist != null) {
						previousPlayer = playlist.playbackState.name();
						editor.putString("playerState", previousPlayer);

						int position = playlist.getCurrentIndex();
						editor.putInt("currentTrack", position);
					}

					editor.commit();
				}
			}
		}
	}

	private boolean isPlaylistActive() {
		// True only when the service is bound and holds the same playlist as this screen.
		// Receivers and the prev/next buttons use it to decide whether commands go to the service.
		return this.audioService != null && this.playlist != null &&
				this.playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// Hands the given playlist to the audio service, keeping the service's current track where possible
	private void syncWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isDebugEnabled();
				// Callers pass the playlist field itself, so this compares the service's list with
				// the new one. A list with a different identity makes the method return without
				// handing anything over.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's current item is found again in the new list: first at the same
					// index, then by indexOf, then by uri. For example, if the service is on item
					// X at index 3 and a new episode was inserted at the top, index 3 no longer
					// holds X, indexOf finds it at 4, and 4 becomes current.
					if (trackIndex == -1 || !AudioItem.isSameItem(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The playback state is copied even when the lists were equal, so the context
				// menu's checks of playlist.playbackState follow the service.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The mode goes to the service, the playlist and the "REPEAT_MODE" key of the
		// "com.valmelio.indo.SoundBoardActivity" preferences. A null message, as from the options
		// menu, shows no toast. One Toast is reused, so quick taps replace its text instead of
		// queuing toasts.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences sharedPrefs = Podcast16830.this.getSharedPreferences("com.valmelio.indo.SoundBoardActivity", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null) {
			if (message.length() > 0) {
				if (message != null) {
					if (message.length() > 0) {
						if (toast == null) {
							toast = Toast.makeText(Podcast16830.this, "", Toast.LENGTH_SHORT);
						}

						if (toast != null) {
							toast.setText(message);
							toast.show();
						}
					}
				}
			}
		}
	}

	/**
	 * May be called from a fetch task's thread. It clears the task and pending item at once and
	 * posts all view work to the UI thread. The posted code removes the progress dialog, fills the
	 * title and stream status, resets artist, album and year, takes the description from the item,
	 * and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem audioItem, final DownloadResult trackInfo) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			Runnable doInUiThread =
					new Runnable() {
						public void run() {
							removeDialog(3);
							if (trackInfo != null) {
								// DownloadResult.empty() is compared by identity, so only that
								// exact instance counts as no result.
								if (trackInfo != DownloadResult.empty()) {
									String newLine = System.getProperty("line.separator");
									if (trackInfo.getSongTitle().length() > 0) {
										// A song title is placed after a blank line below the item
										// title. For example, item "Morning Show" with song "Live
										// set" gives "Morning Show", a blank line, then "Live
										// set".
										trackInfoTitle = audioItem.title + newLine + newLine + trackInfo.getSongTitle();
									} else {
										trackInfoTitle = audioItem.title;
									}
									String shoutcastStatusString = (trackInfo.online != 0) ?
											getString(R.string.metadata_status_online) :
											getString(R.string.metadata_status_offline);
									trackInfoShoutcast =
											shoutcastStatusString + newLine +
													getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine +
													getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine +
													getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine +
													getString(R.string.metadata_bitrate, trackInfo.bitrate);
								} else {
									trackInfoTitle = audioItem.title;
									trackInfoShoutcast = "";
								}
							} else {
								trackInfoTitle = audioItem.title;
								trackInfoShoutcast = "";
							}
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = audioItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							Podcast16830.this.showDialog(2);
							Podcast16830.this.isNewBad7Html(audioItem.uri);
						}
					};
			handler.post(doInUiThread);
		}
	}

	private boolean isNewBad7Html(String html) {
		// Returns false for a null uri or one equal to lastBad7Html, and true otherwise. It only
		// compares and does not store the uri.
		boolean isNew = true;
		if (html != null) {
			if (html.equals(lastBad7Html)) {
				isNew = false;
			}
		} else {
			isNew = false;
		}
		return isNew;
	}
}
