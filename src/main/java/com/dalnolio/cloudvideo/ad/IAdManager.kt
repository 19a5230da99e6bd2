/*
 * Defines the ad backend that the plugin and platform views drive: setup and flags, splash and
 * interstitial loads, and native and banner loads. Native and banner loads report through
 * AdLoadCallBack and return an IAdWrapper that the caller destroys when done.
 */
package com.dalnolio.cloudvideo.ad

import android.app.Activity
import android.content.Context
import android.widget.FrameLayout

interface IAdManager {
    fun initAd(context: Context, appId: String?)

    fun setInitValue(value: Boolean)

    fun loadSplashAd(context: Context, advertId: String?)

    fun loadNativeAd(context: Context, arguments: Any?,adLoadCallBack: AdLoadCallBack):IAdWrapper

    fun loadInterstitialAd(context: Activity, arguments: Any?)

    fun loadBannerAd(context: Context, id: String?,adLoadCallBack: AdLoadCallBack):IAdWrapper

    fun setAdType(type: Int)

    fun setAdEnableValue(value: Boolean)

    fun setPrivacyAccessValue(value: Boolean)

    fun bindSplashView(view: FrameLayout)
}
