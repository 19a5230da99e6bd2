// Stand-in for the AMPS ad SDK (an ad service, not served by any registry here); only the members this
// app calls. Nothing is fetched: a request with a space id loads a plain placeholder ad.
package xyz.adscope.amps.ad.interstitial;

import android.app.Activity;
import xyz.adscope.amps.ad.AMPSBaseAd;
import xyz.adscope.amps.common.AMPSError;
import xyz.adscope.amps.config.AMPSRequestParameters;

public class AMPSInterstitialAd extends AMPSBaseAd {
    private final AMPSInterstitialLoadEventListener listener;

    public AMPSInterstitialAd(Activity activity, AMPSRequestParameters parameters, AMPSInterstitialLoadEventListener listener) {
        super(activity, parameters);
        this.listener = listener;
    }

    @Override
    protected void onLoaded() {
        adView = createAdView(listener::onAmpsAdClicked, listener::onAmpsAdDismiss);
        listener.onAmpsAdLoaded();
    }

    @Override
    protected void onFailed(AMPSError error) {
        listener.onAmpsAdFailed(error);
    }

    /** Lays the loaded ad over the activity's content, then reports it shown. */
    public void show(Activity activity) {
        showIn(activity.findViewById(android.R.id.content), listener::onAmpsAdShow);
    }
}
