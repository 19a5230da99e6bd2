// Stand-in for the AMPS ad SDK (an ad service, not served by any registry here); only the members this
// app calls. Nothing is fetched: a request with a space id loads a plain placeholder ad.
package xyz.adscope.amps.ad.nativead.adapter;

import android.view.View;

/** The placeholder always renders, so onRenderFail is never called here. */
public abstract class AMPSNativeAdExpressListener {
    public abstract void onRenderSuccess(View view, float width, float height);

    public abstract void onRenderFail(View view, String msg, int code);

    public abstract void onAdClicked();

    public abstract void onAdShow();

    public abstract void onAdClosed(View view);
}
