package com.dranodor.core

import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager

/**
 * A push channel. DranoDorClient loads each subclass by class name and keys it by getPlatformName.
 */
abstract class BaseDranoDorProvider {
    abstract fun getPlatformName(): String

    abstract fun register(context: Context, type: RegisterType)

    abstract fun unRegister(context: Context)

    abstract fun isSupport(context: Context): Boolean

    /**
     * Calls back with the channel's register id, or null when there is none yet.
     */
    abstract fun getRegisterId(context: Context, callback: (String?) -> Unit)

    abstract fun setBadgeCount(context: Context, count: Int)

    /**
     * Clears the notifications the app posted; a channel whose SDK posts them overrides this.
     */
    open fun clearNotifications(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancelAll()
        DranoDorClient.instance.notificationIds.clear()
    }

    /**
     * The application's meta-data value for key as text, or null when it is absent.
     */
    fun getMetaData(context: Context, key: String): String? {
        return try {
            context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                .metaData?.get(key)?.toString()
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }
}
