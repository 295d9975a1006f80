package com.brameto.laguasbakbandmp3offline;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/*
 * Base of the app's screens: the subclass sets its layout in setContentView(), the toolbar of that layout
 * becomes the action bar, and the toolbar colours are handed to onToolbarSwatchReady once the screen is built.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    public void onCreate(Bundle savedInstanceState) {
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

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar's background is the theme's primary colour; its text colour comes from toolbar_theme
        onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {}

    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean showMenu) {
        super.onCreateOptionsMenu(menu);
        return showMenu;
    }

    // Ads are loaded late by the ad stand-in (ContentAds); nothing is delayed here
    public void onDelayedAdLoad() {}

    public static class ParentNavigation {
        private Boolean reachable;

        // A parent screen is reachable when one of the activity's parent classes is part of the app
        public boolean isReachable(Activity activity, String navigationStyle) {
            if (this.reachable == null) {
                this.reachable = false;
                if (activity instanceof AndromoActivity) {
                    for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                        try {
                            Class.forName(className);
                            this.reachable = true;
                            break;
                        } catch (ClassNotFoundException e) {
                            // not in this app
                        }
                    }
                }
            }
            return this.reachable;
        }
    }
}
