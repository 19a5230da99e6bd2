/*
 * Huawei push provider built on the client's provider base. It reports itself supported only when
 * the manufacturer is huawei and Huawei Mobile Services return code 0. It fetches a push token on
 * a background thread and passes non-empty tokens to the client's push receiver. The token is kept
 * in the shared companion field regId. Badge counts are set through the Huawei launcher content
 * provider.
 */
package com.dranodor.huawei

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import com.huawei.agconnect.AGConnectOptionsBuilder
import com.huawei.hms.aaid.HmsInstanceId
import com.huawei.hms.api.HuaweiMobileServicesUtil
import com.huawei.hms.common.ApiException
import com.dranodor.core.BaseDranoDorProvider
import com.dranodor.core.RegisterType
import com.dranodor.core.DranoDorClient
import com.dranodor.core.DranoDorHandler
import com.dranodor.core.DranoDorPlatform
import java.util.Locale

/**
 * 华为消息推送
 */
class HuaweiPushProvider : BaseDranoDorProvider() {
    override fun  getPlatformName(): String {
        return PLATFORM
    }


    // 消息接口 --------------------------------------------------

    override fun  register(context: Context, type: RegisterType) {
        // This callback runs on the worker thread started by getRegisterId. A null or empty token
        // is dropped without notifying the receiver, and the register type is not used.
        this.getRegisterId(context) {
            if (! TextUtils.isEmpty(it)) {
                DranoDorClient.instance.getHandler().pushReceiver?.onRegisterSucceed(context, DranoDorPlatform(PLATFORM, it))
            }
        }
    }

    override fun  unRegister(context: Context) {

    }

    override fun  isSupport(context: Context): Boolean {
        // 判断手机厂商是否符合
        if (Build.MANUFACTURER.lowercase(Locale.getDefault()) != "huawei") {
            //不是华为手机
            return false
        }

        val code = HuaweiMobileServicesUtil.isHuaweiMobileServicesAvailable(context)
        // 0 表示华为移动服务可用
        if (code != 0) {
            this.handler.logger?.log(TAG, "华为推送不可用 ErrorCode = $code")
            return false
        }
        return true
    }


    override fun  getRegisterId(context: Context, callback: (String?) -> Unit) {

        // Each call starts a new thread, so the callback runs off the calling thread. It gets the
        // token on success, or null on ApiException; other exception types are not caught here.
        object : Thread() {
            override fun  run() {
                try {
                    val appId = AGConnectOptionsBuilder().build(context).getString("client/app_id")
                    handler.logger?.log(TAG, "appId --> $appId")
                    // The token is stored in the companion field, so it is shared by all instances
                    // and overwritten on each call.
                    regId = HmsInstanceId.getInstance(context).getToken(appId, "HCM")

                    handler.logger?.log(TAG, "regId --> $regId")
                    callback.invoke(regId)
                } catch (e: ApiException) {

                    handler.logger?.log(TAG, "hms get token failed $e https://developer.huawei.com/consumer/cn/doc/development/HMSCore-References-V5/error-code-0000001050255690-V5", e)
                    e.printStackTrace()
                    callback.invoke(null)
                }
            }
        }.start()
    }



    // 角标 --------------------------------------------

    override fun  setBadgeCount(context: Context, count: Int) {
        // Any failure is caught and only logged, including a missing launch intent or component
        // tripping the non-null assertions.
        try {
            val extra = Bundle()
            extra.putString("package", context.packageName)
            extra.putString(
                "class", context.packageManager.getLaunchIntentForPackage(
                    context.packageName
                )!!.component!!.className
            )
            extra.putInt("badgenumber", count)
            context.contentResolver.call(
                Uri.parse("content://com.huawei.android.launcher.settings/badge/"),
                "change_badge",
                null,
                extra
            )

            handler.logger?.log(TAG, " --> 华为设置角标成功")
        } catch (e: Exception) {

            handler.logger?.log(TAG, " --> 华为设置角标失败")
        }
    }


    companion object {
        var TAG = "DranoDor-HUAWEI"
        const val PLATFORM = "HUAWEI"
        var regId: String? = null
    }

    /**
     * The handler is read once, when the provider is constructed, and serves all logging in this
     * class.
     */
    private val handler: DranoDorHandler = DranoDorClient.instance.getHandler()
}
