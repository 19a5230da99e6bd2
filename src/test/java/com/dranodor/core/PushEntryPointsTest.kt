/*
 * Feeds messages, clicks and tokens into each push entry point and checks what reaches Dart
 * through toDart and what NotificationManager posts. The entry points are the FCM service, the
 * vendor receive activities, MiPushMessageReceiver, HonorMessageService, the client's click
 * handler and the token callbacks. Every test registers FCM first. Expected payloads are built by
 * message(), which fixes description to "d" and passThrough to false unless they are overridden.
 * When no task of the app is running, a click starts the launcher activity, which assertOpened
 * checks by its single category.
 */
package com.dranodor.core

import android.app.Activity
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import com.dranodor.fcm.FcmMessageReceiveActivity
import com.dranodor.fcm.FcmMessageService
import com.dranodor.honor.HonorMessageReceiveActivity
import com.dranodor.honor.HonorMsgService
import com.dranodor.huawei.HmsMessageReceiveActivity
import com.dranodor.mi.MiPushMessageReceiver
import com.dranodor.oppo.OppoMessageReceiveActivity
import com.dranodor.vivo.VivoMessageReceiveActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.hihonor.push.sdk.HonorMessageService
import com.hihonor.push.sdk.HonorPushDataMsg
import com.sun.net.httpserver.HttpServer
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver
import java.io.ByteArrayOutputStream
import java.io.Serializable
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushEntryPointsTest : PushTestBase() {
    /**
     * posted is a getter, so it reads the current notifications on every access, which lets
     * waitFor see new ones.
     */
    private val posted get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun message(title: String, platform: String, payload: String, passThrough: Boolean = false) =
        mapOf("title" to title, "description" to "d", "platform" to platform, "payload" to payload,
            "passThrough" to passThrough)

    /** The app is not alive (no task): a click opens it and reaches Dart once registered. */
    private fun assertOpened() {
        assertEquals(Intent.CATEGORY_LAUNCHER, shadowOf(app).nextStartedActivity.categories.single())
    }

    @Test
    fun fcmMessageReachesDartAndIsPostedWithItsPicture() {
        // A real 4x4 PNG is encoded so that the picture downloaded for the notification can be
        // decoded into a bitmap.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // Port 0 lets the system pick a free port. The handler serves the PNG only for /p.png and
        // answers 404 for any other path, with -1 meaning no response body.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val ok = ex.requestURI.path == "/p.png"
            ex.sendResponseHeaders(if (ok) 200 else 404, if (ok) png.size.toLong() else -1)
            if (ok) ex.responseBody.write(png)
            ex.close()
        }
        server.start()
        try {
            registerFcm()
            val base = "http://127.0.0.1:${server.address.port}"
            // With a picture that downloads, the posted notification uses BigPictureStyle. With a
            // 404, the notification is still posted but without that style.
            for ((path, style) in listOf("/p.png" to true, "/none.png" to false)) {
                toDart.clear()
                // Both lists are reset each round so that single() and heard see only this round's
                // message.
                app.getSystemService(NotificationManager::class.java).cancelAll()
                val data = mapOf("payload" to "p")
                assertTrue(FirebaseMessagingService.deliverMessage(app, RemoteMessage("Door", "d", base + path, data)))
                waitFor { posted.isNotEmpty() }
                assertEquals(listOf(message("Door", "FCM", "p")), heard("onNotificationMessageArrived"))
                val extras = posted.single().extras
                assertEquals("Door", extras.getString(Notification.EXTRA_TITLE))
                assertEquals("d", extras.getString(Notification.EXTRA_TEXT))
                // EXTRA_TEMPLATE holds the style's class name. The null-safe comparison counts a
                // missing template as no picture.
                assertEquals(style, extras.getString(Notification.EXTRA_TEMPLATE)?.endsWith("BigPictureStyle") == true)
            }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun tappingAnFcmNotificationOpensTheAppAndReachesDart() {
        registerFcm()
        // Here the title and payload come only in data, with no notification title or body.
        FirebaseMessagingService.deliverMessage(app, RemoteMessage(null, null, null, mapOf("title" to "T", "payload" to "p")))
        idle()
        // The posted notification's content intent is started as FcmMessageReceiveActivity, just
        // as a tap would start it.
        val tap = shadowOf(posted.last().contentIntent).savedIntent
        Robolectric.buildActivity(FcmMessageReceiveActivity::class.java, tap).create()
        waitFor { heard("onNotificationMessageClicked").isNotEmpty() }
        // Without a body, description reaches Dart as an empty string, so the expected map
        // replaces "d".
        assertEquals(listOf(message("T", "FCM", "p").plus("description" to "")), heard("onNotificationMessageClicked"))
        assertOpened()
    }

    @Test
    fun vendorReceiveActivitiesReportClicksOrOpenTheApp() {
        registerFcm()
        val query = "?title=T&description=d&payload=p"
        // Depending on the activity, the fields arrive as extras or as query parameters.
        // HonorMessageReceiveActivity gets extras plus a data URI, HmsMessageReceiveActivity and
        // OppoMessageReceiveActivity get the query string, and VivoMessageReceiveActivity gets
        // extras only.
        val extras = Intent().putExtra("title", "T").putExtra("description", "d").putExtra("payload", "p")
        val cases = listOf<Triple<Class<out Activity>, Intent, String>>(
            Triple(HonorMessageReceiveActivity::class.java, Intent(extras).setData(Uri.parse("dranodor://push/honor")), "HONOR"),
            Triple(HmsMessageReceiveActivity::class.java, Intent().setData(Uri.parse("dranodor://push/hms$query")), "HUAWEI"),
            Triple(OppoMessageReceiveActivity::class.java, Intent().setData(Uri.parse("dranodor://push/oppo$query")), "OPPO"),
            Triple(VivoMessageReceiveActivity::class.java, Intent(extras), "VIVO"))
        for ((activity, intent, platform) in cases) {
            toDart.clear()
            Robolectric.buildActivity(activity, intent).create()
            waitFor { heard("onNotificationMessageClicked").isNotEmpty() }
            assertEquals(listOf(message("T", platform, "p")), heard("onNotificationMessageClicked"))
            assertOpened()
            // A second launch with an empty intent still opens the app but sends no further click
            // to Dart.
            Robolectric.buildActivity(activity, Intent()).create()
            idle()
            assertOpened()
            assertTrue(heard("onNotificationMessageClicked").size == 1)
        }
    }

    /**
     * Puts the message under KEY_MESSAGE and calls the receiver's onReceive directly, without a
     * broadcast.
     */
    private fun mi(action: String, message: Serializable) =
        MiPushMessageReceiver().onReceive(app, Intent(action).putExtra(PushMessageReceiver.KEY_MESSAGE, message))

    @Test
    fun miReceiverReportsRegisterArrivalClickAndPassThrough() {
        registerFcm()
        toDart.clear()
        // A register command with a non-zero result code and no arguments sends no register
        // success. Only the one with code 0 reports "rid".
        mi(PushMessageReceiver.RECEIVE_MESSAGE, MiPushCommandMessage("register", 70000003L, emptyList()))
        mi(PushMessageReceiver.RECEIVE_MESSAGE, MiPushCommandMessage("register", 0L, listOf("rid")))
        mi(PushMessageReceiver.MESSAGE_ARRIVED, MiPushMessage("A", "d", "p", 0))
        // A received message is reported as a click: with the last argument 1 it is flagged
        // passThrough, and with 0 it is not. MESSAGE_ARRIVED above is reported as an arrival
        // instead.
        mi(PushMessageReceiver.RECEIVE_MESSAGE, MiPushMessage("P", "d", "p", 1))
        mi(PushMessageReceiver.RECEIVE_MESSAGE, MiPushMessage("C", "d", "p", 0))
        waitFor { heard("onNotificationMessageClicked").size == 2 }
        assertEquals(listOf(mapOf("platformName" to "MI", "regId" to "rid")), heard("onRegisterSucceed"))
        assertEquals(listOf(message("A", "MI", "p")), heard("onNotificationMessageArrived"))
        assertEquals(listOf(message("P", "MI", "p", true), message("C", "MI", "p")), heard("onNotificationMessageClicked"))
    }

    @Test
    fun honorDataMessageReachesDartAsAClickPassThroughForTypeZero() {
        registerFcm()
        toDart.clear()
        // A data message of type 0 becomes a pass-through click and type 1 a plain click. In both,
        // the data string is the payload and the title and description are empty.
        assertTrue(HonorMessageService.deliverMessage(app, HonorPushDataMsg(0, "{\"id\":1}")))
        assertTrue(HonorMessageService.deliverMessage(app, HonorPushDataMsg(1, "{}")))
        idle()
        val data = message("", "HONOR", "{\"id\":1}", true).plus("description" to "")
        assertEquals(listOf(data, message("", "HONOR", "{}").plus("description" to "")), heard("onNotificationMessageClicked"))
    }

    @Test
    fun aClickWhileTheAppRunsReachesDartAndCompletes() {
        registerFcm()
        toDart.clear()
        // A running task whose base and top activity is ChinaMainActivity makes the app count as
        // alive. The click then goes straight to Dart without starting the launcher, and the
        // completion callback must run.
        val task = ActivityManager.RunningTaskInfo().apply {
            numActivities = 2
            baseActivity = ComponentName(app, "com.dalnolio.cloudvideo.ChinaMainActivity")
            topActivity = baseActivity
        }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setTasks(listOf(task))
        var completed = false
        // The message's arguments fill title, description, platform and payload in that order, as
        // the expected map shows.
        DranoDorClient.instance.onNotificationMessageClicked(app, DranoDorMessage("T", "d", "FCM", "p")) { completed = true }
        idle()
        assertEquals(listOf(message("T", "FCM", "p")), heard("onNotificationMessageClicked"))
        assertTrue(completed)
    }

    @Test
    fun newFcmAndHonorTokensReachDart() {
        registerFcm()
        toDart.clear()
        // Each service's onNewToken sends a register success for its own platform, with the new
        // token as regId, in call order.
        Robolectric.buildService(FcmMessageService::class.java).create().get().onNewToken("f1")
        Robolectric.buildService(HonorMsgService::class.java).create().get().onNewToken("h1")
        idle()
        assertEquals(listOf(mapOf("platformName" to "FCM", "regId" to "f1"), mapOf("platformName" to "HONOR", "regId" to "h1")),
            heard("onRegisterSucceed"))
    }
}
