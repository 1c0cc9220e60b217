package com.priritor.wardamusic;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the screens named in R.array.activity_000_classes.
 */
final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The manifest label of the screen at that index of the class list, or the app's label for
     * an index outside the list.
     */
    static String getTitle(Context context, int index) {
        final PackageManager pm = context.getPackageManager();
        final String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            try {
                return pm.getActivityInfo(new ComponentName(context,
                        context.getPackageName() + "." + classes[index]), 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // fall back to the app's label
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
