package com.priritor.wardamusic;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: lays out the content through {@link #setContentView()}, makes the
 * layout's toolbar the action bar and tells the subclass the toolbar's colours.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether an activity has a parent screen that up navigation can go to.
     */
    public static class ReachabilityChecker {

        /**
         * True when the context is an AndromoActivity whose parent class list names another
         * activity that this package declares. The navigation style ("material": the toolbar's up
         * button) does not change the answer.
         */
        public boolean isReachable(Context context, String navigationStyle) {
            if (!(context instanceof AndromoActivity)) {
                return false;
            }
            final AndromoActivity activity = (AndromoActivity) context;
            final String ownName = activity.getClass().getName();
            final String[] parents = activity.getParentClassNamesArray();
            if (parents == null) {
                return false;
            }
            for (String parent : parents) {
                final String className = context.getPackageName() + "." + parent;
                if (className.equals(ownName)) {
                    continue;
                }
                try {
                    context.getPackageManager().getActivityInfo(
                            new ComponentName(context, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not an activity of this package, try the next one
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                final ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
                final int light = ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary);
                // the toolbar's text colour, readable on its background
                final int dark = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this,
                        ThemeUtils.resolveResourceAttr(this, R.attr.toolbar_theme)));
                // Posted, so the subclass has inflated its controls when the colours arrive.
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        onToolbarSwatchReady(light, dark);
                    }
                });
            }
        }
    }

    /**
     * Ends a subclass's onCreateOptionsMenu once it has inflated its items with the inflater.
     * The base adds no items of its own, whatever the flag says.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Sets the title shown in the toolbar (the window title without one).
     */
    protected void setToolbarTitle(int titleRes) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        } else {
            setTitle(titleRes);
        }
    }

    /**
     * Called once the toolbar is set up, with its background (primary) and text colours.
     */
    protected void onToolbarSwatchReady(int swatchColorLight, int swatchColorDark) {
    }

    /**
     * Called when ads may be loaded after the screen is shown; the base loads none.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Sets the screen's layout; called by onCreate before the toolbar is looked up.
     */
    protected abstract void setContentView();

    /**
     * Class names, relative to the package, of the screens that can be this one's parent.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * True when the layout has a toolbar (R.id.toolbar) to use as the action bar.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * True when the toolbar shows an up button.
     */
    protected abstract boolean isParentReachable();

    /**
     * True for a screen showing one item of a list screen.
     */
    protected abstract boolean isDetailActivity();

    /**
     * True when the screen colours its window itself.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * The screen's title as analytics events name it.
     */
    protected abstract String getActivityTitleForAnalytics();

    /**
     * The screen's type as analytics events name it.
     */
    protected abstract String getActivityTypeForAnalytics();
}
