/*
 * Application base class for Flutter that adds no startup work; subclasses extend onCreate.
 */
package com.dalnolio.cloudvideo

import io.flutter.app.FlutterApplication

open class CalbeVanApp : FlutterApplication() {
    override fun onCreate() {
        super.onCreate()
        //do nothing now
    }
}
