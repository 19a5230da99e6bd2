/*
 * Routes method-channel calls by name to the NetworkInfo getters and replies with the resulting
 * string, or null when there is no Wi-Fi connection. Six names are mapped; "wifiSubmask" reaches
 * the subnet-mask getter. Every reply is sent synchronously within onMethodCall.
 */
package com.dalnolio.cloudvideo.networkinfo;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** Answers the network_info_plus methods WifiManager can answer; null without a Wi-Fi connection. */
class NetworkInfoMethodChannelHandler implements MethodChannel.MethodCallHandler {

    private final NetworkInfo networkInfo;

    NetworkInfoMethodChannelHandler(NetworkInfo networkInfo) {
        this.networkInfo = networkInfo;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "wifiName":
                result.success(networkInfo.getWifiName());
                break;
            case "wifiBSSID":
                result.success(networkInfo.getWifiBSSID());
                break;
            case "wifiIPAddress":
                result.success(networkInfo.getWifiIPAddress());
                break;
            case "wifiSubmask":
                result.success(networkInfo.getWifiSubnetMask());
                break;
            case "wifiBroadcast":
                result.success(networkInfo.getBroadcastIP());
                break;
            case "wifiGatewayAddress":
                result.success(networkInfo.getGatewayIPAddress());
                break;
            // Any other name answers notImplemented, which Flutter's Dart side raises as a
            // MissingPluginException.
            default:
                result.notImplemented();
        }
    }
}
