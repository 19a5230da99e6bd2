// Stand-in for Firebase Cloud Messaging, a push service: its client gets tokens and messages only from
// Google's servers, which can't be reached here. Only the members this app calls.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Issues the app's token, made from its package and the platform; the first token issued on the
 * device also reaches the app's FirebaseMessagingService.onNewToken, as FCM does.
 */
public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        Application app = ActivityThread.currentApplication();
        String token = app.getPackageName() + ":FCM";
        SharedPreferences prefs = app.getSharedPreferences("firebase_messaging", 0);
        if (!token.equals(prefs.getString("token", null))) {
            prefs.edit().putString("token", token).apply();
            new Handler(Looper.getMainLooper()).post(() -> FirebaseMessagingService.deliverNewToken(app, token));
        }
        source.setResult(token);
        return source.getTask();
    }
}
