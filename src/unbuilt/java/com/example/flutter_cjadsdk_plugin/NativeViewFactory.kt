/*
 * Builds native-ad platform views: create wraps a NativeContentView, pairs its view with a new
 * CJNativeExpress in a JSONObject under the two keys, and files that pair in componentNatives by
 * customViewId.
 */
package com.example.flutter_cjadsdk_plugin

import android.content.Context
import android.util.Log

import cj.mobile.CJNativeExpress

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

import org.json.JSONObject

class NativeViewFactory(private val messenger: BinaryMessenger)
    : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView
    {
        // Null args or a missing customViewId makes the String cast below throw.
        val params = args as Map<*, *>?
        var nativeId = params?.get("customViewId")  as String

        var contentView = NativeContentView(context,messenger, viewId, params)
        val view = contentView.getView()
        componentBanner = contentView.getView()
        var nativeObj : JSONObject = JSONObject()
        val ne = CJNativeExpress()
        nativeObj.put(NATIVE_FL_KEY, view)
        nativeObj.put(NATIVE_INSTANCE_KEY, ne)

        // JSONObject.put replaces an entry with the same id, so reusing an id drops the earlier
        // pair.
        componentNatives.put(nativeId,nativeObj)

        Log.e("ly_ad_viewId",nativeId)
        return contentView

    }
}
