/*
 * Shows one episode from a podcast playlist and drives playback and caching through two bound
 * services. The audio service plays tracks; the audio cache service downloads files, tracks their
 * state and stores a seek position for each URI. onStart loads the playlist, picks the track,
 * binds both services and registers three local broadcast receivers, and onStop saves the cache,
 * unbinds and unregisters, so all bindings and receivers live between those two calls. The shared
 * state is playlist, trackIndex and the two service references: showTrack sets trackIndex and
 * refreshes the views, and getCurrentFile derives the shown track's URI, which every receiver
 * compares against incoming broadcasts. Menus, buttons and the seek bar turn user actions into
 * service calls, or into service-start intents while a service is not bound.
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
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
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

import java.util.Date;

/**
 * Shows a single podcast episode from a playlist, with playback, download and cache controls.
 */
public class Podcast10529_Episode extends MivorioActivity {
    /**
     * Static, so one checker serves every instance; its only use is answering isParentReachable
     * with the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * -1 means not yet looked up; onCreate fills it from FeedHelper, and showTrack uses it to name
     * the source in its analytics event.
     */
    int podcastId = -1;

    // Playlist of episodes for this podcast (null until loaded from the playlist manager or the audio service)
    private Playlist playlist;
    // Index of the track shown in the playlist
    private int trackIndex = -1;
    // Will be non-null if we're bound to the playback service
    private AudioService audioService;
    // Will be non-null if we're bound to the cache service
    private AudioCacheService audioCacheService;
    // Whether the share option is shown in the options menu
    private boolean showShareOption = true;
    // Type of player to use (streaming or cache-and-play)
    private PlayMode playerType = PlayMode.STREAM;


