// Stand-in for the OPPO (HeyTap) push SDK (not served by any registry here); only the members this app calls.
package com.heytap.msp.push;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import com.heytap.msp.push.callback.ICallBackResultService;

/**
 * OPPO push on OPPO, OnePlus and realme devices: the register id is made from the app's package
 * and the platform and answered through the callback; getRegisterID holds it from then on.
 */
public class HeytapPushManager {
    static final int ERROR_NOT_INIT = -1;
    static final int ERROR_PARAMS = -2;
    private static Context context;
    private static String registerID;

    public static void init(Context context, boolean debug) {
        HeytapPushManager.context = context.getApplicationContext();
    }

    public static boolean isSupportPush(Context context) {
        String brand = Build.BRAND.toLowerCase();
        String maker = Build.MANUFACTURER.toLowerCase();
        return maker.equals("oppo") || maker.equals("oneplus") || brand.equals("oppo") || brand.equals("realme");
    }

    public static void register(Context context, String appKey, String appSecret, ICallBackResultService callback) {
        Handler main = new Handler(Looper.getMainLooper());
        if (HeytapPushManager.context == null) {
            main.post(() -> callback.onError(ERROR_NOT_INIT, "init first"));
        } else if (appKey == null || appKey.isEmpty() || appSecret == null || appSecret.isEmpty()) {
            main.post(() -> callback.onRegister(ERROR_PARAMS, null));
        } else {
            String id = HeytapPushManager.context.getPackageName() + ":OPPO";
            main.post(() -> {
                registerID = id;
                callback.onRegister(0, id);
            });
        }
    }

    /** The register id, or null before the first register is answered. */
    public static String getRegisterID() {
        return registerID;
    }

    /** No message is ever sent here, so there is nothing to pause or resume. */
    public static void pausePush() {
    }

    public static void resumePush() {
    }

    /** The SDK posts the app's OPPO notifications, so it clears them all. */
    public static void clearNotifications() {
        if (context != null) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        }
    }
}
