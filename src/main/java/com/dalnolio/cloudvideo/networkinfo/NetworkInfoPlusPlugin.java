/*
 * Exposes WiFi network information to Flutter over a method channel for one engine attachment.
 * Attaching builds the chain from channel to handler to NetworkInfo to the system WifiManager, and
 * detaching unhooks the handler and drops the channel.
 */
package com.dalnolio.cloudvideo.networkinfo;

import android.content.Context;
import android.net.wifi.WifiManager;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

public class NetworkInfoPlusPlugin implements FlutterPlugin {

    private MethodChannel methodChannel;

    public NetworkInfoPlusPlugin() {
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        setupChannels(flutterPluginBinding.getBinaryMessenger(), flutterPluginBinding.getApplicationContext());
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        teardownChannels();
    }

    /**
     * The WifiManager is taken from the application context so the service is not bound to a
     * shorter-lived context; the channel name has to match the one the Dart side calls.
     */
    private void setupChannels(BinaryMessenger messenger, Context context) {

        methodChannel = new MethodChannel(messenger, "com.brarinor.cloudvideo/network_info");
        WifiManager wifiManager =
                (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        NetworkInfo networkInfo = new NetworkInfo(wifiManager);
        NetworkInfoMethodChannelHandler methodChannelHandler =
                new NetworkInfoMethodChannelHandler(networkInfo);
        methodChannel.setMethodCallHandler(methodChannelHandler);
    }

    /**
     * Dereferences methodChannel, so it needs an earlier setupChannels call; clearing the handler
     * first stops incoming calls from reaching this engine's handler after detach.
     */
    private void teardownChannels() {

        methodChannel.setMethodCallHandler(null);
        methodChannel = null;
    }


}
