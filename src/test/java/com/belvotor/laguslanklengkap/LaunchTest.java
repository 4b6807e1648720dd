/*
 * Checks the screen's state right after launch, with nothing played yet. It expects the toolbar
 * title, one row per entry of the track-title array in the same order, the idle now-playing text
 * and times, the play button shown with pause gone, and a disabled seek bar.
 */
package com.belvotor.laguslanklengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchShowsTheArraysTracksAndIdleControls() {
        Host host = new Host();
        Audio486684 activity = Robolectric.buildActivity(Audio486684.class).setup().get();
        host.pump();

        assertEquals("Songs", String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle()));
        String[] titles = activity.getResources().getStringArray(R.array.Audio486684_track_titles);
        // The list is laid out only after the title check, and the row count equals the array
        // length only while every track's row fits in the window.
        Host.layOut(activity);
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
        }
        assertEquals("no track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // GONE rather than INVISIBLE, so the pause button takes no room while idle.
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertFalse(activity.findViewById(R.id.seekbar).isEnabled());
    }
}
