/*
 * Launches the playlist screen through Robolectric and prints what its toolbar, list rows,
 * now-playing title, times and play and pause buttons show. It then renders the whole window into
 * a 1080 by 1920 bitmap and writes it out as a PNG. The Host is created before the activity, and
 * pump and layOut run before anything is read.
 */
package com.belvotor.laguslanklengkap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (see README): launches the playlist screen as the launcher does, prints what it shows
 * and draws it to target/screen.png. Not a test; run it with -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws IOException {
        Host host = new Host();
        Audio486684 activity = Robolectric.buildActivity(Audio486684.class).setup().get();
        host.pump();
        Host.layOut(activity);
        View screen = activity.getWindow().getDecorView();

        System.out.println("Title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only rows the RecyclerView holds as children after layOut are printed, so rows that did
        // not fit are left out.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Row " + (i + 1) + ": " + text(row, R.id.item_title) + " | " + text(row, R.id.item_description));
        }
        System.out.println("Now playing: " + text(screen, R.id.track_title));
        System.out.println("Time: " + text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total));
        System.out.println("Play button: " + visibility(screen, R.id.play) + ", pause button: " + visibility(screen, R.id.pause));

        // Drawing the decor view rather than the content view also captures the toolbar.
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target folder must already exist, or opening the stream throws and start ends with
        // that IOException.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
    }

    private static String text(View parent, int id) {
        // String.valueOf turns a null text into the word null instead of throwing.
        return String.valueOf(((TextView) parent.findViewById(id)).getText());
    }

    private static String visibility(View parent, int id) {
        return parent.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
