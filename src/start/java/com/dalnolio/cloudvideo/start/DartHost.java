/*
 * Runs the app under Robolectric and plays Dart's part from a script file, printing everything
 * that comes back. main puts the script path into a system property and runs the single JUnit
 * test, then exits with 0 or 1. run launches the manifest's launcher activity and hooks the
 * engine's Dart side, so calls sent toward Dart are printed. It then reads the script line by
 * line, plays each line, drains the main looper and names any activities that were started. Script
 * lines make method calls, listen to streams, create or dispose platform views, deliver FCM
 * messages, tap the newest notification or wait.
 */
package com.dalnolio.cloudvideo.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: runs the app in Robolectric, its Android host (ChinaApp and the manifest's launcher
 * activity), and plays Dart's part from a file of lines, printing what comes back. Not a test: it
 * asserts nothing. Usage: DartHost FILE
 */
@RunWith(RobolectricTestRunner.class)
public class DartHost {
    /**
     * The key of the system property that carries the script path from main into the test instance
     * that JUnit builds.
     */
    private static final String SCRIPT = "cloudvideo.script";
    /** As Dart awaits a call, the next line waits for its reply: a second at the most. */
    private static final long REPLY_WAIT_MS = 1000;

    public static void main(String[] args) {
        // The script path is required; running without an argument throws before JUnit starts.
        System.setProperty(SCRIPT, args[0]);
        Result result = new JUnitCore().run(DartHost.class);
        result.getFailures().forEach(failure -> System.out.println("failed: " + failure.getTrace()));
        // The exit code is 0 only when run returns normally; a failing script line is printed
        // inside run and does not fail it, but an unreadable script file does.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Set in run after launch and used by play and its helpers, which are only reached after that.
     */
    private FlutterEngine engine;
    private Activity activity;

    @Test
    public void run() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // Where Android's installer would have put the app's native libraries.
        app.getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path");
        // Resolves the activity that the manifest marks as launcher, and launch loads its class by
        // name.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> controller = launch(launch);
        activity = controller.get();
        // The cast requires the launcher activity to be a FlutterActivity; any other kind fails
        // the run.
        engine = ((FlutterActivity) activity).getFlutterEngine();
        // Each call that native code sends toward Dart is printed as "dart CHANNEL METHOD ARGS".
        engine.getDartExecutor().setDartSide((channel, call) ->
                System.out.println("dart " + channel + " " + call.method + " " + show(call.arguments)));
        System.out.println("started " + app.getClass().getSimpleName() + " " + activity.getClass().getSimpleName());
        try (BufferedReader reader = new BufferedReader(new FileReader(System.getProperty(SCRIPT)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Blank lines and lines starting with '#' are skipped, so scripts can hold
                // comments.
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                try {
                    // As Dart's path_provider would answer: the app's files folder.
                    play(line.replace("{files}", app.getFilesDir().getPath()));
                    // Runs the tasks that the line posted to the main thread, so that printOpened
                    // sees the activities they started.
                    shadowOf(Looper.getMainLooper()).idle();
                    printOpened();
                } catch (RuntimeException | JSONException e) {
                    System.out.println("exception " + e);
                }
            }
        }
        // Only the launcher's controller is driven to destroy; activities opened later by tap are
        // not.
        controller.pause().stop().destroy();
        System.out.println("destroyed " + activity.getClass().getSimpleName());
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> launch(Intent intent) {
        try {
            Class<? extends Activity> type =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void play(String line) throws JSONException {
        // At most four parts, so JSON containing spaces stays whole: "call a/b m {\"x\": 1}" gives
        // call, a/b, m and {"x": 1}. A line that is too short throws ArrayIndexOutOfBounds, which
        // run prints.
        String[] words = line.split("\\s+", 4);
        switch (words[0]) {
            case "call": {
                String channel = words[1];
                String method = words[2];
                Object arguments = words.length > 3 ? parse(words[3]) : null;
                // Any of the three callbacks sets this, and waitFor polls it.
                AtomicBoolean replied = new AtomicBoolean();
                boolean handled = engine.getDartExecutor().invokeFromDart(channel, new MethodCall(method, arguments),
                        new MethodChannel.Result() {
                            @Override
                            public void success(Object result) {
                                replied.set(true);
                                System.out.println("reply " + channel + " " + method + " " + show(result));
                            }

                            @Override
                            public void error(String code, String message, Object details) {
                                replied.set(true);
                                System.out.println("reply " + channel + " " + method + " error " + code + " " + message);
                            }

                            @Override
                            public void notImplemented() {
                                replied.set(true);
                                System.out.println("reply " + channel + " " + method + " not implemented");
                            }
                        });
                // With no handler nothing ever replies, so the waitFor below runs out the whole
                // second.
                if (!handled) {
                    System.out.println("error: no handler on " + channel);
                }
                waitFor(REPLY_WAIT_MS, replied::get);
                break;
            }
            case "listen": {
                String channel = words[1];
                // The sink stays attached, so events that arrive during later lines are printed as
                // well.
                boolean handled = engine.getDartExecutor().listenFromDart(channel, null,
                        event -> System.out.println("event " + channel + " " + show(event)));
                if (!handled) {
                    System.out.println("error: no stream handler on " + channel);
                }
                break;
            }
            case "view": {
                int id = Integer.parseInt(words[2]);
                Object params = words.length > 3 ? parse(words[3]) : null;
                // Line form: view TYPE ID [JSON params]; a null view means no factory is
                // registered for TYPE.
                if (engine.getPlatformViewsController().createView(activity, words[1], id, params) == null) {
                    System.out.println("error: no view factory for " + words[1]);
                }
                break;
            }
            case "dispose":
                engine.getPlatformViewsController().disposeView(Integer.parseInt(words[1]));
                break;
            case "push":
                // Uses the rest of the line rather than words, so the whole JSON object stays
                // intact; JSON that is not an object throws ClassCastException, which run prints.
                push((Map<String, Object>) parse(line.substring(4).trim()));
                break;
            case "tap":
                tapNewestNotification();
                break;
            case "wait":
                // The condition is never true, so this waits the full N milliseconds in 10 ms
                // steps.
                waitFor(Long.parseLong(words[1]), () -> false);
                break;
            default:
                System.out.println("error: unknown line");
        }
    }

    /** Hands a message to the FCM stand-in, which gives it to the app's FirebaseMessagingService. */
    @SuppressWarnings("unchecked")
    private void push(Map<String, Object> message) {
        // Every data value is turned into text: {"n":1} gives "1", and a nested object gives the
        // map's toString.
        Map<String, String> data = new HashMap<>();
        Map<String, Object> given = (Map<String, Object>) message.get("data");
        if (given != null) {
            given.forEach((key, value) -> data.put(key, String.valueOf(value)));
        }
        // title, body and imageUrl must be strings or be absent; other types throw
        // ClassCastException.
        RemoteMessage remote = new RemoteMessage((String) message.get("title"), (String) message.get("body"),
                (String) message.get("imageUrl"), data);
        if (!FirebaseMessagingService.deliverMessage(activity, remote)) {
            System.out.println("error: no FCM service in the manifest");
        }
    }

    /** Fires the newest posted notification's content intent and starts what it opens. */
    private void tapNewestNotification() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification newest = null;
        // Keeps the latest post time; because of >=, the later entry in the array wins a tie.
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            if (newest == null || posted.getPostTime() >= newest.getPostTime()) {
                newest = posted;
            }
        }
        if (newest == null) {
            System.out.println("error: no notification");
            return;
        }
        try {
            // A notification without a content intent throws NullPointerException here; run prints
            // it.
            newest.getNotification().contentIntent.send();
        } catch (android.app.PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
        // Takes the first started activity off Robolectric's queue and launches it, so its
        // onCreate actually runs.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started != null) {
            System.out.println("opened " + started.getComponent().getShortClassName());
            launch(started);
            // What that activity opens in turn (the app, when it is not alive) is only named.
            printOpened();
        }
    }

    /** Names each activity the app has started and that is not yet named. */
    private static void printOpened() {
        // Each intent is taken off the queue, so none is named twice. Intents without a component
        // are printed by action, data and type; the installer intent from ApkInstallPlugin, for
        // example, shows ACTION_VIEW, its content URI and the package-archive type.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            System.out.println("opened " + (next.getComponent() != null ? next.getComponent().getShortClassName()
                    : next.getAction() + " " + next.getData() + " " + next.getType()));
        }
    }

    /**
     * Real time passes for the app's threads, and the main looper's clock with it, until done or
     * millis have passed.
     */
    private static void waitFor(long millis, BooleanSupplier done) {
        // Runs the tasks that are already due before any time passes.
        shadowOf(Looper.getMainLooper()).idle();
        // With 1000 ms there are at most 100 rounds, fewer if done turns true. Each round sleeps
        // 10 ms of real time for background threads and moves the looper clock 10 ms, so delayed
        // main-thread tasks come due.
        for (long waited = 0; waited < millis && !done.getAsBoolean(); waited += 10) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and gives up the wait early.
                Thread.currentThread().interrupt();
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /**
     * A JSON value as Dart's codec would hand it over: maps, lists, numbers, strings, null, and a
     * string written "base64:..." as bytes, as a Uint8List.
     */
    private static Object parse(String json) throws JSONException {
        // Only the first JSON value is read; anything after it on the line is ignored.
        return plain(new JSONTokener(json).nextValue());
    }

    private static Object plain(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            // A HashMap, so the order of the JSON keys is not kept.
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(object.get(key)));
            }
            return map;
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(plain(array.get(i)));
            }
            return list;
        } else if (value instanceof String && ((String) value).startsWith("base64:")) {
            return Base64.getDecoder().decode(((String) value).substring("base64:".length()));
        }
        // JSON null becomes Java null, which Dart receives as null.
        return value == JSONObject.NULL ? null : value;
    }

    private static String show(Object value) {
        // Byte arrays are shown by their length only, for example "<3 bytes>".
        return value instanceof byte[] ? "<" + ((byte[]) value).length + " bytes>" : String.valueOf(value);
    }
}
