/*
 * HONOR push backend for the push abstraction: register initialises the HONOR client with the
 * application context, then requests the push token and forwards a non-empty one to the receiver
 * as a DranoDorPlatform tagged "HONOR". Token and deletion results arrive asynchronously through
 * HonorPushCallback. Failures are only logged, so callers get no error signal. Badge counts do
 * nothing.
 */
package com.dranodor.honor

import android.content.Context
import android.text.TextUtils
import com.hihonor.push.sdk.HonorPushCallback
import com.hihonor.push.sdk.HonorPushClient
import com.dranodor.core.BaseDranoDorProvider
import com.dranodor.core.RegisterType
import com.dranodor.core.DranoDorClient
import com.dranodor.core.DranoDorPlatform

class HonorPushProvider : BaseDranoDorProvider() {
    val handler = DranoDorClient.instance.getHandler()

    companion object {
        const val PLATFORM = "HONOR"
        var TAG = "DranoDor-HONOR"
    }

    override fun register(context: Context,type: RegisterType) {
        handler.logger?.log(TAG, "initialize")
        // Initialisation comes first so that the token request below goes to an initialised
        // client.
        HonorPushClient.getInstance().init(context.applicationContext, true)
        getRegisterId(context) {
            if (!TextUtils.isEmpty(it)) {
                //注册成功,  获取token
                DranoDorClient.instance.getHandler().pushReceiver?.onRegisterSucceed(
                    context,
                    DranoDorPlatform(PLATFORM,it)
                )
            }
        }
    }

    override fun unRegister(context: Context) {
        // The outcome is only logged, and the receiver is never told.
        HonorPushClient.getInstance().deletePushToken(object : HonorPushCallback<Void?> {
            override fun onSuccess(aVoid: Void?) {
                handler.logger?.log(TAG, "honor 注销成功")
            }

            override fun onFailure(errorCode: Int, errorString: String) {
                handler.logger?.log(TAG, "honor 注销失败")
            }
        })
    }

    override fun getRegisterId(context: Context, callback: (String?) -> Unit) {
        HonorPushClient.getInstance().getPushToken(object : HonorPushCallback<String> {
            override fun onSuccess(pushToken: String) {
                callback(pushToken)
            }

            // The callback is never invoked here, so register forwards nothing on failure.
            override fun onFailure(errorCode: Int, errorString: String) {
                handler.logger?.log(TAG, "honor 初始化失败 $errorCode $errorString")
            }
        })
    }

    override fun isSupport(context: Context): Boolean {
        return HonorPushClient.getInstance().checkSupportHonorPush(context.applicationContext);
    }

    override fun getPlatformName(): String {
        return PLATFORM
    }

    override fun setBadgeCount(context: Context, count: Int) {
    }
}
