/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download, cancel, delete or share it. On start the screen takes its playlist from
 * Podcast11616_PlaylistManager, binds to AudioService and AudioCacheService, and registers three
 * local broadcast receivers; on stop it unbinds, unregisters and drops its cached view references.
 * showTrack fills the views for trackIndex, and most other methods compare that index and the
 * playlist with the audio service's to decide whether the live player belongs to the shown
 * episode. Requests go through direct service calls when bound, otherwise through explicit service
 * intents, and the receivers feed status, position and progress back into the views and menus.
 */
package com.mivorio.dev331365.app396518;

import android.app.PendingIntent;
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
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev331365.app396518.AudioService.PlaybackState;
import com.mivorio.dev331365.app396518.CacheItem.CacheState;

import java.util.Date;

/**
 * Detail screen for one episode; its state is split between view references found lazily, bound
 * service references that are null outside onStart..onStop, and trackIndex, which ties everything
 * to one playlist entry.
 */
public class Podcast11616_Episode extends MivorioActivity {
	/**
	 * Shared by every instance of this screen; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static final MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
	/**
	 * Static and never changed here, so it stays true; when false, onPrepareOptionsMenu hides the
	 * download, cancel and delete items and the context menu omits the download entries.
	 */
	private static boolean autoDownload = true;
	/**
	 * -1 until onCreate resolves it through FeedHelper.getPodcastId; showTrack uses it to label
	 * its analytics event.
	 */
	int sourceId = -1;
    private int toolbarColor;
	/**
	 * -1 means no episode is shown yet; only showTrack sets it, and only after the playlist
	 * returns an item for the index, so it never points at a missing item through that path. Saved
	 * under "Track" across recreation.
	 */
	private int trackIndex = -1;
	private boolean showShareOption = true;
	private Playlist playlist;
	/**
	 * Replaced in onStart by the preference from PodcastPreferences.getDefaultPlayMode; the play
	 * button and context item 15 use it, while context item 14 always streams.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * True only once onServiceConnected received a non-null AudioService; serviceBinding marks a
	 * bindService call still pending, and together they stop onStart and startAndBind from binding
	 * twice. onStop clears both.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Same pair as serviceBound/serviceBinding, for AudioCacheService; cacheBound is set on
	 * connection even if the binder's reference turned out null.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Captured in onCreateOptionsMenu, so all four stay null until the options menu is first
	 * built; every updater checks for null before touching them.
	 */
	private MenuItem goToTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Used only to restore the status text 4.5 seconds after a DELETED broadcast.
	 */
	private final Handler handler = new Handler();
	private TextView statusText;
	private ProgressBar downloadProgress;
	/**
	 * Flipped by the blink runnable on each tick; it decides whether the next tick shows or hides
	 * the current-time text.
	 */
	private boolean statusVisible;
	private SeekBar seekBar;
	/**
	 * Tint for the controls and texts until applyTint replaces it with a theme or swatch colour.
	 */
	private int statusColor = -536870913;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	/**
	 * Both listeners are created once and reused; updatePlayPauseButtons swaps which one the whole
	 * buttons area triggers.
	 */
	private Podcast11616_Episode.PlayClickListener playClickListener = new Podcast11616_Episode.PlayClickListener((byte) 0);
	private Podcast11616_Episode.PauseClickListener pauseClickListener = new Podcast11616_Episode.PauseClickListener((byte) 0);
	private ServiceConnection playServiceConnection = new ServiceConnection() {
		// Reconciles the activity's playlist with the one the audio service already holds, so that
		// opening an episode does not interrupt playback of a different list.
		@Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
			// The binder holds a reference whose get() may yield null, so the service is only
			// marked bound when a live object came back.
			Podcast11616_Episode.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
			if (Podcast11616_Episode.this.audioService != null) {
				Podcast11616_Episode.this.serviceBound = true;
				// Runs before the reconciliation below, so it works with whatever playlist the
				// activity held at connection time.
				Podcast11616_Episode.this.updateSeekBar();
				if (Podcast11616_Episode.this.playlist != null) {
					Playlist audioServicePlaylist = Podcast11616_Episode.this.audioService.getPlaylist();
					if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
						// Same list: the activity adopts the service's instance, so current index
						// and playback state are shared rather than copied.
						if (Podcast11616_Episode.this.playlist.isSamePlaylist(audioServicePlaylist)) {
							Podcast11616_Episode.this.playlist = audioServicePlaylist;
						} else if (audioServicePlaylist.playbackState != PlaybackState.Preparing && audioServicePlaylist.playbackState != PlaybackState.Playing && audioServicePlaylist.playbackState != PlaybackState.Paused) {
							Podcast11616_Episode.this.audioService.setPlaylist(Podcast11616_Episode.this.playlist);
							Podcast11616_Episode.this.audioService.playerType = 2;
						}
					} else {
						// The service had no list, or an empty one, so this screen's list and its
						// player type value 2 are handed over.
						Podcast11616_Episode.this.audioService.setPlaylist(Podcast11616_Episode.this.playlist);
						Podcast11616_Episode.this.audioService.playerType = 2;
					}
					Podcast11616_Episode.this.supportInvalidateOptionsMenu();
					// When the service is paused on the very item shown here, the blinking time
					// display is stopped so the paused position stays steady.
					if (Podcast11616_Episode.this.audioService != null && Podcast11616_Episode.this.playlist.getCurrentIndex() == Podcast11616_Episode.this.trackIndex && Podcast11616_Episode.this.audioService.playbackState == PlaybackState.Paused) {
						AudioItem currentItem = Podcast11616_Episode.this.playlist.getCurrentItem();
						if (currentItem != null && currentItem.isSameAs(Podcast11616_Episode.this.audioService.getCurrentItem())) {
							Podcast11616_Episode.this.stopBlink();
							return;
						}
						return;
					}
					return;
				}
				// With no playlist of its own, the screen adopts the service's list only if it was
				// set by player type 2 and named this activity, by exact class name or by
				// containing the stored suffix, then shows that list's current track.
				Playlist audioServicePlaylist2 = Podcast11616_Episode.this.audioService.getPlaylist();
				if (audioServicePlaylist2 != null && audioServicePlaylist2.size() > 0 && Podcast11616_Episode.this.audioService.getPlayerType() == 2) {
					String name = Podcast11616_Episode.this.getClass().getName();
					if (name.equals(audioServicePlaylist2.activityClassName) || name.contains(audioServicePlaylist2.activityClassSuffix)) {
						Podcast11616_Episode.this.playlist = audioServicePlaylist2;
						Podcast11616_Episode.this.showTrack(Podcast11616_Episode.this.playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
        public final void onServiceDisconnected(ComponentName name) {
			// Clears the reference so every later check treats the player as absent until the next
			// bind.
			Podcast11616_Episode.this.serviceBound = false;
			Podcast11616_Episode.this.audioService = null;
		}
	};
	/**
	 * Points the cache service at its data file, then updates the status, saved progress and menus
	 * of the shown episode.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
			Podcast11616_Episode.this.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
			Podcast11616_Episode.this.cacheBound = true;
			if (Podcast11616_Episode.this.cacheService != null) {
				// The current file is set before the merge, so entries from
				// "Podcast11616_cache.dat" are merged into "audio_cache.dat"; onStart repeats both
				// calls when the service is already bound.
				Podcast11616_Episode.this.cacheService.setCurrentFile("audio_cache.dat");
				Podcast11616_Episode.this.cacheService.mergeAndDeleteFile("Podcast11616_cache.dat");
				if (Podcast11616_Episode.this.playlist != null) {
					AudioItem audioItem = Podcast11616_Episode.this.playlist.getItem(Podcast11616_Episode.this.trackIndex);
					if (audioItem != null) {
						Podcast11616_Episode.this.updateStatusFor(audioItem.uri);
						boolean samePlaylist = false;
						// When the audio service is on this very track, the live position belongs
						// to updateSeekBar; only otherwise is the saved progress restored into the
						// bar.
						if (Podcast11616_Episode.this.audioService != null && Podcast11616_Episode.this.playlist.isSamePlaylist(Podcast11616_Episode.this.audioService.getPlaylist()) && Podcast11616_Episode.this.audioService.currentTrackIndex == Podcast11616_Episode.this.trackIndex) {
							samePlaylist = true;
						}
						if (!samePlaylist) {
							Podcast11616_Episode.this.restoreProgress(audioItem.uri);
						}
					}
					Podcast11616_Episode.this.updateMenuItems();
				}
			}
		}

		@Override
        public final void onServiceDisconnected(ComponentName name) {
			Podcast11616_Episode.this.cacheBound = false;
			Podcast11616_Episode.this.cacheService = null;
		}
	};

	/**
	 * Looks the seek bar up once and caches it; onStop nulls the field so the next call finds it
	 * again.
	 */
	private SeekBar getSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return this.seekBar;
	}

	/**
	 * Prefers the cache service's state and uses the fallback only when that state is NONE; with
	 * no cache service bound the result is always the fallback. Example: status DOWNLOADED with
	 * fallback PLAYING gives DOWNLOADED, status NONE gives PLAYING.
	 */
	private CacheState resolveCacheState(String uri, CacheState fallback) {
		CacheState status;
		if (this.cacheService != null) {
			status = this.cacheService.getStatus(uri);
		} else {
			status = CacheState.NONE;
		}
		if (status != CacheState.NONE) {
			return status;
		}
		return fallback;
	}

	/**
	 * A value of -1 means derive the tint from the toolbar theme attribute; if that attribute
	 * resolves to 0, statusColor keeps its previous value. The result tints the play and pause
	 * icons with SRC_IN and colours five text views, skipping any view the layout lacks.
	 */
	private void applyTint(int defaultColor) {
		if (defaultColor == -1) {
			int attrValue = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (attrValue != 0) {
				defaultColor = ThemeUtils.getContrastingColor(ThemeUtils.getThemeColor(this, attrValue));
				this.statusColor = defaultColor;
			}
		} else {
			this.statusColor = defaultColor;
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.statusColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.statusColor, PorterDuff.Mode.SRC_IN);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(this.statusColor);
		}
		TextView statusView = (TextView) findViewById(R.id.status_text);
		if (statusView != null) {
			statusView.setTextColor(this.statusColor);
		}
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(this.statusColor);
		}
		TextView trackView = (TextView) findViewById(R.id.track_text);
		if (trackView != null) {
			trackView.setTextColor(this.statusColor);
		}
		TextView dateView = (TextView) findViewById(R.id.date_text);
		if (dateView != null) {
			dateView.setTextColor(this.statusColor);
		}
	}

