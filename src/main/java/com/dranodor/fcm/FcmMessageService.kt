/*
 * Firebase messaging service that turns each incoming FCM message into a DranoDorMessage, reports
 * its arrival to the receiver, and then asks the client to post a local notification whose tap
 * opens FcmMessageReceiveActivity. Title and body come from the notification part first and fall
 * back to the data keys "title" and "description". A message without a notification part counts as
 * passthrough. New tokens are forwarded as registration success.
 */
package com.dranodor.fcm

import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.dranodor.core.DranoDorClient
import com.dranodor.core.DranoDorMessage
import com.dranodor.core.DranoDorPlatform

class FcmMessageService : FirebaseMessagingService() {
    private val handler = DranoDorClient.instance.getHandler()

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        val title = message.notification?.title ?: message.data["title"] ?: ""
        val description =
            message.notification?.body ?: message.data["description"] ?: ""
        val payload = message.data["payload"] ?: ""
        // For example, a data-only message has a null notification, so passThrough is true.
        val passThrough = message.notification == null

        val pushMessage = DranoDorMessage(
            title,
            description,
            FCMPushProvider.PLATFORM,
            payload,
            passThrough
        )
        handler.pushReceiver?.onNotificationMessageArrived(this, pushMessage)

        // 收到新的消息, 创建本地通知
        sendNotification(message)
    }

    /**
     * Firebase calls this whenever a token is issued or refreshed.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // FCM的token
        DranoDorClient.instance.getHandler().pushReceiver?.onRegisterSucceed(
            this,
            DranoDorPlatform(FCMPushProvider.PLATFORM, token)
        )
    }

    override fun onDeletedMessages() {
        super.onDeletedMessages()
    }

    /**
     * Rebuilds the same fields as onMessageReceived and adds the tap intent and an image URL; the
     * data key "imageUrl" takes priority over the notification's image.
     */
    private fun sendNotification(message: RemoteMessage) {
        val intent =
            Intent(
                this,
                FcmMessageReceiveActivity::class.java
            )

        val title = message.notification?.title ?: message.data["title"] ?: ""
        val description =
            message.notification?.body ?: message.data["description"] ?: ""
        val payload = message.data["payload"] ?: ""
        val passThrough = message.notification == null
        val imageUrl = message.data["imageUrl"] ?: message.notification?.imageUrl?.toString()

        val dranoDorMessage = DranoDorMessage(
            title,
            description,
            FCMPushProvider.PLATFORM,
            payload,
            passThrough,
            intent,
            imageUrl
        )

        DranoDorClient.instance.sendNotification(this, dranoDorMessage)
    }
}
