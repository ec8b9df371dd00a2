/*
 * Runs a foreground service that shows a media-player notification built from custom RemoteViews,
 * and turns taps on its buttons back into calls on a MediaPlayerHelper. An inner observer receives
 * player state changes and drives the notification's life: PLAYING creates the builder, posts the
 * notification in the foreground and takes a Wi-Fi lock. Later states edit or rebuild the shared
 * RemoteViews and re-post them through updateNotification. A network change or the cancel action
 * removes the notification and releases the lock. The fields notification, mBuilder and
 * notificationPlayer are shared state, and a non-null notification is the signal that the
 * notification is on screen.
 */
package com.zalralor.mediaplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.zalralor.app_2540.R;
import com.zalralor.constants.MediaPlayerStates;
import com.zalralor.devpackage.home.HomeActivity;
import com.zalralor.devpackage.music.MusicDetailActivity;
import com.zalralor.framework.AbstractService;
import com.zalralor.ga.GATrackingHelper;
import com.zalralor.helpers.App;
import com.zalralor.helpers.L;
import com.zalralor.helpers.Strings;
import com.zalralor.helpers.UrlUtils;
import com.zalralor.helpers.Utils;
import com.zalralor.models.DataRow;

public class MediaPlayerNotificationService extends AbstractService {
	public static final String TAG = MediaPlayerNotificationService.class.getName();
	/**
	 * The channel created in onCreate and the channel set on the builder from Android O onward
	 * both use this id, so they must match.
	 */
	private static final String CHANNEL_ID = "channel_audio";

    /**
     * Each button's PendingIntent sends one of these actions back to onStartCommand of this same
     * service.
     */
    public final static String ACTION_PLAY = "com.zalralor.devpackage.ACTION_PLAY";
    public final static String ACTION_PAUSE = "com.zalralor.devpackage.ACTION_PAUSE";
    public final static String ACTION_NEXT = "com.zalralor.devpackage.ACTION_NEXT";
    public final static String ACTION_CANCEL = "com.zalralor.devpackage.ACTION_CANCEL";

    public final static String ACTION_REWIND_PLUS = "com.zalralor.devpackage.ACTION_PLUS";
    public final static String ACTION_REWIND_MINUS = "com.zalralor.devpackage.ACTION_MINUS";

    private NotificationManager notificationMan;
	/**
	 * Set by buildNotification and updateNotification and cleared by removeNotification; the
	 * observer reads null as no notification shown and then skips updates.
	 */
	private Notification notification;
    /**
     * Created only in createNotification, which runs on the first PLAYING state;
     * buildNotification, clearNotification and updateNotification all use it afterwards.
     */
    private NotificationCompat.Builder mBuilder;

    /**
     * One RemoteViews object is reused for every rebuild, so a visibility or image set earlier
     * stays until something overwrites it.
     */
    private RemoteViews notificationPlayer;
	private MediaPlayerHelper mediaPlayerHelper;
	private MediaPlayerObserverImpl observer = new MediaPlayerObserverImpl();
    private WifiManager.WifiLock wifiLock;
    private String thumbnailUrl;//the thumbnail the notification shows now; an older load is dropped.
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		mediaPlayerHelper = new MediaPlayerHelper();
		mediaPlayerHelper.registerObserver(observer);
		notificationMan = (NotificationManager) App.get().getSystemService(NOTIFICATION_SERVICE);
		
		// Notification channels exist only from API 26 (O). A null sound here keeps the frequent
		// re-posts of this notification silent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getResources().getString(R.string.app_name);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);

            channel.setVibrationPattern(new long[]{0});
            channel.enableVibration(true);
            channel.setSound(null,null);

