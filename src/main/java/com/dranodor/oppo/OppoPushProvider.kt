/*
 * Implements the OPPO platform on top of HeytapPushManager. register initialises the SDK with the
 * client's debug flag and registers with the key and secret from getMetaData. It then resumes
 * push. If the SDK already returns a registration ID at that point, the ID is reported straight to
 * the handler's push receiver. unRegister only pauses push.
 */
package com.dranodor.oppo

import android.content.Context
import android.os.Build
import com.heytap.msp.push.HeytapPushManager
import com.dranodor.core.BaseDranoDorProvider
import com.dranodor.core.RegisterType
import com.dranodor.core.DranoDorClient
import com.dranodor.core.DranoDorPlatform
import java.util.Locale

class OppoPushProvider : BaseDranoDorProvider() {
    companion object {
        const val PLATFORM = "OPPO"
        var TAG = "DranoDor-OPPO"
    }

    override fun register(context: Context, type: RegisterType) {
        val appSecret = getMetaData(context, "OPPO_APP_SECRET")
        val appKey = getMetaData(context, "OPPO_APP_KEY")
        HeytapPushManager.init(context, DranoDorClient.debug)
        HeytapPushManager.register(
            context,
            appKey,
            appSecret,
            MyCallBackResultService(context.applicationContext)
        )
        HeytapPushManager.resumePush()
        // Read straight after register: a non-null ID is reported immediately as an OPPO
        // DranoDorPlatform, while a null ID produces no callback here.
        val regId = HeytapPushManager.getRegisterID()
        if (regId != null) {
            DranoDorClient.instance.getHandler().pushReceiver
                ?.onRegisterSucceed(context, DranoDorPlatform(PLATFORM, regId))
        }
    }

    override fun unRegister(context: Context) {
        HeytapPushManager.pausePush()
    }

    override fun getRegisterId(context: Context, callback: (String?) -> Unit) {
        callback(HeytapPushManager.getRegisterID())
    }

    override fun isSupport(context: Context): Boolean {
        // Matching is done after lowercasing. For example, manufacturer "OnePlus" becomes
        // "oneplus" and qualifies, as does brand "realme". Any other device returns false without
        // touching the SDK.
        val brand = Build.BRAND.lowercase(Locale.getDefault())
        val manufacturer = Build.MANUFACTURER.lowercase(Locale.getDefault())
        val isOppoDevice =
            manufacturer == "oneplus" || manufacturer == "oppo" || brand == "oppo" || brand == "realme"
        if (isOppoDevice) {
            // The SDK is initialised with debug set to true before isSupportPush is asked,
            // regardless of DranoDorClient.debug.
            HeytapPushManager.init(context, true)
            return HeytapPushManager.isSupportPush(context)
        }
        return false
    }

    override fun clearNotifications(context: Context) {
        HeytapPushManager.clearNotifications()
    }

    override fun getPlatformName(): String {
        return PLATFORM
    }

    override fun setBadgeCount(context: Context, count: Int) {
        // OPPO 没有徽标相关
    }

}
