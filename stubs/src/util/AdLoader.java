package util;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/** Stand-in for the ad service's loader: every request loads a plain ad at once. */
public final class AdLoader {
    private AdLoader() {
    }

    public static void loadInterstitial(InterstitialAdLoadCallback callback) {
        callback.onAdLoaded(new InterstitialAd());
    }
}