	/**
	 * The service is always started first so it outlives the binding; if already bound only the
	 * seek bar is refreshed, otherwise the seek bar is refreshed later by onServiceConnected.
	 */
	private void startAndBind(Intent intent) {
		startService(intent);
		if (!this.serviceBound) {
			this.serviceBinding = true;
			bindService(intent, this.playServiceConnection, 1);
			return;
		}
		updateSeekBar();
	}

	/**
	 * Skips an id already in the menu, so each context action appears at most once per build;
	 * items go into group 0 with order 0.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleRes) {
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, titleRes);
		}
	}

	/**
	 * STOPPED and READY blank the status line; every other state shows its own label.
	 */
	private void setStatusText(CacheState cacheState) {
		if (this.statusText == null) {
			this.statusText = (TextView) findViewById(R.id.status_text);
		}
		if (this.statusText != null) {
			if (cacheState == CacheState.STOPPED || cacheState == CacheState.READY) {
				this.statusText.setText("");
            } else {
				this.statusText.setText(cacheState.getLabel(this));
			}

		}
	}

	/**
	 * False when no cache service is bound, or when the file is queued, downloading, downloaded or
	 * playing; every other state, NONE included, allows a download.
	 */
	private boolean canDownload(String uri) {
		if (this.cacheService == null) {
			return false;
		}
		CacheState status = this.cacheService.getStatus(uri);
		return (status == CacheState.QUEUED || status == CacheState.DOWNLOADING || status == CacheState.DOWNLOADED || status == CacheState.PLAYING) ? false : true;
	}

	/**
	 * Does nothing when there is no playlist or the index yields no item, leaving trackIndex and
	 * the views on the previous episode. Otherwise it fills title, position, date, description and
	 * artist, then refreshes status, progress, total time, menus and play state in that order.
	 */
	private void showTrack(int index) {
		if (this.playlist != null) {
			AudioItem item = this.playlist.getItem(index);
			if (item != null) {
				this.trackIndex = index;
				String title = item.title;
                String description = item.description;
				String dateText = "";
				// A parsable date becomes an abbreviated relative span measured against now to
				// minute resolution; an unparsable value is shown raw; an empty or null value
				// hides the date view.
				if (item.year != null && item.year.length() > 0) {
					Date published = DateParser.parse(item.year);
					Date now = new Date();
					if (published != null) {
						dateText = DateUtils.getRelativeTimeSpanString(published.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						dateText = item.year;
					}
				}
				TextView titleView = (TextView) findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(title);
				}
                TextView trackView = (TextView) findViewById(R.id.track_text);
                // Example: trackIndex 2 in a playlist of 10 passes 3 and 10 to the x_of_y string.
                if (this.trackIndex != -1 && this.playlist != null) {
                    String trackText = getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());
                    if (trackView != null) {
                        trackView.setText(trackText);
                        trackView.setVisibility(View.VISIBLE);
                    }
                } else if (trackView != null) {
                    trackView.setVisibility(View.GONE);
                }
                TextView dateView = (TextView) findViewById(R.id.date_text);
                if (dateText == null || dateText.length() <= 0) {
                    if (dateView != null) {
                        dateView.setVisibility(View.GONE);
                    }
                } else if (dateView != null) {
                    dateView.setText(dateText);
                    dateView.setVisibility(View.VISIBLE);
                }
				TextView descriptionView = (TextView) findViewById(R.id.description_text);
				if (descriptionView != null) {
                    // Only a null description gets the placeholder text; an empty string is shown
                    // as it is.
                    if (description == null) {
                        description = getString(R.string.no_description);
                        descriptionView.setText(description);
                    } else {
                        descriptionView.setText(description);
                    }

				}
                // The heading, divider and artist text are shown or hidden together, keyed on a
                // non-empty artist.
                String artist = (item.artist != null) ? item.artist : "";
                TextView header = (TextView) findViewById(R.id.artist_heading);
                View divider = findViewById(R.id.artist_line);
                TextView artistView = (TextView) findViewById(R.id.artist_text);
                    if (artist.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(artist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                // The download bar stays visible only while this file is DOWNLOADING, then saved
                // progress is restored before the total time is set.
                updateStatusFor(item.uri);
                CacheState status = getCacheStatus(item.uri);
                if (status != CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                restoreProgress(item.uri);
                // The item's duration is multiplied by 1000 for the bar's maximum, for example 90
                // gives a maximum of 90000; a duration of 0 or less leaves the total time and
                // maximum as the previous episode set them.
                if (item.duration > 0) {
                    setTotalTime(TimeFormat.formatDuration(item.duration));
                    if (getSeekBar() != null) {
                        this.seekBar.setMax(item.duration * 1000);
                    }
                }
                updateGoToItem();
                updateMenuItems();
                refreshPlaybackState();
				getActivityTitleForAnalytics();
				AnalyticsManager.sendEvent("Podcast (" + FeedHelper.getSourceName(this, this.sourceId) + ")", "Show Track", title);
			}
		}
	}

	/**
	 * True when the audio service holds this screen's playlist, whichever track it is on.
	 */
	private boolean isPlaylistActive() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	private boolean isDownloading(String uri) {
		if (this.cacheService == null) {
			return false;
		}
		return this.cacheService.getStatus(uri) == CacheState.DOWNLOADING;
	}

	/**
	 * Compares only the playlist's own current index with the shown track; the audio service is
	 * not consulted.
	 */
	private boolean isCurrentTrack() {
		return this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex;
	}

    private boolean isQueuedOrDownloading(String uri) {
        if (this.cacheService == null) {
            return false;
        }
        CacheState status = this.cacheService.getStatus(uri);
        return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
    }

    /**
     * Stricter than isPlaylistActive: the service must also be on the shown track index.
     */
    private boolean isCurrentPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex;
    }

    /**
     * Null or empty names never match; since getCurrentFile returns "" when nothing is shown, no
     * broadcast file matches then.
     */
    private boolean isCurrentFile(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentFile());
    }

