// Stand-in for Firebase Cloud Messaging, a push service: its client gets tokens and messages only from
// Google's servers, which can't be reached here. Only the members this app calls.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import java.util.List;

/**
 * The app's FCM service. FCM reaches the one the manifest declares for
 * com.google.firebase.MESSAGING_EVENT: deliverMessage and the token issue create it, as Android
 * creates a started service, and hand it the message or the new token.
 */
public class FirebaseMessagingService extends Service {
    public static final String ACTION = "com.google.firebase.MESSAGING_EVENT";

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    public void onDeletedMessages() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Hands an incoming message to the app's service; false when the manifest declares none. */
    public static boolean deliverMessage(Context context, RemoteMessage message) {
        FirebaseMessagingService service = create(context);
        if (service == null) {
            return false;
        }
        service.onMessageReceived(message);
        service.onDestroy();
        return true;
    }

    static void deliverNewToken(Context context, String token) {
        FirebaseMessagingService service = create(context);
        if (service != null) {
            service.onNewToken(token);
            service.onDestroy();
        }
    }

    private static FirebaseMessagingService create(Context context) {
        Context app = context.getApplicationContext();
        Intent intent = new Intent(ACTION).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(intent, 0);
        if (found.isEmpty()) {
            return null;
        }
        try {
            FirebaseMessagingService service = (FirebaseMessagingService)
                    Class.forName(found.get(0).serviceInfo.name).getDeclaredConstructor().newInstance();
            service.attachBaseContext(app);
            service.onCreate();
            return service;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
