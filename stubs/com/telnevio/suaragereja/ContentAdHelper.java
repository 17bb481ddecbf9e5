package com.telnevio.suaragereja;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it shows no ad, so the ad slot is
 * hidden.
 */
final class ContentAdHelper {
    private ContentAdHelper() {
    }

    static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    static void initialize() {
        // No ad service to start.
    }
}
