package seven.uzbekquran.music.sh;

import android.os.AsyncTask;

/**
 * A track info fetch, kept by the list screen so that it can cancel it. doInBackground builds
 * item from what it loads and answers the loaded info, or the exception that stopped the fetch;
 * the outcome reaches the subclass's listener on the main thread.
 */
public abstract class LoadTask<Params> extends AsyncTask<Params, Void, Object> {

    /** The item built from what the task loaded (at least its uri), handed to the listener. */
    protected AudioItem item;

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof Exception) {
            onLoadError(item, ((Exception) result).getMessage());
        }
        else {
            onLoaded(item, result);
        }
    }

    @Override
    protected void onCancelled(Object result) {
        onLoadCancelled();
    }

    protected abstract void onLoaded(AudioItem item, Object result);

    protected abstract void onLoadCancelled();

    protected abstract void onLoadError(AudioItem item, String errorMessage);
}
