package seven.uzbekquran.music.sh;

import android.os.Handler;

/**
 * Runs a step every interval while running is set. Callers post task on handler and set running;
 * they remove task and clear running to stop it.
 */
public class BlinkHelper {

    public final Handler handler = new Handler();
    public final long interval = 500;
    public boolean running;
    public final Runnable task;

    public BlinkHelper(final Runnable step) {
        task = new Runnable() {
            @Override
            public void run() {
                step.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
