/*
 * Common base for the app's screens. onCreate lets the subclass set its layout and then sets up
 * the support action bar. onPostCreate passes the theme's primary colour to onToolbarSwatchReady.
 * An Up press either finishes a detail screen or starts the first loadable parent activity.
 * Subclasses control all of this through the boolean hooks and getParentClassNamesArray, whose
 * defaults give a plain screen with a toolbar and no parent.
 */
package com.lorrerel.fahd_arif2020;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's layout through the setContentView() hook, shows the action
 * bar with an Up arrow when a parent screen is reachable, handles Up, and hands the toolbar colour to
 * onToolbarSwatchReady once the screen has been created.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether one of an activity's parent classes can be started. */
    public static class ParentChecker {
        /**
         * Null until the first isReachable call; that answer is then reused whatever activity is
         * passed later.
         */
        private Boolean reachable;

        /** style is the parent's UI style; the app has only "material". */
        public boolean isReachable(Activity activity, String style) {
            if (reachable == null) {
                reachable = activity instanceof AndromoActivity
                        && loadParentClass(((AndromoActivity) activity).getParentClassNamesArray()) != null;
            }
            return reachable;
        }
    }

    /**
     * Tries the names in order and returns the first one that loads and is an Activity subclass.
     * Names that fail to load or name a non-activity are skipped, and an empty array gives null.
     */
    private static Class<?> loadParentClass(String[] classNames) {
        for (String name : classNames) {
            try {
                Class<?> c = Class.forName(name);
                if (Activity.class.isAssignableFrom(c)) {
                    return c;
                }
            } catch (ClassNotFoundException e) {
                // try the next one
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's layout is in place before the action bar is looked up and configured.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            } else {
                // The Up arrow shows only when a subclass overrides isParentReachable to return
                // true.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int background = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
        // A colour of 0 from getAttrColor is sent as -1, meaning none given; the foreground is
        // always -1.
        onToolbarSwatchReady(background != 0 ? background : -1, -1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // A detail screen just finishes, returning to the screen below it, without looking at
            // parent classes.
            if (isDetailActivity()) {
                finish();
                return true;
            }
            if (isParentReachable()) {
                // The class is looked up again here; if no listed name loads, the press falls
                // through to super even though isParentReachable returned true.
                Class<?> parent = loadParentClass(getParentClassNamesArray());
                if (parent != null) {
                    Intent intent = new Intent(this, parent);
                    // CLEAR_TOP with SINGLE_TOP brings a running parent instance forward and drops
                    // the screens above it instead of stacking a new copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                    return true;
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    protected abstract void setContentView();

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return null;
    }

    protected String getActivityTitleForAnalytics() {
        return null;
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /** Called once the toolbar's colours are known; -1 means none given. */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    public void onDelayedAdLoad() {
    }

    /**
     * Ignores inflater and flag and builds the menu through the standard one-argument call.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }
}
