// Stand-in for the ad network's interstitial ad manager: no ad is ever loaded or shown.
package com.jalmevan.distancemeter.vs;

import android.app.Activity;

/**
 * Reports every request to show an interstitial as failed, so the caller goes on as if no ad
 * was available.
 */
public abstract class MyInterstitialAdsManager {

    public MyInterstitialAdsManager(Activity activity) {
    }

    public void ShowInterstitialAd(Activity activity) {
        onFailedInterstitialAd();
    }

    public abstract void onSuccessInterstitialAd();

    public abstract void onFailedInterstitialAd();
}
