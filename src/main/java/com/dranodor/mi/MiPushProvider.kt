/*
 * Implements the MI platform of the DranoDor provider contract by delegating to MiPushClient.
 * register stores the requested type, reads the app ID and key through getMetaData, and routes the
 * SDK's log output into the handler's logger under TAG. It then starts registration, whose outcome
 * comes back through the SDK's receiver callbacks rather than from this call.
 */
package com.dranodor.mi

import android.content.Context
import com.dranodor.core.BaseDranoDorProvider
import com.dranodor.core.RegisterType
import com.dranodor.core.DranoDorClient
import com.dranodor.core.DranoDorHandler
import com.xiaomi.channel.commonutils.logger.LoggerInterface
import com.xiaomi.mipush.sdk.Logger
import com.xiaomi.mipush.sdk.MiPushClient

class MiPushProvider : BaseDranoDorProvider() {

    companion object {
        const val PLATFORM = "MI"
        var TAG = "DranoDor-MI"
        /**
         * Written by every register call and held in the companion, so it is shared by all
         * instances and stays null until the first registration.
         */
        var registerType: RegisterType? = null;
    }
    private val handler = DranoDorClient.instance.getHandler()

    fun getHandler(): DranoDorHandler {
        return handler
    }

    override fun register(
        context: Context,
        type: RegisterType,
    ) {
        registerType = type;
        val appId = getMetaData(context,"MI_APP_ID")
        val appKey = getMetaData(context,"MI_APP_KEY")
        // Installed before registerPush, so log lines the SDK writes during registration already
        // reach the handler's logger; they are dropped when that logger is null.
        Logger.setLogger(context, object : LoggerInterface {

            override fun setTag(tag: String) {
                // ignore
            }

            override fun log(content: String, throwable: Throwable) {
                handler.logger?.log(TAG, content, throwable)
            }

            override fun log(content: String) {
                handler.logger?.log(TAG, content)
            }
        })

        MiPushClient.registerPush(context.applicationContext, appId, appKey)
    }

    override fun unRegister(context: Context) {
        MiPushClient.unregisterPush(context.applicationContext)
    }

    /**
     * Answers at once with whatever ID the SDK currently holds, which can be null.
     */
    override fun getRegisterId(context: Context, callback: (String?) -> Unit) {
        callback(MiPushClient.getRegId(context))
    }

    override fun isSupport(context: Context): Boolean {
        return MiPushClient.shouldUseMIUIPush(context)
    }

    override fun clearNotifications(context: Context) {
        MiPushClient.clearNotification(context)
    }

    override fun getPlatformName(): String {
        return PLATFORM
    }

    override fun setBadgeCount(context: Context, count: Int) {
        // MI 没有徽标相关
    }


}
