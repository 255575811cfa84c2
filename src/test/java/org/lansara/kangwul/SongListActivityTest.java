/*
 * Checks SongListActivity: the chosen album's songs, what a tap stores in Util and opens, and the
 * marker on the playing row as the bound service changes track. It also checks the share and menu
 * actions and back navigation. The helpers read the laid-out rows directly, so they depend on
 * Host.openSongList having waited for every row.
 */
package org.lansara.kangwul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SongListActivityTest {

    @After
    public void stopServices() {
        Host.stopServices();
    }

    /**
     * Row titles in on-screen order, taken from each row's name text.
     */
    private static List<String> shownTitles(SongListActivity activity) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < activity.songRecyclerView.getChildCount(); i++) {
            titles.add(((TextView) activity.songRecyclerView.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return titles;
    }

    /**
     * One flag per row, true where the play_circle view is visible, which marks the playing song.
     */
    private static List<Boolean> markers(SongListActivity activity) {
        List<Boolean> marked = new ArrayList<>();
        for (int i = 0; i < activity.songRecyclerView.getChildCount(); i++) {
            marked.add(activity.songRecyclerView.getChildAt(i).findViewById(R.id.play_circle).getVisibility() == View.VISIBLE);
        }
        return marked;
    }

    @Test
    public void listsTheAlbumsSongsAndTapStoresThemAndOpensThePlayer() {
        SongListActivity activity = Host.openSongList(1).get();
        assertEquals(List.of("High Pass", "Pine Shadow", "Summit Wind"), shownTitles(activity));

        activity.songRecyclerView.getChildAt(2).findViewById(R.id.rela).performClick();
        // A tap stores the song index and album id in Util, and fills Util.songsList with the
        // album's songs, each tagged with album 1.
        assertEquals(2, Util.GetMusicIndex(activity));
        assertEquals(1, Util.getAlbumID(activity));
        assertEquals("asset:///clips/tone6.wav", Util.songsList.get(2).path);
        assertEquals(1, Util.songsList.get(2).getAlbum());
        assertEquals(PlayerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Only one activity was started, the player; any second start would be returned here.
        assertNull("no interstitial is loaded, so none is shown", shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void albumWithNoSongsListsNothing() {
        Robolectric.buildActivity(AlbumListActivity.class).setup();
        // Added after the album list has loaded, so album index 2 exists but the asset has no
        // songs for it.
        Util.albumsList.add(new AlbumModel("Still Water", "album1"));
        SongListActivity activity = Robolectric.buildActivity(SongListActivity.class,
                new Intent(Host.app(), SongListActivity.class).putExtra("albumid", 2)).setup().get();
        Host.waitFor(() -> activity.adapter != null);
        assertEquals(0, activity.adapter.getItemCount());
    }

    @Test
    public void playingRowIsMarkedAndFollowsTrackChanges() {
        SongListActivity first = Host.openSongList(0).get();
        // Row 1 of album 0 is tapped, so the service created next plays window 1.
        first.songRecyclerView.getChildAt(1).findViewById(R.id.rela).performClick();
        MusicPlayerService service = Host.startService().get();
        service.getExoPlayer().setPlayWhenReady(false);

        ActivityController<SongListActivity> shown = Host.openSongList(0);
        SongListActivity activity = shown.get();
        // The marker appears on row 1 once the list has connected to the service.
        Host.waitFor(() -> markers(activity).contains(true));
        assertEquals(List.of(false, true, false), markers(activity));

        // A seek to window 2 moves the marker there; C.TIME_UNSET as the position asks for that
        // window's default start.
        service.getExoPlayer().seekTo(2, C.TIME_UNSET);
        Host.waitFor(() -> markers(activity).get(2));
        assertEquals(List.of(false, false, true), markers(activity));

        // A stopped list no longer hears from the service, so the marker stays on row 2 after the
        // player returns to window 0.
        shown.pause().stop();
        service.getExoPlayer().seekTo(0, C.TIME_UNSET);
        Host.waitFor(() -> service.getExoPlayer().getCurrentWindowIndex() == 0
                && service.getExoPlayer().getPlaybackState() == Player.STATE_READY);
        assertEquals("a stopped list is not called", List.of(false, false, true), markers(activity));

        SongListActivity other = Host.openSongList(1).get();
        // The service plays album 0, so no row of album 1 is marked.
        assertEquals(List.of(false, false, false), markers(other));

        // Stopped before its bind connected; the activity itself is checked as the connection that
        // must be gone.
        SongListActivity left = Robolectric.buildActivity(SongListActivity.class).create().start().stop().get();
        assertFalse("a bind not yet connected is undone", shadowOf(Host.app()).getBoundServiceConnections().contains(left));
        // Robolectric still hands the connection over after the unbind, where the system does not.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shareItemSendsTheStoreLink() {
        SongListActivity activity = Host.openSongList(0).get();
        // The share menu item and the dialog's share entry open the same chooser, which
        // assertShared checks.
        shadowOf(activity).clickMenuItem(R.id.mShare);
        assertShared(shadowOf(activity).getNextStartedActivity());
    }

    private static void assertShared(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND intent whose text is the app's store page link.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=org.lansara.kangwul",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void homeButtonOpensTheMenuDialog() {
        SongListActivity activity = Host.openSongList(0).get();
        // The home item opens a menu dialog instead of navigating up.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());

        menu.findViewById(R.id.app_version).performClick();
        // The version entry opens a second dialog, so the latest dialog is now that one, with the
        // app's version text.
        TextView version = ShadowDialog.getLatestDialog().findViewById(R.id.version_name);
        assertEquals("Version 2 ( 3.4 )", version.getText().toString());

        menu.findViewById(R.id.share).performClick();
        assertShared(shadowOf(activity).getNextStartedActivity());

        menu.findViewById(R.id.privacy_policy).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The privacy entry views the address held in the privacy_policy string resource.
        assertEquals(activity.getString(R.string.privacy_policy), view.getDataString());
    }

    @Test
    public void backAsTaskRootOpensTheAlbumListElseJustFinishes() {
        SongListActivity root = Host.openSongList(0).get();
        shadowOf(root).setIsTaskRoot(true);
        // As task root, back starts the album list and finishes; otherwise it only finishes and
        // starts nothing.
        root.onBackPressed();
        assertEquals(AlbumListActivity.class.getName(),
                shadowOf(root).getNextStartedActivity().getComponent().getClassName());
        assertTrue(root.isFinishing());

        SongListActivity inner = Host.openSongList(0).get();
        shadowOf(inner).setIsTaskRoot(false);
        inner.onBackPressed();
        assertNull(shadowOf(inner).getNextStartedActivity());
        assertTrue(inner.isFinishing());
    }
}
