package com.priritor.wardamusic;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * A stand-in for the ad network SDK: it shows no ads.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /**
     * Would load a banner into the layout; the stand-in leaves the layout empty.
     */
    public static void loadBannerAd(Activity activity, LinearLayout adLayout) {
    }

    /**
     * Would drop the loaded ads so the next load fetches new ones; the stand-in has none.
     */
    public static void resetAds() {
    }
}
