// Stand-in for the AMPS ad SDK (an ad service, not served by any registry here); only the members this
// app calls. Nothing is fetched: a request with a space id loads a plain placeholder ad.
package xyz.adscope.amps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import xyz.adscope.amps.common.AMPSError;
import xyz.adscope.amps.init.AMPSInitConfig;
import xyz.adscope.amps.init.inter.IAMPSInitCallback;

public final class AMPSSDK {
    private AMPSSDK() {
    }

    /** Answers on the main thread: success for a non-empty app id, an AMPSError otherwise. */
    public static void init(Context context, AMPSInitConfig config, IAMPSInitCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            String appId = config.getAppId();
            if (appId == null || appId.isEmpty()) {
                callback.failCallback(new AMPSError("10001", "app id is empty"));
            } else {
                callback.successCallback();
            }
        });
    }
}
