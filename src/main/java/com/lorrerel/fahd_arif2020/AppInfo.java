/*
 * Gives the app's label: getAppNameRes returns the manifest label's resource id, and getAppName
 * resolves an id above 0 or else loads the label directly.
 */
package com.lorrerel.fahd_arif2020;

import android.content.Context;

/** The app's name, as the manifest labels it. */
public final class AppInfo {
    private AppInfo() {
    }

    public static int getAppNameRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int resId) {
        if (resId > 0) {
            return context.getString(resId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