            notificationMan.createNotificationChannel(channel);
        }

		L.d(TAG, "onCreate()");
	}

	@Override
	public void onDestroy() {
		// Stops the foreground state and releases the Wi-Fi lock before the observer is dropped,
		// so no later state change re-posts the notification.
		removeNotification();

        mediaPlayerHelper.unRegisterObserver(observer);
        
        stopSelf();
        
        super.onDestroy();
	}
	 
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // The intent is null when the system restarts this sticky service, and in that case no
        // action is handled.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
            	// Toggles only when the state differs, so a repeated PLAY tap never becomes a
            	// pause. PAUSE below follows the same rule in reverse.
            	if (!mediaPlayerHelper.isPlaying()) {
            		mediaPlayerHelper.togglePlay();
            		GATrackingHelper.trackPlayTrack();
            	}
            }
            else if (ACTION_PAUSE.equals(action)) {
            	if (mediaPlayerHelper.isPlaying()) {
            		mediaPlayerHelper.togglePlay();
            	}
            }
            else if (ACTION_NEXT.equals(action)) {
            	mediaPlayerHelper.playNextItem();
            }
            else if (ACTION_CANCEL.equals(action)) {
            	mediaPlayerHelper.pause();
		        removeNotification();
	        }
            else if(ACTION_REWIND_PLUS.equals(action)){
                mediaPlayerHelper.rewindPlus();
            }
            else if(ACTION_REWIND_MINUS.equals(action)){
                mediaPlayerHelper.rewindMinus();
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, which is when
        // the null intent above arrives.
        return Service.START_STICKY;
    }
	
	/**
	 * Only changes the RemoteViews; a caller must follow it with updateNotification for the change
	 * to reach the screen.
	 */
	private void showPlay() {
        if (notificationPlayer != null) {
            notificationPlayer.setViewVisibility(R.id.pause_button, View.GONE);
            notificationPlayer.setViewVisibility(R.id.play_button, View.VISIBLE);
        }
    }
	
	private void showPause() {
        if (notificationPlayer != null) {
            notificationPlayer.setViewVisibility(R.id.play_button, View.GONE);
            notificationPlayer.setViewVisibility(R.id.pause_button, View.VISIBLE);
        }
    }
	
	private	void buildNotification() {
		DataRow dataRow = mediaPlayerHelper.getCurrentPlayingItem();
		// With no current item, the builder and notification keep their previous content.
		if (dataRow == null) {
			return;
		}

		String guid = dataRow.getValue(R.string.K_GUID);
		String trackTitle = dataRow.getValue(R.string.K_TITLE);
		String artist = dataRow.getValue(R.string.K_ARTIST);
		String thumbImageUrl = UrlUtils.getListImageUrl(dataRow);
		String tickerText = buildTickerText(artist, trackTitle);

		mBuilder.setTicker(tickerText);
        mBuilder.setCustomBigContentView(buildNotificationPlayer(artist, trackTitle, thumbImageUrl));

		// A tap opens the music detail screen when the has_music_section preference is set, and
		// the home screen otherwise, passing the track's guid, artist and title as extras.
		Class<?> activityClass = prefMan.getBoolean("has_music_section") ? MusicDetailActivity.class : HomeActivity.class;
		Intent intent = new Intent(this, activityClass);
        intent.putExtra("guid", guid);
        intent.putExtra("artist", artist);
        intent.putExtra("song", trackTitle);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of the existing
		// PendingIntent, so a tap carries the track that is current at the last rebuild.
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setContentIntent(pIntent);
		// Builds but does not post; createNotification posts through startForeground, and other
		// callers post through updateNotification.
		notification = mBuilder.build();
	}

    private void clearNotification() {
        // Passing a null URL sets thumbnailUrl to null, so a thumbnail still loading for the
        // previous track is ignored when it arrives.
        mBuilder.setContent(buildNotificationPlayer("", getString(R.string.loading), null));
        notification = mBuilder.build();
        updateNotification();
    }
	
	/**
	 * For title "Song" and artist "Band", the result is the now_playing text followed by " Song -
	 * Band".
	 */
	private String buildTickerText(String artistName, String trackTitle) {
		return Strings.build(
				getResources().getString(R.string.now_playing)
				, " ", trackTitle, " ", "-", " ", artistName);
	}

    private RemoteViews buildNotificationPlayer(String artistName, String trackTitle, String thumbImgUrl) {
	    if (notificationPlayer == null) {
	        notificationPlayer = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification_player);
        }
        notificationPlayer.setTextViewText(R.id.track, trackTitle);
        notificationPlayer.setTextViewText(R.id.artist, artistName);
        // Shows the default icon first, because the bitmap load is asynchronous and may fail.
        notificationPlayer.setImageViewResource(R.id.thumbnail, R.drawable.notification_icon);
        // Records the newest requested URL, which the load callback compares against.
        thumbnailUrl = thumbImgUrl;
        if (!Utils.isEmpty(thumbImgUrl)) {
            Glide.with(getApplicationContext()).load(thumbImgUrl).asBitmap().centerCrop().skipMemoryCache(true).error(Utils.getPlaceholderId()).diskCacheStrategy(DiskCacheStrategy.ALL).into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                    // For example, a load for track A starts, then a rebuild for track B sets
                    // thumbnailUrl to B's URL; when A's bitmap arrives the check fails and it is
                    // dropped.
                    if (thumbImgUrl.equals(thumbnailUrl)) {
                        notificationPlayer.setImageViewBitmap(R.id.thumbnail, bitmap);
                        updateNotification();
                    }
                }
            });
        }

        // Play and pause buttons are set from the live player state on every rebuild, not only
        // through showPlay and showPause.
        if (mediaPlayerHelper.isPlaying()) {
            showPause();
        } else {
            showPlay();
        }

        // Next is shown only when the playlist holds two or more items; SHOW_NEXT and HIDE_NEXT
        // can change this later without a rebuild.
        if (mediaPlayerHelper.getPlaylistCount() > 1) {
            notificationPlayer.setViewVisibility(R.id.next_button, View.VISIBLE);
        }
        else {
            notificationPlayer.setViewVisibility(R.id.next_button, View.GONE);
        }

        // All six intents use request code 0, but Intent.filterEquals compares actions, so each
        // distinct action gets its own PendingIntent.
        Intent playIntent = new Intent(this, MediaPlayerNotificationService.class);
        playIntent.setAction(MediaPlayerNotificationService.ACTION_PLAY);
        PendingIntent playPI = PendingIntent.getService(this, 0, playIntent, 0);
        notificationPlayer.setOnClickPendingIntent(R.id.play_button, playPI);

        Intent pauseIntent = new Intent(this, MediaPlayerNotificationService.class);
        pauseIntent.setAction(MediaPlayerNotificationService.ACTION_PAUSE);
        PendingIntent pausePI = PendingIntent.getService(this, 0, pauseIntent, 0);
        notificationPlayer.setOnClickPendingIntent(R.id.pause_button, pausePI);

        Intent nextIntent = new Intent(this, MediaPlayerNotificationService.class);
        nextIntent.setAction(MediaPlayerNotificationService.ACTION_NEXT);
        PendingIntent nextPI = PendingIntent.getService(this, 0, nextIntent, 0);
        notificationPlayer.setOnClickPendingIntent(R.id.next_button, nextPI);

        Intent cancelIntent = new Intent(this, MediaPlayerNotificationService.class);
        cancelIntent.setAction(MediaPlayerNotificationService.ACTION_CANCEL);
        PendingIntent cancelPI = PendingIntent.getService(this, 0, cancelIntent, 0);
        notificationPlayer.setOnClickPendingIntent(R.id.cancel_button, cancelPI);

        Intent plusIntent = new Intent(this, MediaPlayerNotificationService.class);
        plusIntent.setAction(MediaPlayerNotificationService.ACTION_REWIND_PLUS);
        PendingIntent plusPI = PendingIntent.getService(this, 0, plusIntent, 0);
        notificationPlayer.setOnClickPendingIntent(R.id.forward_plus, plusPI);

        Intent minusIntent = new Intent(this, MediaPlayerNotificationService.class);
        minusIntent.setAction(MediaPlayerNotificationService.ACTION_REWIND_MINUS);
        PendingIntent minusPI = PendingIntent.getService(this, 0, minusIntent, 0);
        notificationPlayer.setOnClickPendingIntent(R.id.forward_minus, minusPI);

        return notificationPlayer;
    }

	private void createNotification() {
		// Any failure while creating is logged and swallowed, so the service keeps running.
		try {
			mBuilder = new NotificationCompat.Builder(this);
			mBuilder.setSmallIcon(R.drawable.notification_icon);
			mBuilder.setWhen(System.currentTimeMillis());

			// An ongoing notification cannot be swiped away, which leaves the cancel button as the
			// way to remove it.
			mBuilder.setOngoing(true);
			mBuilder.setVibrate(new long[]{0});
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mBuilder.setChannelId(CHANNEL_ID);
            }
			buildNotification();
        	
        	// The same id, TAG.hashCode(), is used in notify and cancel, so each update replaces
        	// this notification instead of adding another.
        	startForeground(TAG.hashCode(), notification);
        	
            WifiManager wifiMan = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            // A full Wi-Fi lock keeps the radio active while audio streams; it is acquired only if
            // not already held.
            wifiLock =  wifiMan.createWifiLock(WifiManager.WIFI_MODE_FULL, "mediaPlayerServiceLock");
            if (!wifiLock.isHeld()) {
                wifiLock.acquire();
            }
		} 
		catch (Exception e) {
			L.e(TAG, "Error in createNotification", e);
		}
	}

	private void removeNotification() {
		// stopForeground(true) removes the foreground notification, and cancel also clears one
		// re-posted by notify under the same id.
		stopForeground(true);
		notificationMan.cancel(TAG.hashCode());
		// Setting this to null stops observer updates from re-posting until the next PLAYING state
		// calls createNotification.
		notification = null;
		if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
		}
	}
	
	/**
	 * Rebuilds from mBuilder each time while the notification is shown, so any change to
	 * notificationPlayer must be followed by this call to reach the screen. After
	 * removeNotification it does nothing, until PLAYING creates the notification again.
	 */
	private void updateNotification() {
        if (notification != null) {
        	notification = mBuilder.build();
        	notificationMan.notify(TAG.hashCode(), notification);
		}
	}

	private class MediaPlayerObserverImpl extends MediaPlayerObserverAdapter {
		
		@Override
		public void handleStateChanged(MediaPlayerStates newState) {
			L.d(TAG, "********* New Play State " + newState.toString());
			
			// PAUSED, COMPLETED and IDLE show the play button; DESTROYED, LOADING and any other
			// state reset to the loading placeholder. PLAYING creates or refreshes the
			// notification, and REWIND states leave it as it is.
			switch (newState) {
				case PAUSED:
				case COMPLETED:
				case IDLE:				makeControlsForPausedState();
										break;
				case DESTROYED:			updatePlayerContent(true);
										break;
				case LOADING:           makeControlsForLoadingState();
										break;
				case PLAYING:			makeControlsForPlayingState();
										break;
				case REFRESH_TITLE:		updatePlayerContent(false);
										break;
				case SHOW_NEXT:			showNextControls();
		                                break;
				case HIDE_NEXT:			hideNextControls();
		                                break;
                case REWIND_PLUS:           rewindPlus();
                                        break;
                case REWIND_MINUS:          rewindMinus();
                                        break;
				default:				makeControlsForLoadingState();
			}
		}
		
		@Override
		public void handleNetworkStateChanged(boolean isConnected) {
			// A change in either direction hides the notification and releases the Wi-Fi lock, and
			// PLAYING brings both back.
			makeControlsForPausedState();
			removeNotification();
		}

		private void hideNextControls() {
			// Does nothing before the first build, when the RemoteViews does not yet exist.
			if (notificationPlayer != null) {
				notificationPlayer.setViewVisibility(R.id.next_button, View.GONE);
				updateNotification();
			}
		}
		
		private void showNextControls() {
			if (notificationPlayer != null) {
				notificationPlayer.setViewVisibility(R.id.next_button, View.VISIBLE);
				updateNotification();
			}
		}

		/**
		 * true shows the loading placeholder and false rebuilds from the current item; both are
		 * skipped while no notification is shown.
		 */
		private void updatePlayerContent(boolean removeNotification) {
            if (notification != null) {
                if (removeNotification) {
                    clearNotification();
                }
                else {
                    buildNotification();
                    updateNotification();
                }
			}
		}

		private void makeControlsForLoadingState() {
			updatePlayerContent(true);
		}
		
		private void makeControlsForPausedState() {
			// Only edits a notification already on screen; a pause after removal creates nothing.
			if (notification != null) {
				showPlay();
                updateNotification();
			}
		}

		private void makeControlsForPlayingState() {
			// The first PLAYING state builds and posts in the foreground; later ones switch to the
			// pause button and rebuild from the current item.
			if (notification == null) {
				createNotification();
			}
			else {
				showPause();
				updatePlayerContent(false);
			}
		}

        public void rewindPlus() {}
        public void rewindMinus() {}
    }
}
