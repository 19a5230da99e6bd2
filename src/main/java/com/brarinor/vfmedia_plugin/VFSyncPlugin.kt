/*
 * Connects a Flutter method channel to one native VFSync client. Each incoming call is posted to
 * the main looper and then handled by its method name. The client lives in one lateinit field, so
 * "create" must run before sync, download, remove, close or dispose, and every later "create" puts
 * a new VFSync in that field. Missing arguments take defaults before they are passed on. Sync,
 * download and remove reply through the client's callback, not straight away.
 */
package com.brarinor.vfmedia_plugin

import com.fenvorix.VFSync
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class VFSyncPlugin: FlutterPlugin, MethodCallHandler {
    private val CHANNEL = "com.brarinor/vfsync"
    private lateinit var client: VFSync
    /**
     * Set in onAttachedToEngine and used only to reach the application context's main looper when
     * a call arrives.
     */
    private lateinit var binding: FlutterPlugin.FlutterPluginBinding

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val channel = MethodChannel(binding.binaryMessenger, CHANNEL)
        channel.setMethodCallHandler(this)
        this.binding = binding
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}

    override fun onMethodCall(call: MethodCall, result: Result) {
        // The whole dispatch runs later on the main thread, so the reply is sent from inside this
        // posted block and not when onMethodCall returns.
        android.os.Handler(binding.applicationContext.mainLooper).post {
            if (call.method == "create") {
                client = VFSync()
                val peer = call.argument<String>("peer")
                val mqtt_host = call.argument<String>("mqtt_host") ?: ""
                val mqtt_port = call.argument<Int>("mqtt_port") ?: 1883
                val mqtt_user = call.argument<String>("mqtt_user") ?: ""
                val mqtt_pass = call.argument<String>("mqtt_pass") ?: ""
                val mqtt_topic = call.argument<String>("mqtt_topic") ?: "ppsync"
                val stun_host = call.argument<String>("stun_host") ?: ""
                val stun_port = call.argument<Int>("stun_port") ?: 3478
                // TURN falls back to the STUN endpoint: if only stun_host "s" and stun_port 5349
                // are supplied, TURN also uses "s" and 5349, and if neither is given both get an
                // empty host and port 3478.
                val turn_host = call.argument<String>("turn_host") ?: stun_host
                val turn_port = call.argument<Int>("turn_port") ?: stun_port
                val turn_user = call.argument<String>("turn_user") ?: ""
                val turn_pass = call.argument<String>("turn_pass") ?: ""
                // Without a peer id the new client is never set up, yet the reply below is still
                // null, exactly as on success.
                if (peer != null) {
                    client.create(peer, mqtt_host, mqtt_port, mqtt_user, mqtt_pass, mqtt_topic, stun_host, stun_port, turn_host, turn_port, turn_user, turn_pass)
                } else {
                    print("peer id is null")
                }
                result.success(null)
            } 
            else if (call.method == "sync") {
                val url = call.argument<String>("url")
                val album = call.argument<String>("album")
                val path = call.argument<String>("path")
                if (url != null && album != null && path != null) {
                    // The reply waits for VFSync's callback, so the Dart future stays pending
                    // until ok arrives, while missing arguments answer false at once.
                    client.sync(url, album, path) { ok ->
                        result.success(ok)
                    }
                } else {
                    print("invalid url or album or path")
                    result.success(false)
                }
            }
            else if (call.method == "download") {
                val url = call.argument<String>("url")
                val path = call.argument<String>("path")
                if (url != null && path != null) {
                    client.download(url, path) { ok ->
                        result.success(ok)
                    }
                } else {
                    print("invalid url or path")
                    result.success(false)
                }
            }
            else if (call.method == "remove") {
                val url = call.argument<String>("url")
                if (url != null) {
                    client.remove(url) { ok ->
                        result.success(ok)
                    }
                } else {
                    print("invalid url")
                    result.success(false)
                }
            }
            else if (call.method == "close") {
                // Close and dispose act on whichever client the most recent "create" stored and
                // leave that object in the field.
                client.close()
                result.success(null)
            }
            else if (call.method == "dispose") {
                client.dispose()
                result.success(null)
            }
        }
    }
}
