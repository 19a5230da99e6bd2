// Stand-in for the AMPS ad SDK (an ad service, not served by any registry here); only the members this
// app calls. Nothing is fetched: a request with a space id loads a plain placeholder ad.
package xyz.adscope.amps.ad.splash;

import android.content.Context;
import android.view.ViewGroup;
import xyz.adscope.amps.ad.AMPSBaseAd;
import xyz.adscope.amps.common.AMPSError;
import xyz.adscope.amps.config.AMPSRequestParameters;

public class AMPSSplashAd extends AMPSBaseAd {
    private final AMPSSplashLoadEventListener listener;

    public AMPSSplashAd(Context context, AMPSRequestParameters parameters, AMPSSplashLoadEventListener listener) {
        super(context, parameters);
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

    /** Puts the loaded ad in parent, then reports it shown; nothing without a loaded ad or a parent. */
    public void show(ViewGroup parent) {
        showIn(parent, listener::onAmpsAdShow);
    }
}
