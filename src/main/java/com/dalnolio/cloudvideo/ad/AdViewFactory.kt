/*
 * Creates a new AdPlatformView for each platform view Flutter requests, decoding the creation args
 * with StandardMessageCodec and passing along the shared plugin and messenger.
 */
package com.dalnolio.cloudvideo.ad

import android.content.Context

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class AdViewFactory(private var adPlugin: AdPlugin?, val messenger: BinaryMessenger) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    override fun create(context: Context, id: Int, args: Any?): PlatformView {
        return AdPlatformView(context, id, args, adPlugin, messenger)
    }
}
