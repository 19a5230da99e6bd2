package com.dalnolio.cloudvideo.ad

import xyz.adscope.amps.ad.nativead.AMPSNativeAd

/**
 * 包装 AMPS 原生广告实例
 * @数据来源：来自 AMPS SDK
 */
class AMPSNativeAdWrapper(
    private val ampsNativeAd: AMPSNativeAd
) : INativeAdWrapper {

    /**
     * The wrapped ad is private, so it can be released only through this call.
     */
    override fun onDestroy() {
        ampsNativeAd.destroy()
    }
}
