/*
 * Bridges a push SDK to Dart over the "wd_push_plugin" method channel in both directions. Dart
 * calls arrive in onMethodCall and are forwarded to the DranoDorClient singleton. The register
 * call installs this same object as that client's push receiver, so its receiver overrides turn
 * later push events into channel calls. Those events and debug log lines go through
 * sendMessageToFlutter, which moves to the main thread, after toMap flattens SDK objects to maps.
 * onAttachedToEngine must run before any call, since it sets the channel and context that every
 * path uses.
 */
package com.calbevan.brarinor.push.wd_push_plugin

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dranodor.core.GetRegisterIdCallback
import com.dranodor.core.DranoDorClient
import com.dranodor.core.DranoDorLogger
import com.dranodor.core.DranoDorMessage
import com.dranodor.core.DranoDorPlatform
import com.dranodor.core.DranoDorReceiver

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.lang.reflect.Type

/**
 * This is both the Flutter plugin and the push receiver. The register call hands this instance to
 * DranoDorClient so push callbacks reach the channel.
 */
class DranoDorPlugin : DranoDorReceiver(), FlutterPlugin, MethodCallHandler {
    /**
     * Application context from the engine binding; reading it before onAttachedToEngine throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var context: Context
    private lateinit var channel: MethodChannel

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "wd_push_plugin")
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "getPlatformVersion" -> {
                result.success(Build.VERSION.RELEASE)
            }
            "register" -> {
                val arguments = call.arguments
                // A map argument yields its "defaultPlatform" value as text, so a missing key
                // becomes the string "null"; any other argument yields an empty string.
                val defaultPlatform = if(arguments is Map<*,*>){
                    arguments["defaultPlatform"].toString()
                }else{
                    ""
                }
                // The receiver is set before register, so this instance is already installed when
                // registration starts.
                DranoDorClient.instance.setPushReceiver(this)
                DranoDorClient.instance.register(context, defaultPlatform)
                result.success(null)
            }
            "unRegister" -> {
                DranoDorClient.instance.unRegister()
                result.success(null)
            }
            "setDebug" -> {
                // Null or false leaves the logger as it was; no branch removes a logger installed
                // earlier.
                if (call.arguments as Boolean? ?: false) {
                    DranoDorClient.instance.setLogger(object : DranoDorLogger{
                        override fun log(tag: String, content: String, throwable: Throwable) {
                            sendMessageToFlutter("onLoggerCallBack", tag+"\n"+content+"\n"+throwable.message)
                        }
                        override fun log(tag: String, content: String) {
                            sendMessageToFlutter("onLoggerCallBack", tag+"\n"+content)
                        }
                    })
                }
                result.success(null)
            }
            "setBadgeCount" -> {
                // A null argument means count 0; a value that is not an Int makes the cast throw.
                DranoDorClient.instance.setBadgeCount(context,call.arguments as Int? ?: 0)
                result.success(null)
            }
            "isSupport" -> {
                result.success(DranoDorClient.instance.isSupport(context))
            }
            "getRegId" -> {
                // The result is answered later from the callback, not before this method returns;
                // a null platform is sent as null.
                DranoDorClient.instance.getRegisterId(context,object : GetRegisterIdCallback(){
                    override fun callback(platformBean: DranoDorPlatform?) {
                        result.success(toMap(platformBean))
                    }
                })
            }
            "clearNotifications" -> {
                DranoDorClient.instance.clearNotifications(context)
                result.success(null)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the handler is cleared; channel and context stay set, so receiver callbacks still
        // post to this channel.
        channel.setMethodCallHandler(null)
    }

    override fun onNotificationMessageArrived(context: Context, message: DranoDorMessage) {
        sendMessageToFlutter("onNotificationMessageArrived", toMap(message))
    }

    override fun onNotificationMessageClicked(context: Context, message: DranoDorMessage) {
        sendMessageToFlutter("onNotificationMessageClicked", toMap(message))
    }

    override fun onRegisterSucceed(context: Context, platformBean: DranoDorPlatform) {
        sendMessageToFlutter("onRegisterSucceed", toMap(platformBean))
    }

    override fun openAppCallback(context: Context) {
        sendMessageToFlutter("openAppCallback",null)
    }

    /**
     * SDK callbacks may come off the main thread, and Flutter channels must be invoked on the
     * platform thread, so the call is posted to the main looper; no reply is awaited.
     */
    private fun sendMessageToFlutter(method: String,value: Any?){
        Handler(Looper.getMainLooper()).post {
            channel.invokeMethod(method, value)
        }
    }

    /**
     * Converts any object by serializing it to JSON with Gson and parsing it back as a
     * string-keyed map, so nested objects become nested maps and numbers come back as Double, e.g.
     * a field of 3 arrives as 3.0; Gson drops null fields, and a null input returns null.
     */
    fun toMap(value: Any?): Map<String,Any?>? {
        if (value == null) {
            return null
        }
        val gson = Gson()
        val type: Type = object : TypeToken<Map<String, Any?>>() {}.type
        val json = gson.toJson(value)
        return gson.fromJson<Map<String,Any?>>(json, type)
    }
}
