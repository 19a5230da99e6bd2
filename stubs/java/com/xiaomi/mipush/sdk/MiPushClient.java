// Stand-in for the Xiaomi push SDK (not served by any registry here); only the members this app calls.
package com.xiaomi.mipush.sdk;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import java.util.Collections;
import java.util.List;

/**
 * Mi push: the register id is made from the app's package and the platform; results reach the
 * app's PushMessageReceiver (the manifest's receiver for RECEIVE_MESSAGE), as Android delivers a
 * broadcast to a declared receiver.
 */
public class MiPushClient {
    public static final String COMMAND_REGISTER = "register";
    static final long ERROR_INVALID_PARAMS = 70000003L;

    /** MIUI runs on Xiaomi's (and Redmi's) devices. */
    public static boolean shouldUseMIUIPush(Context context) {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER) || "xiaomi".equalsIgnoreCase(Build.BRAND)
                || "redmi".equalsIgnoreCase(Build.BRAND);
    }

    public static void registerPush(Context context, String appId, String appKey) {
        Context app = context.getApplicationContext();
        Logger.log("registerPush appId=" + appId);
        MiPushCommandMessage result;
        if (appId == null || appId.isEmpty() || appKey == null || appKey.isEmpty()) {
            Logger.log("registerPush: appId or appKey missing");
            result = new MiPushCommandMessage(COMMAND_REGISTER, ERROR_INVALID_PARAMS, Collections.emptyList());
        } else {
            String regId = app.getPackageName() + ":MI";
            app.getSharedPreferences("mipush", 0).edit().putString("regId", regId).apply();
            result = new MiPushCommandMessage(COMMAND_REGISTER, 0L, Collections.singletonList(regId));
        }
        MiPushCommandMessage message = result;
        new Handler(Looper.getMainLooper()).post(() -> deliver(app, PushMessageReceiver.RECEIVE_MESSAGE, message));
    }

    public static void unregisterPush(Context context) {
        context.getSharedPreferences("mipush", 0).edit().remove("regId").apply();
    }

    /** The register id, or null before a successful register. */
    public static String getRegId(Context context) {
        return context.getSharedPreferences("mipush", 0).getString("regId", null);
    }

    /** The SDK posts the app's Mi notifications, so it clears them all. */
    public static void clearNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    private static void deliver(Context app, String action, java.io.Serializable message) {
        Intent intent = new Intent(action).setPackage(app.getPackageName())
                .putExtra(PushMessageReceiver.KEY_MESSAGE, message);
        List<ResolveInfo> found = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        for (ResolveInfo info : found) {
            try {
                PushMessageReceiver receiver = (PushMessageReceiver)
                        Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance();
                receiver.onReceive(app, intent);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
