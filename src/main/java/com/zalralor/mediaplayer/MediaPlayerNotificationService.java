/*
 * Keeps an ongoing foreground notification in step with a MediaPlayerHelper and turns taps on its
 * buttons back into player commands. The observer receives player states: the first PLAYING state
 * builds the notification, starts the foreground service and takes a Wi-Fi lock, and later states
 * edit one shared RemoteViews and re-post it. Each button carries a PendingIntent that restarts
 * this service with an action, which onStartCommand maps to a helper call. The notification field
 * is the shared switch: while it is null, most state updates do nothing until the next PLAYING
 * state recreates it. Cancel, a network change or destruction remove the notification and release
 * the lock.
 */
package com.zalralor.mediaplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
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
import com.zalralor.app_518.R;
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

/**
 * Handles the notification message and controls that processes the media player functions
 * <ul><li>Play / Pause</li>
 * <li>Skip to Next song</li>
 * <li>Stop</li></ul>
 */
public class MediaPlayerNotificationService extends AbstractService {
    /**
     * Its hashCode is the one notification id used by startForeground, notify and cancel, so every
     * update replaces the same notification and cancel removes it.
     */
    public static final String TAG = MediaPlayerNotificationService.class.getName();
    /**
     * This has to match the channel created in onCreate on Android O and later, because
     * createNotification sets the builder to this id there.
     */
    private static final String CHANNEL_ID = "channel_audio";

    /**
     * Each action is attached to a button in buildNotificationPlayer and handled in
     * onStartCommand; an intent with any other action is ignored.
     */
    public static final String ACTION_PLAY = "com.zalralor.devpackage.ACTION_PLAY";
    public static final String ACTION_PAUSE = "com.zalralor.devpackage.ACTION_PAUSE";
    public static final String ACTION_NEXT = "com.zalralor.devpackage.ACTION_NEXT";
    public static final String ACTION_CANCEL = "com.zalralor.devpackage.ACTION_CANCEL";
    public static final String ACTION_REWIND_PLUS = "com.zalralor.devpackage.ACTION_PLUS";
    public static final String ACTION_REWIND_MINUS = "com.zalralor.devpackage.ACTION_MINUS";

    /**
     * A new lock is created and acquired in createNotification and released in removeNotification,
     * so it is held only while the notification is up.
     */
    private WifiManager.WifiLock wifiLock;
    private MediaPlayerHelper mediaPlayerHelper;
    /**
     * Created once and reused by every build; showPlay, showPause and the next-button toggles only
     * edit it, and the change appears only once updateNotification or a build posts it.
     */
    private RemoteViews notificationPlayer;
    private NotificationManager notificationMan;
    /**
     * Stays null until createNotification runs; the methods that use it are reached only from
     * createNotification or after a notification exists.
     */
    private NotificationCompat.Builder mBuilder;
    /**
     * Non-null means a notification has been built and is meant to be shown; removeNotification
     * sets it back to null.
     */
    private Notification notification;
    // The thumbnail of the last build: a late bitmap of an earlier item is dropped.
    private String thumbnailUrl;

    /**
     * The same instance has to be passed to unRegisterObserver in onDestroy, so it is kept in a
     * field.
     */
    private MediaPlayerObserverImpl observer = new MediaPlayerObserverImpl();

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate() {
        // The channel is set to vibrate with a pattern that has no on-time and no sound, so state
        // updates re-posted to it stay silent. Channels exist only from Android O, hence the
        // version check.
        super.onCreate();
        mediaPlayerHelper = new MediaPlayerHelper();
        mediaPlayerHelper.registerObserver(observer);
        notificationMan = (NotificationManager) App.get().getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getResources().getString(R.string.app_name);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setVibrationPattern(new long[]{0});
            channel.enableVibration(true);
            channel.setSound(null, null);
            notificationMan.createNotificationChannel(channel);
        }

