package seven.uzbekquran.music.sh;

import android.content.Context;

/**
 * The title of an activity listed in activity_000_classes, from its "<class>_activity_title"
 * string. An index outside the list gives the application's label.
 */
public final class ActivityTitles {

    private ActivityTitles() {
    }

    public static String get(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            int id = context.getResources().getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
