/*
 * Hosts a native ad inside a Flutter platform view. A FrameLayout container is returned as the
 * view, and a per-view method channel waits for asyncNativeMethod. That call destroys any earlier
 * ad and asks the plugin's IAdManager to load a native ad from the creation arguments. Each
 * AdLoadCallBack event is then relayed back over the same channel. The rendered ad view is placed
 * in the container, which is cleared when the ad closes and when the view is disposed.
 */
package com.dalnolio.cloudvideo.ad

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

class AdPlatformView(context: Context, id: Int, args: Any?, private var adPlugin: AdPlugin?, messenger: BinaryMessenger) : PlatformView {

    private val context: Context = context
    private val container: FrameLayout = FrameLayout(context)
    private val methodChannel: MethodChannel
    /**
     * The currently loaded ad. It is replaced on each load, destroyed before the next load and
     * cleared in dispose.
     */
    private var ampsNativeAd: IAdWrapper? = null

    init {
        adPlugin?.flutterAdLog("AD---> ", "AdPlatform创建了")
        // Clipping keeps the ad view from drawing outside the container's bounds.
        container.clipChildren = true
        container.clipToPadding = true
        container.clipToOutline = true
        // The channel name carries the view id, so each platform view has its own channel; for
        // example, id 3 gives native_view_channel_3.
        methodChannel = MethodChannel(messenger, "native_view_channel_$id")
        methodChannel.setMethodCallHandler { call, result ->
            adPlugin?.flutterAdLog("AD---> ", "收到加载广告通知 ${call.method}")
            if (call.method == "asyncNativeMethod") {
                // The creation args are passed to the load, and call.arguments is not used.
                handleAsyncNativeMethod(args, result, id)//加载广告
            } else {
                result.notImplemented()
            }
        }
    }

    private fun handleAsyncNativeMethod(
        arguments: Any?,
        result: MethodChannel.Result,
        id: Int
    ) {
        //先销毁广告
        ampsNativeAd?.onDestroy()
        // If the plugin or its manager is null, the field becomes null, no callbacks fire, and the
        // call is still answered with success.
        ampsNativeAd = adPlugin?.getIAdManager()?.loadNativeAd(context, arguments, object : AdLoadCallBack {
            override fun onAdShow() {
                // invokeMethod on a MethodChannel must run on the main thread, so each event is
                // posted to the main looper.
                val handler = Handler(Looper.getMainLooper())
                handler.post {
                    methodChannel.invokeMethod("onAdShow", null)
                }
            }

            override fun onAdClicked() {
                val handler = Handler(Looper.getMainLooper())
                handler.post {
                    methodChannel.invokeMethod("onAdClicked", null)
                }
            }

            override fun onAdClosed() {
                val handler = Handler(Looper.getMainLooper())
                handler.post {
                    // The closed ad's view is removed before the channel is told about the close.
                    container.removeAllViews()
                    methodChannel.invokeMethod("onAdClosed", null)
                }
            }

            override fun onRenderFail(code: String?, message: String?) {
                val handler = Handler(Looper.getMainLooper())
                handler.post {
                    val map = mutableMapOf<String, String?>()
                    map["code"] = code
                    map["message"] = message
                    methodChannel.invokeMethod("onRenderFail", map)
                }
            }

            override fun onRenderSuccess(view: View, width: Float, height: Float) {
                // Removing the views first leaves only the newly rendered ad in the container.
                container.removeAllViews()
                // Width always fills the container. A height of 0 falls back to WRAP_CONTENT;
                // otherwise the height is truncated to pixels, so 250.7f gives 250.
                val layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, if (height == 0f) ViewGroup.LayoutParams.WRAP_CONTENT else height.toInt(),Gravity.TOP)
                container.addView(view,layoutParams)
                //延时300ms后通知渲染成功
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed({
                    methodChannel.invokeMethod("onRenderSuccess", null)
                }, 300)
            }
        })
        // Replies right away, before any ad event, so the caller learns only that loading started.
        result.success(null)
    }

    override fun getView(): View {
        return container
    }

    /**
     * Setting the field to null after destroying keeps a later dispose from destroying the same ad
     * twice. The channel stops answering, so a disposed view loads no more ads.
     */
    override fun dispose() {
        adPlugin?.flutterAdLog("AD---> ", "已回收")
        methodChannel.setMethodCallHandler(null)
        // 移除视图并销毁广告
        container.removeAllViews()
        ampsNativeAd?.onDestroy()
        ampsNativeAd = null
    }
}
