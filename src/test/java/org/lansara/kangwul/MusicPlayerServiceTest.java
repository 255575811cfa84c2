/*
 * Exercises MusicPlayerService on the first album's clips. A tap on the song list chooses the
 * starting song. The tests then drive the player directly and through the session's transport
 * controls, key events, broadcasts, the widget and the notification. Each test creates its service
 * through Host and relies on the @After hook to end it, and polls with Host.waitFor because the
 * player changes state on its own threads.
 */
package org.lansara.kangwul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerServiceTest {

    @After
    public void stopServices() {
        Host.stopServices();
    }

    /** Taps a song of the first album, then creates the service as the player screen would. */
    private static ServiceController<MusicPlayerService> playAlbum0(int index) {
        Host.chooseSong(0, index);
        ServiceController<MusicPlayerService> controller = Host.startService();
        // READY means the playlist is built and the current clip can play, so callers start from a
        // playable player.
        Host.waitFor(() -> controller.get().getExoPlayer().getPlaybackState() == Player.STATE_READY);
        return controller;
    }

    private static MediaControllerCompat.TransportControls controls(MusicPlayerService service) {
        return service.getSession().getController().getTransportControls();
    }

    @Test
    public void playsFromTheStoredIndexStoresTrackChangesAndKeepsModes() throws Exception {
        ServiceController<MusicPlayerService> controller = playAlbum0(1);
        SimpleExoPlayer player = controller.get().getExoPlayer();
        // Song 1 was tapped, so playback starts on window 1, already playing, with repeat-all and
        // no shuffle as the starting modes.
        assertEquals(1, player.getCurrentWindowIndex());
        assertTrue(player.getPlayWhenReady());
        assertEquals(Player.REPEAT_MODE_ALL, player.getRepeatMode());
        assertFalse(player.getShuffleModeEnabled());
        // Files ending in .exo under cacheDir/media show that reads went through the cache of
        // CacheDataSourceFactory; try-with-resources closes the walk's stream.
        try (Stream<Path> cached = Files.walk(new File(Host.app().getCacheDir(), "media").toPath())) {
            assertTrue("clips read are kept in the cache", cached.anyMatch(path -> path.toString().endsWith(".exo")));
        }

        player.seekTo(2, 0);
        // Changing track by any route writes the new index back, where Util.GetMusicIndex reads
        // it.
        Host.waitFor(() -> Util.GetMusicIndex(Host.app()) == 2);

        player.setRepeatMode(Player.REPEAT_MODE_ONE);
        player.setShuffleModeEnabled(true);
        // A new service after destroy keeps the repeat and shuffle modes set here instead of the
        // defaults seen above.
        controller.destroy();
        SimpleExoPlayer next = Host.startService().get().getExoPlayer();
        assertEquals(Player.REPEAT_MODE_ONE, next.getRepeatMode());
        assertTrue(next.getShuffleModeEnabled());
    }

    @Test
    public void transportControlsPlayPauseAndStop() {
        MusicPlayerService service = playAlbum0(2).get();
        SimpleExoPlayer player = service.getExoPlayer();
        controls(service).pause();
        Host.waitFor(() -> !player.getPlayWhenReady());

        player.setRepeatMode(Player.REPEAT_MODE_OFF);
        // Window 2 is the album's last, so with repeat off, seeking to 4800 ms lets the clip play
        // on to STATE_ENDED.
        player.seekTo(2, 4800);
        player.setPlayWhenReady(true);
        Host.waitFor(() -> player.getPlaybackState() == Player.STATE_ENDED);
        // Play after the end resumes on the same window, 2, rather than moving elsewhere.
        controls(service).play();
        Host.waitFor(() -> player.getPlaybackState() != Player.STATE_ENDED);
        assertTrue(player.getPlayWhenReady());
        assertEquals(2, player.getCurrentWindowIndex());

        controls(service).stop();
        shadowOf(Looper.getMainLooper()).idle();
        // The first stop leaves the service running because a client is bound; after onUnbind the
        // same stop makes it stop itself.
        assertFalse("a bound client keeps it", shadowOf(service).isStoppedBySelf());
        service.onUnbind(new Intent());
        controls(service).stop();
        Host.waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatModeAndShuffleOrder() {
        MusicPlayerService service = playAlbum0(2).get();
        SimpleExoPlayer player = service.getExoPlayer();
        player.setPlayWhenReady(false);

        // Repeat-all is still on, so next from the last window wraps to 0, and previous from 0
        // wraps back to 2.
        controls(service).skipToNext();
        Host.waitFor(() -> player.getCurrentWindowIndex() == 0);
        controls(service).skipToPrevious();
        Host.waitFor(() -> player.getCurrentWindowIndex() == 2);

        player.setRepeatMode(Player.REPEAT_MODE_ONE);
        player.seekTo(2, 1500);
        // With repeat-one, next replays the current song: the position falls under 1000 ms while
        // the window stays 2.
        controls(service).skipToNext();
        Host.waitFor(() -> player.getCurrentPosition() < 1000);
        assertEquals(2, player.getCurrentWindowIndex());

        player.setRepeatMode(Player.REPEAT_MODE_OFF);
        // With repeat off there is no window after 2, so the following previous lands on 1.
        controls(service).skipToNext();
        controls(service).skipToPrevious();
        Host.waitFor(() -> player.getCurrentWindowIndex() == 1);
        player.seekTo(0, 1500);
        // Window 0 has no previous window with repeat off, so previous at 1500 ms restarts it
        // instead.
        controls(service).skipToPrevious();
        Host.waitFor(() -> player.getCurrentPosition() < 1000);
        assertEquals(0, player.getCurrentWindowIndex());

        player.setShuffleModeEnabled(true);
        while (player.getCurrentTimeline().getFirstWindowIndex(true) == 0
                && player.getCurrentTimeline().getNextWindowIndex(0, Player.REPEAT_MODE_OFF, true) == 1) {
            // The shuffled order came out as the list's own: build the playlist again for another.
            service.ReInitializePlayer();
            Host.waitFor(() -> player.getPlaybackState() == Player.STATE_READY);
            player.setPlayWhenReady(false);
        }
        Timeline timeline = player.getCurrentTimeline();
        // first and second open the shuffled order, which next and previous must walk instead of
        // the list's own order.
        int first = timeline.getFirstWindowIndex(true);
        int second = timeline.getNextWindowIndex(first, Player.REPEAT_MODE_OFF, true);
        player.seekTo(first, 1500);
        controls(service).skipToNext();
        Host.waitFor(() -> player.getCurrentWindowIndex() == second);
        controls(service).skipToPrevious();
        Host.waitFor(() -> player.getCurrentWindowIndex() == first);
        player.seekTo(first, 1500);
        controls(service).skipToPrevious();
        Host.waitFor(() -> player.getCurrentPosition() < 1000);
        assertEquals("the first of the shuffled order restarts", first, player.getCurrentWindowIndex());
    }

    @Test
    public void volumeKeysChangeThePlayersVolume() throws Exception {
        MusicPlayerService service = playAlbum0(0).get();
        // Volume keys arrive as media buttons, and each press moves the player volume by 0.1, here
        // from 1 to 0.9 and back, compared with a small tolerance for float rounding.
        Host.pressKey(service.getSession(), new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        Host.waitFor(() -> Math.abs(service.getExoPlayer().getVolume() - 0.9f) < 1e-6);
        Host.pressKey(service.getSession(), new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        Host.waitFor(() -> Math.abs(service.getExoPlayer().getVolume() - 1f) < 1e-6);
    }

    @Test
    public void becomingNoisyPauses() {
        MusicPlayerService service = playAlbum0(0).get();
        // The becoming-noisy broadcast, sent when audio output leaves the headphones, must pause
        // playback.
        Host.app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Host.waitFor(() -> !service.getExoPlayer().getPlayWhenReady());
    }

    @Test
    public void notificationShowsTheSongAndItsControls() {
        MusicPlayerService service = playAlbum0(1).get();
        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Window 1 of album 0 is Slow Current; the test waits until notification id 10 carries
        // that title.
        Host.waitFor(() -> shadowOf(manager).getNotification(10) != null
                && "Slow Current".equals(shadowOf(manager).getNotification(10).extras.getString(Notification.EXTRA_TITLE)));
        Notification notification = shadowOf(manager).getNotification(10);
        assertEquals("ServiceChannel", notification.getChannelId());
        assertNotNull(manager.getNotificationChannel("ServiceChannel"));
        // The text is the album title, and the large icon is the album art.
        assertEquals("River Songs", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(notification.getLargeIcon());
        // There are three actions, the middle one showing pause while playing. Tapping opens
        // PlayerActivity marked fromNotification, and dismissing it sends a media stop key.
        assertEquals(3, notification.actions.length);
        assertEquals(R.drawable.exo_controls_pause, notification.actions[1].getIcon().getResId());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PlayerActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));
        KeyEvent delete = shadowOf(notification.deleteIntent).getSavedIntent().getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        assertEquals(KeyEvent.KEYCODE_MEDIA_STOP, delete.getKeyCode());

        controls(service).pause();
        // The middle action turns to the play icon once paused, and the title follows a seek to
        // window 2, Estuary.
        Host.waitFor(() -> shadowOf(manager).getNotification(10).actions[1].getIcon().getResId() == R.drawable.exo_controls_play);
        service.getExoPlayer().seekTo(2, 0);
        Host.waitFor(() -> "Estuary".equals(shadowOf(manager).getNotification(10).extras.getString(Notification.EXTRA_TITLE)));
    }

    @Test
    public void widgetButtonsReachTheSession() {
        MusicPlayerService service = playAlbum0(0).get();
        service.getExoPlayer().setPlayWhenReady(false);
        AppWidgetManager widgets = AppWidgetManager.getInstance(Host.app());
        // Creating the widget inflates its layout, so its next button can be clicked as on a home
        // screen.
        int id = shadowOf(widgets).createWidget(MusicPlayerWidget.class, R.layout.music_player_widget);
        View widget = shadowOf(widgets).getViewFor(id);
        widget.findViewById(R.id.widget_next).performClick();
        // The click only asks for a service start; deliverStart hands that intent to the running
        // service, which then moves from window 0 to 1.
        Host.deliverStart(service);
        Host.waitFor(() -> service.getExoPlayer().getCurrentWindowIndex() == 1);
    }

    @Test
    public void mediaButtonBroadcastGoesThroughTheReceiverToTheSession() {
        MusicPlayerService service = playAlbum0(0).get();
        service.getExoPlayer().setPlayWhenReady(false);
        // The next key goes out as a broadcast, so it must pass through the app's receiver and a
        // service start before the session skips.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)));
        Host.deliverStart(service);
        Host.waitFor(() -> service.getExoPlayer().getCurrentWindowIndex() == 1);
    }
}
