/*
 * Connects the app to Unity Ads. init writes the stored GDPR consent into SDK metadata, registers
 * a banner listener, initializes the SDK and fills the type-to-placement map. Once the SDK reports
 * a ready placement, one banner is loaded and placed into the activity's bannerAdView. show and
 * isReady translate an integer ad type into a placement name through that map.
 */
package com.dorvorix.appmanager.ads;

import android.app.Activity;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.felixheller.sharedprefseditor.R;
import com.dorvorix.appmanager.LogBuilder;
import com.dorvorix.appmanager.Preferences;
import com.dorvorix.appmanager.gui.ads.AdProvider;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.mediation.IUnityAdsExtendedListener;
import com.unity3d.ads.metadata.MetaData;
import com.unity3d.services.banners.IUnityBannerListener;
import com.unity3d.services.banners.UnityBanners;

public class UnityAdProvider implements AdProvider {
    Activity activity;
    /**
     * Filled at the end of init, so show and isReady called before init pass a null placement,
     * which is what SparseArray.get returns for a missing key.
     */
    SparseArray<String> placements = new SparseArray<>();
    /**
     * Lets onUnityAdsReady load the banner only once, even though it fires for every ready
     * placement; a banner error clears it so the next ready callback tries again.
     */
    boolean bannerLoaded = false;

    @Override
    public void init(final Activity activity) {
        this.activity = activity;

        // The consent value is committed before UnityAds.initialize is called below, so the SDK
        // gets it from the start.
        MetaData gdpr = new MetaData(activity);
        gdpr.set("gdpr.consent",  Preferences.getBoolean("gdprConsent"));
        gdpr.commit();


        UnityBanners.setBannerListener(new IUnityBannerListener() {
            @Override
            public void onUnityBannerLoaded(String placementId, View banner) {
                // Any earlier banner is removed first, so the container holds at most one banner
                // view.
                ViewGroup bannerAdView = activity.findViewById(R.id.bannerAdView);
                bannerAdView.setVisibility(View.VISIBLE);
                bannerAdView.removeAllViews();
                bannerAdView.addView(banner);
            }

            @Override
            public void onUnityBannerUnloaded(String placementId) {

            }

            @Override
            public void onUnityBannerShow(String placementId) {

            }

            @Override
            public void onUnityBannerClick(String placementId) {

            }

            @Override
            public void onUnityBannerHide(String placementId) {

            }

            @Override
            public void onUnityBannerError(String message) {
                // Cleared so the next onUnityAdsReady call loads the banner again.
                bannerLoaded = false;
                new LogBuilder("Unity ads banner error with message: " + message).print();
            }
        });


        // Init Unity Ads
        UnityAds.initialize(activity, "YOUR_UNITY_GAME_ID", new IUnityAdsExtendedListener() {

            @Override
            public void onUnityAdsReady(String zoneId) {
                // load the banner only once
                if (!bannerLoaded) {
                    UnityBanners.loadBanner(activity, "BannerAd");
                    bannerLoaded = true;
                }
            }

            @Override
            public void onUnityAdsStart(String zoneId) {

            }

            @Override
            public void onUnityAdsFinish(String zoneId, UnityAds.FinishState result) {

            }

            @Override
            public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
                new LogBuilder("Unity ads error " + error + " with message: " + message).print();
            }

            @Override
            public void onUnityAdsClick(String zoneId) {

            }

            @Override
            public void onUnityAdsPlacementStateChanged(String placementId, UnityAds.PlacementState oldState, UnityAds.PlacementState newState) {

            }
        }, false);

        // Key 1 maps to "Interstitial" and key 2 to "video"; any other type gets a null placement.
        placements.put(1, "Interstitial");
        placements.put(2, "video");
    }

    @Override
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean show(int adType) {
        // Returns true without checking whether the ad actually shows; Ads.showReadyAd calls
        // isReady first.
        UnityAds.show(activity, placements.get(adType));
        return true;
    }

    @Override
    public boolean isReady(int adType) {
        return UnityAds.isReady(placements.get(adType));
    }
}
