/*
 * Checks that both scrim-inset layouts, given a red insetForeground, paint red only on the strips
 * that the system-window insets cover and leave the inner area transparent. Each view gets its
 * insets through View's hidden fitSystemWindows, is laid out at 100 x 200 and drawn into a bitmap,
 * and then chosen pixels are sampled. A third case skips the insets and expects no red at the top
 * edge.
 */
package seven.uzbekquran.music.sh;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * The only attribute is insetForeground set to opaque red, which equals Color.RED, so any red
     * pixel the asserts find comes from the scrim.
     */
    private final AttributeSet scrimAttributes = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.insetForeground, "#ffff0000").build();

    /** Insets left 10, top 20, right 30, bottom 40 on a 100 x 200 view. */
    private static Bitmap draw(View view, Rect insets, boolean fit) throws Exception {
        // fitSystemWindows(Rect) is not public on View, so reflection reaches it; with fit false
        // no insets are delivered, which is why insets may be null then.
        if (fit) {
            Method fitSystemWindows = View.class.getDeclaredMethod("fitSystemWindows", Rect.class);
            fitSystemWindows.setAccessible(true);
            fitSystemWindows.invoke(view, insets);
        }
        // Exact measure specs and a layout at 0,0 make the view's bounds match the bitmap; without
        // layout the view keeps zero size and draws nothing.
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 200);
        Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void assertScrimOnInsetStripsOnly(Bitmap bitmap) {
        // With insets 10/20/30/40 on 100 x 200, the strips are y below 20, y from 160, x below 10
        // and x from 70, so each of these four points lies inside exactly one strip.
        assertEquals(Color.RED, bitmap.getPixel(50, 5));    // top strip
        assertEquals(Color.RED, bitmap.getPixel(50, 195));  // bottom strip
        assertEquals(Color.RED, bitmap.getPixel(5, 100));   // left strip
        assertEquals(Color.RED, bitmap.getPixel(85, 100));  // right strip
        // (50,100) is the centre and (15,25) sits just inside the content area's top-left corner,
        // so both must stay untouched.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 100));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(15, 25));
    }

    @Test
    public void frameLayoutPaintsTheScrimOnTheInsetStrips() throws Exception {
        assertScrimOnInsetStripsOnly(draw(new ScrimInsetsFrameLayout(activity, scrimAttributes), new Rect(10, 20, 30, 40), true));
    }

    @Test
    public void linearLayoutPaintsTheScrimOnTheInsetStrips() throws Exception {
        assertScrimOnInsetStripsOnly(draw(new ScrimInsetsLinearLayout(activity, scrimAttributes), new Rect(10, 20, 30, 40), true));
    }

    @Test
    public void nothingIsPaintedBeforeInsetsArrive() throws Exception {
        // Without fitSystemWindows the view has no insets, so even the top strip point stays
        // transparent.
        Bitmap bitmap = draw(new ScrimInsetsFrameLayout(activity, scrimAttributes), null, false);
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 5));
    }
}
