/*
 * Chooses one push channel from the provider classes that can be loaded at runtime, registers with
 * it, and shows notification-bar messages for it. register loads providers by class name into an
 * ordered map and picks the first supported provider that is not the fallback, or else the
 * fallback. It stores the choice in notificationPushProvider and creates that provider's
 * notification channel. setBadgeCount, clearNotifications and sendNotification return early while
 * no provider is stored, and getRegisterId keeps polling until one is. Click handling waits for
 * the app to start by polling isInitialize on a Timer before passing the message to the handler's
 * receiver.
 */
package com.dranodor.core

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import java.net.HttpURLConnection
import java.net.URL
import java.util.Timer
import java.util.TimerTask
import kotlin.LazyThreadSafetyMode
import kotlin.math.abs

/**
 Android 统一推送客户端：按已集成的厂商依赖选择推送通道，并负责通知栏消息的展示。
 */
class DranoDorClient {
    /**
     * Set only by register, and read by most of the calls below, so register must run in the main
     * process before they can do anything.
     */
    internal var notificationPushProvider: BaseDranoDorProvider? = null
    /**
     * Shared across clicks: each call to onNotificationMessageClicked cancels the previous wait
     * before it starts a new one.
     */
    var timer: Timer? = null

    companion object {
        /**
         * A synchronized lazy delegate, so the first access from any thread creates exactly one
         * client.
         */
        val instance: DranoDorClient by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { DranoDorClient() }
        var debug = true
        const val TAG: String = "DranoDor"
        /**
         * Fallback name used by register(context); it must equal the platform name of a loaded
         * provider to be found in pushManagerMap.
         */
        const val defaultPlatform = "FCM"
    }

    /**
     * Keyed by provider platform name. Insertion order follows initPlatform and decides which
     * supported provider register picks first.
     */
    private var pushManagerMap: LinkedHashMap<String, BaseDranoDorProvider> = linkedMapOf()

    internal var pushHandler = DranoDorHandler()

    // 已展示的通知，便于在总数超过22时移除最旧的
    internal val notificationIds: MutableList<Int> = mutableListOf()

    /**
     * Initialized means DefaultDranoDorReceiver.notificationPlatform is set, and unRegister clears
     * it; the click handler polls this to learn when the app is ready.
     */
    fun isInitialize(): Boolean {
        val isInit = DefaultDranoDorReceiver.notificationPlatform != null
        if (isInit.not()) {
            pushHandler.logger?.log("isInitialize", "未设置推送pushProvider")
        }
        return isInit
    }

    /**
     * Alive means the process exists and its task stack is not empty, so a live process with no
     * task counts as not alive and a click reopens the app.
     */
    private fun isAppAlive(context: Context): Boolean {
        return ProcessUtils.isAppAlive(context, context.packageName) && !ProcessUtils.isTaskEmpty(context)
    }

    /**
     * A class is added only if it can be loaded; absent ones are logged and skipped, so the map
     * holds just the integrated providers, in this order.
     */
    private fun initPlatform() {
        addPlatformProviderByClassName("com.dranodor.meizu.MeizuPushProvider")// 魅族推送
        addPlatformProviderByClassName("com.dranodor.huawei.HuaweiPushProvider")// 华为推送
        addPlatformProviderByClassName("com.dranodor.oppo.OppoPushProvider")// OPPO推送
        addPlatformProviderByClassName("com.dranodor.vivo.VivoPushProvider")// VIVO推送
        addPlatformProviderByClassName("com.dranodor.mi.MiPushProvider")// 小米推送
        addPlatformProviderByClassName("com.dranodor.honor.HonorPushProvider")// 荣耀推送
        addPlatformProviderByClassName("com.dranodor.jpush.JPushPushProvider")// 极光推送
        addPlatformProviderByClassName("com.dranodor.fcm.FCMPushProvider")// FCM推送
    }


    fun getHandler(): DranoDorHandler {
        return pushHandler
    }

    /**
     * The first provider registered under a name wins, and later duplicates are ignored.
     */
    private fun addPlatformProvider(provider: BaseDranoDorProvider) {
        if (pushManagerMap.containsKey(provider.getPlatformName())) return
        pushManagerMap[provider.getPlatformName()] = provider
    }

