package com.dranodor.core

import android.app.Application
import android.os.Looper
import com.dalnolio.cloudvideo.ChinaMainActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The plugin on the app's engine, as GeneratedPluginRegistrant adds it, with Dart's side recorded. */
abstract class PushTestBase {
    lateinit var app: Application
    lateinit var engine: FlutterEngine
    val toDart = mutableListOf<Pair<String, Any?>>()

    @Before
    fun attach() {
        // The client is a process-wide singleton: start each test unregistered.
        DefaultDranoDorReceiver.notificationPlatform = null
        DranoDorClient.instance.notificationPushProvider = null
        DranoDorClient.instance.pushHandler.callLogger = null
        DranoDorClient.instance.pushHandler.callPushReceiver = null
        app = RuntimeEnvironment.getApplication()
        // The app's engine, to which GeneratedPluginRegistrant adds DranoDorPlugin.
        engine = Robolectric.buildActivity(ChinaMainActivity::class.java).setup().get().flutterEngine
        engine.dartExecutor.setDartSide { channel, call ->
            if (channel == "wd_push_plugin") toDart.add(call.method to call.arguments)
        }
    }

    @After
    fun detach() {
        DranoDorClient.instance.timer?.cancel()
        engine.destroy()
    }

    /** Dart calls method; returns the result holder (null until answered). */
    fun dart(method: String, args: Any? = null): Array<Any?> {
        val answer = arrayOfNulls<Any?>(1)
        engine.dartExecutor.invokeFromDart("wd_push_plugin", MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) { answer[0] = result ?: "null" }
            override fun error(code: String, message: String?, details: Any?) { answer[0] = "error $code" }
            override fun notImplemented() { answer[0] = "notImplemented" }
        })
        idle()
        return answer
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until check holds; the channels answer from their own threads too. */
    fun waitFor(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            if (check()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out; Dart heard $toDart")
            Thread.sleep(10)
        }
    }

    fun heard(method: String) = toDart.filter { it.first == method }.map { it.second as Map<*, *>? }

    /** Registers with the default FCM channel, as Dart does at start. */
    fun registerFcm() {
        dart("register", mapOf("defaultPlatform" to "FCM"))
        waitFor { heard("onRegisterSucceed").isNotEmpty() }
    }
}
