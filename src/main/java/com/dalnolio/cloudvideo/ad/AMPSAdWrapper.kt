/*
 * Adapts an AMPSNativeAd to IAdWrapper, so that destroying the wrapper destroys the native ad.
 */
package com.dalnolio.cloudvideo.ad

import xyz.adscope.amps.ad.nativead.AMPSNativeAd

class AMPSAdWrapper(private val ampsNativeAd: AMPSNativeAd) : IAdWrapper {

    override fun onDestroy() {
        ampsNativeAd.destroy()
    }
}
