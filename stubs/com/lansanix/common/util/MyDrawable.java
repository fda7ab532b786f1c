package com.lansanix.common.util;

import android.content.Context;

/**
 * Stand-in for the maker's resource helper: finds a style of the app's resources by name.
 */
public class MyDrawable {
    public static int getStyleId(Context context, String name) {
        return context.getResources().getIdentifier(name, "style", context.getPackageName());
    }
}
