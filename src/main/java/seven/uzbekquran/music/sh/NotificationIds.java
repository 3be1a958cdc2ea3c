package seven.uzbekquran.music.sh;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that differ within a process, used as PendingIntent request codes.
 */
public final class NotificationIds {

    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private NotificationIds() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
