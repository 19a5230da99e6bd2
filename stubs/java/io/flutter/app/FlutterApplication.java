// Stand-in for Flutter's Android embedding (io.flutter), the host that loads this app's plugins; not
// rebuilt. Only the members the project calls; calls pass between Dart's side and the plugins as objects,
// with no codec.
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
}