    /**
     * Reflection needs a no-argument constructor. A missing class or a failed cast is caught and
     * logged instead of thrown.
     */
    private fun addPlatformProviderByClassName(className: String) {
        try {
            addPlatformProvider(Class.forName(className).newInstance() as BaseDranoDorProvider)
        } catch (e: Exception) {
            pushHandler.logger?.log(TAG, "addPlatformProviderByClassName", e)
        }
    }

    /**
     * True if any loaded provider, the fallback included, supports this device; providers are
     * loaded on first use.
     */
    fun isSupport(context: Context): Boolean {
        if (pushManagerMap.isEmpty()) initPlatform()
        pushManagerMap.keys.forEach {
            val item = pushManagerMap[it]
            if (item?.isSupport(context) == true) {
                return true
            }
        }
        return false
    }

    fun register(context: Context) {
        register(context, defaultPlatform)
    }

    /**
     * The parameter shadows the companion constant, so the caller chooses which platform acts as
     * the fallback.
     */
    fun register(context: Context, @DranoDor defaultPlatform: String) {
        val isMainProcess = ProcessUtils.isMainProcess(context)
        if (isMainProcess.not()) {
            pushHandler.logger?.log(TAG, "请在主进程初始化")
            return
        }

        // The loop takes the first supported provider in map order that is not the fallback.
        // return@forEach only skips to the next key, and the usePushManager == null check blocks
        // later picks.
        if (pushManagerMap.isEmpty()) initPlatform()
        var usePushManager: BaseDranoDorProvider? = null
        pushManagerMap.keys.forEach {
            if (it != defaultPlatform && usePushManager == null) {
                val item = pushManagerMap[it]
                if (item?.isSupport(context) == true) {
                    usePushManager = item
                    return@forEach
                }
            }
        }

        // The fallback provider must be loaded for any registration to happen; without it the
        // method returns before registering anything.
        val defaultPushManager = pushManagerMap[defaultPlatform]
        if (defaultPushManager == null) {
            pushHandler.logger?.log(TAG, "没有可用通道，请检查依赖库集成情况", Exception("没有可用通道，请检查依赖库集成情况"))
            return
        }
        // Example: if only the provider named "FCM" is loaded, usePushManager stays null and that
        // fallback is registered.
        if (usePushManager == null) {
            pushHandler.logger?.log(TAG, "使用默认通道：${defaultPushManager.getPlatformName()}")
            defaultPushManager.register(context, RegisterType.NOTIFICATION)
            notificationPushProvider = defaultPushManager
        } else {
            pushHandler.logger?.log(TAG, "使用厂商通道：${usePushManager!!.getPlatformName()}")
            usePushManager!!.register(context, RegisterType.NOTIFICATION)
            notificationPushProvider = usePushManager
        }

        // 适配8.0通知栏消息
        createNotificationChannel(context, notificationPushProvider)
    }

    /**
     * Only clears the stored platform, so isInitialize turns false and getRegisterId asks the
     * provider again.
     */
    fun unRegister() {
        DefaultDranoDorReceiver.notificationPlatform = null
    }

    fun setLogger(logger: DranoDorLogger) {
        pushHandler.callLogger = logger
    }

    fun setPushReceiver(receiver: DranoDorReceiver) {
        pushHandler.callPushReceiver = receiver
    }

    /**
     * 获取厂商注册标识，每2秒重试一次，超过60秒回调 null
     */
    fun getRegisterId(context: Context, callback: GetRegisterIdCallback) {
        val applicationContext = context.applicationContext
        val mHandler = Handler(Looper.getMainLooper())
        val time = System.currentTimeMillis()
        mHandler.post(object : Runnable {
            override fun run() {
                // abs keeps the check working if the clock moves backwards. After 60 s the
                // callback receives null; with 2 s retries that is about 30 attempts.
                if (abs(System.currentTimeMillis() - time) > 60 * 1000) {//60s 超时
                    callback.callback(null)
                    pushHandler.logger?.log("getRegisterId", "超时")
                    return
                }

                val usePushProvider = notificationPushProvider
                // No provider yet, for calls made before register has chosen one, so the check
                // retries in 2 s.
                if (notificationPushProvider == null) {
                    mHandler.postDelayed(this, 2000)
                    pushHandler.logger?.log("getRegisterId", "未设置推送pushProvider")
                    return
                }
                // A platform already stored by the receiver is returned directly, without asking
                // the provider.
                if (DefaultDranoDorReceiver.notificationPlatform != null) {
                    callback.callback(DefaultDranoDorReceiver.notificationPlatform)
                    return
                }
                // A null or empty id means the provider is not ready, so the same runnable is
                // reposted. A non-empty id ends polling and is paired with the provider's platform
                // name.
                usePushProvider?.getRegisterId(applicationContext) {
                    if (it.isNullOrEmpty()) {
                        mHandler.postDelayed(this, 2000)
                    } else {
                        mHandler.removeCallbacks(this)
                        callback.callback(DranoDorPlatform(usePushProvider.getPlatformName(), it))
                    }
                }
            }
        })
    }

