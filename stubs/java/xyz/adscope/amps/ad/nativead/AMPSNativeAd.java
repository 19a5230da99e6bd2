// Stand-in for the AMPS ad SDK (an ad service, not served by any registry here); only the members this
// app calls. Nothing is fetched: a request with a space id loads a plain placeholder ad.
package xyz.adscope.amps.ad.nativead;

import android.content.Context;
import android.view.View;
import java.util.ArrayList;
import java.util.List;
import xyz.adscope.amps.ad.AMPSBaseAd;
import xyz.adscope.amps.ad.nativead.adapter.AMPSNativeAdExpressListener;
import xyz.adscope.amps.ad.nativead.inter.AMPSNativeAdExpressInfo;
import xyz.adscope.amps.common.AMPSError;
import xyz.adscope.amps.config.AMPSRequestParameters;

public class AMPSNativeAd extends AMPSBaseAd {
    private final AMPSNativeLoadEventListener listener;
    private final List<ExpressInfo> infos = new ArrayList<>();

    public AMPSNativeAd(Context context, AMPSRequestParameters parameters, AMPSNativeLoadEventListener listener) {
        super(context, parameters);
        this.listener = listener;
    }

    /** Hands one express info for each requested ad. */
    @Override
    protected void onLoaded() {
        for (int i = 0; i < Math.max(1, parameters.getAdCount()); i++) {
            infos.add(new ExpressInfo());
        }
        listener.onAmpsAdLoad(new ArrayList<>(infos));
    }

    @Override
    protected void onFailed(AMPSError error) {
        listener.onAmpsAdFailed(error);
    }

    @Override
    public void destroy() {
        super.destroy();
        for (ExpressInfo info : infos) {
            removeFromParent(info.view);
        }
        infos.clear();
    }

    private final class ExpressInfo implements AMPSNativeAdExpressInfo {
        private final View view;
        private AMPSNativeAdExpressListener expressListener;

        ExpressInfo() {
            view = createAdView(() -> {
                if (expressListener != null && !destroyed) {
                    expressListener.onAdClicked();
                }
            }, () -> {
                if (expressListener != null && !destroyed) {
                    expressListener.onAdClosed(ExpressInfo.this.view);
                }
            });
        }

        @Override
        public void setAMPSNativeAdExpressListener(AMPSNativeAdExpressListener listener) {
            expressListener = listener;
        }

        /** Reports the view and its size, then, on the main thread, that it shows. */
        @Override
        public void render() {
            if (expressListener == null || destroyed) {
                return;
            }
            expressListener.onRenderSuccess(view, view.getLayoutParams().width, view.getLayoutParams().height);
            handler.post(() -> {
                if (expressListener != null && !destroyed) {
                    expressListener.onAdShow();
                }
            });
        }
    }
}
