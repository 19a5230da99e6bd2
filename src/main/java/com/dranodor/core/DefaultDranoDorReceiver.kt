package com.dranodor.core

import android.content.Context

/**
 * The receiver every channel reports to. It records the registered platform, logs each callback
 * and hands it on to the caller's receiver (handler.callPushReceiver).
 */
class DefaultDranoDorReceiver(
    private val handler: DranoDorHandler,
    private val logger: DranoDorLogger
) : DranoDorReceiver() {
    private val TAG = "Receiver"

    companion object {
        /**
         * The platform of the last successful register; null until then and after unRegister.
         */
        var notificationPlatform: DranoDorPlatform? = null
    }

    override fun onNotificationMessageClicked(context: Context, message: DranoDorMessage) {
        logger.log(TAG, "onNotificationMessageClicked $message")
        handler.callPushReceiver?.onNotificationMessageClicked(context, message)
    }

    override fun onNotificationMessageArrived(context: Context, message: DranoDorMessage) {
        logger.log(TAG, "onNotificationMessageArrived $message")
        handler.callPushReceiver?.onNotificationMessageArrived(context, message)
    }

    override fun onRegisterSucceed(context: Context, platform: DranoDorPlatform) {
        notificationPlatform = platform
        logger.log(TAG, "onRegisterSucceed $platform")
        handler.callPushReceiver?.onRegisterSucceed(context, platform)
    }

    override fun openAppCallback(context: Context) {
        logger.log(TAG, "openAppCallback")
        handler.callPushReceiver?.openAppCallback(context)
    }
}
