/*
 * Activity launched from a tapped HONOR notification: when the intent carries a data URI, it
 * builds a non-passthrough DranoDorMessage from string extras and passes it to the client's click
 * handling. Otherwise it just opens the app, and either way it finishes.
 */
package com.dranodor.honor

import android.app.Activity
import android.os.Bundle
import com.dranodor.core.DranoDorClient
import com.dranodor.core.DranoDorMessage

class HonorMessageReceiveActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // HONOR点击通知栏回调
        if (intent.data != null) {
            // Only the data URI is checked, so absent extras become empty strings.
            val title = intent.getStringExtra("title") ?: ""
            val description = intent.getStringExtra("description") ?: ""
            val payload = intent.getStringExtra("payload") ?: ""
            val message = DranoDorMessage(
                title,
                description,
                HonorPushProvider.PLATFORM,
                payload,
                false
            )

            DranoDorClient.instance.onNotificationMessageClicked(this, message){
                finish();
            }
        } else {
            DranoDorClient.instance.openApp(this)
        }

        finish()
    }


}
