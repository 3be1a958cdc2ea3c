package seven.uzbekquran.music.sh;

import android.content.Context;
import android.content.Intent;

/**
 * Starts an activity when run, so the start can wait for an interstitial ad.
 */
public class StartActivityRunnable implements Runnable {

    private final Context context;
    private final Intent intent;

    public StartActivityRunnable(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        context.startActivity(intent);
    }
}
