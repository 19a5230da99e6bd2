// Stand-in for the AMPS ad SDK (an ad service, not served by any registry here); only the members this
// app calls. Nothing is fetched: a request with a space id loads a plain placeholder ad.
package xyz.adscope.amps.ad.splash;

import xyz.adscope.amps.common.AMPSError;

public abstract class AMPSSplashLoadEventListener {
    public abstract void onAmpsAdLoaded();

    public abstract void onAmpsAdFailed(AMPSError ampsError);

    public abstract void onAmpsAdShow();

    public abstract void onAmpsAdDismiss();

    public abstract void onAmpsAdClicked();
}
