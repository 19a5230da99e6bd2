// Stand-in for the Honor push SDK (not served by any registry here); only the members this app calls.
package com.hihonor.push.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * Honor push on an Honor device: the token is made from the app's package and the platform; a
 * token new to the device also reaches the app's HonorMessageService.onNewToken.
 */
public class HonorPushClient {
    private static final HonorPushClient INSTANCE = new HonorPushClient();
    private final Handler main = new Handler(Looper.getMainLooper());
    private Context context;

    public static HonorPushClient getInstance() {
        return INSTANCE;
    }

    public boolean checkSupportHonorPush(Context context) {
        return "honor".equalsIgnoreCase(Build.MANUFACTURER) || "honor".equalsIgnoreCase(Build.BRAND);
    }

    /** With autoInit the token is fetched at once and handed to onNewToken when new. */
    public void init(Context context, boolean autoInit) {
        this.context = context.getApplicationContext();
        if (autoInit && checkSupportHonorPush(this.context)) {
            issueToken();
        }
    }

    public void getPushToken(HonorPushCallback<String> callback) {
        if (context == null || !checkSupportHonorPush(context)) {
            main.post(() -> callback.onFailure(8001001, context == null ? "not initialized" : "not supported"));
            return;
        }
        String token = issueToken();
        main.post(() -> callback.onSuccess(token));
    }

    public void deletePushToken(HonorPushCallback<Void> callback) {
        if (context == null) {
            main.post(() -> callback.onFailure(8001001, "not initialized"));
            return;
        }
        prefs().edit().remove("token").apply();
        main.post(() -> callback.onSuccess(null));
    }

    private String issueToken() {
        String token = context.getPackageName() + ":HONOR";
        if (!token.equals(prefs().getString("token", null))) {
            prefs().edit().putString("token", token).apply();
            Context app = context;
            main.post(() -> HonorMessageService.deliverNewToken(app, token));
        }
        return token;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("honor_push", 0);
    }
}
