/*
 * Firebase Cloud Messaging backend for the push abstraction: it reports support only when Google
 * Play services is available, fetches the FCM token asynchronously, and forwards a non-empty token
 * to the shared receiver as a DranoDorPlatform tagged "FCM". register goes through getRegisterId,
 * so the token is delivered later, on the Firebase completion callback, not when register returns.
 * Unregistering and badge counts do nothing.
 */
package com.dranodor.fcm

import android.content.Context
import android.text.TextUtils
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.ktx.messaging
import com.dranodor.core.BaseDranoDorProvider
import com.dranodor.core.RegisterType
import com.dranodor.core.DranoDorClient
import com.dranodor.core.DranoDorPlatform

class FCMPushProvider : BaseDranoDorProvider() {

    private val handler = DranoDorClient.instance.getHandler()

    companion object {
        const val PLATFORM = "FCM"
        var TAG = "DranoDor-FCM";
    }

    override fun register(context: Context,type: RegisterType) {
        getRegisterId(context) {
            // A null or empty token is dropped, and the receiver is not called.
            if (!TextUtils.isEmpty(it)) {
                //注册成功,  获取token
                DranoDorClient.instance.getHandler().pushReceiver?.onRegisterSucceed(
                    context,
                    DranoDorPlatform(PLATFORM,it)
                )
            }
        }
    }

    override fun isSupport(context: Context): Boolean {
        return GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    override fun getRegisterId(context: Context, callback: (String?) -> Unit) {
        Firebase.messaging.token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                // On failure the callback is never invoked, so register reports nothing.
                return@addOnCompleteListener
            }
            callback(task.result)
        }
    }

    override fun unRegister(context: Context) {
    }

    override fun getPlatformName(): String {
        return PLATFORM
    }

    override fun setBadgeCount(context: Context, count: Int) {
    }

}
