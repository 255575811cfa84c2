/*
 * Builds and posts the single media notification, id 10, for the playback service. startNotify
 * rebuilds the builder from scratch for each playback state, with previous, play/pause and next
 * actions sent as media-button intents, the session token, a tap that reopens the player screen
 * marked as coming from the notification, and a swipe-away that sends stop. updateNotification
 * changes only the title and large icon on that builder, so startNotify must have run first. Both
 * share the song fields, so the title and album set by a track change carry into the next rebuild.
 */
package org.lansara.kangwul;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

class PlayerNotificationManager {

    private final static int NOTIFICATION_ID = 10;
    private MusicPlayerService service;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder builder;
    /**
     * Holds the current song's title, album index and art between calls; it stays empty until
     * updateNotification fills it.
     */
    private SongModel song;
    int image;

    PlayerNotificationManager(MusicPlayerService service) {
        this.service = service;
        song = new SongModel();
    }

    void updateNotification(int currentWindow) {
        // currentWindow indexes Util.songsList directly, which matches the player's window order
        // because the playlist is built from that same list.
        song.setTitle(Util.songsList.get(currentWindow).getTitle());
        song.setAlbum(Util.songsList.get(currentWindow).getAlbum());

        builder.setContentTitle(song.getTitle());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            image = service.getResources().
                    getIdentifier(
                            Util.albumsList.get(Util.getAlbumID(service)).getImage(),
                            "drawable",
                            service.getPackageName());

            song.setAlbumArt(BitmapFactory.decodeResource(service.getResources(), image));
            builder.setLargeIcon(song.getAlbumArt());
        }
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    void startNotify(PlaybackStateCompat playbackState) {
        notificationManager = (NotificationManager)
                service.getSystemService(Context.NOTIFICATION_SERVICE);
        builder = new NotificationCompat.Builder(service, Util.CHANNEL_ID);
        int icon;
        Intent intent;
        PendingIntent pendingIntent;

        // The icon shows what a tap will do: pause while playing, play in every other state.
        if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING)
            icon = R.drawable.exo_controls_pause;
        else
            icon = R.drawable.exo_controls_play;

        NotificationCompat.Action playPauseAction = new NotificationCompat.Action(
                icon,
                "",
                MediaButtonReceiver.buildMediaButtonPendingIntent(service,
                        PlaybackStateCompat.ACTION_PLAY_PAUSE));

        NotificationCompat.Action nextAction = new NotificationCompat.Action(
                R.drawable.exo_icon_next,
                "",
                MediaButtonReceiver.buildMediaButtonPendingIntent(service,
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
        );
        NotificationCompat.Action prevAction = new NotificationCompat.Action(
                R.drawable.exo_icon_previous,
                "",
                MediaButtonReceiver.buildMediaButtonPendingIntent(service,
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)

        );

        intent = new Intent(service, PlayerActivity.class);
        intent.putExtra("fromNotification", true);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its
        // extras on each rebuild.
        pendingIntent = PendingIntent.getActivity(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Compact-view indexes 0, 1 and 2 refer to the actions in the order they are added below:
        // previous, play/pause, next.
        builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                .setShowActionsInCompactView(0, 1, 2)
                .setShowCancelButton(true)
                .setMediaSession(service.getSession().getSessionToken()))
                .setColorized(true)
                .setContentTitle(song.getTitle())
                .setContentText(Util.albumsList.get(song.getAlbum()).getTitle())
                .setContentIntent(pendingIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(prevAction)
                .addAction(playPauseAction)
                .addAction(nextAction)
                .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(service,
                        PlaybackStateCompat.ACTION_STOP));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setLargeIcon(song.getAlbumArt()); // 알림에서 알밤썸네일optional 사용
        }
        builder.setSmallIcon(R.drawable.ic_music); //기존의 아이콘

        //Notification Manager 에는 채널이 등록되어야함 , 오레오부터 필수
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists leaves its importance as it is, so
            // repeating this on every rebuild registers one channel.
            NotificationChannel serviceChannel = new NotificationChannel(
                    Util.CHANNEL_ID, "Music Notification Control",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            builder.setChannelId(Util.CHANNEL_ID);
            serviceChannel.setDescription("Controls The Playing Media From Notification Panel");
            notificationManager.createNotificationChannel(serviceChannel);
        }
        // startForeground both posts the notification and promotes the service. When not playing,
        // stopForeground(false) drops the foreground status but leaves the notification shown, so
        // it can be swiped away and send its stop intent.
        if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            service.startForeground(NOTIFICATION_ID, builder.build());
        } else {
            service.startForeground(NOTIFICATION_ID, builder.build());
            service.stopForeground(false);
        }
    }

    void cancelNotify() {

    }
}
