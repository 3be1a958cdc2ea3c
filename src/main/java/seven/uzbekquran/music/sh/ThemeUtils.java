package seven.uzbekquran.music.sh;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads values from the activity's theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id a theme attribute points at, or 0 when the theme doesn't set it. */
    public static int getThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The primary text colour of a style, for getColor. */
    public static TypedArray getThemeResource(Context context, int styleResId) {
        return context.obtainStyledAttributes(styleResId, new int[]{android.R.attr.textColorPrimary});
    }

    public static int getColor(TypedArray attributes) {
        int color = attributes.getColor(0, -1);
        attributes.recycle();
        return color;
    }
}
