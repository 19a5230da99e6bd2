/*
 * Bridges Flutter and an IAdManager through the com.dalnolio/ad method channel. Incoming calls
 * store the ad enable, privacy and ad type values in shared preferences and forward them to the
 * manager given to setIAdManager. Init and splash or interstitial load requests are forwarded the
 * same way. Outgoing events (ad status, setup results and log lines) are posted to the main thread
 * and sent on the same channel. reportAd holds back status reports until a standby call has
 * arrived, checking once a second for about fifteen seconds.
 */
package com.dalnolio.cloudvideo.ad

import android.app.Activity
import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.os.Handler
import android.os.Looper

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.Timer
import java.util.TimerTask

class AdPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private var context: Context? = null

    private var channel: MethodChannel? = null

    private var iAdManager: IAdManager? = null

    private var activity: Activity? = null

    /**
     * Set true by the standby call; reportAd delivers a report at once only while this is true.
     */
    internal var standby = false

    /**
     * Holds the timer for a waiting report. A new waiting reportAd call cancels the previous
     * timer, so only the latest waiting report is sent.
     */
    var timer: Timer? = null

    fun getIAdManager(): IAdManager? {
        return iAdManager
    }

    /**
     * If context is still null because the plugin is not yet attached, ads stay disabled and the
     * type falls back to 2 whatever was stored.
     */
    fun setIAdManager(iAdManager: IAdManager) {
        this.iAdManager = iAdManager
        // 默认关闭广告
        iAdManager.setAdEnableValue(context?.getSharedPreferences(KEY_AD_FILE, MODE_PRIVATE)?.getBoolean(KEY_AD_ENABLE, false) ?: false)
        // 默认广告类型为2
        iAdManager.setAdType(context?.getSharedPreferences(KEY_AD_FILE, MODE_PRIVATE)?.getInt(KEY_AD_TYPE, 2) ?: 2)
    }

    fun getActivity(): Activity? {
        return activity
    }

    fun setMainActivity(activity: Activity) {
        this.activity = activity
    }

    /**
     * context is set only here, so setIAdManager and any call that needs context depend on this
     * running first.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        context = flutterPluginBinding.applicationContext
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, METHOD_CHANNEL_NAME)
        channel!!.setMethodCallHandler(this)
    }

    /**
     * Only the handler is cleared; channel stays set, so putAdStatus, putAdInit and flutterAdLog
     * still invoke on it.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
    }

    /**
     * The casts throw if the arguments are not a Boolean or an Int. getAdEnable replies with the
     * stored flag, the other calls with null, and an unknown method with notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "standby") {
            standby = true
            result.success(null)
        } else if (call.method == "setAdEnable") {
            val adEnable = call.arguments as Boolean
            context?.getSharedPreferences(KEY_AD_FILE, MODE_PRIVATE)?.edit()?.putBoolean(KEY_AD_ENABLE, adEnable)?.apply()
            iAdManager?.setAdEnableValue(adEnable)
            result.success(null)
        } else if (call.method == "setPrivacyStatus") {
            val privacyStatus = call.arguments as Boolean
            context?.getSharedPreferences(KEY_AD_FILE, MODE_PRIVATE)?.edit()?.putBoolean(KEY_PRIVACY_STATUS, privacyStatus)?.apply()
            iAdManager?.setPrivacyAccessValue(privacyStatus)
            result.success(null)
        } else if (call.method == "init") {
            var appIdValue: String? = null
            if (call.arguments is Map<*, *>) {
                // Non-map arguments or a missing key leave appId null; a value that is not a
                // String throws a ClassCastException.
                appIdValue = (call.arguments as Map<*, *>)["appId"] as String?
            }
            // context!! throws if the plugin has not been attached.
            iAdManager?.initAd(context!!, appIdValue)
            result.success(null)
        } else if (call.method == "loadAd") {
            var advertId: String? = null
            if (call.arguments is Map<*, *>) {
                advertId = (call.arguments as Map<*, *>)["advertId"] as String?
            }
            // The activity is preferred for the splash ad, with the application context used when
            // no activity has been set.
            iAdManager?.loadSplashAd(activity ?: context!!, advertId)
            result.success(null)
        } else if (call.method == "loadInterstitialAd") {
            // Without an activity the interstitial request is skipped but still answered with
            // success.
            activity?.let {
                iAdManager?.loadInterstitialAd(it, call.arguments)
            }
            result.success(null)
        } else if (call.method == "setAdType") {
            val type = call.arguments as Int
            context?.getSharedPreferences(KEY_AD_FILE, MODE_PRIVATE)?.edit()?.putInt(KEY_AD_TYPE, type)?.apply()
            iAdManager?.setAdType(type)
            result.success(null)
        } else if (call.method == "getAdEnable") {
            val adEnable = context?.getSharedPreferences(KEY_AD_FILE, MODE_PRIVATE)?.getBoolean(KEY_AD_ENABLE, false)
            result.success(adEnable)
        } else {
            result.notImplemented()
        }
    }

    /**
     * When standby is false, a timer ticks every second starting at once, and the report is sent
     * on the first tick where standby is true or count exceeds 15. If standby never arrives, the
     * 16th tick, about 15 s later, sends it anyway.
     */
    fun reportAd(spaceID: String, isZoomOutAd: Boolean, status: String, type: String, message: String? = null) {
        if (!standby) {
            timer?.cancel()
            flutterAdLog("BeiZisDemo", "应用未启动")
            // count is captured by the TimerTask and is changed only on the timer's thread.
            var count = 0
            timer = Timer()
            timer?.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    count++
                    if (this@AdPlugin.standby || count > 15) {
                        // Cancelling inside run stops further ticks, so the report is sent once.
                        timer?.cancel()
                        flutterAdLog("BeiZisDemo", "应用已启动,广告监听已注册")
                        putAdStatus(spaceID, isZoomOutAd, status, type, message)
                    }
                }
            }, 0, 1000L)
        } else {
            putAdStatus(spaceID, isZoomOutAd, status, type, message)
        }

    }

    /**
     * The map is built on the main thread, and a null message is left out of it rather than sent
     * as null.
     */
    fun putAdStatus(spaceID: String, isZoomOutAd: Boolean, status: String, type: String, message: String? = null) {
        Handler(Looper.getMainLooper()).post {
            val map = mutableMapOf<String, Any>()
            map["spaceID"] = spaceID
            map["isZoomOutAd"] = isZoomOutAd
            map["status"] = status
            map["type"] = type
            if (message != null) {
                map["message"] = message
            }
            channel?.invokeMethod("AdStatus", map)
        }
    }

    /**
     * Sends setupResult with spaceID and status as a map, posted to the main thread.
     */
    fun putAdInit(spaceID: String, status: Boolean) {
        Handler(Looper.getMainLooper()).post {
            channel?.invokeMethod("setupResult", mapOf("spaceID" to spaceID, "status" to status))
        }
    }

    /**
     * Sends the log line as one string; tag "AD---> " with text "x" arrives as "AD---> : x".
     */
    fun flutterAdLog(tag: String, flutterAdLog: String) {
        Handler(Looper.getMainLooper()).post {
            channel?.invokeMethod("flutterAdLog", "$tag: $flutterAdLog")
        }
    }

    /**
     * KEY_AD_FILE and KEY_PRIVACY_STATUS are public; the ad enable and ad type keys are private to
     * this class.
     */
    companion object {
        private const val METHOD_CHANNEL_NAME = "com.dalnolio/ad"
        const val KEY_AD_FILE = "com.dalnolio.cloudvideo_ad"
        private const val KEY_AD_ENABLE = "isAdEnable"
        private const val KEY_AD_TYPE = "ADType"
        const val KEY_PRIVACY_STATUS = "privacyStatus"
    }
}
