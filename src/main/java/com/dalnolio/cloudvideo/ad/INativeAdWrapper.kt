package com.dalnolio.cloudvideo.ad

/**
 * 一个封装的接口，用来持有具体的广告原生实例
 */
interface INativeAdWrapper {
    /**
     * 释放所持有的广告资源
     */
    fun onDestroy()
}