    @Override
    protected boolean isParentReachable()
    {
        // Reachability is delegated entirely to the shared checker, with this activity and the
        // "material" key as arguments.
        return parentChecker.isReachable( this, "material" );
    }


    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a string array resource, so the list can change without
        // a code change.
        return getResources().getStringArray( R.array.activity_000_classes );
    }


    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }


    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }


    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }


    @Override
    protected void setContentView()
    {
        setContentView( R.layout.audio_episode_main );
    }


	@Override
	protected String getActivityTypeForAnalytics() {
	    return "Podcast Episode";
	}
	

	@Override
	protected String getActivityTitleForAnalytics() {
	    return getString( R.string.Podcast10529_activity_title );
	}
	

	private int toolbarColor;
	@Override
	protected void onToolbarSwatchReady( int backgroundColor, int textColor )
	{
		// -1 stands for no background swatch. In that case the two bars keep their colors, but the
		// text color is still passed on below.
		if ( backgroundColor != -1 )
		{
	        toolbarColor = backgroundColor;
			// The controls bar and the episode header get the same background; either view may be
			// absent from the layout, which is why each lookup is null-checked.
			LinearLayout linearLayout = (LinearLayout) findViewById( R.id.music_controls );
			if ( linearLayout != null )
			    linearLayout.setBackgroundColor( toolbarColor );
            linearLayout = (LinearLayout) findViewById( R.id.episode_header );
            if ( linearLayout != null )
                linearLayout.setBackgroundColor( toolbarColor );
		}
        // This runs whether or not a background arrived. If textColor is -1, applyToolbarColor
        // reads the color from the toolbar theme instead.
        applyToolbarColor( textColor );
	}


	@Override
	public void onDelayedAdLoad() {
        super.onDelayedAdLoad( );
		// Loads an ad into the same container that onCreate already fills, so a delayed load
		// repeats the request after the superclass step.
		LinearLayout adLayout = (LinearLayout) findViewById( R.id.contentAdLayout );
		AdLoader2.loadAd(this, adLayout);
	}
	
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	
    /**
     * Called when the activity is first created. Always followed by onStart().
     * @param savedInstanceState - Previous activity state, if saved in onSaveInstanceState( Bundle ).
     */
	@Override	
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // This must be set before onStart registers the three receivers and before onStop
        // unregisters them, since both go through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance( this );
        
        setToolbarTitle( R.string.Podcast10529_activity_title );

        // The controls come from a ViewStub that is filled with episode_controls. NO_ID keeps the
        // inflated root's own layout id instead of giving it the stub's id. A null result hides
        // the stub.
        ViewStub viewStub = (ViewStub) findViewById( R.id.music_controls );
        if ( viewStub != null ) {
        	viewStub.setLayoutResource( R.layout.episode_controls );
        	viewStub.setInflatedId( View.NO_ID );
        	if ( viewStub.inflate() == null ) {
        	    viewStub.setVisibility( View.GONE );
            }
        }

        // Each button is looked up only when not already cached. It is registered for the context
        // menu, so a long press opens the menu built in onCreateContextMenu.
        if ( playButton == null )
            playButton = (ImageButton) findViewById( R.id.play );
        if ( playButton != null ) {
            playButton.setOnClickListener( playClickListener );
            registerForContextMenu( playButton );
        }
        if ( pauseButton == null )
            pauseButton = (ImageButton) findViewById( R.id.pause );
        if ( pauseButton != null ) {
            pauseButton.setOnClickListener( pauseClickListener );
            registerForContextMenu( pauseButton );
        }
        // The surrounding buttons area also opens the context menu. updatePlayPauseButtons later
        // gives it a click listener that swaps between play and pause.
        if ( buttonsView == null )
            buttonsView = findViewById( R.id.buttons );
        if ( buttonsView != null )
            registerForContextMenu( buttonsView );

        // Gets the podcast ID for this activity so we know which feed the playlist is
        // associated with.
        //
		if ( podcastId == -1 )
			podcastId = FeedHelper.getPodcastId( this, "com.mivorio.dev331365.app396518.Podcast10529" );

        // The saved index is stored in trackIndex. onStart sees a value other than -1 there and
        // shows that track instead of the one named in the intent.
        if ( savedInstanceState != null ) {
        	// Get saved track index
        	//
        	int i = savedInstanceState.getInt( "Track" );
            trackIndex = i;
			if ( ( playlist != null ) && ( i != -1 ) ) {
				showTrack( i );
			}
		}

		if ( ( playlist != null ) && ( trackIndex == -1 ) ) {
		    // Get the track index from the intent (if not already set from the saved instance state)
		    //
		    Intent intent = getIntent();
		    if ( intent != null ) {
		        int i = intent.getIntExtra( "TRACK_INDEX", -1 );
				playlist = Podcast10529_PlaylistManager.getCurrentPlaylist();
                showTrack( i );
		    }
		}

        // The ad is requested here on create and again from onDelayedAdLoad.
        LinearLayout adLayout = (LinearLayout) findViewById( R.id.contentAdLayout );
        AdLoader2.loadAd(this, adLayout);

        // The volume keys adjust the music stream while this activity is in front, even when
        // nothing is playing.
        this.setVolumeControlStream( AudioManager.STREAM_MUSIC );
        // Passing -1 makes applyToolbarColor take the icon and text color from the toolbar theme
        // until a swatch arrives.
        applyToolbarColor( -1 );
    }


    /**
     * Called when the activity is re-launched with a new intent while it is running.
     */
    @Override
    public void onNewIntent( Intent intent )
    {
        // The new intent replaces the stored one, so later getIntent calls in onStart see its
        // TRACK_INDEX. The playlist is replaced only when the manager has one, and a missing extra
        // (-1) leaves the shown track unchanged.
        if ( intent != null ) {
            setIntent( intent );
            Playlist pl = Podcast10529_PlaylistManager.getCurrentPlaylist();
            if ( pl != null )
                playlist = pl;
            int i = intent.getIntExtra( "TRACK_INDEX", -1 );
            if ( i != -1 )
                showTrack( i);
        }
    }


    /**
     * Saves the index of the shown track.
     * @param outState - Bundle to save.
     */
    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        // onCreate reads this back under the same "Track" key; -1 is saved when no track has been
        // shown yet.
        outState.putInt( "Track", trackIndex );
    }


    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }


    @Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.podcast_episode_options_menu, menu );
		// These four items are kept in fields so that onPrepareOptionsMenu, updateMenuItems and
		// updateGotoItem can toggle them later. They stay null until the menu exists, which is why
		// every user checks them.
		gotoTrackItem = menu.findItem( R.id.goto_current_track );
	        downloadItem = menu.findItem( R.id.download );
	        cancelDownloadItem = menu.findItem( R.id.cancel_download );
	        deleteItem = menu.findItem( R.id.delete );
		// When sharing is turned off, the item is removed from the menu entirely rather than
		// hidden.
		if ( showShareOption ) {
			MenuItem shareItem = menu.findItem( R.id.share );
			if ( shareItem != null ) {
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( shareItem != null ) {
					shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareItem.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		} else {
			menu.removeItem( R.id.share );
		}

		return super.onCreateOptionsMenu( inflater, menu, true );
	}


	private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The goto item shows only when this playlist is the service's playlist, has a current
		// index, and that index differs from the shown track. For example, with current index 3
		// and track 5 shown it is visible; with track 3 shown it is hidden.
		if ( gotoTrackItem != null ) {
			if ( ( playlist == null ) || ( audioService == null ) ) {
				gotoTrackItem.setVisible( false );
			} else {
				boolean playlistMatches = playlist.isSamePlaylist( audioService.getPlaylist() );
				int playlistIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible( ( playlistMatches && ( playlistIndex != -1 ) && ( playlistIndex != trackIndex ) ) );
			}
		}
		// The download item needs the file to be downloadable, uncached and allowed by
		// canDownload. Cancel needs downloadable, uncached, and queued or downloading. Delete
		// needs the file to be cached. Without the cache service or a playlist, all three are
		// hidden. updateMenuItems repeats this logic, so both must change together.
		if ( downloadEnabled && ( audioCacheService != null ) && ( playlist != null ) ) {
			String thisFile = getCurrentFile();

			AudioItem audioItem = playlist.getItem( trackIndex );
			boolean isDownloadable = ( audioItem != null ) && audioItem.isDownloadable() && !audioCacheService.isCached( thisFile );

            if ( downloadItem != null ) {
                downloadItem.setVisible( isDownloadable && canDownload( thisFile ) );
            }
            if ( cancelDownloadItem != null ) {
                cancelDownloadItem.setVisible( isDownloadable && isQueuedOrDownloading( thisFile ) );
            }
            if ( deleteItem != null ) {
                deleteItem.setVisible( ( audioItem != null ) && audioCacheService.isCached( getCurrentFile() ) );
            }

		} else {
		    if ( downloadItem != null )
		        downloadItem.setVisible( false );
            if ( cancelDownloadItem != null )
                cancelDownloadItem.setVisible( false );
            if ( deleteItem != null )
                deleteItem.setVisible( false );
		}
		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		int id = item.getItemId();
		Intent intent;
		switch ( id ) {
		// Jumps to the playlist's current index. -1 means nothing is current and shows a toast,
		// and a missing playlist shows a different toast.
		case R.id.goto_current_track:
			if ( playlist != null ) {
				int playlistIndex = playlist.getCurrentIndex();
				if ( playlistIndex != -1 ) {
					showTrack( playlistIndex );
				} else {
					Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				}
			} else {
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
			 return true;
		case R.id.download:
            // A bound cache service queues the file directly. Otherwise the same request, with
            // autoplay off, goes as a DOWNLOAD intent that also starts the cache service.
            if ( audioCacheService != null ) {
                audioCacheService.queueDownload( getCurrentFile(), false );
            } else {
                intent = new Intent( "com.mivorio.dev331365.app396518.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                intent.putExtra( "com.mivorio.dev331365.app396518.extra.FROM_URI", getCurrentFile() );
                intent.putExtra( "com.mivorio.dev331365.app396518.extra.AUTOPLAY", false );
                startService( intent );
            }
		    return true;
		case R.id.cancel_download:
            // Cancelling works only through a bound cache service; while it is unbound the item
            // does nothing.
            if ( audioCacheService != null ) 
                audioCacheService.cancelDownload( getCurrentFile() );
            return true;
		case R.id.delete:
            // Uses the same two paths as download: a direct call when bound, otherwise a DELETE
            // intent carrying the shown file's URI.
            if ( audioCacheService != null ) 
                audioCacheService.deleteCachedFile( getCurrentFile() );
            else {
                intent = new Intent( "com.mivorio.dev331365.app396518.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                intent.putExtra( "com.mivorio.dev331365.app396518.extra.FROM_URI", getCurrentFile() );
                startService( intent );
            }
		    return true;
		case R.id.preferences:
			intent = new Intent( this, PodcastPreferences.class );
			startActivity(  intent );
			return true;
		case R.id.rewind:
            // Runs only when this playlist is the service's playlist. It seeks to 0 and zeroes the
            // saved position of the playlist's current item, which may differ from the shown
            // track. The seek bar is reset only when the service is on the shown track. Context
            // item 18 does the same.
            if ( isPlaylistActive() ) {
                audioService.seekTo( 0 );
                if ( ( audioCacheService != null ) && ( playlist != null ) ) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if ( audioItem != null ) {
                        audioCacheService.setProgress( audioItem.uri, 0 );
                    }
                }
                if ( ( getSeekBar() != null ) && isPlayingThisTrack() ) {
                    seekBar.setProgress( 0 );
                    setCurrentTime( "0:00" );
                }
            }
			return true;
		case R.id.stop:
			// Stopping goes through a STOP intent to the audio service, not through the binder,
			// and is skipped unless this playlist is the active one.
			if ( isPlaylistActive() ) {
				intent = new Intent( "com.mivorio.dev331365.app396518.audio.action.STOP", null, getApplicationContext(), AudioService.class );
				startService(  intent );
			}
			return true;
		case R.id.share:
			// Builds "title (author, album, date) uri". For example, title T, author A, album B
			// and a parsable date give "T (A, B, <formatted date)> " followed by the URI. With
			// only a date, there is no leading comma. A date that DateParser cannot parse is
			// simply left out.
			String shareMessage = "";
			String title = this.getTitle().toString();
			if ( playlist != null ) {
				AudioItem audioItem = playlist.getItem( trackIndex );
				if ( audioItem != null ) {
					title = audioItem.title;
					String author = audioItem.artist;
					String album = audioItem.album;
					String date = audioItem.year;
					boolean hasAuthor = ( author != null ) && ( author.length() > 0 );
					boolean hasAlbum = ( album != null ) && ( album.length() > 0 );
					boolean hasDate = ( date != null ) && ( date.length() > 0 );
					if ( hasAuthor || hasAlbum || hasDate ) {
						title += " (";
						if ( hasAuthor ) {
							title += author;
							if ( hasAlbum ) {
								title += ", " + album;
							}
							if ( hasDate ) {
								Date d = DateParser.parse( date );
								if ( d != null ) {
									title += ", " + DateUtils.formatDateTime( this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE );
								}
							}
						} else if ( hasAlbum ) {
							title += album;
							if ( hasDate ) {
								Date d = DateParser.parse( date );
								if ( d != null ) {
									title += ", " + DateUtils.formatDateTime( this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE );
								}
							}
						} else if ( hasDate ) {
							Date d = DateParser.parse( date );
							if ( d != null ) {
								title += DateUtils.formatDateTime( this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE );
							}
						}
						title += ")";
					}
					shareMessage = title + " ";
					shareMessage += audioItem.uri;
				}
				// With a playlist, the shared text becomes shareMessage, which stays empty when no
				// item exists at trackIndex. Without a playlist, the activity title is used.
				title = shareMessage;
			}
			
			intent = new Intent( Intent.ACTION_SEND );
			intent.setType( "text/plain" );
			// The composed text is inserted into the listening_to string resource and sent as
			// plain text to any app that handles ACTION_SEND.
			intent.putExtra( Intent.EXTRA_TEXT, getString( R.string.listening_to, title ) );
			startActivity( intent );
			return true;
		default:
			return super.onOptionsItemSelected( item );
		}
	}


    private static void addContextMenuItem( ContextMenu menu, int itemId, int titleResId ) {
        // Skips the add when an item with this id is already present, so ids 11 to 19 appear at
        // most once even if the superclass or an earlier pass added them.
        if ( menu.findItem( itemId ) == null )
            menu.add( 0, itemId, 0, titleResId );
    }


    @Override
    public void onCreateContextMenu( ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo ) {
        super.onCreateContextMenu( menu, view, menuInfo );
        // Items 11 to 19 are handled by the matching cases in onContextItemSelected. Nothing
        // beyond the header is added unless both the cache service and a playlist exist.
        if ( menu == null )
            return;
        menu.setHeaderTitle( R.string.audio_context_menu_title );
        if ( ( audioCacheService != null ) && ( playlist != null ) ) {
            AudioItem audioItem = playlist.getItem( trackIndex );
            // For a downloadable, uncached file the menu can offer: download-and-play and download
            // when allowed, cancel while queued or downloading, stream, and pause or stop when the
            // service is on this track.
            if ( ( audioItem != null ) && audioItem.isDownloadable() && !audioCacheService.isCached( getCurrentFile() ) ) {
                if ( downloadEnabled && canDownload( getCurrentFile() ) ) {
                    addContextMenuItem( menu, 11, R.string.audio_context_menu_download_and_play );
                    addContextMenuItem( menu, 12, R.string.audio_context_menu_download );
                }
                if ( isQueuedOrDownloading( getCurrentFile() ) )
                    addContextMenuItem( menu, 13, R.string.audio_context_menu_cancel_download );

                String thisFile = getCurrentFile();
                boolean canStream = false;
                if ( audioCacheService != null ) {
                    CacheItem.CacheState cacheState = audioCacheService.getStatus( thisFile );
                    // Streaming is offered only when the file is not already streaming,
                    // downloading, downloaded, playing or paused in the cache's records.
                    canStream = ( cacheState != CacheItem.CacheState.STREAMING ) && ( cacheState != CacheItem.CacheState.DOWNLOADING ) &&
                            ( cacheState != CacheItem.CacheState.DOWNLOADED ) && ( cacheState != CacheItem.CacheState.PLAYING ) &&
                            ( cacheState != CacheItem.CacheState.PAUSED );
                }
                if ( canStream )
                    addContextMenuItem( menu, 14, R.string.audio_context_menu_stream );
                if ( isPlayingThisTrack() && audioService.isPlaying() )
                    addContextMenuItem( menu, 16, R.string.audio_context_menu_pause );
                if ( isPlayingThisTrack() && ( audioService.isPlaying() || audioService.isPaused() ) )
                    addContextMenuItem( menu, 17, R.string.audio_context_menu_stop );
            } else if ( audioService == null ) {
                // In this branch the audio service is null, so isPlayingThisTrack is false. The
                // condition short-circuits before audioService is touched, and Play is added every
                // time.
                if ( !isPlayingThisTrack() || !audioService.isPlaying() )
                    addContextMenuItem( menu, 15, R.string.audio_context_menu_play );
            } else {
                if ( !isPlayingThisTrack() || !audioService.isPlaying() )
                    addContextMenuItem( menu, 15, R.string.audio_context_menu_play );
                if ( isPlayingThisTrack() && audioService.isPlaying() )
                    addContextMenuItem( menu, 16, R.string.audio_context_menu_pause );
                if ( isPlayingThisTrack() && ( audioService.isPlaying() || audioService.isPaused() ) )
                    addContextMenuItem( menu, 17, R.string.audio_context_menu_stop );
            }
            // Rewind is offered whenever the seek bar shows any progress, including a position
            // restored from the cache while nothing plays.
            if ( ( seekBar != null ) && ( seekBar.getProgress() > 0 ) )
                addContextMenuItem( menu, 18, R.string.audio_context_menu_rewind );
            // Delete appears for a cached file no matter which branch above was taken.
            if ( audioCacheService.isCached( getCurrentFile() ) )
                addContextMenuItem( menu, 19, R.string.audio_context_menu_delete );
        }
    }


    @Override
    public boolean onContextItemSelected( MenuItem item ) {
        Intent intent;
        switch ( item.getItemId() ) {
        case 11:
            // Download-and-play builds a play PendingIntent with a fresh request code from
            // IdGenerator, so it stays distinct from earlier ones. A bound service gets it
            // directly; otherwise it travels in the DOWNLOAD intent with AUTOPLAY set to true.
            if ( playlist != null ) {
                AudioItem audioItem = playlist.getItem( trackIndex );
                if ( audioItem != null ) {
                    int requestCode = IdGenerator.next();
                    PendingIntent playIntent = Podcast10529.createPlayPendingIntent( this, playlist, trackIndex, audioItem.title, requestCode );
                    if ( audioCacheService != null ) {
                        audioCacheService.downloadFile( getCurrentFile(), false, true, playIntent );
                    } else {
                        intent = new Intent( "com.mivorio.dev331365.app396518.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                        intent.putExtra( "com.mivorio.dev331365.app396518.extra.FROM_URI", getCurrentFile() );
                        intent.putExtra( "com.mivorio.dev331365.app396518.extra.AUTOPLAY", true );
                        intent.putExtra( "com.mivorio.dev331365.app396518.extra.AUTOPLAY_INTENT", playIntent );
                        startService( intent );
                    }
                    // break, rather than return, lets this case fall through to the Play analytics
                    // event below. Without an item, the case returns true and sends no event.
                    break;
                }
            }
            return true;
        case 12:
            if ( audioCacheService != null ) {
                audioCacheService.queueDownload( getCurrentFile(), false );
                return true;
            }
            intent = new Intent( "com.mivorio.dev331365.app396518.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
            intent.putExtra( "com.mivorio.dev331365.app396518.extra.FROM_URI", getCurrentFile() );
            intent.putExtra( "com.mivorio.dev331365.app396518.extra.AUTOPLAY", false );
            startService( intent );
            return true;
        case 13:
            if ( audioCacheService != null )
                audioCacheService.cancelDownload( getCurrentFile() );
            return true;
        case 14:
            // Stream forces STREAM mode whatever the preference; Play uses the preferred mode.
            // Both break to send the Play event.
            playTrack( PlayMode.STREAM );
            break;
        case 15:
            playTrack( playerType );
            break;
        case 16:
            // Pause goes through only when the service is on the shown track of this playlist.
            if ( isPlayingThisTrack() )
                pausePlayback();
            return true;
        case 17:
            if ( isPlaylistActive() ) {
                intent = new Intent( "com.mivorio.dev331365.app396518.audio.action.STOP", null, getApplicationContext(), AudioService.class );
                startService( intent );
            }
            return true;
        case 18:
            // Same rewind steps as the options menu item: seek the service, zero the saved
            // position, and reset the seek bar only for the playing track.
            if ( isPlaylistActive() ) {
                audioService.seekTo( 0 );
                if ( ( audioCacheService != null ) && ( playlist != null ) ) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if ( audioItem != null )
                        audioCacheService.setProgress( audioItem.uri, 0 );
                }
                if ( ( getSeekBar() != null ) && isPlayingThisTrack() ) {
                    seekBar.setProgress( 0 );
                    setCurrentTime( "0:00" );
                }
            }
            return true;
        case 19:
            // Same two paths as the options menu delete: a direct call when bound, otherwise a
            // DELETE intent that starts the service.
            if ( audioCacheService != null ) {
                audioCacheService.deleteCachedFile( getCurrentFile() );
                return true;
            }
            intent = new Intent( "com.mivorio.dev331365.app396518.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
            intent.putExtra( "com.mivorio.dev331365.app396518.extra.FROM_URI", getCurrentFile() );
            startService( intent );
            return true;
        default:
            return super.onContextItemSelected( item );
        }
        // Only case 11 with an item, case 14 and case 15 reach this point and log a Play event.
        getActivityTitleForAnalytics( );
        AnalyticsManager.sendEvent( "Podcast Episode", "Play", "Podcast10529" );
        return true;
    }


    /*
     * Listener for main "Play" button
     */
    private Podcast10529_Episode.PlayClickListener playClickListener = new Podcast10529_Episode.PlayClickListener();

    /**
     * Plays the shown track in the preferred mode and logs the same Play event as context items 14
     * and 15.
     */
    final class PlayClickListener
        implements View.OnClickListener
    {
        @Override
        public final void onClick( View v )
        {
            playTrack( playerType );

    	    getActivityTitleForAnalytics( );
    	    AnalyticsManager.sendEvent( "Podcast Episode", "Play", "Podcast10529" );
        }

    }

    private void playTrack( PlayMode playMode )
    {
        // Does nothing without a playlist or when trackIndex is outside it. This covers -1, the
        // value before any track is shown.
        if ( ( playlist != null) && playlist.isValidIndex( trackIndex ) ) {

		    // The bound service gets this playlist and autoplay before any PLAY intent, so the
		    // TRACK_INDEX sent below refers to this playlist. Player type 2 is the value this
		    // activity puts in every intent and checks for in broadcasts.
		    if ( audioService != null ) {
		    	audioService.setPlaylist( playlist );
		    	audioService.playerType = 2;
		    	audioService.setAutoPlay( true );
		    }

            AudioItem audioItem = playlist.getItem( trackIndex );
            int seekTo;
            Intent intent;
            if ( audioItem != null ) {
                // Items that can play right now or offline skip the cache checks and start at the
                // seek bar's position. That position is also written to the cache, replacing the
                // saved one.
                if ( audioItem.isPlayableNow() || audioItem.isPlayableOffline() ) {
	        		intent = new Intent( "com.mivorio.dev331365.app396518.audio.action.PLAY", null, getApplicationContext(), AudioService.class );
	                intent.putExtra( "com.mivorio.dev331365.app396518.extra.TRACK_INDEX", trackIndex );
	                intent.putExtra( "com.mivorio.dev331365.app396518.extra.PLAYER_TYPE", 2 );
	                seekTo = getSeekPosition();
	                intent.putExtra( "com.mivorio.dev331365.app396518.extra.SEEK_TO", seekTo );
	                if ( audioCacheService != null )
	                    audioCacheService.setProgress( audioItem.uri, seekTo );	// Overrides the last saved seek position
	                // The status shows PLAYING before the service confirms; later STATE_CHANGED
	                // broadcasts overwrite it.
	                setStatusState( CacheItem.CacheState.PLAYING );
	                startAudioService( intent );
                } else if ( !audioItem.isUnsupported() && audioItem.isDownloadable() ) {
                	if ( audioCacheService != null ) {
                		if ( audioCacheService.isCached( audioItem.uri ) ) {
            				// The file is already cached. Start playing from the cache.
            				intent = new Intent( "com.mivorio.dev331365.app396518.audio.action.PLAY", null, getApplicationContext(), AudioService.class );
                            intent.putExtra( "com.mivorio.dev331365.app396518.extra.TRACK_INDEX", trackIndex );
                            intent.putExtra( "com.mivorio.dev331365.app396518.extra.PLAYER_TYPE", 2 );
                            seekTo = getSeekPosition();
                            intent.putExtra( "com.mivorio.dev331365.app396518.extra.SEEK_TO", seekTo );
                            audioCacheService.setProgress( audioItem.uri, seekTo );	// Overrides the last saved seek position
                            // Shows STREAMING when the service is already streaming this same
                            // track, and PLAYING otherwise.
                            setStatusState(
                            		( ( audioService != null ) && ( audioService.getCurrentItem() != null ) && isCurrentTrack( audioService.getCurrentItem().uri ) && audioService.isStreaming() )
                            		? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING );
                            startAudioService( intent );
                		} else if ( playMode == PlayMode.STREAM ) {
		        			// File is not cached and we want to stream it.
		        			intent = new Intent( "com.mivorio.dev331365.app396518.audio.action.PLAY", null, getApplicationContext(), AudioService.class );
		                    intent.putExtra( "com.mivorio.dev331365.app396518.extra.TRACK_INDEX", trackIndex );
		                    intent.putExtra( "com.mivorio.dev331365.app396518.extra.PLAYER_TYPE", 2 );
		                    seekTo = getSeekPosition();
		                    intent.putExtra( "com.mivorio.dev331365.app396518.extra.SEEK_TO", seekTo );
		                    audioCacheService.setProgress( audioItem.uri, seekTo );	// Overrides the last saved seek position
		                    // The reverse of the cached case: shows PLAYING only when the service
		                    // is already on this track from the cache, and STREAMING otherwise.
		                    setStatusState(
		                    		( ( audioService != null ) && ( audioService.getCurrentItem() != null ) && isCurrentTrack( audioService.getCurrentItem().uri ) && audioService.isCachedPlayback() )
		                    		? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING );
		                    startAudioService( intent );
                        } else if ( canDownload( audioItem.uri ) ) {
                            // Not cached and not streaming: queue the download with autoplay.
                            if ( ( audioItem.uri != null ) && ( audioItem.uri.length() > 0 ) ) {
                            	// Checks storage before downloading, and stores the current seek
                            	// position for the URI before the download starts. When
                            	// canDownload is false (queued, downloading, downloaded or
                            	// playing), this path does nothing and shows no message.
                            	if ( CacheSettings.isStorageAvailable() ) {
                                    audioCacheService.setProgress(  audioItem.uri, getSeekPosition() );
                                    // downloadFile reports failure with false, which is the only
                                    // case that shows the toast.
                                    if ( !audioCacheService.downloadFile( audioItem.uri, false, true, Podcast10529.createPlayPendingIntent( this, playlist, trackIndex, audioItem.title, IdGenerator.next() ) ) )
                                        Toast.makeText( this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG ).show();
                                } else {
                                    Toast.makeText( this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG ).show();
                                }
                            }
                        }
                	} else {
                		Toast.makeText( this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG ).show();
                	}
                }
            }
        }
    }


    // Starts the audio service and binds to it if not already bound.
    private void startAudioService( Intent intent ) {
        // The intent is delivered with startService first and then reused for binding. When
        // already bound, the seek bar is refreshed here; otherwise onServiceConnected does it once
        // the binding completes.
        startService( intent );
        if ( !serviceBound ) {
            serviceBinding = true;
            bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
            return;
        }
        updateSeekBar();
    }


    /*
     * Listener for main "Pause" button
     */
    private Podcast10529_Episode.PauseClickListener pauseClickListener = new Podcast10529_Episode.PauseClickListener();
    
    final class PauseClickListener
	implements View.OnClickListener
	{
	@Override
	public final void onClick( View v ) {
		// The pause button and the swapped listener on the buttons area both end up in
		// pausePlayback.
		pausePlayback();
		}
	}

    private void pausePlayback()
    {
        // Pauses only when the service holds this playlist and sits on the shown track. The cache
        // entry is marked PAUSED before the PAUSE intent goes out.
        if ( ( audioService != null ) && playlist != null ) {
            if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && ( audioService.currentTrackIndex == trackIndex ) ) {
		if ( audioCacheService != null )  
			audioCacheService.setStatus( getCurrentFile(), CacheItem.CacheState.PAUSED );
                Intent intent = new Intent( "com.mivorio.dev331365.app396518.audio.action.PAUSE", null, getApplicationContext(), AudioService.class );
                startService( intent );
            }
        }
    }

    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    @Override
    public void onStop()
    {   
        super.onStop();
        // The cache is saved first, while audioCacheService may still be set; it is cleared
        // further down.
        AudioCacheService.requestSaveCache( this, audioCacheService );

        //  Stop listening to audio service events
        if ( serviceBound || serviceBinding ) {
            // Detach our existing connection.
            unbindService( audioServiceConnection );
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }

        if ( cacheBound || cacheBinding ) {
            // Detach our existing connection.
            unbindService( cacheServiceConnection );
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        // Unregister audio receiver
        if ( audioReceiver != null ) {
            // Receivers are set to null so the next onStart registers fresh ones.
            localBroadcastManager.unregisterReceiver( audioReceiver );
            audioReceiver = null;
        }

        // Unregister file downloader receiver
        if ( downloaderReceiver != null ) {
            localBroadcastManager.unregisterReceiver( downloaderReceiver );
            downloaderReceiver = null;
        }

        // Unregister audio cache receiver
        if ( cacheReceiver != null ) {
            localBroadcastManager.unregisterReceiver( cacheReceiver );
            cacheReceiver = null;
        }

        // Clearing seekBar also ends progressUpdater's loop: its next run sees null and does not
        // repost. The next lookups find the views again.
        statusText = null;
        seekBar = null;
    }


    @Override
    public void onBackPressed( )
    {
        // Finishes explicitly before the default back handling runs.
        finish();
        super.onBackPressed( );
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    
    @Override
    public void onResume() {
        super.onResume();
    }


    private boolean serviceBinding;
    private boolean cacheBinding;
    private boolean serviceBound;
    private boolean cacheBound;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager localBroadcastManager;
	
	@Override
    public void onStart()
    {
        super.onStart();
        Intent intent;
  
		// The playlist comes from the manager when onCreate and onNewIntent left it null.
		if ( playlist == null )
			playlist = Podcast10529_PlaylistManager.getCurrentPlaylist();

		if ( playlist != null ) {
		    // Get the track index from the intent (if not already set from the saved instance state)
		    //
			if ( trackIndex != -1 ) {
			    showTrack( trackIndex );
			} else {
				intent = getIntent();
                if ( intent != null ) {
                    int i = intent.getIntExtra( "TRACK_INDEX", -1 );
                    if ( i != -1 )
                        showTrack( i );
                }
			}
		}

		// Re-read on every start, so a preference change takes effect when the user returns.
		playerType = PodcastPreferences.getDefaultPlayMode( this );
		
        // The audio service is only bound here, not started, using a START intent with player type
        // 2. Playback intents start it later through startAudioService.
        if ( !serviceBound && !serviceBinding ) {
            serviceBinding = true;

            intent = new Intent( "com.mivorio.dev331365.app396518.audio.action.START", null, getApplicationContext(), AudioService.class );
            intent.putExtra( "com.mivorio.dev331365.app396518.extra.PLAYER_TYPE", 2 );
            bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
        }
        
        // The cache service is both started and bound, with BIND_IMPORTANT. When it is already
        // bound, the cache file selection and merge are repeated here, matching what its
        // connection callback does.
        if ( !cacheBound && !cacheBinding ) {
            cacheBinding = true;

            intent = new Intent( "com.mivorio.dev331365.app396518.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class );
            startService( intent );
            bindService( intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT );
        } else {
            if ( cacheBound && ( audioCacheService != null ) ) {
            	audioCacheService.setCurrentFile( "audio_cache.dat" );
                audioCacheService.mergeAndDeleteFile( "Podcast10529_cache.dat" );
            }
        }

        // Each receiver is created and registered once and kept until onStop unregisters it.
        if ( audioReceiver == null ) {
            // Receivers use a LocalBroadcastManager to listen for messages from the audio service
            IntentFilter intentFilter = new IntentFilter( "com.mivorio.dev331365.app396518.broadcast.STATE_CHANGED" );
            intentFilter.addAction( "com.mivorio.dev331365.app396518.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            intentFilter.addAction( "com.mivorio.dev331365.app396518.broadcast.POSITION_CHANGED" );
            intentFilter.addAction( "com.mivorio.dev331365.app396518.broadcast.TRACK_CHANGED" );
            intentFilter.addAction( "com.mivorio.dev331365.app396518.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            audioReceiver = new AudioServiceReceiver();
            if ( audioReceiver != null )
                localBroadcastManager.registerReceiver( audioReceiver, intentFilter );
        }

        if ( downloaderReceiver == null ) {
            // Receivers use a LocalBroadcastManager to listen for messages from the file downloader
            IntentFilter intentFilter = new IntentFilter( "com.mivorio.dev331365.app396518.FileDownloader.broadcast.DOWNLOADED" );
            intentFilter.addAction( "com.mivorio.dev331365.app396518.FileDownloader.broadcast.PROGRESS" );
            intentFilter.addAction( "com.mivorio.dev331365.app396518.FileDownloader.broadcast.CANCELLED" );
            intentFilter.addAction( "com.mivorio.dev331365.app396518.FileDownloader.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            downloaderReceiver = new FileDownloaderReceiver();
            if ( downloaderReceiver != null )
                localBroadcastManager.registerReceiver( downloaderReceiver, intentFilter );
        }


        if ( cacheReceiver == null ) {
            // Receivers use a LocalBroadcastManager to listen for messages from the audio cache service
            IntentFilter intentFilter = new IntentFilter( "com.mivorio.dev331365.app396518.AudioCache.broadcast.DOWNLOADED" );
            intentFilter.addAction( "com.mivorio.dev331365.app396518.AudioCache.broadcast.STATUS_CHANGE" );
            intentFilter.addAction( "com.mivorio.dev331365.app396518.AudioCache.broadcast.ALREADY_IN_CACHE" );
            intentFilter.addAction( "com.mivorio.dev331365.app396518.AudioCache.broadcast.DELETED" );
            intentFilter.addAction( "com.mivorio.dev331365.app396518.AudioCache.broadcast.CANCELLED" );
            intentFilter.addAction( "com.mivorio.dev331365.app396518.AudioCache.broadcast.LOADED" );
            intentFilter.addAction( "com.mivorio.dev331365.app396518.AudioCache.broadcast.DOWNLOADING" );
            intentFilter.addAction( "com.mivorio.dev331365.app396518.AudioCache.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            cacheReceiver = new AudioCacheServiceReceiver();
            if ( cacheReceiver != null )
                localBroadcastManager.registerReceiver( cacheReceiver, intentFilter );
        }
            

        // With no service bound yet, this only looks up the seek bar; the full refresh comes from
        // onServiceConnected.
        updateSeekBar();
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected( ComponentName name, IBinder binder )
        {
            // The service comes through a reference held by the binder. If that reference is
            // empty, the connection is ignored and serviceBound stays false.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            if ( audioService == null )
                return;
            serviceBound = true;

            updateSeekBar();

            // If we have a playlist, assign it to the audio service unless it is already busy with another one.
            if ( playlist != null ) {
            	Playlist servicePlaylist = audioService.getPlaylist();
            	// If the service has an empty playlist, it takes this one. If it already holds the
            	// same playlist, the service's instance is adopted so indices and state stay in
            	// step. If it holds a different playlist that is preparing, playing or paused, it
            	// is left alone; an idle one is replaced.
            	if ( ( servicePlaylist == null ) || ( servicePlaylist.size() == 0 ) ) {
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 2;
 		} else {
		    if ( playlist.isSamePlaylist( servicePlaylist ) ) {
                        // We had been showing the playlist that was set in the audio service. Use that.
                        playlist = servicePlaylist;
                    } else {
		        if ( ( servicePlaylist.playbackState == AudioService.PlaybackState.Preparing ) ||
                                ( servicePlaylist.playbackState == AudioService.PlaybackState.Playing ) ||
                                ( servicePlaylist.playbackState == AudioService.PlaybackState.Paused ) ) {
                            // The service is busy with its own playlist; leave it alone.
                        } else {
                            audioService.setPlaylist( playlist );
                            audioService.playerType = 2;
                        }
                    }
		}

                // Rebuilds the options menu so the goto item reflects the newly bound service.
                supportInvalidateOptionsMenu();

                // Blink the current time when the service is paused on the track we're showing.
                //
            	if ( ( audioService != null ) && ( playlist.getCurrentIndex() == trackIndex ) ) {
                    if ( ( audioService.playbackState == AudioService.PlaybackState.Paused ) ) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if ( audioItem != null ) {
                            if ( audioItem.isSameAs( audioService.getCurrentItem() ) ) {
                                stopBlink();
                            }
                        }
                    }
                }

            } else {
            	// We don't have a playlist. Use the audio service's current one, if it belongs to this activity.
            	Playlist servicePlaylist = audioService.getPlaylist();
            	// Without a playlist of its own, the activity adopts the service's playlist only
            	// if it uses player type 2 and was recorded for this activity. That means the
            	// class name matches exactly or contains the recorded suffix. It then shows the
            	// playlist's current track.
            	if ( ( servicePlaylist != null ) && ( servicePlaylist.size() > 0 ) ) {
            		if ( audioService.getPlayerType() == 2 ) {
                        String playlistClass = getClass().getName();
						if ( playlistClass.equals( servicePlaylist.activityClassName ) || playlistClass.contains( servicePlaylist.activityClassSuffix ) ) {
		                    playlist = servicePlaylist;
		                    showTrack( playlist.getCurrentIndex() );
						}
            		}
            	}
            }
        }
        
        @Override
        public final void onServiceDisconnected( ComponentName name )
        { 
            // Only the flag and reference are cleared; a new binding comes from the next onStart
            // or startAudioService.
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected( ComponentName name, IBinder binder )
        {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;
            if ( audioCacheService != null ) {
                // Selects the shared cache file and merges the podcast-specific file into it. Then
                // the shown track's status is refreshed, and its saved seek position is restored
                // unless the service is playing this track, since the live position takes
                // precedence.
                audioCacheService.setCurrentFile( "audio_cache.dat" );
                audioCacheService.mergeAndDeleteFile( "Podcast10529_cache.dat" );
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem( trackIndex );
                    if ( audioItem != null ) {
                        updateCacheStatus( audioItem.uri );
                        if ( !isPlayingThisTrack() )
                            restoreProgress( audioItem.uri );
                    }
                    // Menu items are resynced because their visibility depends on cache state that
                    // was unknown before the connection.
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected( ComponentName name )
        {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Receives broadcasts from the audio service when the playback state, position or track changes, or on errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();

            if ( "com.mivorio.dev331365.app396518.broadcast.STATE_CHANGED".equals( action ) ) {
            	String state = intent.getStringExtra( "com.mivorio.dev331365.app396518.extra.STATE" );
        		int playerType = intent.getIntExtra( "com.mivorio.dev331365.app396518.extra.PLAYER_TYPE", 0 );
        		AudioItem currentItem = (AudioItem) intent.getParcelableExtra( "com.mivorio.dev331365.app396518.extra.CURRENT_ITEM" );
                // A state change counts only if it comes from player type 2, this playlist's
                // current index is the shown track, and the broadcast item matches the playlist's
                // current item. Anything else resets progress and shows the play button.
                if ( ( playerType == 2 ) && ( playlist != null ) && ( currentItem != null ) &&
                	 ( playlist.getCurrentIndex() == trackIndex ) &&
                	 currentItem.isSameAs( playlist.getCurrentItem() ) ) {
                    // Enum valueOf throws for a null or unknown state name, so the service must
                    // send an exact PlaybackState name.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf( state );
                    // Set play/pause buttons
                    updatePlayPauseButtons( playbackState == AudioService.PlaybackState.Playing );
                    if ( playbackState == AudioService.PlaybackState.Playing ) {
                        updateSeekBar();
                        startBlink();
                        // The status shows the cache's own state for the file, for example
                        // DOWNLOADED, and falls back to PLAYING only when the cache reports NONE.
                        setStatusState( cacheStateOr( getCurrentFile(), CacheItem.CacheState.PLAYING ) );
                    } else if ( playbackState == AudioService.PlaybackState.Paused ) {
                        stopBlink();
                        setStatusState( CacheItem.CacheState.PAUSED );
                    } else if ( playbackState == AudioService.PlaybackState.Stopped ) {
                        // A stopped track returns to 0:00 and its time keeps blinking; the status
                        // falls back to STOPPED, which setStatusState shows as empty text.
                        resetProgress();
                        startBlink();
                        setStatusState( cacheStateOr( getCurrentFile(), CacheItem.CacheState.STOPPED ) );
                	} else if ( playbackState == AudioService.PlaybackState.Preparing ) {
                        startBlink();
                        // "Buffering" shows only for a downloadable item that is not cached. With
                        // no cache service, the item counts as uncached.
                        if ( playlist != null ) {
                        	AudioItem item = playlist.getItem( trackIndex );
                        	if ( ( item != null ) && item.isDownloadable() ) {
	                            boolean isCached = ( audioCacheService == null ) ? false : audioCacheService.isCached( item.uri );
	                            if ( !isCached )
	                        		setStatusMessage( getString( R.string.buffering ) );
                        	}
                        }
                    }
                    if ( AudioService.PlaybackState.valueOf( state ) == AudioService.PlaybackState.Playing ) {
                    	updateGotoItem( );
                    }
                } else {
                    // No playlist, or the playing item does not match the shown track.
                    resetProgress();
                    updatePlayPauseButtons( false );
                    stopBlink();
                }
            } else if ( "com.mivorio.dev331365.app396518.broadcast.POSITION_CHANGED".equals( action ) ) {
                // Positions are matched by URI rather than index. Each one updates the seek bar
                // and is stored in the cache, so restoreProgress can resume there later.
                String playingFile = intent.getStringExtra( "com.mivorio.dev331365.app396518.extra.FILE" );
                if ( isCurrentTrack( playingFile ) ) {
                    int seekPosition = intent.getIntExtra( "com.mivorio.dev331365.app396518.extra.SEEK_POSITION", 0 );
                    if ( getSeekBar() != null ) {
                        seekBar.setProgress( seekPosition );
                        setCurrentTime( TimeFormat.format( seekPosition ) );
                    }
                    // Keep the cached position of this track up to date.
            		if ( audioCacheService != null ) 
            			audioCacheService.setProgress( playingFile, seekPosition );
                }
            } else if ( "com.mivorio.dev331365.app396518.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
            	// Nothing to update for now-playing text.
            }  else if ( "com.mivorio.dev331365.app396518.broadcast.TRACK_CHANGED".equals( action ) ) {
                // New item activated in audio service playlist.
                int index = intent.getIntExtra( "com.mivorio.dev331365.app396518.extra.TRACK_INDEX", -1 );
                // The service's new index is shown unless it is already displayed; showTrack
                // returns early when the playlist has no item there.
                if ( index != trackIndex )
                    showTrack( index );
            } else if ( "com.mivorio.dev331365.app396518.broadcast.ERROR".equals( action ) ) {
                // Errors change the status only while the audio service is bound.
                if ( audioService != null )
                    setStatusState( CacheItem.CacheState.ERROR );
            }
        }
    }    
    
    private SeekBar getSeekBar() {
    	// Looks the view up lazily and caches it; it returns null when the layout has no seek bar.
    	if ( seekBar == null )
    		seekBar = (SeekBar) findViewById( R.id.seekbar );
    	return seekBar;
    }
    
    private CacheItem.CacheState cacheStateOr( String uri, CacheItem.CacheState defaultState ) {
        // With no cache service, the state counts as NONE. For example, DOWNLOADED is returned as
        // is, while NONE gives the caller's default.
        CacheItem.CacheState cacheState = ( audioCacheService != null ) ? audioCacheService.getStatus( uri ) : CacheItem.CacheState.NONE;
        return ( cacheState != CacheItem.CacheState.NONE ) ? cacheState : defaultState;
    }
    
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity. It runs the delayed status restore after a delete.
     */
    private final Handler handler = new Handler();
    /**
     * The starting tint for icons and time texts, until the theme or a swatch replaces it.
     */
    private int toolbarIconColor = 0xdfffffff;
    
    private void applyToolbarColor( int fg )
    {
        ImageView imageView;
        TextView textView;

        // -1 asks for the toolbar theme's primary text color. If the theme attribute resolves to
        // 0, the previous toolbarIconColor is kept.
        if ( fg == -1 ) {
            int colorResId = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
            if ( colorResId != 0 ) {
                Context themeId = ThemeUtils.getThemedContext( this, colorResId );
                fg = ThemeUtils.getPrimaryTextColor( themeId );
                this.toolbarIconColor = fg;
            }
        } else {
            this.toolbarIconColor = fg;
        }

        imageView = (ImageView) findViewById( R.id.play );
        if ( imageView != null ) {
            // SRC_IN replaces the icon's own colors with the tint and keeps its shape.
            imageView.setColorFilter( this.toolbarIconColor, PorterDuff.Mode.SRC_IN );
        }
        imageView = (ImageView) findViewById( R.id.pause );
        if ( imageView != null ) {
            imageView.setColorFilter( this.toolbarIconColor, PorterDuff.Mode.SRC_IN );
        }

        // The same color goes to the current and total time, the status, the track counter and the
        // date, so they stay readable on the toolbar-colored bars.
        textView = (TextView) findViewById( R.id.time_current );
        if ( textView != null )
            textView.setTextColor( this.toolbarIconColor );
        textView = (TextView) findViewById( R.id.status_text );
        if ( textView != null )
            textView.setTextColor( this.toolbarIconColor );
        textView = (TextView) findViewById( R.id.time_total );
        if ( textView != null )
            textView.setTextColor( this.toolbarIconColor );

        textView = (TextView) findViewById( R.id.track_text );
        if ( textView != null )
            textView.setTextColor( this.toolbarIconColor );
        textView = (TextView) findViewById( R.id.date_text );
        if ( textView != null )
            textView.setTextColor( this.toolbarIconColor );
    }

    /**
     * Static and always true here, so download items depend only on the cache checks.
     */
    private static boolean downloadEnabled = true;
    private TextView statusText;
    
    private void setStatusMessage( String message ) {
    	// The status view is looked up lazily. onStop clears it, and the next call finds it again.
    	if ( statusText == null )
    		statusText = (TextView) findViewById( R.id.status_text );

        if ( statusText != null )
            statusText.setText( message );
    }
    
    private void setStatusState( CacheItem.CacheState state ) {
    	if ( statusText == null )
    		statusText = (TextView) findViewById( R.id.status_text );

        if ( statusText != null ) {
        	// STOPPED and READY show empty text; every other state shows its own label.
        	if ( ( state != CacheItem.CacheState.STOPPED) && ( state != CacheItem.CacheState.READY ) )
        			statusText.setText( state.getLabel( this ) );
        	else
        		statusText.setText( "" );
        }
    }

    private void updateMenuItems() {
        // showing/hiding menu items requires an "invalidateOptionsMenu" call
        //
        boolean itemVisibilityChanged = false;

        // Mirrors the visibility rules in onPrepareOptionsMenu. The menu is invalidated only when
        // an item actually changes, because this runs on every download progress broadcast.
        if ( ( audioCacheService == null ) || ( playlist == null ) ) {
            if ( downloadItem != null ) {
                if ( downloadItem.isVisible() ) {
                    downloadItem.setVisible( false );
                    itemVisibilityChanged = true;
                }
            }
            if ( cancelDownloadItem != null ) {
                if ( cancelDownloadItem.isVisible() ) {
                    cancelDownloadItem.setVisible( false );
                    itemVisibilityChanged = true;
                }
            }
            if ( deleteItem != null ) {
                if ( deleteItem.isVisible() ) {
                    deleteItem.setVisible( false );
                    itemVisibilityChanged = true;
                }
            }
        } else {
            String thisFile = getCurrentFile();
            
            AudioItem audioItem = playlist.getItem( trackIndex );
            boolean isDownloadable = ( audioItem != null ) && audioItem.isDownloadable() && !audioCacheService.isCached( thisFile );
            
            if ( downloadItem != null ) {
                boolean b = isDownloadable && canDownload( thisFile );
                if ( downloadItem.isVisible() != b ) {
                    downloadItem.setVisible( b );
                    itemVisibilityChanged = true;
                }
            }
            if ( cancelDownloadItem != null ) {
                boolean b = isDownloadable && isQueuedOrDownloading( thisFile );
                if ( cancelDownloadItem.isVisible() != b ) {
                    cancelDownloadItem.setVisible( b );
                    itemVisibilityChanged = true;
                }
            }
            if ( deleteItem != null ) {
                boolean b = ( audioItem != null ) && audioCacheService.isCached( getCurrentFile() );
                if ( deleteItem.isVisible() != b ) {
                    deleteItem.setVisible( b );
                    itemVisibilityChanged = true;
                }
            }
        }

        if ( itemVisibilityChanged )
            supportInvalidateOptionsMenu();
    }
    
    private void updateGotoItem() {
    	if ( gotoTrackItem != null ) {
			// Visible when the service is bound, a track is shown, this playlist is the service's,
			// and the playlist's current index is not the shown track. Otherwise it is hidden.
			boolean enableMenuItem = ( audioService != null ) && ( trackIndex != -1 ) && isPlaylistActive() ? !isPlaylistCurrent() : false;
			// The menu is invalidated only on a real change, since this is called on every Playing
			// broadcast.
			if ( gotoTrackItem.isVisible() != enableMenuItem ) {
				gotoTrackItem.setVisible( enableMenuItem );
	            supportInvalidateOptionsMenu();
			}
    	}
    }
 
    /**
     * Listener for audio cache service broadcasts about the files we might be interested in.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();

            if ( "com.mivorio.dev331365.app396518.AudioCache.broadcast.LOADED".equals( action ) ) {
                // Cache file loaded.  Enable or disable menu items as needed.
                String loadedFilePath = intent.getStringExtra( "com.mivorio.dev331365.app396518.extra.FILENAME" );
                // Either cache file name counts, since onStart and the connection select one and
                // merge the other.
                if ( ( loadedFilePath != null ) && ( loadedFilePath.equals( "audio_cache.dat" ) || loadedFilePath.equals( "Podcast10529_cache.dat" ) ) ) {
                    updateMenuItems();
                }
            } else if ( "com.mivorio.dev331365.app396518.AudioCache.broadcast.DOWNLOADING".equals( action ) ) {
                // A download that starts for the shown file changes which download items apply, so
                // the menu is rechecked.
                String queuedFileUri = intent.getStringExtra( "com.mivorio.dev331365.app396518.extra.FROM_URI" );
                if ( ( queuedFileUri != null ) && ( queuedFileUri.length() > 0 ) ) {
                    String thisFile = getCurrentFile();
                    if ( queuedFileUri.equals( thisFile ) ) {
                        updateMenuItems();
                    }
                }
            } else if ( "com.mivorio.dev331365.app396518.AudioCache.broadcast.DOWNLOADED".equals( action ) || 
            			"com.mivorio.dev331365.app396518.AudioCache.broadcast.ALREADY_IN_CACHE".equals( action ) ) {
                // A finished download and a file already in the cache are handled the same way:
                // the progress bar is hidden, the menu is updated and DOWNLOADED is shown.
                String fromFileUri = intent.getStringExtra( "com.mivorio.dev331365.app396518.extra.FROM_URI" );
                if ( ( fromFileUri != null ) && ( fromFileUri.length() > 0 ) ) {
                    String thisFile = getCurrentFile();
                    if ( fromFileUri.equals( thisFile ) ) {
                        hideDownloadProgress();
                        updateMenuItems();
                        setStatusState( CacheItem.CacheState.DOWNLOADED );
                        if ( ( audioCacheService != null ) && ( playlist != null ) ) {
                        	// -1 means the audio service is not on this track. In that case only the
                        	// status is recorded and the saved position is left as it was.
                        	int seekPosition = isPlayingThisTrack() ? audioService.getPosition() : -1;
                        	if ( seekPosition != -1 )
                        		audioCacheService.updateProgress( fromFileUri, seekPosition, CacheItem.CacheState.DOWNLOADED );
                        	else
                        		audioCacheService.setStatus( fromFileUri, CacheItem.CacheState.DOWNLOADED );
                        }
                    }
                }
            } else if ( "com.mivorio.dev331365.app396518.AudioCache.broadcast.DELETED".equals( action ) ) {
                String deletedFilePath = intent.getStringExtra( "com.mivorio.dev331365.app396518.extra.FROM_URI" );
                if ( ( deletedFilePath != null ) && ( deletedFilePath.length() > 0 ) ) {
                    String thisFile = getCurrentFile();
                    if ( deletedFilePath.equals( thisFile ) ) {
                    	// "Deleted" shows for 4500 ms. The delayed task then restores the status
                    	// from the service (playing or paused) or from the cache. After onStop
                    	// both services are null, so it only refreshes the menu, which then hides
                    	// the download items.
                    	setStatusMessage( context.getString( R.string.status_deleted ) );
                        if ( handler != null ) {
                            handler.postDelayed( new Runnable() {
                                @Override
                                public final void run() {
                                    if ( audioService != null ) {
                                        if ( audioService.isPlaying() )
                                            setStatusState( CacheItem.CacheState.PLAYING );
                                        else if ( audioService.isPaused() )
                                            setStatusState( CacheItem.CacheState.PAUSED );
                                        else if ( audioCacheService != null )
                                            setStatusState( audioCacheService.getStatus( getCurrentFile() ) );
                                    } else if ( audioCacheService != null ) {
                                        setStatusState( audioCacheService.getStatus( getCurrentFile() ) );
                                    }
                                    updateMenuItems();
                                }
                            }, 4500L );
                        }
                        Toast.makeText( Podcast10529_Episode.this, context.getString( R.string.downloaded_file_deleted ), Toast.LENGTH_LONG ).show();
                    }
                }
            } else if ( "com.mivorio.dev331365.app396518.AudioCache.broadcast.CANCELLED".equals( action ) ) {
                String cancelledFilePath = intent.getStringExtra( "com.mivorio.dev331365.app396518.extra.FROM_URI" );
                if ( ( cancelledFilePath != null ) && ( cancelledFilePath.length() > 0 ) ) {
                    String thisFile = getCurrentFile();
                    if ( cancelledFilePath.equals( thisFile ) ) {
                    	// The status shows CANCELLED and the menu offers download again.
                    	setStatusState( CacheItem.CacheState.CANCELLED );
                    	updateMenuItems();
                    }
                }
            } else if ( "com.mivorio.dev331365.app396518.AudioCache.broadcast.ERROR".equals( action ) ) {
                String erroredFilePath = intent.getStringExtra( "com.mivorio.dev331365.app396518.extra.FROM_URI" );
                if ( ( erroredFilePath != null ) && ( erroredFilePath.length() > 0 ) ) {
                    String thisFile = getCurrentFile();
                    if ( erroredFilePath.equals( thisFile ) ) {
                    	String errorMessage = intent.getStringExtra( "com.mivorio.dev331365.app396518.extra.ERROR_MESSAGE" );
                    	// The service's error text is shown when present; otherwise the generic
                    	// ERROR label.
                    	if ( ( errorMessage != null ) && ( errorMessage.length() > 0 ) )
            		        setStatusMessage( context.getString( R.string.error_message, errorMessage ) );
                    	else
	                        setStatusState( CacheItem.CacheState.ERROR );
                        updateMenuItems();
                    }
                }
            } else if ( "com.mivorio.dev331365.app396518.AudioCache.broadcast.STATUS_CHANGE".equals( action ) ) {
                String cachedFilePath = intent.getStringExtra( "com.mivorio.dev331365.app396518.extra.FILE" );
                if ( ( cachedFilePath != null ) && ( cachedFilePath.length() > 0 ) ) {
                    String thisFile = getCurrentFile();
                    if ( cachedFilePath.equals( thisFile ) ) {
                        String statusName = intent.getStringExtra( "com.mivorio.dev331365.app396518.extra.STATUS" );
                        if ( statusName != null ) {
                        	// The status name must match a CacheState constant exactly, or valueOf
                        	// throws.
                        	CacheItem.CacheState status = CacheItem.CacheState.valueOf( statusName ); 
                        	setStatusState( status );
        	                updateMenuItems();
        	            }
                    }
                }
            }
        }
    }


    /**
     * Listener for file downloader broadcasts about the progress of the shown track's download.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();

            if ( "com.mivorio.dev331365.app396518.FileDownloader.broadcast.PROGRESS".equals( action ) ) {
                String fromFileUri = intent.getStringExtra( "com.mivorio.dev331365.app396518.extra.FROM_URI" );
                if ( ( fromFileUri != null ) && ( fromFileUri.length() > 0 ) && fromFileUri.equals( getCurrentFile() ) ) {
                    long progressBytes = intent.getLongExtra( "com.mivorio.dev331365.app396518.extra.PROGRESS_BYTES", 0L );
                    long totalBytes = intent.getLongExtra( "com.mivorio.dev331365.app396518.extra.TOTAL_BYTES", 0L );
                    // With a known total, the status reads "x of y" and the progress bar follows.
                    // Both counts go through TimeFormat.toProgressValue because ProgressBar takes
                    // ints. Without a total, only the bytes received are shown and the bar is left
                    // alone.
                    if ( totalBytes > 0L ) {
                        setStatusMessage( TimeFormat.formatDownloadProgress( context, progressBytes, totalBytes,
                                context.getString( R.string.downloading_x_of_y_bytesize ) ) );
                        showDownloadProgress( TimeFormat.toProgressValue( progressBytes ), TimeFormat.toProgressValue( totalBytes ) );
                    } else {
                        setStatusMessage( TimeFormat.formatDownloadedBytes( context, progressBytes,
                                context.getString( R.string.downloading_x_bytesize ) ) );
                    }
                    // Each progress event rechecks the menu. The cancel item stays on while the
                    // file is queued or downloading.
                    updateMenuItems();
                }
            } else if ( "com.mivorio.dev331365.app396518.FileDownloader.broadcast.CANCELLED".equals( action ) ) {
                String fromFileUri = intent.getStringExtra( "com.mivorio.dev331365.app396518.extra.FROM_URI" );
                if ( ( fromFileUri != null ) && ( fromFileUri.length() > 0 ) && fromFileUri.equals( getCurrentFile() ) ) {
                    // A cancelled download hides the bar and restores the download item through
                    // updateMenuItems.
                    setStatusState( CacheItem.CacheState.CANCELLED );
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ( "com.mivorio.dev331365.app396518.FileDownloader.broadcast.ERROR".equals( action ) ) {
                String fromFileUri = intent.getStringExtra( "com.mivorio.dev331365.app396518.extra.FROM_URI" );
                if ( ( fromFileUri != null ) && ( fromFileUri.length() > 0 ) && fromFileUri.equals( getCurrentFile() ) ) {
                    // Same message choice as the cache error, and the progress bar is also hidden.
                    String errorMessage = intent.getStringExtra( "com.mivorio.dev331365.app396518.extra.ERROR_MESSAGE" );
                    if ( ( errorMessage != null ) && ( errorMessage.length() > 0 ) )
                        setStatusMessage( context.getString( R.string.error_message, errorMessage ) );
                    else
                        setStatusState( CacheItem.CacheState.ERROR );
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }
    

    // Shows the track at the given playlist index and updates the controls for it.
    //
    private void showTrack( int i ) {
        // With no playlist, or no item at the index, nothing changes, including trackIndex.
        if ( playlist == null )
            return;
        AudioItem audioItem = playlist.getItem( i );
        if ( audioItem == null )
            return;
        trackIndex = i;
        String title = audioItem.title;
        String description = audioItem.description;
        String date = "";
        if ( ( audioItem.year != null ) && ( audioItem.year.length() > 0 ) ) {
            // Show the date relative to now if it can be parsed, else as it was posted
            Date parsedDate = DateParser.parse( audioItem.year );
            Date today = new Date(); 
            // A parsable date is shown relative to now, abbreviated and at minute granularity, for
            // example "3 days ago". An unparsable one is shown as the raw string.
            date = ( parsedDate != null ) ? DateUtils.getRelativeTimeSpanString( parsedDate.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH ).toString() : audioItem.year;
        }

        TextView tv = (TextView) findViewById( R.id.title_text );
        if ( tv != null )
            tv.setText( title );

        tv = (TextView) findViewById( R.id.track_text );
        if ( ( trackIndex != -1 ) && ( playlist != null ) ) {
            // The counter is 1-based: index 4 in a playlist of 12 reads "5 of 12" in the x_of_y
            // format.
            String trackString = getString( R.string.x_of_y, trackIndex+1, playlist.size() );
            if ( tv != null ) {
                tv.setText( trackString );
                tv.setVisibility( View.VISIBLE );
            }
        } else if ( tv != null ) {
            tv.setVisibility( View.GONE );
        }

        tv = (TextView) findViewById( R.id.date_text );
        if ( ( date != null ) && ( date.length() > 0 ) ) {
            if ( tv != null ) {
                tv.setText( date );
                tv.setVisibility( View.VISIBLE );
            }
        } else if ( tv != null ) {
            tv.setVisibility( View.GONE );
        }

        tv = (TextView) findViewById( R.id.description_text );
        if ( tv != null ) {
                // A null description shows the no_description text instead of leaving the previous
                // track's description.
                tv.setText( ( description != null ) ? description : getString( R.string.no_description ) );
        }

        TextView artistLabelTV = (TextView) findViewById( R.id.artist_heading );
        View artistLineTV = findViewById( R.id.artist_line );
        tv = (TextView) findViewById( R.id.artist_text );
        // The artist heading, line and text are shown or hidden together, depending on whether the
        // artist is non-empty.
        String author = ( audioItem.artist != null ) ? audioItem.artist : "";
        if ( author.length() > 0 ) {
            if ( artistLabelTV != null )
                artistLabelTV.setVisibility( View.VISIBLE );
            if ( artistLineTV != null )
                artistLineTV.setVisibility( View.VISIBLE );
            if ( tv != null ) {
                tv.setText( author );
                tv.setVisibility( View.VISIBLE );
            }
        } else {
            if ( artistLabelTV != null )
                artistLabelTV.setVisibility( View.GONE );
            if ( artistLineTV != null )
                artistLineTV.setVisibility( View.GONE );
            if ( tv != null )
                tv.setVisibility( View.GONE );
        }

        updateCacheStatus( audioItem.uri );
        // While downloading, the progress bar is left alone because progress events drive it.
        if ( getCacheState( audioItem.uri ) != CacheItem.CacheState.DOWNLOADING )
            hideDownloadProgress();	// While downloading, the progress bar is driven by the progress events

        restoreProgress( audioItem.uri );
        
        // The seek bar's maximum is the duration times 1000, so a duration of 90 gives a max of
        // 90000. updateSeekBar later replaces it with the service's duration once the service is
        // prepared on this track.
        if ( audioItem.duration > 0 ) {
            setTotalTime( TimeFormat.formatDuration( audioItem.duration ) );
            
            if ( getSeekBar() != null )
            	seekBar.setMax( audioItem.duration * 1000 );
        }

        // The goto item, the menu and the playback state are refreshed in this order, after the
        // views for the new track are set.
        updateGotoItem();
        updateMenuItems();
        updateForServiceState();
        
        getActivityTitleForAnalytics( );
	    // The event names the feed source from podcastId and uses the track title as its label.
	    AnalyticsManager.sendEvent( "Podcast (" + FeedHelper.getSourceName( this, podcastId ) + ")", "Show Track", title );
    }


    private void updateForServiceState() {
        if ( audioService != null ) {
            // Unlike the STATE_CHANGED handler, this does not check whether the service is on the
            // shown track. The pause button shows whenever the service is playing anything.
            updatePlayPauseButtons( audioService.isPlaying() );
            AudioService.PlaybackState serviceState = audioService.getPlaybackState();
            if ( serviceState == AudioService.PlaybackState.Playing ) {
                updateSeekBar();
                startBlink();
                setStatusState( cacheStateOr( getCurrentFile(), CacheItem.CacheState.PLAYING ) );
            } else if ( serviceState == AudioService.PlaybackState.Paused ) {
                stopBlink();
                setStatusState( CacheItem.CacheState.PAUSED );
            } else if ( serviceState == AudioService.PlaybackState.Stopped ) {
                resetProgress();
                startBlink();
                setStatusState( cacheStateOr( getCurrentFile(), CacheItem.CacheState.STOPPED ) );
            } else if ( serviceState == AudioService.PlaybackState.Preparing ) {
                startBlink();
                if ( playlist != null ) {
                    AudioItem item = playlist.getItem( trackIndex );
                    if ( ( item != null ) && item.isDownloadable() ) {
                        boolean isCached = ( audioCacheService == null ) ? false : audioCacheService.isCached( item.uri );
                        if ( !isCached )
	                		setStatusMessage( getString( R.string.buffering ) );
                    }
                }
            }
        }
    }
    
    // -- Status Display Helper Methods
    private void updatePlayPauseButtons( boolean isPlaying ) {
        if ( playButton == null )
            playButton = (ImageButton) findViewById( R.id.play );
        if ( pauseButton == null )
            pauseButton = (ImageButton) findViewById( R.id.pause );
        if ( buttonsView == null )
            buttonsView = findViewById( R.id.buttons );

        // A click on the buttons area goes to pause while playing and to play otherwise, and
        // exactly one of the two buttons is visible.
        if ( buttonsView != null )
            buttonsView.setOnClickListener( isPlaying ? pauseClickListener : playClickListener );
        if ( playButton != null )
            playButton.setVisibility( isPlaying ? View.GONE : View.VISIBLE );
        if ( pauseButton != null )
            pauseButton.setVisibility( isPlaying ? View.VISIBLE : View.GONE );
    }
    

    private boolean canDownload( String fileUri ) {
        if ( audioCacheService == null )
            return false;
        CacheItem.CacheState cacheState = audioCacheService.getStatus( fileUri );
        // Any state other than the four listed, for example NONE, CANCELLED or ERROR, allows a
        // download. Without a cache service, the answer is false.
        return  ( cacheState != CacheItem.CacheState.QUEUED ) && ( cacheState != CacheItem.CacheState.DOWNLOADING ) &&
        		( cacheState != CacheItem.CacheState.DOWNLOADED ) && ( cacheState != CacheItem.CacheState.PLAYING );
    }
    

    private boolean isDownloading( String fileUri ) {
        if ( audioCacheService == null )
            return false;
        CacheItem.CacheState cacheState = audioCacheService.getStatus( fileUri );
        // True only for DOWNLOADING; unlike isQueuedOrDownloading, QUEUED counts as false.
        return cacheState == CacheItem.CacheState.DOWNLOADING;
    }
    

    private boolean isQueuedOrDownloading( String fileUri ) {
        if ( audioCacheService == null )
            return false;
        CacheItem.CacheState cacheState = audioCacheService.getStatus( fileUri );
        return ( cacheState == CacheItem.CacheState.QUEUED ) ||
                ( cacheState == CacheItem.CacheState.DOWNLOADING );
    }
    

    private boolean isCurrentTrack( String fileUri ) {
        // Null or empty never matches. This matters because getCurrentFile returns "" when no
        // track is shown.
        return ( fileUri != null ) && ( fileUri.length() > 0 ) && fileUri.equals( getCurrentFile() );
    }
    

    private CacheItem.CacheState getCacheState( String fileUri ) {
        // NONE is returned when the cache service is not bound.
        return ( audioCacheService != null ) ? audioCacheService.getStatus( fileUri ) : CacheItem.CacheState.NONE;
    }
    
    
    private boolean isPlaylistActive() {
        // True when the service holds this playlist, whatever track it is on.
        return ( audioService != null ) && ( playlist != null ) && playlist.isSamePlaylist( audioService.getPlaylist() );
    }

    
    private boolean isPlaylistCurrent() {
    	// Compares the playlist's current index with the shown track and does not involve the
    	// service.
    	return ( playlist != null ) && ( playlist.getCurrentIndex() == trackIndex );
    }
    
    
    private boolean isPlayingThisTrack() {
        // Adds to isPlaylistActive the requirement that the service's current index is the shown
        // track.
        return ( audioService != null ) && ( playlist != null ) && playlist.isSamePlaylist( audioService.getPlaylist() ) && ( audioService.currentTrackIndex == trackIndex );
    }
    
    private String getCurrentFile() {
        // Returns "" rather than null, so callers can call equals and length on it without a null
        // check.
        String fileUri = "";
        if ( playlist != null ) {
            AudioItem audioItem = playlist.getItem( trackIndex );
            if ( audioItem != null )
                fileUri = audioItem.uri;
        }
        return fileUri;
    }
            
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Runs only while the service is playing or paused. The bar updates only when the
            // service is on the shown track, and positions of 0 or less show 0:00.
            if ( ( seekBar != null ) && ( audioService != null ) && ( audioService.isPlaying() || audioService.isPaused() ) ) {
                boolean isCurrent = ( ( playlist != null ) && playlist.isSamePlaylist( audioService.getPlaylist() ) );
                isCurrent = isCurrent && ( audioService.currentTrackIndex == trackIndex );

                if ( isCurrent ) {
                    int position = audioService.getPosition();
                    if ( position > 0 ) {
                        seekBar.setProgress( position );
                        setCurrentTime( TimeFormat.format( position ) );
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime( "0:00" );
                    }
                }

                // Reposts itself on the seek bar every 1000 ms while playing. After a pause it
                // updates once and stops until updateSeekBar starts it again.
                if ( audioService.isPlaying() )
                    seekBar.postDelayed( progressUpdater, 1000L );
            }
        }
    };
    

    private BlinkController blinkController = new BlinkController( new Runnable() {
        @Override
        public final void run() {
            if ( currentTimeText != null ) {
                // Each run flips the current time between visible and invisible.
                currentTimeText.setVisibility( ( blinkVisible ) ? View.VISIBLE : View.INVISIBLE );
                blinkVisible = !blinkVisible;
            }
        }
    } );


    private boolean blinkVisible;

    private void stopBlink() {
        if ( blinkController != null )
            blinkController.stop();
    }

    private void startBlink() {
        // The time text is set visible straight away when blinking starts. Nothing blinks until
        // setCurrentTime has looked up that view.
        if ( ( blinkController != null ) && ( currentTimeText != null ) ) {
            blinkController.start();
            currentTimeText.setVisibility( View.VISIBLE );
        }
    }

    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;

    private void updateCacheStatus( String fileUri ) {
        if ( ( audioCacheService != null ) ) {
            // The status is shown straight from the cache; nothing changes while the cache service
            // is unbound.
            CacheItem.CacheState state = audioCacheService.getStatus( fileUri );
            setStatusState( state );
        }
    }


    private void showDownloadProgress( int progress, int max ) {
    	if ( downloadProgress == null )
    		downloadProgress = (ProgressBar) findViewById( R.id.download_progress );
        if ( downloadProgress != null ) {
            downloadProgress.setMax( max );
            downloadProgress.setProgress( progress );
            // The bar hides once progress reaches max: 40 of 100 is shown, 100 of 100 is hidden.
            downloadProgress.setVisibility( ( progress < max ) ? View.VISIBLE : View.GONE );
        }
    }
    
    
    private void hideDownloadProgress() {
    	if ( downloadProgress == null )
    		downloadProgress = (ProgressBar) findViewById( R.id.download_progress );
        if ( downloadProgress != null )
            downloadProgress.setVisibility( View.GONE );
    }
    
    
    private void restoreProgress( String fileUri ) {
	    if ( audioCacheService != null ) {
			// Only a saved position above 0 moves the seek bar; otherwise the bar keeps its
			// current value.
			int seekPosition = audioCacheService.getProgress( fileUri );
			if ( seekPosition > 0 ) {
				if ( getSeekBar() != null ) {
				    seekBar.setProgress( seekPosition );
					setCurrentTime( TimeFormat.format( seekPosition ) );
				}
			}
		}
    }
    
    
    private void setCurrentTime( String currentTime )
    {
    	if ( currentTimeText == null )
    		currentTimeText = (TextView) findViewById( R.id.time_current );
        if ( currentTimeText != null )
            currentTimeText.setText( currentTime );
    }
    
    
    private void setTotalTime( String totalTime )
    {
    	if ( totalTimeText == null )
    		totalTimeText = (TextView) findViewById( R.id.time_total );
        if ( totalTimeText != null )
            totalTimeText.setText( totalTime );
    }
    
    
    private void resetProgress() {
    	// Uses the seek bar field directly and looks it up only if it is null; the time text
    	// always returns to 0:00.
    	if ( seekBar == null )
	    seekBar = (SeekBar) findViewById( R.id.seekbar );
        if ( seekBar != null ) {
            seekBar.setProgress( 0 );
        }
	setCurrentTime( "0:00" );
    }

    
    private int getSeekPosition() {
        // Without a seek bar, playback starts at 0.
        if ( getSeekBar() != null )
            return seekBar.getProgress();
        return 0;
    }
    

    private void updateSeekBar() {
    	// Unlike getSeekBar, this always looks the view up again, so it works after onStop has
    	// cleared the field.
    	seekBar = (SeekBar) findViewById( R.id.seekbar );
        if ( ( seekBar != null ) && ( audioService != null ) ) {
            boolean showProgress = ( ( playlist != null ) && playlist.isSamePlaylist( audioService.getPlaylist() ) );
            showProgress = showProgress && ( audioService.currentTrackIndex == trackIndex );
            String currentTime = "0:00";

            // When the service is prepared and on the shown track, live values fill the bar and
            // the total time, and progressUpdater starts while playing. Otherwise the saved cache
            // position is shown, or 0 without one.
            if ( audioService.isPrepared() && showProgress ) {
                // Prepared, so we have data to put in the seekbar.
                seekBar.setMax( audioService.getDuration() );
                int position = audioService.getPosition();
                if ( position > 0 ) {
                    seekBar.setProgress( position );
                    currentTime = TimeFormat.format( position );
                } else {
                    seekBar.setProgress( 0 );
                }
                setCurrentTime( currentTime );

                int duration = audioService.getDuration();
                currentTime = ( duration > 0 ) ? TimeFormat.format( duration ) : "0:00";
                setTotalTime( currentTime );

                if ( audioService.isPlaying() )
                	seekBar.postDelayed( progressUpdater, 1000L );
            } else {
                // Not prepared or a different track than the one shown. Try to load from cache
                AudioItem audioItem = ( playlist != null ) ? playlist.getItem( trackIndex ) : null;
                if ( ( audioCacheService != null ) && ( audioItem != null ) ) {
                    int seekPosition = audioCacheService.getProgress( audioItem.uri );
                    if ( seekPosition > 0 ) {
                        seekBar.setProgress( seekPosition );
                        currentTime = TimeFormat.format( seekPosition );
                    } else {
                        seekBar.setProgress( 0 );
                    }
                    setCurrentTime( currentTime );
                } else {
                    seekBar.setProgress( 0 );
                }
            }

            // Installed again on every call. A user drag seeks the service only when it is on the
            // shown track, but the position is always saved to the cache. A later play then starts
            // there through getSeekPosition.
            seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
                {
                    if ( fromUser && ( audioService != null ) ) {
                        boolean showProgress = ( ( playlist != null ) && playlist.isSamePlaylist( audioService.getPlaylist() ) );
                        showProgress = showProgress && ( audioService.currentTrackIndex == trackIndex );
                        if ( showProgress )
                            audioService.seekTo( progress );
                        String currentTime = TimeFormat.format( progress );
                        setCurrentTime( currentTime );
                        if ( audioCacheService != null ) 
                            audioCacheService.setProgress( getCurrentFile(), progress );
                    }
                }

                @Override
                public final void onStartTrackingTouch( SeekBar seekBar ) {
                }

                @Override
                public final void onStopTrackingTouch( SeekBar seekBar ) {
                }
            } );

            // The pause button shows only when the service is playing the shown track.
            updatePlayPauseButtons( audioService.isPlaying() && showProgress );
        }
    }
}
