/*
 * Static entry point that owns the single AdProvider. init creates it only when features are
 * locked and a GDPR consent answer is stored; if no provider is created, every call that needs one
 * returns false. maybeShowAd counts calls per trigger key in Preferences and, on each
 * triggerCount-th call, tries the given ad types through showReadyAd.
 */
package com.dorvorix.appmanager.gui.ads;

import android.app.Activity;

import com.dorvorix.appmanager.LogBuilder;
import com.dorvorix.appmanager.MainActivity;
import com.dorvorix.appmanager.Preferences;
import com.dorvorix.appmanager.ads.UnityAdProvider;

/**
 * Provides methods for displaying ads.
 */
public abstract class Ads {
    static AdProvider provider;
    /**
     * TYPE_VIDEO is the same value as TYPE_INTERSTITIAL, 2.
     */
    static public int TYPE_BANNER = 1, TYPE_INTERSTITIAL = 2, TYPE_VIDEO = TYPE_INTERSTITIAL;
    static public boolean gdprPending = false;

    public static void init(Activity activity) {
        // No provider is created when canUseFeatures returns true, so no ads are shown.
        if (MainActivity.canUseFeatures()) return;
        // With no stored consent answer, provider stays null and gdprPending tells the caller
        // consent must be asked first.
        if (!Preferences.contains("gdprConsent")) {
            gdprPending = true;
            return;
        }
        provider = new UnityAdProvider();
        provider.init(activity);
    }

    public static void resume(Activity activity) {
        if (provider == null) return;
        provider.setActivity(activity);
    }

    /**
     * Tries the types in the given order; the first one that is ready and shown ends the loop with
     * true.
     */
    public static boolean showReadyAd(int... adType) {
        if (provider == null) return false;
        for (int type : adType) {
            if (provider.isReady(type) && provider.show(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the counter without incrementing it, so it answers the same way until maybeShowAd
     * advances the counter.
     */
    public static boolean shouldShowAd(String triggerKey, int triggerCount) {
        int c = Preferences.getInt("ad_" + triggerKey, 1);
        return (c % triggerCount) == 0;
    }

    /**
     * @param triggerCount  Called every second time -> 2
     */
    public static boolean maybeShowAd(String triggerKey, int triggerCount, int... adType) {
        if (provider == null) return false;
        String triggerCountKey = "ad_" + triggerKey;

        int c = Preferences.getInt(triggerCountKey, 1);
        // The counter wraps from 100000 back to 1. With triggerCount 2 and a stored value of 1,
        // this call stores 2 and does not show, since 1 % 2 is 1; the next call reads 2 and shows.
        // When triggerCount is 1 the counter is never written, and every call shows.
        if (triggerCount > 1) Preferences.putInt(triggerCountKey, c < 100000 ? c + 1 : 1);

        // i.e. remainder of 8/2 -> 0
        boolean show = (c % triggerCount) == 0;
        if (show) {
            LogBuilder l = new LogBuilder("showing ad for triggerKey=" + triggerKey + " with" +
                    " c=" + c + ", triggerCount=" + triggerCount);
            l.setLevel(LogBuilder.LogLevel.INFO);
            l.setReporting(false);
            // This log line is switched off, and it is also kept out of reporting.
            l.setEnabled(false);
            l.print();
            return showReadyAd(adType);
        }
        return false;
    }
}
