package com.mivorio.dev531981.app579990;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewStub;

/**
 * Base of the station screens: it sets the content view through the setContentView() hook, shows
 * the title and an Up button to the parent screen in the action bar, and hands the toolbar colour
 * to the station once its controls exist.
 */
public abstract class MivorioActivity extends Activity {

    /** Tells whether one of an activity's parent screens can be opened. */
    public static class ParentChecker {
        /** True when a class named by the activity's getParentClassNamesArray() is an activity of this app. */
        public boolean isReachable(Activity activity, String style) {
            // The style is not used; any other kind of activity has no reachable parent.
            return activity instanceof MivorioActivity && findParent((MivorioActivity) activity) != null;
        }
    }

    /** The first of the parent class names that this app declares as an activity, or null. */
    static ComponentName findParent(MivorioActivity activity) {
        // Names are tried in order, so the first declared one wins; an empty array gives null.
        for (String className : activity.getParentClassNamesArray()) {
            ComponentName component = new ComponentName(activity, className);
            try {
                // Throws NameNotFoundException when the app's manifest does not declare the class.
                activity.getPackageManager().getActivityInfo(component, 0);
                return component;
            } catch (PackageManager.NameNotFoundException e) {
                // not declared: try the next one
            }
        }
        return null;
    }

    /** Fully qualified class names of the parent screens. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** Whether the screen shows its action bar. */
    protected abstract boolean isToolbarEnabled();

    /** Whether the screen is a detail page of a list rather than a top-level screen. */
    protected abstract boolean isDetailActivity();

    /** Sets the screen's layout; called from onCreate, before the station looks up its views. */
    protected abstract void setContentView();

    /**
     * Called after onCreate with the toolbar's colour as swatchColor (-1 while the station's
     * controls are still a ViewStub, or when the theme has none), and -1 as textColor, meaning the
     * toolbar theme's text colour.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    /** Whether the screen colours the window itself. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // Up appears only when the screen has a parent it can open.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The station inflates its controls from the R.id.music_controls ViewStub in its onCreate;
        // the colour is handed on only once they are there.
        TypedValue value = new TypedValue();
        int swatchColor = getTheme().resolveAttribute(android.R.attr.colorPrimary, value, true) ? value.data : -1;
        // A ViewStub still in place means the controls are not inflated, so the colour is held
        // back as -1.
        onToolbarSwatchReady(findViewById(R.id.music_controls) instanceof ViewStub ? -1 : swatchColor, -1);

        // Posted so the ad load runs after the current main-thread work; a screen destroyed
        // meanwhile skips it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** Adds the base's own items to the options menu: none, as no screen is searchable. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean searchable) {
        // True so the menu is shown, though the base adds nothing to it.
        return true;
    }

    /** Runs once after the screen is created, so that the station loads its banner again. */
    public void onDelayedAdLoad() {
    }

    /** Up opens the parent screen when there is one. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            ComponentName parent = findParent(this);
            if (parent != null) {
                // CLEAR_TOP returns to a parent already in the task, closing the screens above it,
                // rather than stacking a new one; finish closes this screen in any case.
                startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        // Other items, and Up without a parent, go to the framework.
        return super.onOptionsItemSelected(item);
    }

    /** Called when the screen is recreated for a configuration change, before it stops. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Hands the framework's hook to the custom one; null keeps nothing across the change.
        return onRetainCustomNonConfigurationInstance();
    }
}
