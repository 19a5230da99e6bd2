// Stand-in for the Honor push SDK (not served by any registry here); only the members this app calls.
package com.hihonor.push.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import java.util.List;

/**
 * The app's Honor push service, the one the manifest declares for
 * com.hihonor.push.action.MESSAGING_EVENT; it is created, as Android creates a started service,
 * for each new token and message.
 */
public class HonorMessageService extends Service {
    public static final String ACTION = "com.hihonor.push.action.MESSAGING_EVENT";

    public void onNewToken(String pushToken) {
    }

    public void onMessageReceived(HonorPushDataMsg msg) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Hands a message to the app's service; false when the manifest declares none. */
    public static boolean deliverMessage(Context context, HonorPushDataMsg msg) {
        HonorMessageService service = create(context);
        if (service == null) {
            return false;
        }
        service.onMessageReceived(msg);
        service.onDestroy();
        return true;
    }

    static void deliverNewToken(Context context, String token) {
        HonorMessageService service = create(context);
        if (service != null) {
            service.onNewToken(token);
            service.onDestroy();
        }
    }

    private static HonorMessageService create(Context context) {
        Context app = context.getApplicationContext();
        Intent intent = new Intent(ACTION).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(intent, 0);
        if (found.isEmpty()) {
            return null;
        }
        try {
            HonorMessageService service = (HonorMessageService)
                    Class.forName(found.get(0).serviceInfo.name).getDeclaredConstructor().newInstance();
            service.attachBaseContext(app);
            service.onCreate();
            return service;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
