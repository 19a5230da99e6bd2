/*
 * Exposes the "com.brarinor/vflog" method channel and runs each incoming call on the main thread
 * against one VFLogReport. "create" builds that report and must come before "setLogger" or
 * "set_config", which act on it.
 */
package com.brarinor.vfmedia_plugin

import android.os.Handler
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class VFLogPlugin: FlutterPlugin, MethodCallHandler {
  private val channel: String = "com.brarinor/vflog"
  private lateinit var binding: FlutterPlugin.FlutterPluginBinding

  private lateinit var client: VFLogReport

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    val channel = MethodChannel(binding.binaryMessenger, this.channel)
    channel.setMethodCallHandler(this)
    this.binding = binding
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    // Posting to the main looper's Handler means the client's methods and the result replies all
    // run on the main thread, whatever thread delivered the call.
    Handler(binding.applicationContext.mainLooper).post(Runnable {
      if (call.method == "create") {
        // Each "create" builds a new VFLogReport, which registers its own event channel, and drops
        // the previous one.
        client = VFLogReport(binding.binaryMessenger, binding.applicationContext.mainLooper)
        client.createLogger()
        result.success(null)
      }else  if (call.method == "setLogger"){
          // Until "create" has run, client is uninitialised, so this throws instead of replying.
          client.setLogCallback()
          result.success(null)
      }else if (call.method == "set_config"){
        // The "args" argument is required; if it is absent, !! throws before setConfig runs.
        val args = call.argument<String>("args")!!
        client.setConfig(args)
        result.success(null)
      }
    })
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
  }
}
