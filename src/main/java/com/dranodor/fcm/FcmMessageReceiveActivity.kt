/*
 * Activity opened from an FCM notification tap: it rebuilds a non-passthrough DranoDorMessage from
 * the intent extras and hands it to the client's click handling, or opens the app when there are
 * no extras, then finishes itself.
 */
package com.dranodor.fcm

import android.app.Activity
import android.os.Bundle
import com.dranodor.core.DranoDorClient
import com.dranodor.core.DranoDorMessage

class FcmMessageReceiveActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = intent.extras;
        bundle?.let {
            // Missing keys become empty strings rather than null.
            val title = bundle.getString("title") ?: ""
            val description = bundle.getString("description") ?: ""
            val payload = bundle.getString("payload") ?: ""
            val message = DranoDorMessage(
                title,
                description,
                FCMPushProvider.PLATFORM,
                payload,
                false
            )

            DranoDorClient.instance.onNotificationMessageClicked(this, message) {
                finish();
            }
        } ?: run {
            DranoDorClient.instance.openApp(this)
        }

        finish();
    }
}
