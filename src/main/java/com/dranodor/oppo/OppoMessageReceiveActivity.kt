/*
 * Handles a tapped OPPO notification by reading title, description and payload from the intent's
 * data URI, each defaulting to an empty string. It then passes the message to the client's click
 * handling. Without a data URI it just opens the app, and it always finishes at the end of
 * onCreate.
 */
package com.dranodor.oppo

import android.app.Activity
import android.os.Bundle
import com.dranodor.core.DranoDorClient
import com.dranodor.core.DranoDorMessage

class OppoMessageReceiveActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val data = intent.data
        if (data != null) {
            val title = data.getQueryParameter("title") ?: ""
            val description = data.getQueryParameter("description") ?: ""
            val payload = data.getQueryParameter("payload") ?: ""

            val msg = DranoDorMessage(
                title,
                description,
                OppoPushProvider.PLATFORM,
                payload
            )

            DranoDorClient.instance.onNotificationMessageClicked(this, msg) {
                finish()
            }
        } else {
            DranoDorClient.instance.openApp(this)
        }
        finish()
    }
}
