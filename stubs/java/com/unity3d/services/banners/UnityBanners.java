// Stand-in for com.unity3d.services.banners.UnityBanners of the Unity Ads SDK, which no registry
// serves. This is NOT the real library: it holds only the members UnityAdProvider calls and never
// loads a banner.
package com.unity3d.services.banners;

import android.app.Activity;

public final class UnityBanners {
    private UnityBanners() {
    }

    /** Does nothing: no banner is ever loaded, so the listener is never called. */
    public static void setBannerListener(IUnityBannerListener bannerListener) {
    }

    public static void loadBanner(Activity activity, String placementId) {
    }
}
