/*
 * Interface Ads uses to set up an ad SDK, rebind the current activity, and check for or show an ad
 * by integer type.
 */
package com.dorvorix.appmanager.gui.ads;

import android.app.Activity;

public interface AdProvider {
    void init(Activity activity);

    void setActivity(Activity activity);

    boolean show(int type);

    boolean isReady(int type);
}
