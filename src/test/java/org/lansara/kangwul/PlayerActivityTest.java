/*
 * Checks PlayerActivity against a service that Host has already created. The screen starts and
 * binds that service and shows the stored song. A new choice makes the service rebuild or seek to
 * match, unless the screen was opened from the notification. The screen lets go of the player when
 * it stops. openPlayer idles the main looper after setup, so the bind and posted updates have run
 * before the checks.
 */
package org.lansara.kangwul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerControlView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    @After
    public void stopServices() {
        Host.stopServices();
    }

    private static ActivityController<PlayerActivity> openPlayer(Intent intent) {
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void playerScreenBindsStartsAndShowsTheSong() {
        Host.chooseSong(1, 2);
        // Created first, so the screen's bind connects to it through the binder Host registered.
        MusicPlayerService service = Host.startService().get();
        PlayerActivity activity = openPlayer(new Intent(Host.app(), PlayerActivity.class)).get();

        // The screen asks for a service start as well as binding.
        assertEquals(MusicPlayerService.class.getName(),
                shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
        assertSame(service.getExoPlayer(), ((PlayerControlView) activity.findViewById(R.id.controls)).getPlayer());
        assertEquals("Summit Wind", ((TextView) activity.findViewById(R.id.songtitle)).getText().toString());
        assertEquals("Mountain Songs", ((TextView) activity.findViewById(R.id.albumtitle)).getText().toString());
        assertEquals(R.drawable.album2,
                shadowOf(((ImageView) activity.findViewById(R.id.albumart)).getDrawable()).getCreatedFromResId());

        // As task root, back opens the song list instead of leaving the app, and the player screen
        // finishes.
        shadowOf(activity).setIsTaskRoot(true);
        activity.onBackPressed();
        assertEquals(SongListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rebuildsForAnotherAlbumSeeksForAnotherIndexLeavesBothFromNotification() {
        Host.chooseSong(0, 0);
        MusicPlayerService service = Host.startService().get();
        service.getExoPlayer().setPlayWhenReady(false);
        // Playback runs on its own: with repeat off it stops at the last song instead of wrapping.
        service.getExoPlayer().setRepeatMode(Player.REPEAT_MODE_OFF);

        Host.chooseSong(1, 2);
        // Opening the player after choosing from another album rebuilds the playlist for album 1
        // with its three songs at index 2. The screen is stopped so that it lets go before the
        // next one opens.
        openPlayer(new Intent(Host.app(), PlayerActivity.class)).pause().stop();
        // Paused again so that playback does not move off index 2 before it is checked.
        service.getExoPlayer().setPlayWhenReady(false);
        assertEquals(1, service.getAlbumId());
        assertEquals(3, service.getExoPlayer().getCurrentTimeline().getWindowCount());
        assertEquals(2, service.getExoPlayer().getCurrentWindowIndex());

        Host.chooseSong(1, 0);
        openPlayer(new Intent(Host.app(), PlayerActivity.class)).pause().stop();
        // Same album, another song: only the window index changes, to 0.
        assertEquals(0, service.getExoPlayer().getCurrentWindowIndex());

        Host.chooseSong(0, 1);
        // Opened from the notification, the stored choice of album 0, song 1 is ignored, and the
        // service keeps album 1 at index 0.
        openPlayer(new Intent(Host.app(), PlayerActivity.class).putExtra("fromNotification", true));
        assertEquals(1, service.getAlbumId());
        assertEquals(0, service.getExoPlayer().getCurrentWindowIndex());
    }

    @Test
    public void leavingLetsGoOfThePlayerAndTheBindEvenBeforeItConnects() {
        Host.chooseSong(1, 2);
        MusicPlayerService service = Host.startService().get();
        service.getExoPlayer().setPlayWhenReady(false);
        ActivityController<PlayerActivity> controller = openPlayer(new Intent(Host.app(), PlayerActivity.class));
        TextView title = controller.get().findViewById(R.id.songtitle);
        PlayerControlView controls = controller.get().findViewById(R.id.controls);

        controller.pause().stop();
        // Once stopped, the control view has no player, and later track changes leave the title as
        // it was.
        assertNull(controls.getPlayer());
        service.getExoPlayer().seekTo(0, 0);
        Host.waitFor(() -> service.getExoPlayer().getCurrentWindowIndex() == 0
                && service.getExoPlayer().getPlaybackState() == Player.STATE_READY);
        assertEquals("a stopped screen is not updated", "Summit Wind", title.getText().toString());

        controller.start();
        shadowOf(Looper.getMainLooper()).idle();
        service.getExoPlayer().seekTo(1, 0);
        // After start the screen follows the player again: window 1 of album 1 is Pine Shadow.
        Host.waitFor(() -> "Pine Shadow".equals(title.getText().toString()));

        // Created, started and stopped before the looper runs, so its bind never connected; the
        // activity itself is looked for among the bound connections.
        PlayerActivity left = Robolectric.buildActivity(PlayerActivity.class).create().start().stop().get();
        assertFalse("a bind not yet connected is undone", shadowOf(Host.app()).getBoundServiceConnections().contains(left));
        // Robolectric still hands the connection over after the unbind, where the system does not.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
