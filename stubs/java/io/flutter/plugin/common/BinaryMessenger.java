// Stand-in for Flutter's Android embedding (io.flutter), the host that loads this app's plugins; not
// rebuilt. Only the members the project calls; calls pass between Dart's side and the plugins as objects,
// with no codec.
package io.flutter.plugin.common;

/** Carries channel traffic between the plugins and Dart's side (DartExecutor). */
public interface BinaryMessenger {
    /** Registers a channel's MethodCallHandler or StreamHandler; null removes it. */
    void setMessageHandler(String channel, Object handler);

    /** A method call from the app to Dart. */
    void send(String channel, MethodCall call);
}
