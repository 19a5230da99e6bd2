/*
 * Extends MainActivity to hand the AdManagerImpl singleton to the AdPlugin and to wrap the Flutter
 * view in a layout that also holds a splash ad container.
 */
package com.dalnolio.cloudvideo

import android.view.View
import android.widget.FrameLayout
import com.dalnolio.cloudvideo.ad.AdManagerImpl
import io.flutter.embedding.engine.FlutterEngine

class ChinaMainActivity : MainActivity() {

    var adManager: AdManagerImpl? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // Must run first: super creates and registers the AdPlugin that getAdPlugin returns below.
        super.configureFlutterEngine(flutterEngine)
        adManager = AdManagerImpl.instance

        getAdPlugin()?.setMainActivity(this)
        if(adManager != null){
            adManager!!.bindAdPlugin(getAdPlugin()!!)
        }

        getAdPlugin()?.setIAdManager(adManager!!)
    }

    override fun setContentView(view: View) {
        // The given Flutter view is not shown directly; main_layout is inflated and the view fills
        // its contentId container.
        setContentView(R.layout.main_layout)
        val container = findViewById<FrameLayout>(R.id.contentId)
        container.addView(view,FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT))

        // Runs after the layout is set, so adsFl can be found.
        adManager?.bindSplashView(findViewById(R.id.adsFl))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Calls setInitValue(false) on the manager when the activity is destroyed.
        adManager?.setInitValue(false)
    }

}
