// Stand-in for Flutter's Android embedding (io.flutter), the host that loads this app's plugins; not
// rebuilt. Only the members the project calls; calls pass between Dart's side and the plugins as objects,
// with no codec.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * Makes the engine, lets configureFlutterEngine add the plugins and sets the Flutter view (a plain
 * view here: nothing is rendered) as the content; destroying the activity destroys the engine.
 */
public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
        setContentView(new View(this));
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    /** Registers the app's generated plugins, as Flutter's tool writes them. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                    .getMethod("registerWith", FlutterEngine.class)
                    .invoke(null, flutterEngine);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("GeneratedPluginRegistrant failed", e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        flutterEngine.destroy();
    }
}
