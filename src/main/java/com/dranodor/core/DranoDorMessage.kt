package com.dranodor.core

import android.content.Intent

/**
 * The text fields default to empty. intent and imageUrl are var, so they can be set after
 * construction.
 */
data class DranoDorMessage(
    val title: String="",                // 标题
    val description: String="",          // 描述
    val platform: String="",             // 推送平台
    val payload: String="",              // 透传消息数据
    val passThrough: Boolean=false,      // 是否为透传消息
    @Transient var intent: Intent? = null, // 点击处理的 Intent (not sent to Dart)
    var imageUrl: String? = null         // 图片推送专用 URL
)
