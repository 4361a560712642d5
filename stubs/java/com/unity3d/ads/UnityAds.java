// Stand-in for com.unity3d.ads.UnityAds of the Unity Ads SDK, which no registry serves.
// This is NOT the real library: it holds only the members UnityAdProvider calls, is never ready
// and shows nothing. It counts the calls it gets, so a test can tell whether it was asked.
package com.unity3d.ads;

import android.app.Activity;

import com.unity3d.ads.mediation.IUnityAdsExtendedListener;

public final class UnityAds {
    public enum FinishState {}

    public enum UnityAdsError {}

    public enum PlacementState {}

    public static int calls;

    private UnityAds() {
    }

    /**
     * Does nothing: no ad ever becomes ready, so the listener is never called.
     */
    public static void initialize(Activity activity, String gameId, IUnityAdsExtendedListener listener,
                                  boolean testMode) {
        calls++;
    }

    public static boolean isReady(String placementId) {
        calls++;
        return false;
    }

    public static void show(Activity activity, String placementId) {
        calls++;
    }
}
