/*
 * Gives every screen the same creation sequence. The subclass's layout goes in first; then the
 * support action bar is hidden, or shows an Up arrow when isParentReachable() is true. After
 * creation the theme's colorPrimary goes to onToolbarSwatchReady. Up looks for the first declared
 * parent among getParentClassNamesArray() and brings that screen to the front. Subclasses change
 * this behaviour by overriding the protected hooks, whose base values are plain defaults.
 */
package com.mivorio.dev546104.app985602;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's content view, shows its title in the action bar and,
 * when a parent screen is reachable, an Up arrow that returns to it.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Finds whether a screen has a parent to go Up to: a class named in its
     * getParentClassNamesArray() that this app's manifest declares as an activity.
     */
    public static class ParentChecker {
        /**
         * A parent is reachable when findParentClassName finds a declared activity, which means
         * one PackageManager lookup per candidate name on each call.
         */
        public boolean isReachable(MivorioActivity activity, String style) {
            return activity.findParentClassName() != null;
        }
    }

    /** Sets the screen's layout; called by onCreate. */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * The base returns false, so the Up arrow appears only when a subclass overrides this.
     */
    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Called once the screen is built, with the theme's primary colour as the swatch; -1 for
     * either colour means none.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /** Reloads the screen's ads; the ad service is a stand-in, so the base has nothing to do. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout goes in first, so a subclass's onCreate, which runs after super.onCreate, can
        // already find its views.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Hiding takes precedence over the Up arrow; when there is no support action bar,
            // neither hook is consulted.
            if (!isToolbarEnabled()) {
                actionBar.hide();
            } else if (isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Reads the single attribute at index 0, with -1 as the fallback when the theme does not
        // define it. recycle returns the array and must come after its last read.
        TypedArray colors = obtainStyledAttributes(new int[] { R.attr.colorPrimary });
        int primary = colors.getColor(0, -1);
        colors.recycle();
        // The text colour is always -1 here, meaning none.
        onToolbarSwatchReady(primary, -1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String parent = findParentClassName();
            if (parent != null) {
                Intent intent = new Intent().setClassName(this, parent);
                // CLEAR_TOP together with SINGLE_TOP reuses a parent already in the task and
                // closes the screens above it, so no new copy of the parent is stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            // Finishes even when no parent is found, so Up then acts like Back; returning true
            // keeps the item from reaching other handlers.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first name of getParentClassNamesArray() that the manifest declares, or null. */
    String findParentClassName() {
        for (String name : getParentClassNamesArray()) {
            try {
                // getActivityInfo throws NameNotFoundException for a class the manifest does not
                // declare. Only that existence check matters and the result is dropped. Example:
                // names {"a.X", "a.Y"} with only a.Y declared give "a.Y".
                getPackageManager().getActivityInfo(new ComponentName(this, name), 0);
                return name;
            } catch (PackageManager.NameNotFoundException e) {
                // not an activity of this app
            }
        }
        return null;
    }
}