    /**
     *  设置角标
     */
    fun setBadgeCount(context: Context, count: Int) {
        val usePushProvider = notificationPushProvider
        if (notificationPushProvider == null) {
            pushHandler.logger?.log("getRegisterId", "未设置推送pushProvider")
            return
        }
        usePushProvider?.setBadgeCount(context, count)
    }

    /**
     *  等待application，receiver拉活。
     */
    fun onNotificationMessageClicked(
        context: Context,
        message: DranoDorMessage,
        callBack: (() -> Unit)
    ) {
        // A pending wait from an earlier click is cancelled here, so that click's message is not
        // delivered by its timer.
        timer?.cancel()
        //如果应用未启动
        if (!isAppAlive(context)) {
            Log.i(TAG, "应用未启动," + context.packageName)
            openApp(context)
            this.timer = Timer()
            //应用拉起完成后应该停止继续拉起
            var count = 0
            // Ticks every second from time zero, and count reaches 16 at about 15 s. The message
            // is delivered once initialization is seen or after that limit, on the timer's thread
            // rather than the main thread.
            timer?.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    count++
                    if (isInitialize() || count > 15) {
                        timer?.cancel()
                        Log.i(TAG, "应用已启动,监听已注册 ${count}" + context.packageName)
                        getHandler().pushReceiver?.onNotificationMessageClicked(context, message)
                        callBack()
                    }
                }
            }, 0L, 1000L)
        } else {
            Log.i(TAG, "应用已启动," + context.packageName)
            getHandler().pushReceiver?.onNotificationMessageClicked(context, message)
            callBack()
        }
    }

    /**
     * A dead process, or a live process with an empty task, is relaunched; otherwise the existing
     * task is brought to the front.
     */
    fun openApp(context: Context) {
        if (ProcessUtils.isAppAlive(context, context.packageName)) {
            Log.i(TAG, "the app process is alive," + context.packageName)
            if (ProcessUtils.isTaskEmpty(context)) {
                Log.i(TAG, "the app process is alive, task is empty")
                ProcessUtils.reOpenApp(context)
            } else {
                Log.i(TAG, "the app process is alive, task is not empty")
                ProcessUtils.setTopApp(context)
            }
        } else {
            Log.i(TAG, "the app process is dead")
            ProcessUtils.reOpenApp(context)
        }
    }

    /**
     *  清空通知
     */
    fun clearNotifications(context: Context) {
        val usePushProvider = notificationPushProvider
        if (notificationPushProvider == null) {
            pushHandler.logger?.log(TAG, "clearNotifications ——> 未设置推送pushProvider")
            return
        }
        usePushProvider?.clearNotifications(context)
    }

    /**
     * The channel id comes from the provider's metadata under "<platform>_CHANNEL", for example
     * key "FCM_CHANNEL" for the provider named FCM. Without that metadata no channel is created.
     */
    internal fun createNotificationChannel(context: Context, pushProvider: BaseDranoDorProvider?) {
        if (pushProvider == null) {
            pushHandler.logger?.log(TAG, "createNotificationChannel ——> 未设置推送pushProvider")
            return
        }
        //适配安卓8.0及以上的通知渠道
        val key = "${pushProvider.getPlatformName()}_CHANNEL"
        val channelId = pushProvider.getMetaData(context, key)
        if (channelId == null) {
            pushHandler.logger?.log(TAG, "createNotificationChannel ——> 未设置${key}_CHANNEL")
            return
        }
        val nm = getNotificationManager(context)
        // Notification channels exist only from Android 8.0 (O), and bubbles only from Android 10
        // (Q).
        if (nm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, "Notification", NotificationManager.IMPORTANCE_HIGH)
            channel.enableVibration(true)
            channel.setShowBadge(true) // 小红点
            channel.enableLights(false)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                channel.setAllowBubbles(true)
            }
            channel.lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
            nm.createNotificationChannel(channel)
        }
    }

    /**
     * Needs a chosen provider, its channel id metadata and the message's Intent; if any is
     * missing, the call logs and returns without posting.
     */
    fun sendNotification(context: Context, dranoDorMessage: DranoDorMessage) {
        val provider = notificationPushProvider
        if (provider == null) {
            pushHandler.logger?.log(TAG, "sendNotification ——> 未设置推送pushProvider")
            return
        }
        if (notificationPushProvider == null) {
            pushHandler.logger?.log(TAG, "sendNotification ——> 未设置推送pushProvider")
            return
        }
        val key = "${provider.getPlatformName()}_CHANNEL"
        val channelId = provider.getMetaData(context, key)
        if (channelId == null) {
            pushHandler.logger?.log(TAG, "sendNotification ——> 未设置${key}_CHANNEL")
            return
        }
        val intent = dranoDorMessage.intent
        if (intent == null) {
            pushHandler.logger?.log(TAG, "sendNotification ——> 未设置页面跳转Intent")
            return
        }

        // CLEAR_TOP reuses the target activity if it is already in the task and finishes the
        // activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val title = dranoDorMessage.title
        val messageText = dranoDorMessage.description
        val imageUrl = dranoDorMessage.imageUrl
        val bundle = Bundle().apply {
            putString("title", title)
            putString("description", messageText)
            putString("payload", dranoDorMessage.payload)
        }

        intent.putExtras(bundle)
        // The request code comes from the current time, so calls in different milliseconds get
        // distinct PendingIntents and FLAG_UPDATE_CURRENT does not overwrite an earlier
        // notification's extras. FLAG_IMMUTABLE satisfies the mutability flag required from
        // Android 12.
        val pendingIntent = PendingIntent.getActivity(
            context, System.currentTimeMillis().toInt(), intent,
            (PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        )
        val builder = NotificationCompat
            .Builder(context, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(messageText)
            .setAutoCancel(true)//true 设置通知被点击一次后，自动消失。
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_MAX)

        // Local helper that runs the same posting path after the image step, with or without a
        // picture; it captures builder, provider and context.
        fun sendNotification() {
            val nm = getNotificationManager(context)
            if (nm != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    createNotificationChannel(context, provider)
                }
                // 超过22个时，移除第一个
                while (notificationIds.size > 22) {
                    // Cancels the oldest ids until 22 remain, before the new one is added.
                    nm.cancel(notificationIds.removeAt(0))
                }
                // The id is the current time truncated to Int and is appended to notificationIds,
                // whose head is always the oldest tracked notification.
                val notificationId = System.currentTimeMillis().toInt()
                notificationIds.add(notificationId)
                nm.notify(notificationId, builder.build())
            }
        }
        //如果有图片
        downloadImage(imageUrl) { bitmap ->
            if (bitmap != null) {
                // BigPictureStyle replaces the plain text layout; from Android 12 (S) the picture
                // also shows when the notification is collapsed.
                val bigStyle = NotificationCompat.BigPictureStyle().bigPicture(bitmap)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    bigStyle.showBigPictureWhenCollapsed(true)
                }
                builder.setStyle(bigStyle)
            }
            // Posted whether or not the picture loaded, since a failed download only leaves out
            // the style.
            sendNotification()
        }
    }


    /**
     * Any error while getting the service yields null, and callers then post nothing.
     */
    internal fun getNotificationManager(context: Context?): NotificationManager? {
        if (context != null) {
            try {
                return context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            } catch (e: Throwable) {
            }
        }
        return null
    }

    /**
     * A null url calls back at once on the caller's thread. Otherwise the download runs on a new
     * thread and the result is posted to the main thread.
     */
    private fun downloadImage(url: String?, callback: (Bitmap?) -> Unit) {
        if (url == null) {
            callback(null)
            return
        }
        Thread {
            var bitmap: Bitmap? = null
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.doInput = true
                connection.connect()
                bitmap = connection.inputStream.use { BitmapFactory.decodeStream(it) }
                connection.disconnect()
            } catch (e: Exception) {
                // 下载失败时 bitmap 保持为 null，由下方在主线程回调
            }
            Handler(Looper.getMainLooper()).post {
                callback(bitmap)
            }
        }.start()
    }
}
