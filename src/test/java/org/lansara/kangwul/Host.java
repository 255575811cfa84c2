package org.lansara.kangwul;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a run, which Robolectric leaves out: it fills the app's lists as its screens
 * do, creates MusicPlayerService, hands its binder to whoever binds, reports it running, and lets
 * the main thread run while the player works in the background.
 */
final class Host {
    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Opens the album list, as the launcher does, then the song list of the given album, laid out. */
    static ActivityController<SongListActivity> openSongList(int albumId) {
        Robolectric.buildActivity(AlbumListActivity.class).setup();
        ActivityController<SongListActivity> controller = Robolectric.buildActivity(SongListActivity.class,
                new Intent(app(), SongListActivity.class).putExtra("albumid", albumId)).setup();
        SongListActivity activity = controller.get();
        waitFor(() -> activity.adapter != null
                && activity.songRecyclerView.getChildCount() == activity.adapter.getItemCount());
        return controller;
    }

    /** Creates the service as the system does on a bind or start, and hands its binder over. */
    static ServiceController<MusicPlayerService> startService() {
        ServiceController<MusicPlayerService> controller = Robolectric.buildService(MusicPlayerService.class).create();
        ComponentName name = new ComponentName(app(), MusicPlayerService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(name,
                controller.get().onBind(new Intent(app(), MusicPlayerService.class)));
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = name;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        return controller;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
