// Stand-in for the ad network's banner helper: no banner is ever loaded into the layout.
package com.jalmevan.distancemeter.vs;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

public class AdNetworkClass {

    /**
     * Shows the ad area, with no ad in it.
     */
    public static void ShowBannerAd(Activity activity, RelativeLayout ad_layout) {
        ad_layout.setVisibility(View.VISIBLE);
    }

    public static void HideAdLayout(RelativeLayout ad_layout) {
        ad_layout.setVisibility(View.GONE);
    }
}
