/*
 * A LinearLayout that, once the system reports window insets, paints the insetForeground drawable
 * over the inset strips along its edges, drawing it after the children. It reads the same
 * styleable as ScrimInsetsFrameLayout and handles insets, drawing and the drawable callback the
 * same way.
 */
package seven.uzbekquran.music.sh;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {

    public interface InsetsCallback {
    }

    private Drawable scrim;
    private Rect insets;
    /**
     * Reused for all four bands so draw allocates nothing per frame.
     */
    private Rect bounds = new Rect();

    private InsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs, defStyleAttr);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // Uses the ScrimInsetsFrameLayout styleable, so both layouts take the same insetForeground
        // attribute; the TypedArray is recycled once the drawable is read.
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
            // Shifting by the scroll offset keeps the bands on the visible edges; restoreToCount
            // undoes it afterwards.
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
            // Side bands run between the top and bottom bands so corners are painted once; with
            // height 1920, top 63 and bottom 126 they span y 63 to 1794.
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
        // Stores a copy of the insets, enables drawing only if a scrim exists, and returns true to
        // consume the insets.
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
            // The drawable may invalidate this view only while attached; onDetachedFromWindow
            // clears the callback.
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
