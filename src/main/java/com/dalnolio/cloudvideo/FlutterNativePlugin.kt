package com.dalnolio.cloudvideo

import io.flutter.embedding.engine.plugins.FlutterPlugin

/**
 * Attached by MainActivity; it has no channel or method of its own.
 */
class FlutterNativePlugin : FlutterPlugin {
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    }
}
