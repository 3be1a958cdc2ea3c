/*
 * Abstract ContentProvider base whose only state is a private ThreadLocal Boolean, so each calling
 * thread sees its own value.
 */
package seven.uzbekquran.music.sh;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
