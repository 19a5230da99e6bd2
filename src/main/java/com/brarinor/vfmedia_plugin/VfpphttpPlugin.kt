/*
 * Connects a Flutter method channel to any number of native VFPPHttp clients, each named by an
 * integer handle that "create" returns. Calls are posted to the main looper and handled by method
 * name. Request, close and dispose look the handle up in the clients map and answer error code
 * "500" when it is unknown. Missing arguments give "400". "request" reads the handle from an
 * argument map, while "close" and "dispose" take it as the bare call argument. A handle stays
 * valid after close and is dropped only by dispose.
 */
package com.brarinor.vfmedia_plugin

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.util.TreeMap

class VfpphttpPlugin: FlutterPlugin, MethodCallHandler {
    private val CHANNEL = "com.brarinor/vfpphttp"
    /**
     * Maps each handle to its client, and every read and write happens inside blocks posted to the
     * main looper, so all of them run on that one thread.
     */
    private val clients = TreeMap<Int, com.fenvorix.VFPPHttp>()
    /**
     * This counter only goes up, so handles are never reused: the first create gets 1, an invalid
     * second create takes and drops 2, and the next valid one gets 3.
     */
    private var nextId = 1
    private lateinit var binding: FlutterPlugin.FlutterPluginBinding

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val channel = MethodChannel(binding.binaryMessenger, CHANNEL)
        channel.setMethodCallHandler(this)
        this.binding = binding
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}

    override fun onMethodCall(call: MethodCall, result: Result) {
        android.os.Handler(binding.applicationContext.mainLooper).post {
            if (call.method == "create") {
                val http = com.fenvorix.VFPPHttp()
                // The id is reserved and the client registered before the arguments are checked,
                // and dropped again when they are invalid.
                val id = nextId
                clients[id] = http
                nextId++
                val peer = call.argument<String>("peer")
                val target = call.argument<String>("target")
                val mqtt_host = call.argument<String>("mqtt_host")
                val mqtt_port = call.argument<Int>("mqtt_port") ?: 1883
                val mqtt_user = call.argument<String>("mqtt_user") ?: ""
                val mqtt_pass = call.argument<String>("mqtt_pass") ?: ""
                val mqtt_topic = call.argument<String>("mqtt_topic") ?: "p2p"
                val stun_host = call.argument<String>("stun_host") ?: ""
                val stun_port = call.argument<Int>("stun_port") ?: 3478
                val turn_host = call.argument<String>("turn_host") ?: ""
                val turn_port = call.argument<Int>("turn_port") ?: 3478
                val turn_user = call.argument<String>("turn_user") ?: ""
                val turn_pass = call.argument<String>("turn_pass") ?: ""
                val mqtt_id = call.argument<String>("mqtt_id") ?: ""
                val isTls = call.argument<Boolean>("is_tls") ?: false
                // peer, target and mqtt_host are required, and unlike the other connection fields
                // mqtt_host has no default to fall back on.
                if (peer != null && target != null && mqtt_host != null) {
                    http.create(peer, target, mqtt_host, mqtt_port, mqtt_user, mqtt_pass, mqtt_topic, stun_host, stun_port, turn_host, turn_port, turn_user, turn_pass, mqtt_id, isTls)
                    result.success(id)
                } else {
                    print("invalid arguments")
                    clients.remove(id)
                    result.error("400", "invalid arguments", null)
                }
            } else if (call.method == "request") {
                val id = call.argument<Int>("id")
                // The handle is checked before the client lookup, so a missing id gives "400" and
                // an unknown one gives "500".
                if (id == null) {
                    print("invalid id: $id")
                    result.error("400", "invalid client id: $id", null)
                    return@post
                }
                val http = clients[id]
                if (http == null) {
                    print("can't find client")
                    result.error("500", "can't find client", null)
                    return@post
                }
                val method = call.argument<String>("method")
                val url = call.argument<String>("url")
                val body = call.argument<String>("body") ?: ""
                // With no timeout argument, 10 is passed through to VFPPHttp.request unchanged.
                val timeout = call.argument<Int>("timeout") ?: 10
                if (url != null && method != null) {
                    // The map r goes back to Dart whether ok is true or false, so a failed request
                    // arrives as a normal reply the caller has to inspect, for example its error
                    // entry; only a bad handle or missing arguments become channel errors.
                    http.request(method, url, body, timeout) { ok, r ->
                        if (!ok) {
                            print("pphttp request failed, error: ${r["error"]}")
                        }
                        if (!r.isEmpty()) {
                            print("pphttp request success, body: ${r["body"]}")
                        } else {
                            print("pphttp request isEmpty")
                        }
                        result.success(r)
                    }
                } else {
                    print("invalid method or url")
                    result.error("400", "invalid method or url", null)
                }
            } else if (call.method == "close") {
                // Here the whole arguments object is the handle, so a map or null payload fails
                // the cast and throws instead of sending a reply.
                val id = call.arguments as Int
                val http = clients[id]
                if (http == null) {
                    print("can't find client")
                    result.error("500", "can't find client", null)
                    return@post
                }
                // The client stays registered after close, so later request or dispose calls with
                // the same handle still find it.
                http.close()
                result.success(null)
            } else if (call.method == "dispose") {
                val id = call.arguments as Int
                val http = clients[id]
                if (http == null) {
                    print("can't find client")
                    result.error("500", "can't find client", null)
                    return@post
                }
                http.dispose()
                // Once removed, the handle answers "500" on every later call.
                clients.remove(id)
                result.success(null)
            }
        }
    }
}
