package seven.uzbekquran.music.sh;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which this build has none of: no banner is ever loaded into the ad
 * layout, no interstitial is shown, and runAfterInterstitial runs its runnable at once.
 */
public final class AdLoader {

    private AdLoader() {
    }

    public static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    public static void load(Activity activity, LinearLayout adLayout) {
    }

    public static void runAfterInterstitial(Activity activity, Runnable runnable) {
        runnable.run();
    }

    public static void resetInterstitial() {
    }

    public static void onActivityStop(Activity activity) {
    }
}
