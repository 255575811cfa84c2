/*
 * Starts the app through its launch intent and checks that the albums come from the JSON asset,
 * appear by title, and that tapping a row opens SongListActivity with the row's position as the
 * album id.
 */
package org.lansara.kangwul;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlbumListActivityTest {

    @Test
    public void launcherListsAlbumsAndTapOpensThatAlbumsSongs() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("org.lansara.kangwul");
        assertEquals(AlbumListActivity.class.getName(), launch.getComponent().getClassName());
        AlbumListActivity activity = Robolectric.buildActivity(AlbumListActivity.class, launch).setup().get();

        // The activity's content is a bare ListView, so it is the first child of the content
        // frame.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("River Songs", Util.albumsList.get(0).getTitle());
        assertEquals("album2", Util.albumsList.get(1).getImage());
        assertEquals("Mountain Songs", list.getAdapter().getItem(1));

        // Row 1 is the second album, so the extra must be 1, the 0-based index.
        shadowOf(list).performItemClick(1);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SongListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("albumid", -1));
    }
}
