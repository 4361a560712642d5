package com.dorvorix.appmanager.utils;

import android.content.Context;

public class ResourceFormatter {
    /**
     * Fills the string resource's format placeholders with the given arguments.
     */
    public static String format(Context context, int resId, Object... args) {
        return context.getResources().getString(resId, args);
    }
}