    private CacheState getCacheStatus(String uri) {
        if (this.cacheService != null) {
            return this.cacheService.getStatus(uri);
        }
        return CacheState.NONE;
    }

    /**
     * Acts only when the service is on this track; the cache entry is marked PAUSED before the
     * PAUSE intent so its status is already updated when the service reacts.
     */
    private void pausePlayback() {
        if (this.audioService != null && this.playlist != null) {
            boolean currentPlaying = false;
            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex) {
                currentPlaying = true;
            }
            if (currentPlaying) {
                if (this.cacheService != null) {
                    this.cacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
                }
                Intent intent = new Intent("com.mivorio.dev331365.app396518.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                this.startService(intent);
            }
        }
    }

    /**
     * Falls back to 0 when the layout has no seek bar, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return this.seekBar.getProgress();
        }
        return 0;
    }

	private void setStatusMessage(String message) {
		if (this.statusText == null) {
			this.statusText = (TextView) findViewById(R.id.status_text);
		}
		if (this.statusText != null) {
			this.statusText.setText(message);
		}
	}

	/**
	 * Returns "" when there is no playlist or no item at trackIndex; receivers compare broadcast
	 * file names against this value to ignore other episodes.
	 */
	private String getCurrentFile() {
		if (this.playlist != null) {
			AudioItem audioItem = this.playlist.getItem(this.trackIndex);
			if (audioItem != null) {
				return audioItem.uri;
			}
		}
		return "";
	}

	/**
	 * Leaves the status text unchanged while the cache service is unbound.
	 */
	private void updateStatusFor(String uri) {
		if (this.cacheService != null) {
			setStatusText(this.cacheService.getStatus(uri));
		}
	}

