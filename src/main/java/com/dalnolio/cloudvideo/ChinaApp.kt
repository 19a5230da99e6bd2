package com.dalnolio.cloudvideo

/**
 * Adds no startup work of its own; everything comes from CalbeVanApp.onCreate.
 */
class ChinaApp: CalbeVanApp() {
    override fun onCreate() {
        super.onCreate()
    }
}
