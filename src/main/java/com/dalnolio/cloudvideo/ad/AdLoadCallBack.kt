/*
 * Lists the events an ad load reports: show, click, close, render failure with a code and message,
 * and render success with the view and its size.
 */
package com.dalnolio.cloudvideo.ad

import android.view.View

interface AdLoadCallBack {
    /**
     * 广告展示回调
     */
    fun onAdShow()

    /**广告被点击回调*/
    fun onAdClicked()

    /**
     * 广告被关闭回调
     */
    fun onAdClosed()

    /**
     * 广告渲染失败回调
     */
    fun onRenderFail(code: String?, message: String?)

    /**
     * 渲染成功后回调（此处回调中返回渲染的view以及宽高）
     */
    fun onRenderSuccess(view: View, width: Float, height: Float)
}
