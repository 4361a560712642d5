// Stand-in for com.unity3d.ads.mediation.IUnityAdsExtendedListener of the Unity Ads SDK, which no
// registry serves. This is NOT the real library: it declares only the callbacks UnityAdProvider
// implements (the real one gets the first four from com.unity3d.ads.IUnityAdsListener).
package com.unity3d.ads.mediation;

import com.unity3d.ads.UnityAds;

public interface IUnityAdsExtendedListener {
    void onUnityAdsReady(String placementId);

    void onUnityAdsStart(String placementId);

    void onUnityAdsFinish(String placementId, UnityAds.FinishState result);

    void onUnityAdsError(UnityAds.UnityAdsError error, String message);

    void onUnityAdsClick(String placementId);

    void onUnityAdsPlacementStateChanged(String placementId, UnityAds.PlacementState oldState,
                                         UnityAds.PlacementState newState);
}
