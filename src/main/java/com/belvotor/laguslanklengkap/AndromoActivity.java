package com.belvotor.laguslanklengkap;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. It sets the content view up, makes the layout's R.id.toolbar the
 * action bar and reports the toolbar's colours to the screen through onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen can go up to a parent: another screen must be listed in its parent
     * class names (entries are class names relative to the package, e.g. "Audio486684").
     */
    public static class ParentChecker {
        // The flavour names the screen's UI style; every flavour reads the same list.
        public boolean isReachable(AndromoActivity activity, String flavour) {
            if (activity == null) {
                return false;
            }
            String[] parents = activity.getParentClassNamesArray();
            if (parents == null) {
                return false;
            }
            String className = activity.getClass().getName();
            String packagePlusDot = activity.getPackageName() + ".";
            for (String parent : parents) {
                if (parent != null && parent.length() > 0 && !className.equals(packagePlusDot + parent)) {
                    return true;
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
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    /**
     * The screen's own onCreate has built its views by now, so the swatch can be applied to them.
     * The swatch is the toolbar's background colour and the text colour the toolbar's theme gives
     * its title; -1 stands for a colour that isn't known.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int swatchColor = -1;
        int textColor = -1;
        Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            if (background instanceof ColorDrawable) {
                swatchColor = ((ColorDrawable) background).getColor();
            }
            textColor = ThemeUtils.getContrastColor(toolbar.getContext().getTheme());
        }
        onToolbarSwatchReady(swatchColor, textColor);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Called by a screen's onCreateOptionsMenu(Menu) once it has inflated its own items. The base
     * adds no items of its own, ordered or not, so it only hands the menu on.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean ordered) {
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();
}