	private void hideDownloadProgress() {
		if (this.downloadProgress == null) {
			this.downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (this.downloadProgress != null) {
			this.downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Saved progress of 0 or less resets the bar and time text to 0.
	 */
	private void restoreProgress(String uri) {
		// Nothing is reset while the cache service is unbound, so the bar keeps what it showed
		// before.
		if (this.cacheService != null) {
			int progress = this.cacheService.getProgress(uri);
			if (progress > 0 && getSeekBar() != null) {
				this.seekBar.setProgress(progress);
				setCurrentTime(TimeFormat.format(progress));
			} else if (getSeekBar() != null) {
				this.seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
		}
	}

	/**
	 * Visible only when the service is bound, a track is shown, the service holds this playlist
	 * and that playlist's current index differs from the shown one; the menu is invalidated only
	 * on an actual change.
	 */
	private void updateGoToItem() {
		if (this.goToTrackItem != null) {
			boolean isVisible = this.goToTrackItem.isVisible();
			boolean visible = this.audioService != null && this.trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
			if (isVisible != visible) {
				this.goToTrackItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String text) {
		if (this.timeTotalText == null) {
			this.timeTotalText = (TextView) findViewById(R.id.time_total);
		}
		if (this.timeTotalText != null) {
			this.timeTotalText.setText(text);
		}
	}

	/**
	 * Keeps the download, cancel and delete items in line with the cache state, all hidden while
	 * the cache service or playlist is missing; the menu is invalidated once, and only if any
	 * visibility changed.
	 */
	private void updateMenuItems() {
		boolean changed = false;
		if (this.cacheService == null || this.playlist == null) {
			if (this.downloadItem != null && this.downloadItem.isVisible()) {
				this.downloadItem.setVisible(false);
				changed = true;
			}
			if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
				this.cancelDownloadItem.setVisible(false);
				changed = true;
			}
			if (this.deleteItem != null && this.deleteItem.isVisible()) {
				this.deleteItem.setVisible(false);
				changed = true;
			}
		} else {
			String currentFile = getCurrentFile();
			AudioItem audioItem = this.playlist.getItem(this.trackIndex);
			// Download and cancel require a downloadable item that is not cached yet.
			boolean downloadable = audioItem != null && audioItem.isDownloadable() && !this.cacheService.isCached(currentFile);
			if (this.downloadItem != null) {
				boolean isVisible = this.downloadItem.isVisible();
				boolean showDownload = downloadable && canDownload(currentFile);
				if (isVisible != showDownload) {
					this.downloadItem.setVisible(showDownload);
					changed = true;
				}
			}
			if (this.cancelDownloadItem != null) {
				boolean isVisible2 = this.cancelDownloadItem.isVisible();
				// Cancel shows here only for DOWNLOADING, whereas onPrepareOptionsMenu also shows
				// it for QUEUED.
				boolean showCancel = downloadable && isDownloading(currentFile);
				if (isVisible2 != showCancel) {
					this.cancelDownloadItem.setVisible(showCancel);
					changed = true;
				}
			}
			if (this.deleteItem != null) {
				boolean isVisible3 = this.deleteItem.isVisible();
				// Delete depends only on the file being cached, not on the item being
				// downloadable.
				boolean showDelete = audioItem != null && this.cacheService.isCached(getCurrentFile());
				if (isVisible3 != showDelete) {
					this.deleteItem.setVisible(showDelete);
					changed = true;
				}
			}
		}
		if (changed) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Looks the view up lazily and silently skips a layout without it.
	 */
	private void setCurrentTime(String text) {
		if (this.timeCurrentText == null) {
			this.timeCurrentText = (TextView) findViewById(R.id.time_current);
		}
		if (this.timeCurrentText != null) {
			this.timeCurrentText.setText(text);
		}
	}

	/**
	 * Maps the service's playback state to buttons, blinking and status: Playing keeps the cache
	 * state or PLAYING, Paused shows PAUSED, Stopped resets progress and keeps the cache state or
	 * STOPPED.
	 */
	private void refreshPlaybackState() {
		if (this.audioService != null) {
			updatePlayPauseButtons(this.audioService.isPlaying());
			PlaybackState playbackState = this.audioService.getPlaybackState();
			CacheState cacheState;
			if (playbackState == PlaybackState.Playing) {
				updateSeekBar();
				startBlink();
				String currentFile = getCurrentFile();
				cacheState = resolveCacheState(currentFile, CacheState.PLAYING);
			} else if (playbackState == PlaybackState.Paused) {
				stopBlink();
				cacheState = CacheState.PAUSED;
			} else if (playbackState == PlaybackState.Stopped) {
				resetProgress();
				startBlink();
				String currentFile2 = getCurrentFile();
				cacheState = resolveCacheState(currentFile2, CacheState.STOPPED);
			} else if (playbackState != PlaybackState.Preparing) {
				return;
			} else {
				startBlink();
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(this.trackIndex);
					// "Buffering" is shown only for a downloadable item not yet in the cache;
					// other items keep their current status while preparing.
					if (audioItem != null && audioItem.isDownloadable()) {
						if (this.cacheService == null || !this.cacheService.isCached(audioItem.uri)) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
					return;
				}
				return;
			}
			setStatusText(cacheState);
		}
	}

	/**
	 * Unlike getSeekBar this looks up the bar itself, then zeroes it and the time text.
	 */
	private void resetProgress() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Always looks up the seek bar again rather than using the cached one. With the service
	 * prepared and on this track, the bar takes the service's duration and position; otherwise it
	 * shows the saved progress for the shown item.
	 */
	private void updateSeekBar() {
		int duration;
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null && this.audioService != null) {
			AudioItem audioItem;
			boolean onThisTrack;
			if (this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || this.audioService.currentTrackIndex != this.trackIndex) {
				onThisTrack = false;
			} else {
				onThisTrack = true;
			}
			// This replaces the duration-based maximum that showTrack set with the service's own
			// duration.
			if (this.audioService.isPrepared() && onThisTrack) {
				this.seekBar.setMax(this.audioService.getDuration());
				int position = this.audioService.getPosition();
				if (position > 0) {
					this.seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				} else {
					this.seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				duration = this.audioService.getDuration();
				if (duration > 0) {
					setTotalTime(TimeFormat.format(duration));
				} else {
					setTotalTime("0:00");
				}
				// Starts the once-a-second polling loop only while playing; seekUpdater keeps it
				// going.
				if (this.audioService.isPlaying()) {
					this.seekBar.postDelayed(this.seekUpdater, 1000);
				}
			} else {
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(this.trackIndex);
				} else {
					audioItem = null;
				}
				// With no cache service or no item only the bar is zeroed; the time text keeps its
				// previous value.
				if (this.cacheService == null || audioItem == null) {
					this.seekBar.setProgress(0);
				} else {
					duration = this.cacheService.getProgress(audioItem.uri);
					if (duration > 0) {
						this.seekBar.setProgress(duration);
						setCurrentTime(TimeFormat.format(duration));
					} else {
						this.seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			// A new listener replaces the old one on each call; only user drags act, so progress
			// set by code does not loop back into the service.
			this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
                public final void onStopTrackingTouch(SeekBar bar) {
				}

				@Override
                public final void onStartTrackingTouch(SeekBar bar) {
				}

				@Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					if (fromUser && Podcast11616_Episode.this.audioService != null) {
						// The service seeks only when it is on this track, but the time text and
						// saved progress change anyway, so a later play resumes from the dragged
						// point through getSeekPosition.
						if (Podcast11616_Episode.this.playlist != null && Podcast11616_Episode.this.playlist.isSamePlaylist(Podcast11616_Episode.this.audioService.getPlaylist()) && Podcast11616_Episode.this.audioService.currentTrackIndex == Podcast11616_Episode.this.trackIndex) {
							Podcast11616_Episode.this.audioService.seekTo(progress);
						}
						Podcast11616_Episode.this.setCurrentTime(TimeFormat.format(progress));
						if (Podcast11616_Episode.this.cacheService != null) {
							Podcast11616_Episode.this.cacheService.setProgress(Podcast11616_Episode.this.getCurrentFile(), progress);
						}
					}
				}
			});
			// Shows the pause button only when the service is playing and on this track.
			updatePlayPauseButtons(this.audioService.isPlaying() && onThisTrack);
		}
	}

	/**
	 * Halts the blink ticks; the current-time view keeps whatever visibility the last tick left.
	 */
	private void stopBlink() {
		if (this.blinkController != null) {
			this.blinkController.stop();
		}
	}

	/**
	 * Needs the time text to have been found already, which setCurrentTime or updateSeekBar does;
	 * the view is forced visible when blinking starts.
	 */
	private void startBlink() {
		if (this.blinkController != null && this.timeCurrentText != null) {
			this.blinkController.start();
			this.timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The whole buttons area gets the listener for the opposite action: pause while playing, play
	 * otherwise; the two buttons swap visibility to match.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.buttonsView == null) {
			this.buttonsView = findViewById(R.id.buttons);
		}
		if (this.buttonsView != null) {
			this.buttonsView.setOnClickListener(playing ? this.pauseClickListener : this.playClickListener);
		}
		if (this.playButton != null) {
			this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Runs while the service is playing or paused and updates the bar only when the service is on
	 * this track; it reschedules itself only while playing, so a pause ends the loop after one
	 * more tick.
	 */
	private final Runnable seekUpdater = new Runnable() {
		@Override
        public final void run() {
            boolean onThisTrack = false;
            if (Podcast11616_Episode.this.seekBar != null && Podcast11616_Episode.this.audioService != null && (Podcast11616_Episode.this.audioService.isPlaying() || Podcast11616_Episode.this.audioService.isPaused())) {
                boolean samePlaylist = Podcast11616_Episode.this.playlist != null && Podcast11616_Episode.this.playlist.isSamePlaylist(Podcast11616_Episode.this.audioService.getPlaylist());
                if (samePlaylist && Podcast11616_Episode.this.audioService.currentTrackIndex == Podcast11616_Episode.this.trackIndex) {
                    onThisTrack = true;
                }
                if (onThisTrack) {
                    int position = Podcast11616_Episode.this.audioService.getPosition();
                    if (position > 0) {
                        Podcast11616_Episode.this.seekBar.setProgress(position);
                        Podcast11616_Episode.this.setCurrentTime(TimeFormat.format(position));
                    } else {
                        Podcast11616_Episode.this.seekBar.setProgress(0);
                        Podcast11616_Episode.this.setCurrentTime("0:00");
                    }
                }
                if (Podcast11616_Episode.this.audioService.isPlaying()) {
                    Podcast11616_Episode.this.seekBar.postDelayed(Podcast11616_Episode.this.seekUpdater, 1000);
                }
            }
        }
    };
	/**
	 * Each tick shows the time text if statusVisible was true, hides it if false, then flips the
	 * flag, giving an on/off cycle.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
        public final void run() {
			if (Podcast11616_Episode.this.timeCurrentText != null) {
				if (Podcast11616_Episode.this.statusVisible) {
					Podcast11616_Episode.this.timeCurrentText.setVisibility(TextView.VISIBLE);
				} else {
					Podcast11616_Episode.this.timeCurrentText.setVisibility(TextView.INVISIBLE);
				}
				Podcast11616_Episode.this.statusVisible = !Podcast11616_Episode.this.statusVisible;
			}
		}
	});

    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast11616_activity_title);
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
     * Parent activity class names come from a string array resource.
     */
    @Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
	protected boolean isDetailActivity() {
		return true;
	}

    @Override
	protected boolean isParentReachable() {
		return themeChecker.isReachable(this, "material");
	}

    @Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    /**
     * The activity is finished before the default back handling runs.
     */
    @Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

    /**
     * Ids 11 to 19 match onCreateContextMenu: download and play, download, cancel, stream, play,
     * pause, stop, rewind, delete. Only 11, 14 and 15 break out to send the play analytics event;
     * the rest return at once.
     */
    @Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		PendingIntent autoPlayIntent;
        PlayMode playMode;

		// Item ids are the ones added in onCreateContextMenu
		switch (item.getItemId()) {
			case 11:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(this.trackIndex);
					if (audioItem != null) {
                        // Each download-and-play request gets a new id from IdGenerator for its
                        // pending intent.
                        int generate = IdGenerator.next();
						autoPlayIntent = Podcast11616.createPlayPendingIntent(this, this.playlist, this.trackIndex, audioItem.title, generate);
                    } else {
						return true;
					}
				} else {
					return true;
				}
				if (this.cacheService != null) {
					// Bound cache service: the download is started with the pending intent to play
					// the episode once it completes.
					this.cacheService.downloadFile(getCurrentFile(), false, true, autoPlayIntent);
					break;
				} else {
					// Unbound: the same request goes as a DOWNLOAD intent carrying the file, the
					// autoplay flag and the pending intent as extras.
					Intent downloadIntent = new Intent("com.mivorio.dev331365.app396518.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev331365.app396518.extra.FROM_URI", getCurrentFile());
					downloadIntent.putExtra("com.mivorio.dev331365.app396518.extra.AUTOPLAY", true);
					downloadIntent.putExtra("com.mivorio.dev331365.app396518.extra.AUTOPLAY_INTENT", autoPlayIntent);
					startService(downloadIntent);
					break;
				}
			case 12:
				if (this.cacheService != null) {
					// Plain download without autoplay; the intent path sets AUTOPLAY false and
					// sends no pending intent.
					this.cacheService.queueDownload(getCurrentFile(), false);
					return true;
				} else {
					intent = new Intent("com.mivorio.dev331365.app396518.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev331365.app396518.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev331365.app396518.extra.AUTOPLAY", false);
					startService(intent);
					return true;
				}
			case 14:
                // Streaming is forced here whatever the preferred play mode, while id 15 uses the
                // preference.
                playMode = PlayMode.STREAM;
				startPlayback(playMode);
                break;
			case 15:
				startPlayback(this.playMode);
				break;
			case 17:
				// Stop is sent only when the service holds this playlist; otherwise the item is
				// consumed without effect.
				if (isPlaylistActive()) {
					intent = new Intent("com.mivorio.dev331365.app396518.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
					return true;
				} else {
					return true;
				}
			case 16:
				if (isCurrentPlaying()) {
                    pausePlayback();
                }
                return true;
			// Cancel has no intent fallback and does nothing when the cache service is unbound.
			case 13:
				if (this.cacheService != null) {
					this.cacheService.cancelDownload(getCurrentFile());
				}
				return true;
			case 19:
				if (this.cacheService != null) {
					this.cacheService.deleteCachedFile(getCurrentFile());
					return true;
				} else {
					intent = new Intent("com.mivorio.dev331365.app396518.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev331365.app396518.extra.FROM_URI", getCurrentFile());
					startService(intent);
					return true;
				}
			case 18:
				// The service seeks to 0 on whatever track it is on within this playlist; saved
				// progress is cleared for the playlist's current item, and the bar is zeroed only
				// when that track is the one shown.
				if (isPlaylistActive()) {
					this.audioService.seekTo(0);
					if (this.cacheService != null && this.playlist != null) {
						AudioItem audioItem = this.playlist.getCurrentItem();
						if (audioItem != null) {
							this.cacheService.setProgress(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentPlaying()) {
						this.seekBar.setProgress(0);
						setCurrentTime("0:00");
						return true;
					} else {
						return true;
					}
				} else {
					return true;
				}
			default:
				return super.onContextItemSelected(item);
		}
		// Reached only by the cases that break: 11, 14 and 15.
		getActivityTitleForAnalytics();
		AnalyticsManager.sendEvent("Podcast Episode", "Play", "Podcast11616"
		);
		return true;
	}

    /**
     * Inflates the episode controls into the stub, hooks the buttons to click and context menus,
     * resolves the podcast id and restores the shown track; binding and playlist loading wait for
     * onStart.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast11616_activity_title);
		ViewStub playerControls = (ViewStub) findViewById(R.id.music_controls);
		if (playerControls != null) {
            playerControls.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated layout keeps its own id, so later lookups by that id still
            // find it.
            playerControls.setInflatedId(View.NO_ID);
			if (playerControls.inflate() == null) {
				playerControls.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this.playClickListener);
			// The play, pause and buttons views all open the same context menu on long press.
			this.registerForContextMenu(this.playButton);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this.pauseClickListener);
			this.registerForContextMenu(this.pauseButton);
		}
		if (this.buttonsView == null) {
			this.buttonsView = findViewById(R.id.buttons);
		}
		if (this.buttonsView != null) {
			this.registerForContextMenu(this.buttonsView);
		}
		if (this.sourceId == -1) {
			this.sourceId = FeedHelper.getPodcastId(this, "com.mivorio.dev331365.app396518.Podcast11616");
		}
		if (savedInstanceState != null) {
			// getInt gives 0 when the key is missing; showTrack below runs only if a playlist is
			// already present, and onStart shows the index again once the playlist is loaded.
			this.trackIndex = savedInstanceState.getInt("Track");
			if (this.playlist != null && this.trackIndex != -1) {
				showTrack(this.trackIndex);
			}
		}
		if (this.playlist != null && this.trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int intExtra = intent.getIntExtra("TRACK_INDEX", -1);
				this.playlist = Podcast11616_PlaylistManager.getCurrentPlaylist();
				showTrack(intExtra);
			}
		}
		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader2.loadAd(this, adLayout);
		// Makes the volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 asks applyTint for the theme's contrasting colour.
		applyTint(-1);
	}

    @Override
	public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(contextMenu, v, menuInfo);
		if (contextMenu == null) {
			return;
		}
		contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        if (this.cacheService != null && this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(this.trackIndex);
            // Branch for a downloadable item not yet cached: download entries, cancel, stream,
            // pause and stop.
            if (audioItem != null && audioItem.isDownloadable() && !this.cacheService.isCached(getCurrentFile())) {
                // Download entries need autoDownload and a cache state that allows a new download.
                if (autoDownload && canDownload(getCurrentFile())) {
                    addMenuItem(contextMenu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(contextMenu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(contextMenu, 13, R.string.audio_context_menu_cancel_download);
                }
                String file = getCurrentFile();
                boolean showStream = false;
                if (this.cacheService != null) {
                    CacheState status = this.cacheService.getStatus(file);
                    // Stream is offered unless the file is already streaming, downloading,
                    // downloaded, playing or paused.
                    showStream = status != CacheState.STREAMING && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING && status != CacheState.PAUSED;
                }
                if (showStream) {
                    addMenuItem(contextMenu, 14, R.string.audio_context_menu_stream);
                }
                // isCurrentPlaying returning true guarantees audioService is non-null for the
                // isPlaying calls.
                if (isCurrentPlaying() && this.audioService.isPlaying()) {
                    addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
                }
            } else if (this.audioService == null) {
                if (!isCurrentPlaying() || !this.audioService.isPlaying()) {
                    addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isCurrentPlaying() || !this.audioService.isPlaying()) {
                    addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
                }
                if (isCurrentPlaying() && this.audioService.isPlaying()) {
                    addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind appears only when the bar shows progress past 0.
            if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                addMenuItem(contextMenu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete is offered for any cached file, downloadable or not.
            if (this.cacheService.isCached(getCurrentFile())) {
                addMenuItem(contextMenu, 19, R.string.audio_context_menu_delete);
            }
        }
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		this.goToTrackItem = menu.findItem(R.id.goto_current_track);
		this.downloadItem = menu.findItem(R.id.download);
		this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
		this.deleteItem = menu.findItem(R.id.delete);
		if (this.showShareOption) {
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
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

    @Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader2.loadAd(this, adLayout);
	}

    @Override
	public void onDestroy() {
		super.onDestroy();
	}

    @Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist currentPlaylist = Podcast11616_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) {
				this.playlist = currentPlaylist;
			}
			int intExtra = intent.getIntExtra("TRACK_INDEX", -1);
			if (intExtra != -1) {
				showTrack(intExtra);
			}
		}
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			// Same queueing as context item 12, with an intent fallback when the cache service is
			// unbound.
			case R.id.download:
				if (this.cacheService != null) {
					this.cacheService.queueDownload(getCurrentFile(), false);
				} else {
					intent = new Intent("com.mivorio.dev331365.app396518.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev331365.app396518.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev331365.app396518.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case R.id.cancel_download:
				if (this.cacheService != null) {
					this.cacheService.cancelDownload(getCurrentFile());
				}
				return true;
			case R.id.delete:
				if (this.cacheService != null) {
					this.cacheService.deleteCachedFile(getCurrentFile());
				} else {
					intent = new Intent("com.mivorio.dev331365.app396518.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev331365.app396518.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			case R.id.rewind:
				// Same rewind logic as context item 18.
				if (isPlaylistActive()) {
					this.audioService.seekTo(0);
					if (this.cacheService != null && this.playlist != null) {
						AudioItem audioItem = this.playlist.getCurrentItem();
						if (audioItem != null) {
							this.cacheService.setProgress(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentPlaying()) {
						this.seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			// Example: title "T" with artist "A", album "B" and a parsable year gives "T (A, B,
			// <date>) " followed by the episode URI; an unparsable year drops the date, and with
			// no artist, album or year only "T " and the URI remain.
			case R.id.share:
				String shareText = getTitle().toString();
				String itemText = "";
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(this.trackIndex);
					if (audioItem != null) {
						String title = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String year = audioItem.year;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasYear = year != null && year.length() > 0;
						String text;
						if (hasArtist || hasAlbum || hasYear) {
							text = title + " (";
							if (hasArtist) {
								text = text + artist;
								if (hasAlbum) {
									text = text + ", " + album;
								}
								if (hasYear) {
									Date date = DateParser.parse(year);
									if (date != null) {
										text = text + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasAlbum) {
								text = text + album;
								if (hasYear) {
									Date date = DateParser.parse(year);
									if (date != null) {
										text = text + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasYear) {
								Date date = DateParser.parse(year);
								if (date != null) {
									text = text + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							text = text + ")";
						} else {
							text = title;
						}
						title = text + " ";
						itemText = title + audioItem.uri;
					}
					// Set whenever a playlist exists, replacing the activity title; it stays "" if
					// the track has no item.
					shareText = itemText;
				}
				// The send intent is started directly by startActivity below, without a chooser
				// wrapper.
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
				break;
			case R.id.stop:
				if (isPlaylistActive()) {
					Intent stopIntent = new Intent("com.mivorio.dev331365.app396518.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    this.startService(stopIntent);
				}
				return true;
			case R.id.preferences:
				intent = new Intent(Podcast11616_Episode.this, PodcastPreferences.class);
				break;
			case R.id.goto_current_track:
				// Shows the playlist's current track; a current index of -1 or no playlist gives
				// an explanatory toast instead.
				if (this.playlist != null) {
					int currentIndex = this.playlist.getCurrentIndex();
					if (currentIndex != -1) {
						showTrack(currentIndex);
						return true;
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
						return true;
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return true;
				}
			default:
				return super.onOptionsItemSelected(item);
		}
		startActivity(intent);
		return true;
	}

    @Override
	public void onPause() {
		super.onPause();
	}

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (this.goToTrackItem != null) {
			if (this.playlist != null && this.audioService != null) {
				boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				int currentIndex = this.playlist.getCurrentIndex();
				// Go-to-track appears only when the service holds this playlist and its current
				// index is set and differs from the shown track.
				this.goToTrackItem.setVisible(isSamePlaylist && currentIndex != -1 && currentIndex != this.trackIndex);
			} else {
				this.goToTrackItem.setVisible(false);
			}
		}
		if (!autoDownload || this.cacheService == null || this.playlist == null) {
			if (this.downloadItem != null) {
				this.downloadItem.setVisible(false);
			}
			if (this.cancelDownloadItem != null) {
				this.cancelDownloadItem.setVisible(false);
			}
			if (this.deleteItem != null) {
				this.deleteItem.setVisible(false);
			}
		} else {
			String currentFile = getCurrentFile();
			AudioItem audioItem = this.playlist.getItem(this.trackIndex);
			boolean downloadable = audioItem != null && audioItem.isDownloadable() && !this.cacheService.isCached(currentFile);
			if (this.downloadItem != null) {
				this.downloadItem.setVisible(downloadable && canDownload(currentFile));
			}
			if (this.cancelDownloadItem != null) {
				// Unlike updateMenuItems, cancel shows here for QUEUED as well as DOWNLOADING.
				this.cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(currentFile));
			}
			if (this.deleteItem != null) {
				this.deleteItem.setVisible(audioItem != null && this.cacheService.isCached(getCurrentFile()));
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
	public void onResume() {
		super.onResume();
	}

    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so onCreate can restore the shown episode after recreation.
		outState.putInt("Track", this.trackIndex);
	}

    @Override
	public void onStart() {
		super.onStart();
		if (this.playlist == null) {
			this.playlist = Podcast11616_PlaylistManager.getCurrentPlaylist();
		}
		if (this.playlist != null) {
			// A track shown before, or restored from saved state, wins over the launching intent's
			// TRACK_INDEX.
			if (this.trackIndex != -1) {
				showTrack(this.trackIndex);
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
		this.playMode = PodcastPreferences.getDefaultPlayMode(this);
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			// The audio service is only bound here, not started; startAndBind starts it when
			// playback is requested.
			Intent intent = new Intent("com.mivorio.dev331365.app396518.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYER_TYPE", 2);
            bindService(intent, this.playServiceConnection, 1);
		}
		if (!this.cacheBound && !this.cacheBinding) {
			this.cacheBinding = true;
			Intent intent = new Intent("com.mivorio.dev331365.app396518.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started before binding so it keeps running after onStop
			// unbinds.
			startService(intent);
			bindService(intent, this.cacheServiceConnection, 65);
		} else if (this.cacheBound && this.cacheService != null) {
			this.cacheService.setCurrentFile("audio_cache.dat");
			this.cacheService.mergeAndDeleteFile("Podcast11616_cache.dat");
		}
		// Each receiver is registered once per start on the local broadcast manager and nulled in
		// onStop, so a second onStart registers again.
		if (this.audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev331365.app396518.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev331365.app396518.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev331365.app396518.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev331365.app396518.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev331365.app396518.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioReceiver, intentFilter);
			}
		}
		if (this.downloaderReceiver == null) {
			IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev331365.app396518.FileDownloader.broadcast.DOWNLOADED");
			intentFilter2.addAction("com.mivorio.dev331365.app396518.FileDownloader.broadcast.PROGRESS");
			intentFilter2.addAction("com.mivorio.dev331365.app396518.FileDownloader.broadcast.CANCELLED");
			intentFilter2.addAction("com.mivorio.dev331365.app396518.FileDownloader.broadcast.ERROR");
			intentFilter2.addCategory("android.intent.category.DEFAULT");
			this.downloaderReceiver = new FileDownloaderReceiver();
			if (this.downloaderReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.downloaderReceiver, intentFilter2);
			}
		}
		if (this.cacheReceiver == null) {
			IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev331365.app396518.AudioCache.broadcast.DOWNLOADED");
			intentFilter3.addAction("com.mivorio.dev331365.app396518.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter3.addAction("com.mivorio.dev331365.app396518.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter3.addAction("com.mivorio.dev331365.app396518.AudioCache.broadcast.DELETED");
			intentFilter3.addAction("com.mivorio.dev331365.app396518.AudioCache.broadcast.CANCELLED");
			intentFilter3.addAction("com.mivorio.dev331365.app396518.AudioCache.broadcast.LOADED");
			intentFilter3.addAction("com.mivorio.dev331365.app396518.AudioCache.broadcast.DOWNLOADING");
			intentFilter3.addAction("com.mivorio.dev331365.app396518.AudioCache.broadcast.ERROR");
			intentFilter3.addCategory("android.intent.category.DEFAULT");
			this.cacheReceiver = new AudioCacheServiceReceiver();
			if (this.cacheReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.cacheReceiver, intentFilter3);
			}
		}
		// Runs even while the services are still binding; with no audio service it does nothing,
		// and onServiceConnected calls it again.
		updateSeekBar();
	}

    @Override
	public void onStop() {
		super.onStop();
		AudioCacheService.requestSaveCache(this, this.cacheService);
		if (this.serviceBound || this.serviceBinding) {
			unbindService(this.playServiceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
			this.audioService = null;
		}
		if (this.cacheBound || this.cacheBinding) {
			unbindService(this.cacheServiceConnection);
			this.cacheBound = false;
			this.cacheBinding = false;
			this.cacheService = null;
		}
		if (this.audioReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.downloaderReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if (this.cacheReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
			this.cacheReceiver = null;
		}
		// Nulled so getSeekBar and the status helpers look the views up again after restart.
		this.statusText = null;
		this.seekBar = null;
	}

    @Override
	protected void onToolbarSwatchReady(int colour, int tint) {
        if (colour != -1) {
            toolbarColor = colour;
            LinearLayout mainFrame = (LinearLayout) findViewById(R.id.music_controls);
            if (mainFrame != null) {
                mainFrame.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }
        applyTint(tint);
    }

    @Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Plays the shown track when the playlist has a valid index for it. Items playable now or
	 * offline get a PLAY intent; others that are supported and downloadable play from the cache,
	 * stream, or download-then-play depending on cache state and play mode.
	 */
	private void startPlayback(PlayMode playMode) {
		if (this.playlist != null && this.playlist.isValidIndex(this.trackIndex)) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 2;
				// The service is handed this playlist, and set to go on to the next track when one
				// ends (setAutoPlay(true)), before any PLAY intent, so the TRACK_INDEX extra refers to this list.
				this.audioService.setAutoPlay(true);
			}
			AudioItem audioItem = this.playlist.getItem(this.trackIndex);
			if (audioItem != null) {
				String uri;
				// Items that are neither playable now nor offline but unsupported or not
				// downloadable are left without any action.
				if (!audioItem.isPlayableNow() && !audioItem.isPlayableOffline()) {
					if (!audioItem.isUnsupported() && audioItem.isDownloadable()) {
						if (this.cacheService == null) {
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                            return;
						}
                        // Already cached: played with status STREAMING only if the service is
                        // currently streaming this same file, otherwise PLAYING.
                        if (this.cacheService.isCached(audioItem.uri)) {
                            Intent intent = new Intent("com.mivorio.dev331365.app396518.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev331365.app396518.extra.TRACK_INDEX", this.trackIndex);
                            intent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.mivorio.dev331365.app396518.extra.SEEK_TO", seekPosition);
                            this.cacheService.setProgress(audioItem.uri, seekPosition);
                            setStatusText((this.audioService != null && this.audioService.getCurrentItem() != null && isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isStreaming()) ? CacheState.STREAMING : CacheState.PLAYING);
                            startAndBind(intent);
                            return;
                        } else if (playMode == PlayMode.STREAM) {
                            Intent intent = new Intent("com.mivorio.dev331365.app396518.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev331365.app396518.extra.TRACK_INDEX", this.trackIndex);
                            intent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.mivorio.dev331365.app396518.extra.SEEK_TO", seekPosition);
                            this.cacheService.setProgress(audioItem.uri, seekPosition);
                            setStatusText((this.audioService != null && this.audioService.getCurrentItem() != null && isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isCachedPlayback()) ? CacheState.PLAYING : CacheState.STREAMING);
                            startAndBind(intent);
                            return;
                        } else if (!this.canDownload(audioItem.uri) || (uri = audioItem.uri) == null || uri.length() <= 0) {
                            return;
                        } else if (!CacheSettings.isStorageAvailable()) {
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            return;
                        } else {
                            // The current bar position is saved before downloading so the pending
                            // play intent can resume from it.
                            this.cacheService.setProgress(audioItem.uri, this.getSeekPosition());
                            // A false return from downloadFile is reported with a toast; the saved
                            // progress stays as written.
                            if (!this.cacheService.downloadFile(uri, false, true, Podcast11616.createPlayPendingIntent(this, this.playlist, this.trackIndex, audioItem.title, IdGenerator.next()))) {
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }
                            return;
                        }
                    }
                    return;
                }
				// Directly playable: the service gets the track index, player type 2 and the bar
				// position to seek to.
				Intent intent = new Intent("com.mivorio.dev331365.app396518.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev331365.app396518.extra.TRACK_INDEX", this.trackIndex);
				intent.putExtra("com.mivorio.dev331365.app396518.extra.PLAYER_TYPE", 2);
                int seekPosition = getSeekPosition();
                intent.putExtra("com.mivorio.dev331365.app396518.extra.SEEK_TO", seekPosition);
				if (this.cacheService != null) {
					this.cacheService.setProgress(audioItem.uri, seekPosition);
				}
				setStatusText(CacheState.PLAYING);
                startAndBind(intent);
            }
        }
	}

    /**
     * Sends a pause for this track through pausePlayback; it does nothing when the service is on
     * another track.
     */
    final class PauseClickListener implements View.OnClickListener {

        private PauseClickListener() {
        }

        PauseClickListener(byte b) {
            this();
        }

        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Starts playback in the preferred mode and sends the play analytics event.
     */
    final class PlayClickListener implements View.OnClickListener {

        private PlayClickListener() {
        }

        PlayClickListener(byte b) {
            this();
        }

        @Override
        public final void onClick(View v) {
            startPlayback(Podcast11616_Episode.this.playMode);
            getActivityTitleForAnalytics();
            AnalyticsManager.sendEvent("Podcast Episode", "Play", "Podcast11616");
        }
    }

    /**
     * Reacts to cache service broadcasts; all but LOADED are ignored unless their file is the
     * shown episode.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev331365.app396518.AudioCache.broadcast.LOADED".equals(action)) {
                String loaded = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.FILENAME");
                // Only the two cache files used by this screen trigger a menu refresh.
                if (loaded != null && (loaded.equals("audio_cache.dat") || loaded.equals("Podcast11616_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev331365.app396518.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String downloading = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.FROM_URI");
                if (downloading != null && downloading.length() > 0 && downloading.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev331365.app396518.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev331365.app396518.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String downloaded = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.FROM_URI");
                if (downloaded != null && downloaded.length() > 0 && downloaded.equals(getCurrentFile())) {
                    // Hides the download bar and marks the file DOWNLOADED both on screen and in
                    // the cache service.
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusText(CacheState.DOWNLOADED);
                    if (cacheService != null && playlist != null) {
                        // When the audio service is not on this track the position stays -1, and
                        // only the status is updated. Otherwise the service's current position is
                        // stored together with the DOWNLOADED state.
                        int position = -1;
                        if (isCurrentPlaying()) {
                            position = audioService.getPosition();
                        }
                        if (position != -1) {
                            cacheService.updateProgress(downloaded, position, CacheState.DOWNLOADED);
                        } else {
                            cacheService.setStatus(downloaded, CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev331365.app396518.AudioCache.broadcast.DELETED".equals(action)) {
                String deleted = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.FROM_URI");
                if (deleted != null && deleted.length() > 0 && deleted.equals(getCurrentFile())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // "Deleted" stays visible for 4500 ms, then the status reverts to playing,
                    // paused or the cache state, and the menus are refreshed.
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheState.PAUSED);
                                    } else if (cacheService != null) {
                                        setStatusText(cacheService.getStatus(getCurrentFile()));
                                    }
                                } else if (cacheService != null) {
                                    setStatusText(cacheService.getStatus(getCurrentFile()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast11616_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev331365.app396518.AudioCache.broadcast.CANCELLED".equals(action)) {
                String cancelled = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.FROM_URI");
                if (cancelled != null && cancelled.length() > 0 && cancelled.equals(getCurrentFile())) {
                    setStatusText(CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev331365.app396518.AudioCache.broadcast.ERROR".equals(action)) {
                String errorFile = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.FROM_URI");
                if (errorFile != null && errorFile.length() > 0 && errorFile.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev331365.app396518.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE names its file under the FILE extra, not FROM_URI as the other
                // actions do.
                String fileUrl = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.FILE");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFile())) {
                    String status = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.STATUS");
                    if (status != null) {
                        // valueOf throws IllegalArgumentException for a name that is not a
                        // CacheState constant.
                        CacheState newState = CacheState.valueOf(status);
                        setStatusText(newState);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Reacts to audio service broadcasts: state changes, position updates, track changes and
     * errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String currentFile;
            CacheState currentStatus;
            String action = intent.getAction();
            if ("com.mivorio.dev331365.app396518.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev331365.app396518.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev331365.app396518.extra.CURRENT_ITEM");
                // Any state change not from player type 2, or for an item other than the shown
                // track, resets this screen to idle: zero progress, play button, blinking time.
                if (playerType != 2 || playlist == null || currentItem == null ||
                        playlist.getCurrentIndex() != trackIndex || !currentItem.isSameAs(playlist.getCurrentItem())) {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlink();
                    return;
                }
                // valueOf throws NullPointerException for a null state and
                // IllegalArgumentException for an unknown name.
                PlaybackState playbackState = PlaybackState.valueOf(state);
                updatePlayPauseButtons(playbackState == PlaybackState.Playing);
                if (playbackState == PlaybackState.Playing) {
                    updateSeekBar();
                    startBlink();
                    currentFile = getCurrentFile();
                    currentStatus = resolveCacheState(currentFile, CacheState.PLAYING);
                } else if (playbackState == PlaybackState.Paused) {
                    stopBlink();
                    currentStatus = CacheState.PAUSED;
                } else if (playbackState == PlaybackState.Stopped) {
                    resetProgress();
                    startBlink();
                    currentFile = getCurrentFile();
                    currentStatus = resolveCacheState(currentFile, CacheState.STOPPED);
                } else if (playbackState == PlaybackState.Preparing) {
                    startBlink();
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isDownloadable()) {
                            if (cacheService == null || !cacheService.isCached(item.uri)) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    return;
                } else {
                    return;
                }
                // Reached only for Playing, Paused and Stopped; Preparing and other states
                // returned above.
                setStatusText(currentStatus);

                // Only a Playing state can change whether go-to-track should be shown.
                if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
                    updateGoToItem();
                }
            } else if ("com.mivorio.dev331365.app396518.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.FILE");
                // Position updates for other files are ignored; matching ones move the bar and are
                // saved as the file's progress.
                if (isCurrentFile(file)) {
                    int position = intent.getIntExtra("com.mivorio.dev331365.app396518.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(file, position);
                    }
                }
            } else if (!"com.mivorio.dev331365.app396518.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if ("com.mivorio.dev331365.app396518.broadcast.TRACK_CHANGED".equals(action)) {
                    int newTrack = intent.getIntExtra("com.mivorio.dev331365.app396518.extra.TRACK_INDEX", -1);
                    // A track change to a new index moves the screen to that episode; -1 leaves it
                    // as is, since showTrack finds no item.
                    if (newTrack != trackIndex) {
                        showTrack(newTrack);
                    }
                } else if ("com.mivorio.dev331365.app396518.broadcast.ERROR".equals(action) && audioService != null) {
                    setStatusText(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Reacts to downloader broadcasts for the shown file: progress text and bar, cancellation and
     * errors.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev331365.app396518.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String downloading = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.FROM_URI");
                if (downloading != null && downloading.length() > 0 && downloading.equals(getCurrentFile())) {
                    long bytesDownloaded = intent.getLongExtra("com.mivorio.dev331365.app396518.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev331365.app396518.extra.TOTAL_BYTES", 0);
                    // Total unknown (0 or less): only the byte count is shown and the bar is left
                    // as it was.
                    if (total > 0) {
                        setStatusMessage(TimeFormat.formatDownloadProgress(context, bytesDownloaded, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both values pass through the same TimeFormat.toProgressValue, so the
                        // bar's max and progress stay on one scale.
                        int shorterProgress = TimeFormat.toProgressValue(bytesDownloaded);
                        int shorterTotal = TimeFormat.toProgressValue(total);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(shorterTotal);
                            downloadProgress.setProgress(shorterProgress);
                            // The bar hides itself once progress reaches the total, for example
                            // when progress equals total.
                            downloadProgress.setVisibility(shorterProgress < shorterTotal ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormat.formatDownloadedBytes(context, bytesDownloaded, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev331365.app396518.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String downloading = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.FROM_URI");
                if (downloading != null && downloading.length() > 0 && downloading.equals(getCurrentFile())) {
                    setStatusText(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev331365.app396518.FileDownloader.broadcast.ERROR".equals(action)) {
                String downloading = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.FROM_URI");
                if (downloading != null && downloading.length() > 0 && downloading.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev331365.app396518.extra.ERROR_MESSAGE");
                    // A non-empty error message is shown verbatim inside the error_message string;
                    // otherwise the generic ERROR label is used.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }
}
