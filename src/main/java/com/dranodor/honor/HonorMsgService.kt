/*
 * HONOR push service that forwards new tokens as registration success and wraps each data message
 * in a DranoDorMessage with an empty title and description. Incoming messages go straight to the
 * receiver's click callback, and no local notification is posted here.
 */
package com.dranodor.honor

import com.hihonor.push.sdk.HonorMessageService
import com.hihonor.push.sdk.HonorPushDataMsg
import com.dranodor.core.DranoDorClient
import com.dranodor.core.DranoDorMessage
import com.dranodor.core.DranoDorPlatform

class HonorMsgService : HonorMessageService() {

    private val handler = DranoDorClient.instance.getHandler()

    override fun onNewToken(pushToken: String) {
        super.onNewToken(pushToken)
        // HONOR的token
        DranoDorClient.instance.getHandler().pushReceiver?.onRegisterSucceed(this, DranoDorPlatform(
            HonorPushProvider.PLATFORM,
            pushToken
        ) )
    }

    override fun onMessageReceived(msg: HonorPushDataMsg) {
        super.onMessageReceived(msg)

        // Type 0 counts as passthrough; any other type value does not.
        val passThrough =  msg.type == 0
        // A data message has no title or description; its content is the payload.
        val message = DranoDorMessage(
            "",
            "",
            HonorPushProvider.PLATFORM,
            msg.data ?: "",
            passThrough
        )
        handler.pushReceiver?.onNotificationMessageClicked(this, message  )
    }
}
