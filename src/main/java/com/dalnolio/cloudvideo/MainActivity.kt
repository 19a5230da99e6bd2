/*
 * Registers the app's native plugins on the Flutter engine, including an AdPlugin. It registers a
 * platform view factory for native express ads and installs a global RxJava error handler. The
 * AdPlugin is kept in a field for subclasses; getAdPlugin returns null until
 * configureFlutterEngine has run.
 */
package com.dalnolio.cloudvideo

import com.polidea.rxandroidble2.exceptions.BleException
import com.dalnolio.cloudvideo.ad.AdPlugin
import com.dalnolio.cloudvideo.ad.AdViewFactory
import com.dalnolio.cloudvideo.networkinfo.NetworkInfoPlusPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins

open class MainActivity : FlutterActivity() {
    private var adPlugin: AdPlugin? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(ApkInstallPlugin())
        flutterEngine.plugins.add(FlutterNativePlugin())
        flutterEngine.plugins.add(NetworkInfoPlusPlugin())

        // The same AdPlugin instance is registered as a plugin and passed to the view factory.
        adPlugin = AdPlugin()
        flutterEngine.plugins.add(adPlugin!!)

        // Dart code must request platform views with this exact type string.
        flutterEngine
            .platformViewsController
            .registry
            .registerViewFactory(
                "AdNativeExpressView",
                AdViewFactory(adPlugin!!, flutterEngine.dartExecutor.binaryMessenger)
            )

        setRxJavaBleErrorHandler()
    }

    fun getAdPlugin(): AdPlugin? {
        return adPlugin
    }

    fun setAdPlugin(adPlugin: AdPlugin?) {
        this.adPlugin = adPlugin
    }

    // Undeliverable BLE errors are ignored; every other error is rethrown.
    private fun setRxJavaBleErrorHandler() {
        // This replaces any earlier global RxJava error handler for the whole process.
        RxJavaPlugins.setErrorHandler { throwable: Throwable? ->
            if (throwable is UndeliverableException) {
                if (throwable.cause is BleException) {
                    return@setErrorHandler
                }
            }

            // Rethrowing keeps every other error, including undeliverable non-BLE ones, from being
            // silently swallowed.
            throw throwable as Throwable
        }
    }
}
