/*
 * Handles a notification click. It reads the title, description and payload extras, turning
 * missing ones into empty strings, and passes them to DranoDorClient as a "VIVO" message. When
 * there are no extras at all, it asks the client to open the app.
 */
package com.dranodor.vivo

import android.app.Activity
import android.os.Bundle
import com.dranodor.core.DranoDorClient
import com.dranodor.core.DranoDorMessage

/**
 * VIVO 通知栏消息点击接收Activity
 */
class VivoMessageReceiveActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (intent.extras != null) {
            val title = intent.getStringExtra("title") ?: ""
            val description = intent.getStringExtra("description") ?: ""
            val payload = intent.getStringExtra("payload") ?: ""

            // 构建消息对象
            val message = DranoDorMessage(
                title = title,
                description = description,
                platform = "VIVO",
                payload = payload
            )

            // 触发消息点击回调
            DranoDorClient.instance.onNotificationMessageClicked(this, message) {
                finish()
            }
        } else {
            // 默认打开应用
            DranoDorClient.instance.openApp(this)
        }

        // Runs unconditionally after either branch, so the activity finishes even if the click
        // callback has not yet called finish().
        finish()
    }
}
