/*
 * Turns a tapped notification into a client message: the data Uri's title, description and payload
 * query parameters (missing ones become empty strings) are tagged with the Huawei platform and
 * passed to the client's click handler. Without a Uri, the client opens the app instead.
 */
package com.dranodor.huawei

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import com.dranodor.core.DranoDorClient
import com.dranodor.core.DranoDorMessage

class HmsMessageReceiveActivity : Activity() {

    override fun  onCreate (savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val data: Uri? = this.intent.data
        if (data != null) {
            DranoDorClient.instance.onNotificationMessageClicked(this, DranoDorMessage(
                    data.getQueryParameter("title") ?: "",
                    data.getQueryParameter("description") ?: "",
                    HuaweiPushProvider.PLATFORM,
                    data.getQueryParameter("payload") ?: "",
                )) {
                // The activity is also finished unconditionally below, so it closes whether or not
                // this callback runs.
                this.finish()
            }
        } else {
            DranoDorClient.instance.openApp(this)
        }

        this.finish()
    }
}
