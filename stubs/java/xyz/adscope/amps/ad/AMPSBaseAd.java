// Stand-in for the AMPS ad SDK (an ad service, not served by any registry here); only the members this
// app calls. Nothing is fetched: a request with a space id loads a plain placeholder ad.
package xyz.adscope.amps.ad;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import xyz.adscope.amps.common.AMPSError;
import xyz.adscope.amps.config.AMPSRequestParameters;
import xyz.adscope.amps.tool.util.AMPSScreenUtil;

/** What every ad kind shares: the request, its answer on the main thread and the placeholder view. */
public abstract class AMPSBaseAd {
    protected final Context context;
    protected final AMPSRequestParameters parameters;
    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected boolean destroyed;
    /** A splash or interstitial ad's placeholder: null until it loads and after destroy. */
    protected View adView;

    protected AMPSBaseAd(Context context, AMPSRequestParameters parameters) {
        this.context = context;
        this.parameters = parameters;
    }

    /** A request with a space id loads; an empty space id fails. A destroyed ad answers nothing. */
    public void loadAd() {
        handler.post(() -> {
            if (destroyed) {
                return;
            }
            String spaceId = parameters.getSpaceId();
            if (spaceId == null || spaceId.isEmpty()) {
                onFailed(new AMPSError("20001", "space id is empty"));
            } else {
                onLoaded();
            }
        });
    }

    public void destroy() {
        destroyed = true;
        removeFromParent(adView);
        adView = null;
    }

    /** Puts the loaded ad in parent, then reports it shown; nothing without a loaded ad or a parent. */
    protected void showIn(ViewGroup parent, Runnable onShow) {
        if (adView == null || parent == null) {
            return;
        }
        parent.addView(adView);
        handler.post(() -> {
            if (!destroyed) {
                onShow.run();
            }
        });
    }

    protected abstract void onLoaded();

    protected abstract void onFailed(AMPSError error);

    /**
     * One solid block of the requested size (the screen's when not given) with the word "Ad" on it;
     * a tap runs onClick, its close control (child 1) takes it off the screen and runs onClose.
     */
    protected View createAdView(Runnable onClick, Runnable onClose) {
        int width = parameters.getWidth() > 0 ? parameters.getWidth() : AMPSScreenUtil.getScreenWidth(context);
        int height = parameters.getHeight() > 0 ? parameters.getHeight() : AMPSScreenUtil.getScreenHeight(context);
        FrameLayout block = new FrameLayout(context);
        block.setBackgroundColor(Color.rgb(0x30, 0x60, 0xA0));
        block.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
        TextView label = new TextView(context);
        label.setText("Ad");
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        block.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView close = new TextView(context);
        close.setText("X");
        close.setContentDescription("Close");
        close.setTextColor(Color.WHITE);
        close.setPadding(16, 8, 16, 8);
        block.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        block.setOnClickListener(v -> onClick.run());
        close.setOnClickListener(v -> {
            removeFromParent(block);
            onClose.run();
        });
        return block;
    }

    protected static void removeFromParent(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
