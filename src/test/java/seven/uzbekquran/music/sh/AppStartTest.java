/*
 * Starts the launcher screen under Robolectric with native graphics and drives its services until
 * the recycler has rows. It then lays the window out at a fixed 720 by 1280 size, reads the title
 * of each row that got a view, and checks that count against the track-title array. Finally it
 * draws the window into a bitmap and saves it as a PNG. Layout has to come before the rows are
 * read, because an unmeasured RecyclerView has no child views.
 */
package seven.uzbekquran.music.sh;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: opens the launcher screen with its services, waits until its playlist shows, prints
 * the titles that the list shows and writes a picture of the screen to target/podcast-list.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void showsTheEpisodeList() throws Exception {
        ServiceRunner runner = new ServiceRunner();
        ActivityController<Podcast9873> controller = Robolectric.buildActivity(Podcast9873.class).setup();
        Podcast9873 activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Both conditions are needed: the adapter may be unset at first, and then set while still
        // empty.
        runner.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        runner.settle();

        View screen = activity.getWindow().getDecorView();
        // Exact measure specs give the screen a definite size, so the RecyclerView binds only the
        // rows that fit in 1280 pixels.
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 720, 1280);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title_text)).getText().toString());
        }
        System.out.println("Episodes: " + titles);
        // getChildCount counts only the rows that were laid out, so this holds only while every
        // track fits on one 720 by 1280 screen.
        assertEquals(activity.getResources().getStringArray(R.array.Podcast9873_track_titles).length, titles.size());

        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream fails if the target directory does not exist, so the test relies on the
        // build having made it.
        try (FileOutputStream out = new FileOutputStream(new File("target/podcast-list.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
