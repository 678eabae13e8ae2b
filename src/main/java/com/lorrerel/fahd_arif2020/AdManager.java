/*
 * Does nothing: show and refresh have empty bodies, so no ad is shown and the ad layout is left as
 * it is.
 */
package com.lorrerel.fahd_arif2020;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: the app has no ad network here, so it shows nothing and the
 * ad layout stays empty.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void show(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
    }
}
