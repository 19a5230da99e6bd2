/*
 * Bridges the Mi push SDK's receiver callbacks to the DranoDor client. Each incoming MiPushMessage
 * is copied into a DranoDorMessage tagged with the MI platform. Clicks go to the client itself,
 * and other events go to the handler's push receiver. Of the registration results, only a
 * successful register command is reported.
 */
package com.dranodor.mi

import android.content.Context
import com.dranodor.core.DranoDorClient
import com.dranodor.core.DranoDorMessage
import com.dranodor.core.DranoDorPlatform
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver
import java.util.Arrays

class MiPushMessageReceiver : PushMessageReceiver() {

    /**
     * Captured once when the receiver is created, while pushReceiver and logger are read from it
     * on every callback; if either is null, the matching callback does nothing.
     */
    private val handler = DranoDorClient.instance.getHandler()

    override fun onReceivePassThroughMessage(context: Context, message: MiPushMessage) {
        val msg = DranoDorMessage(
            message.title,
            message.description,
            MiPushProvider.PLATFORM,
            message.content,
            true
        )
        handler.pushReceiver?.onNotificationMessageClicked(context, msg)
    }

    override fun onNotificationMessageClicked(context: Context, message: MiPushMessage) {
        DranoDorClient.instance.onNotificationMessageClicked(
            context,
            DranoDorMessage(
                message.title,
                message.description,
                MiPushProvider.PLATFORM,
                message.content
            )
        ) {}
    }

    override fun onNotificationMessageArrived(context: Context, message: MiPushMessage) {
        handler.pushReceiver?.onNotificationMessageArrived(
            context,
            DranoDorMessage(
                message.title,
                message.description,
                MiPushProvider.PLATFORM,
                message.content
            )
        )
    }

    override fun onCommandResult(context: Context, message: MiPushCommandMessage) {
    }

    override fun onReceiveRegisterResult(context: Context, message: MiPushCommandMessage) {
        val command = message.command
        val arguments = message.commandArguments
        // The registration ID is the first command argument, so a null or empty argument list
        // yields null, and that null is still reported when the command succeeded.
        val regId = if (arguments != null && arguments.size > 0) {
            arguments[0]
        } else {
            null
        }
        // Any other command, or a non-zero result code, is dropped without a callback.
        if ("register" == command && message.resultCode == 0L) {
            handler.pushReceiver?.onRegisterSucceed(context, DranoDorPlatform(MiPushProvider.PLATFORM, regId))
        }
    }

    override fun onRequirePermissions(context: Context, strings: Array<out String>) {
        super.onRequirePermissions(context, strings)
        handler.logger?.log("MI", "onRequirePermissions 缺少权限: ${Arrays.toString(strings)}")
    }
}