        L.d(TAG, "onCreate()");
    }

    @Override
    public void onDestroy() {
        // The notification and Wi-Fi lock are released before unregistering, so the helper no
        // longer calls back into a destroyed service.
        removeNotification();
        mediaPlayerHelper.unRegisterObserver(observer);
        stopSelf();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart the service after it is killed, and it may then
        // deliver a null intent, which is why the intent is checked.
        super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_PLAY.equals(action)) {
                // Play and pause toggle only when the state is the opposite one, so a stale tap
                // cannot flip the player the wrong way. The play event is tracked only when
                // playback actually starts.
                if (!mediaPlayerHelper.isPlaying()) {
                    mediaPlayerHelper.togglePlay();
                    GATrackingHelper.trackPlayTrack();
                }
            } else if (ACTION_PAUSE.equals(action)) {
                if (mediaPlayerHelper.isPlaying()) {
                    mediaPlayerHelper.togglePlay();
                }
            } else if (ACTION_NEXT.equals(action)) {
                mediaPlayerHelper.playNextItem();
            } else if (ACTION_CANCEL.equals(action)) {
                // The player is paused first, so its state change reaches the observer while the
                // notification still exists; removal then hides it.
                mediaPlayerHelper.pause();
                removeNotification();
            } else if (ACTION_REWIND_PLUS.equals(action)) {
                mediaPlayerHelper.rewindPlus();
            }else if (ACTION_REWIND_MINUS.equals(action)) {
                mediaPlayerHelper.rewindMinus();
            }
        }
        return START_STICKY;
    }

    /**
     * Makes the play button visible
     */
    private void showPlay() {
        if (notificationPlayer != null) {
            notificationPlayer.setViewVisibility(R.id.pause_button, View.GONE);
            notificationPlayer.setViewVisibility(R.id.play_button, View.VISIBLE);
        }
    }

    /**
     * Makes the pause button visible
     */
    private void showPause() {
        if (notificationPlayer != null) {
            notificationPlayer.setViewVisibility(R.id.play_button, View.GONE);
            notificationPlayer.setViewVisibility(R.id.pause_button, View.VISIBLE);
        }
    }

    /**
     * Creates the notification object for the item that is currently playing
     */
    private void buildNotification() {
        // With no current item it returns without touching the builder or notification, so the
        // last posted content stays.
        DataRow playerItem = mediaPlayerHelper.getCurrentPlayingItem();

        if (playerItem == null) {
            return;
        }

        String guid = playerItem.getValue(R.string.K_GUID);
        String title = playerItem.getValue(R.string.K_TITLE);
        String artist = playerItem.getValue(R.string.K_ARTIST);
        String imageUrl = UrlUtils.getListImageUrl(playerItem);
        String tickerText = buildTickerText(artist, title);

        mBuilder.setTicker(tickerText);
        mBuilder.setCustomBigContentView(buildNotificationPlayer(artist, title, imageUrl));

        Class<?> cls;
        
        // The preference chooses where a tap on the notification leads: the music detail screen
        // with the guid, artist and song extras, or the home screen.
        if (prefMan.getBoolean("has_music_section")) {
            cls = MusicDetailActivity.class;
        }else{
            cls = HomeActivity.class;
        }
        
        Intent notificationIntent = new Intent(this, cls);
        notificationIntent.putExtra("guid", guid);
        notificationIntent.putExtra("artist", artist);
        notificationIntent.putExtra("song", title);
        // SINGLE_TOP reuses the target activity if it is already on top, instead of stacking a new
        // copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 and the same target give the same PendingIntent each time, so
        // FLAG_UPDATE_CURRENT is what swaps in the extras of the new song.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(contentIntent);
        notification = mBuilder.build();
    }

    /**
     * Resets the notification to a loading state
     */
    private void clearNotification() {
        // A null imageUrl starts no image load, and it also clears thumbnailUrl, so any bitmap
        // still loading for the previous item is dropped. This sets the standard content view, not
        // the big one.
        mBuilder.setContent(buildNotificationPlayer("", getString(R.string.loading), null));
        notification = mBuilder.build();
        updateNotification();
    }

    /**
     * Calculates the ticker text to be displayed in the top of the notification bar
     *
     * @param artist String - artist name
     * @param title  String - song name
     * @return String - the ticker text
     */
    private String buildTickerText(String artist, String title) {
        // With title "Song" and artist "Band" this gives the now-playing text followed by "Song -
        // Band".
        return Strings.build(
                getResources().getString(R.string.now_playing),
                " ",
                title,
                " ",
                "-",
                " ",
                artist
        );
    }

    /**
     * Bundles the artist, song name, and imageUrl properties inside the notification
     *
     * @param artist   String - artist name
     * @param title    String - song name
     * @param imageUrl String - url of image from the web service
     * @return RemoteViews - the notification player bundled
     */
    private RemoteViews buildNotificationPlayer(String artist, String title, String imageUrl) {
        if (notificationPlayer == null) {
            notificationPlayer = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification_player);
        }

        notificationPlayer.setTextViewText(R.id.track, title);
        notificationPlayer.setTextViewText(R.id.artist, artist);
        // The default icon is reset first, so the previous item's picture is not shown while the
        // new one loads.
        notificationPlayer.setImageViewResource(R.id.thumbnail, R.drawable.notification_icon);
        thumbnailUrl = imageUrl;

        if (!Utils.isEmpty(imageUrl)) {
            // Loading is asynchronous: the method returns the views straight away, and the bitmap
            // is applied later in the callback.
            Glide.with(getApplicationContext()).load(
                    imageUrl).asBitmap().centerCrop().skipMemoryCache(true).error(Utils.getPlaceholderId()).diskCacheStrategy(DiskCacheStrategy.ALL).into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap b, GlideAnimation<? super Bitmap> generatedAnimation) {
                    // Example: item A starts loading URL a, then item B is built and thumbnailUrl
                    // becomes b. When A's bitmap arrives, a is not equal to b, so it is discarded.
                    // The captured imageUrl is non-empty here, so equals cannot be called on null.
                    if (!imageUrl.equals(thumbnailUrl)) {
                        return;
                    }
                    notificationPlayer.setImageViewBitmap(R.id.thumbnail, b);
                    // If the notification was removed while the image loaded, updateNotification
                    // skips the re-post.
                    updateNotification();
                }
            });
        }

        // The play or pause button follows the helper's state at build time.
        if (mediaPlayerHelper.isPlaying()) {
            showPause();
        } else {
            showPlay();
        }

        // With a playlist of 1 item the next button is hidden; with 2 or more it is shown.
        if (mediaPlayerHelper.getPlaylistCount() > 1) {
            notificationPlayer.setViewVisibility(R.id.next_button, View.VISIBLE);
        } else {
            notificationPlayer.setViewVisibility(R.id.next_button, View.GONE);
        }

        // All six PendingIntents use request code 0, but they stay distinct because intent
        // equality includes the action, so each button triggers its own action.
        Intent playService = new Intent(this, MediaPlayerNotificationService.class);
        playService.setAction(ACTION_PLAY);
        PendingIntent pendingPlay = PendingIntent.getService(this, 0, playService, 0);
        notificationPlayer.setOnClickPendingIntent(R.id.play_button, pendingPlay);

        Intent pauseService = new Intent(this, MediaPlayerNotificationService.class);
        pauseService.setAction(ACTION_PAUSE);
        PendingIntent pendingPause = PendingIntent.getService(this, 0, pauseService, 0);
        notificationPlayer.setOnClickPendingIntent(R.id.pause_button, pendingPause);

        Intent nextService = new Intent(this, MediaPlayerNotificationService.class);
        nextService.setAction(ACTION_NEXT);
        PendingIntent pendingNext = PendingIntent.getService(this, 0, nextService, 0);
        notificationPlayer.setOnClickPendingIntent(R.id.next_button, pendingNext);

        Intent cancelService = new Intent(this, MediaPlayerNotificationService.class);
        cancelService.setAction(ACTION_CANCEL);
        PendingIntent pendingCancel = PendingIntent.getService(this, 0, cancelService, 0);
        notificationPlayer.setOnClickPendingIntent(R.id.cancel_button, pendingCancel);

        Intent plusService = new Intent(this, MediaPlayerNotificationService.class);
        plusService.setAction(ACTION_REWIND_PLUS);
        PendingIntent pendingPlus = PendingIntent.getService(this, 0, plusService, 0);
        notificationPlayer.setOnClickPendingIntent(R.id.forward_plus, pendingPlus);
        
        Intent minusService = new Intent(this, MediaPlayerNotificationService.class);
        minusService.setAction(ACTION_REWIND_MINUS);
        PendingIntent pendingMinus = PendingIntent.getService(this, 0, minusService, 0);
        notificationPlayer.setOnClickPendingIntent(R.id.forward_minus, pendingMinus);

        return notificationPlayer;
    }

    /**
     * Builds the Notification object and makes it visible to the user
     */
    @SuppressWarnings("deprecation")
    private void createNotification() {
        try {
            // The builder is made without a channel, so on Android O and later the channel id is
            // set separately below. The notification is ongoing, so the user cannot swipe it away
            // while playing.
            mBuilder = new NotificationCompat.Builder(this);
            mBuilder.setSmallIcon(R.drawable.notification_icon);
            mBuilder.setWhen(System.currentTimeMillis());
            mBuilder.setOngoing(true);
            mBuilder.setVibrate(new long[]{0});

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mBuilder.setChannelId(CHANNEL_ID);
            }

            // This fills the notification field that startForeground needs.
            buildNotification();

            startForeground(TAG.hashCode(), notification);
            // A full-mode Wi-Fi lock keeps the Wi-Fi radio awake during streaming.
            wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "mediaPlayerServiceLock");

            // Wi-Fi locks are reference-counted by default, so acquiring only when not held
            // matches the single release in removeNotification.
            if (!wifiLock.isHeld()) {
                wifiLock.acquire();
            }
        } catch (Exception e) {
            // Failures are only logged. If the throw comes before the notification field is set,
            // it stays null and the next PLAYING state tries again.
            L.e(TAG, "Error in createNotification", e);
        }
    }

    /**
     * Removes the notification and releases the WifiLock
     */
    private void removeNotification() {
        // stopForeground(true) removes the notification. Cancelling the same id also clears a
        // notification that was re-posted by notify.
        stopForeground(true);
        notificationMan.cancel(TAG.hashCode());
        // With the field null, the observer's pause, refresh and next-button updates skip until
        // PLAYING calls createNotification again.
        notification = null;

        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    /**
     * Marks the notification as "updated" to reflect the changes to the user
     */
    private void updateNotification() {
        if (notification != null) {
            // Rebuilding from the builder picks up the RemoteViews edits made since the last
            // build; notifying with the same id replaces the shown notification.
            notification = mBuilder.build();
            notificationMan.notify(TAG.hashCode(), notification);
        }
    }

    /**
     * Inner class to capture the state of the player
     */
    private class MediaPlayerObserverImpl extends MediaPlayerObserverAdapter {

        @Override
        public void handleStateChanged(MediaPlayerStates s) {
            L.d(TAG, "********* New Play State " + s.toString());
            // PAUSED, COMPLETED and IDLE all show the play button. DESTROYED, LOADING and any
            // state without a case reset the view to loading. REFRESH_TITLE rebuilds it for the
            // current item.
            switch (s) {
                case PLAYING:
                    makeControlsForPlayingState();
                    break;
                case PAUSED:
                case COMPLETED:
                case IDLE:
                    makeControlsForPausedState();
                    break;
                case LOADING:
                    makeControlsForLoadingState();
                    break;
                case REFRESH_TITLE:
                    updatePlayerContent(false);
                    break;
                case DESTROYED:
                    updatePlayerContent(true);
                    break;
                case HIDE_NEXT:
                    hideNextControls();
                    break;
                case SHOW_NEXT:
                    showNextControls();
                    break;
                case REWIND_PLUS:
                    rewindPlus();
                    break;
                case REWIND_MINUS:
                    rewindMinus();
                    break;
                default:
                    makeControlsForLoadingState();
                    break;
            }
        }

        /**
         * Hides the next button from view
         */
        private void hideNextControls() {
            if (notificationPlayer != null) {
                notificationPlayer.setViewVisibility(R.id.next_button, View.GONE);
                updateNotification();
            }
        }

        /**
         * Shows the next button to the user and displays it in view
         */
        private void showNextControls() {
            if (notificationPlayer != null) {
                notificationPlayer.setViewVisibility(R.id.next_button, View.VISIBLE);
                updateNotification();
            }
        }

        /**
         * Refreshes the UI of the notification
         *
         * @param clear true to reset the notification to the loading state
         */
        private void updatePlayerContent(boolean clear) {
            // Refreshes happen only while a notification exists; before the first PLAYING state,
            // mBuilder is still null.
            if (notification != null) {
                if (clear) {
                    clearNotification();
                } else {
                    buildNotification();
                    updateNotification();
                }
            }
        }

        /**
         * Updates the notification when in a loading state
         */
        private void makeControlsForLoadingState() {
            // Loading reuses the clear path, which shows the loading title with no artist or
            // image.
            updatePlayerContent(true);
        }

        /**
         * Updates the notification when in a pause state
         */
        private void makeControlsForPausedState() {
            if (notification != null) {
                showPlay();
                updateNotification();
            }
        }

        /**
         * Updated the notification when in a playing state
         */
        private void makeControlsForPlayingState() {
            // The first PLAYING state creates the notification and enters the foreground. Later
            // ones switch to the pause button and rebuild for the current item, since the track
            // may have changed.
            if (notification == null) {
                createNotification();
            } else {
                showPause();
                updatePlayerContent(false);
            }
        }

        /**
         * Shows the paused controls and removes the notification when the network state changes
         */
        @Override
        public void handleNetworkStateChanged(boolean isConnected) {
            // The paused controls are applied before removal, because removeNotification nulls
            // notification and makeControlsForPausedState would then skip.
            makeControlsForPausedState();
            removeNotification();
        }

        /**
         * The helper already performs the seeks for the REWIND states, and the notification needs
         * no change, so both handlers are empty.
         */
        public void rewindPlus() {
            // Nothing needs to do
        }
        public void rewindMinus() {
            // Nothing needs to do
        }
    }
}
