// Stand-in for com.android.farsroid.activity, outside code added to the build that MainActivity_
// calls first in onCreate and that cannot be had. This is NOT that code: Init does nothing.
package com.android.farsroid;

import android.app.Activity;

public final class activity {
    private activity() {
    }

    public static void Init(Activity activity) {
    }
}
