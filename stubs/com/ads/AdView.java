package com.ads;

import android.content.Context;

/**
 * Stand-in for the ad network's SDK, which can't be had here. It serves no ad: no banner loads
 * and no interstitial is ever ready.
 */
public class AdView {

    public AdView(Context context) {
    }

    public void loadAd() {
    }

    public void resume() {
    }

    public boolean isInterstitialReady() {
        return false;
    }

    public void showInterstitial() {
    }
}
