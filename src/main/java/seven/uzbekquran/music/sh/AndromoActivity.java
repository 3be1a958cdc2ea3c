package seven.uzbekquran.music.sh;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the content view through setContentLayout and closes a
 * screen that is not supported or whose access check fails; the hooks below are what the screens
 * override.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Decides whether a screen shows ads. This build has no ad service, so none does. */
    public static class AdGate {
        public boolean isEnabled(Context context, String key) {
            return false;
        }
    }

    /** Grants a screen that needs no purchase ("none"); there is no purchase service to ask. */
    public static class AccessChecker {
        public boolean check(Context context, String key) {
            return "none".equals(key);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout();
        if (!isSupported() || !checkAccess()) {
            finish();
        }
    }

    protected abstract void setContentLayout();

    public abstract String[] getActivityClasses();

    /** Sets up the action bar and, where the screen shows ads, its ad layout. */
    protected void initContent() {
        setupActionBar();
        if (showsAds() && isAdEligible()) {
            onAdLayoutReady();
        }
    }

    protected void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getTitleText());
        }
    }

    protected boolean addMenuItems(MenuInflater inflater, Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    public void onAdLayoutReady() {
    }

    protected void onSelectionChanged(int oldValue, int newValue) {
    }

    protected String getPrefix() {
        return "";
    }

    protected String getTitleText() {
        return getTitle().toString();
    }

    protected String getActivityTypeName() {
        return getClass().getSimpleName();
    }

    protected boolean isAdEligible() {
        return true;
    }

    protected boolean showsAds() {
        return true;
    }

    protected boolean isSupported() {
        return true;
    }

    protected boolean checkAccess() {
        return true;
    }
}
