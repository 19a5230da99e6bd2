/*
 * Receives register results from the Heytap push SDK for the OPPO channel. A success is wrapped in
 * a DranoDorPlatform with the register ID and handed to the push receiver of DranoDorClient's
 * shared handler, which is fetched when this object is built. Failures and errors are only logged.
 */
package com.dranodor.oppo

import android.content.Context
import com.dranodor.core.DranoDorClient
import com.dranodor.core.DranoDorPlatform
import com.heytap.msp.push.callback.ICallBackResultService

/**
 * The callback HeytapPushManager.register answers; a successful register reaches the receiver.
 */
class MyCallBackResultService(private val context: Context) : ICallBackResultService {
    private val handler = DranoDorClient.instance.getHandler()

    override fun onRegister(responseCode: Int, registerID: String?) {
        // Only code 0 counts as registered; a null registerID is passed on as it is.
        if (responseCode == 0) {
            handler.pushReceiver.onRegisterSucceed(context, DranoDorPlatform(OppoPushProvider.PLATFORM, registerID))
        } else {
            handler.logger.log(OppoPushProvider.TAG, "oppo 注册失败 code=$responseCode")
        }
    }

    override fun onError(errorCode: Int, message: String?) {
        handler.logger.log(OppoPushProvider.TAG, "oppo onError $errorCode $message")
    }
}
