/*
 * Starts Android's package installer for an APK that Dart names by path. onAttachedToEngine keeps
 * the application context and registers this handler on the "com.dalnolio/apk_install" channel,
 * and onDetachedFromEngine clears both. In between, "installApk" turns the path into a content URI
 * from the app's FileProvider and opens it with an ACTION_VIEW intent. The reply is true once the
 * activity has started, FILE_NOT_FOUND for a missing path and INSTALL_FAILED when building the URI
 * or starting the activity throws.
 */
package com.dalnolio.cloudvideo

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

/**
 * Dart calls "installApk" with {"path": the downloaded APK}; the system's package installer is started
 * for it through the FileProvider declared in the manifest (authority "<package>.fileprovider").
 */
class ApkInstallPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private var channel: MethodChannel? = null
    private var context: Context? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The application context, not an activity, is what startActivity is later called on.
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "com.dalnolio/apk_install")
        channel!!.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Unregistering first means the engine no longer routes calls to this instance once
        // context is null.
        channel?.setMethodCallHandler(null)
        channel = null
        context = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method != "installApk") {
            result.notImplemented()
            return
        }
        val path = call.argument<String>("path")
        val file = if (path == null) null else File(path)
        // A missing argument, a directory and a path that does not exist all end here; with no
        // argument the message reads "No APK at null".
        if (file == null || !file.isFile) {
            result.error("FILE_NOT_FOUND", "No APK at $path", null)
            return
        }
        // This relies on calls arriving only while attached.
        val ctx = context!!
        try {
            // The authority must match the provider that the manifest declares under the package
            // name.
            val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", file)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI, and NEW_TASK is required to
            // start an activity from a non-activity context.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent)
            // true means the installer screen was started, not that the install finished.
            result.success(true)
        } catch (e: Exception) {
            // A file outside the provider's paths, or no installer to start.
            result.error("INSTALL_FAILED", e.message, null)
        }
    }
}
