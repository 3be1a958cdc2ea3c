/*
 * A FrameLayout that, once the system reports window insets, paints a drawable from the
 * insetForeground attribute over the inset strips along its four edges. fitSystemWindows stores
 * the insets and requests a redraw; draw paints the children first and then the scrim bands on
 * top. The drawable has this view as its callback only while attached.
 */
package seven.uzbekquran.music.sh;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {

    public interface InsetsCallback {
    }

    private Drawable scrim;
    private Rect insets;
    /**
     * Reused for all four bands so draw allocates nothing per frame.
     */
    private Rect bounds = new Rect();

    private InsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs, defStyleAttr);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // The TypedArray is recycled right after use because only the drawable is kept from it.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
        if (a != null) {
            scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
            a.recycle();
            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            int restoreCount = canvas.save();
            // Shifting by the scroll offset keeps the bands on the visible edges while content
            // scrolls; the saved count undoes it at the end.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            bounds.set(0, 0, width, insets.top);
            scrim.setBounds(bounds);
            scrim.draw(canvas);

            // Bottom
            bounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(bounds);
            scrim.draw(canvas);

            // Left
            bounds.set(0, insets.top, insets.left, height - insets.bottom);
            // Side bands span only from insets.top to height minus insets.bottom, so the top and
            // bottom bands cover the corners once; a 1080x1920 view with top 63 and bottom 126
            // gets side bands from y 63 to 1794.
            scrim.setBounds(bounds);
            scrim.draw(canvas);

            // Right
            bounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(bounds);
            scrim.draw(canvas);

            canvas.restoreToCount(restoreCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Keeps its own copy of the insets; drawing is enabled only when there is a scrim, and
        // returning true consumes the insets so children are not padded for them.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // Lets an animated or stateful drawable invalidate this view; it is cleared on detach
            // so the drawable stops holding the view.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }
}
