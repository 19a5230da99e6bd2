// Stand-in for the AMPS ad SDK (an ad service, not served by any registry here); only the members this
// app calls. Nothing is fetched: a request with a space id loads a plain placeholder ad.
package xyz.adscope.amps.ad.interstitial;

import xyz.adscope.amps.common.AMPSError;

/** The placeholder is no video and cannot be skipped, so the last three are never called here. */
public abstract class AMPSInterstitialLoadEventListener {
    public abstract void onAmpsAdLoaded();

    public abstract void onAmpsAdFailed(AMPSError ampsError);

    public abstract void onAmpsAdShow();

    public abstract void onAmpsAdClicked();

    public abstract void onAmpsAdDismiss();

    public abstract void onAmpsSkippedAd();

    public abstract void onAmpsVideoPlayStart();

    public abstract void onAmpsVideoPlayEnd();
}
