/*
 * Implements INativeAdWrapper without holding an ad, so callers can call onDestroy without
 * checking whether an ad exists.
 */
package com.dalnolio.cloudvideo.ad

/**
 * 空的包装器，不持有任何广告实例
 */
class EmptyNativeAdWrapper : INativeAdWrapper {
    override fun onDestroy() {
        // 无实际资源需要释放
    }
}
