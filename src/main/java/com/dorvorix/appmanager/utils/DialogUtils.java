package com.dorvorix.appmanager.utils;

import android.content.Context;
import android.util.TypedValue;

public class DialogUtils {
    /**
     * Converts density-independent pixels to pixels for the screen of the given context.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }
}
