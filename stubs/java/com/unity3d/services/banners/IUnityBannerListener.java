// Stand-in for com.unity3d.services.banners.IUnityBannerListener of the Unity Ads SDK, which no
// registry serves. This is NOT the real library: it declares only the callbacks UnityAdProvider
// implements.
package com.unity3d.services.banners;

import android.view.View;

public interface IUnityBannerListener {
    void onUnityBannerLoaded(String placementId, View view);

    void onUnityBannerUnloaded(String placementId);

    void onUnityBannerShow(String placementId);

    void onUnityBannerClick(String placementId);

    void onUnityBannerHide(String placementId);

    void onUnityBannerError(String message);
}
