/*
 * Drives the app under Robolectric the way a user and the system would, so tests can reach
 * MusicPlayerService and its media session. The screen helpers open the album list first, so
 * Util.albumsList is filled before a song list opens. startService wires the new service into
 * binding, the running-services list and the session, and records it in a shared list that
 * stopServices empties after each test. Work runs on the paused main looper, so the helpers idle
 * it or poll with waitFor while the player's own threads work.
 */
package org.lansara.kangwul;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Looper;
import android.os.Process;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a run, which Robolectric leaves out: it opens the app's screens as a person
 * does, creates MusicPlayerService, hands its binder to whoever binds, reports it running, plays
 * the system's media session service, and lets the main thread run while the player works.
 */
final class Host {
    /**
     * Every service that startService made, kept so that stopServices can end them; the list is
     * static, so it carries over to the next test unless stopServices runs.
     */
    private static final List<ServiceController<MusicPlayerService>> services = new ArrayList<>();

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Opens the album list, as the launcher does, then the song list of the given album, laid out. */
    static ActivityController<SongListActivity> openSongList(int albumId) {
        // Built only for its side effect of filling Util.albumsList.
        Robolectric.buildActivity(AlbumListActivity.class).setup();
        ActivityController<SongListActivity> controller = Robolectric.buildActivity(SongListActivity.class,
                new Intent(app(), SongListActivity.class).putExtra("albumid", albumId)).setup();
        SongListActivity activity = controller.get();
        // Rows are laid out later than setup; waiting until the adapter exists and every item has
        // a child view lets callers index children by song position.
        waitFor(() -> activity.adapter != null
                && activity.songRecyclerView.getChildCount() == activity.adapter.getItemCount());
        return controller;
    }

    /** Taps a song in an album's list, which stores it in Util as the player screen reads it. */
    static void chooseSong(int albumId, int index) {
        SongListActivity activity = openSongList(albumId).get();
        // The child index equals the song index only because openSongList waited for every row to
        // be laid out.
        activity.songRecyclerView.getChildAt(index).findViewById(R.id.rela).performClick();
    }

    /** Delivers the next service start that the app asked for to the service, as the system does. */
    static void deliverStart(MusicPlayerService service) {
        // Idling first lets posted work issue its start request; if none was made,
        // getNextStartedService returns null and that null reaches onStartCommand. The idle
        // afterwards runs what the service posts while handling the start.
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app()).getNextStartedService();
        service.onStartCommand(start, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates the service as the system does on a bind or start, and hands its binder over. */
    static ServiceController<MusicPlayerService> startService() {
        // Only create() runs; onBind is called once here and its binder registered, so any later
        // bindService for this component connects to this instance.
        ServiceController<MusicPlayerService> controller = Robolectric.buildService(MusicPlayerService.class).create();
        ComponentName name = new ComponentName(app(), MusicPlayerService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(name,
                controller.get().onBind(new Intent(app(), MusicPlayerService.class)));
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = name;
        // Code that asks ActivityManager for running services now sees this one; the list is
        // replaced, so only the newest service appears.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        connectSession(controller.get().getSession());
        services.add(controller);
        return controller;
    }

    /** Ends the services still alive at a run's end, as the system does with the app's process. */
    static void stopServices() {
        // A service with a null player is taken as already ended and is not destroyed a second
        // time.
        for (ServiceController<MusicPlayerService> controller : services) {
            if (controller.get().getExoPlayer() != null) {
                controller.destroy();
            }
        }
        services.clear();
    }

    /**
     * Plays the system's media session service, which Robolectric leaves empty: what the session's
     * controller sends (media buttons, transport controls) is handed to the session's callback.
     */
    private static void connectSession(MediaSessionCompat session) {
        try {
            // The framework MediaController under the compat one reaches the session through its
            // private mSessionBinder; swapping in a proxy of the same interface reroutes those
            // calls.
            MediaController controller = (MediaController) session.getController().getMediaController();
            Field binderField = field(MediaController.class, "mSessionBinder");
            Object original = binderField.get(controller);
            Class<?> binderType = binderField.getType();
            binderField.set(controller, Proxy.newProxyInstance(binderType.getClassLoader(), new Class<?>[]{binderType},
                    (proxy, method, args) -> {
                        String name = method.getName();
                        if (name.equals("sendMediaButton")) {
                            // args[1] is taken as the KeyEvent; returning true reports the button
                            // as handled.
                            pressKey(session, (KeyEvent) args[1]);
                            return true;
                        }
                        // A transport call maps to the session callback by prefix, so next becomes
                        // onNext and pause becomes onPause, each with this app's package, pid and
                        // uid as the caller.
                        if (name.matches("play|pause|stop|next|previous")) {
                            call(session, "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1),
                                    app().getPackageName(), Process.myPid(), Process.myUid());
                            return null;
                        }
                        // All other calls reach the original binder unchanged.
                        return method.invoke(original, args);
                    }));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands a key to the session as a media button, as the system does with the keys it routes. */
    static void pressKey(MediaSessionCompat session, KeyEvent key) throws ReflectiveOperationException {
        // The trailing 0 and null fill the callback method's remaining parameters, so call finds
        // onMediaButton by its argument count.
        call(session, "onMediaButton", app().getPackageName(), Process.myPid(), Process.myUid(),
                new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, key), 0, null);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Calls the session's callback binder, the system's way into the session. */
    private static void call(MediaSessionCompat session, String name, Object... args) throws ReflectiveOperationException {
        // mCbStub is read from the framework MediaSession under the compat session. The first
        // public method with the right name and argument count is invoked, so overloads with the
        // same count are not told apart.
        Object callback = field(MediaSession.class, "mCbStub").get(session.getMediaSession());
        for (Method method : callback.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                method.invoke(callback, args);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Runs the main looper, at least once, until the condition holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier condition) {
        // Each round checks the deadline, advances the main looper's clock by 10 ms to run what
        // falls due, then sleeps 5 ms of real time so the player's threads can progress. The
        // condition is tested only after a round, so even one that already holds costs a single
        // round.
        long end = System.currentTimeMillis() + 10_000;
        do {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (!condition.getAsBoolean());
    }
}
