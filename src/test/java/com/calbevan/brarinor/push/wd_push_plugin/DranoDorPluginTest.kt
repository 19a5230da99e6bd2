/*
 * Drives the push plugin from the Dart side through PushTestBase's dart helper, which returns a
 * list whose first item is the plugin's answer, and checks what the plugin sends back in toDart.
 * Robolectric's ShadowBuild fakes the device maker, and the maker decides whether isSupport is
 * true, which platform register picks, which notification channel it creates and whether a badge
 * call reaches a launcher. Tests that wait for callbacks poll with waitFor and read them back with
 * heard. A stub ContentProvider stands in for the launcher's settings provider so that the badge
 * call can be captured.
 */
package com.calbevan.brarinor.push.wd_push_plugin

import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.Bundle
import com.dranodor.core.DefaultDranoDorReceiver
import com.dranodor.core.PushTestBase
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class DranoDorPluginTest : PushTestBase() {

    /**
     * Fakes the device maker for the rest of the test by giving manufacturer and brand the same
     * string. The setting stays until the next call, so each loop iteration overrides the previous
     * one.
     */
    private fun onDevice(maker: String) {
        ShadowBuild.setManufacturer(maker)
        ShadowBuild.setBrand(maker)
    }

    @Test
    fun getPlatformVersion() {
        assertEquals("15", dart("getPlatformVersion")[0])
        // A method name the plugin does not know falls through to notImplemented, which the helper
        // reports as that string.
        assertEquals("notImplemented", dart("noSuchMethod")[0])
    }

    @Test
    fun isSupportOnlyOnAVendorDeviceWithoutPlayServices() {
        // With the default build and no maker set, the plugin reports no support. The same call
        // answers true once the maker is one the plugin recognises.
        assertEquals(false, dart("isSupport")[0])
        onDevice("HUAWEI")
        assertEquals(true, dart("isSupport")[0])
    }

    @Test
    fun registerTakesTheMakersChannelElseTheDefaultFcm() {
        val nm = app.getSystemService(NotificationManager::class.java)
        // Each pair maps a maker string to the platformName expected back. The last maker has no
        // channel of its own, so register falls back to the defaultPlatform argument, FCM.
        for ((maker, platform) in listOf("HUAWEI" to "HUAWEI", "HONOR" to "HONOR", "Xiaomi" to "MI",
                "OPPO" to "OPPO", "Google" to "FCM")) {
            onDevice(maker)
            // Clearing toDart means heard sees only this iteration's callbacks. Converting them to
            // a set lets a repeated callback from the same platform pass, but a callback from a
            // second platform makes the comparison fail.
            toDart.clear()
            assertEquals("null", dart("register", mapOf("defaultPlatform" to "FCM"))[0])
            waitFor { heard("onRegisterSucceed").isNotEmpty() }
            val succeeded = heard("onRegisterSucceed").toSet()
            // The expected regId is the package name joined to the platform, for example
            // packageName + ":FCM" in the fallback case.
            assertEquals(setOf(mapOf("platformName" to platform, "regId" to "${app.packageName}:$platform")), succeeded)
            // Registering also creates a notification channel named after the lowercased platform,
            // for example "dranodor_fcm".
            assertNotNull(nm.getNotificationChannel("dranodor_" + platform.lowercase()))
        }
    }

    @Test
    fun getRegIdAnswersThePlatformAndItsId() {
        registerFcm()
        val answer = dart("getRegId")
        assertEquals(mapOf("platformName" to "FCM", "regId" to "${app.packageName}:FCM"), answer[0])
    }

    @Test
    fun setDebugTrueSendsTheLogToDart() {
        // setDebug answers null for both values. While it is false, registering sends no
        // onLoggerCallBack to Dart.
        assertEquals("null", dart("setDebug", false)[0])
        registerFcm()
        assertTrue(toDart.none { it.first == "onLoggerCallBack" })
        assertEquals("null", dart("setDebug", true)[0])
        registerFcm()
        // Only after setDebug(true) does registering forward log text, and at least one of those
        // lines must mention FCM.
        assertTrue(toDart.any { it.first == "onLoggerCallBack" && (it.second as String).contains("FCM") })
    }

    /**
     * Only call does anything: it records the method and its extras, and the other overrides
     * return null or 0. The extras!! assumes the caller always passes a Bundle.
     */
    class Launcher : ContentProvider() {
        override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
            calls.add(method to extras!!)
            return null
        }
        override fun onCreate() = true
        override fun query(u: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
        /**
         * The recorded calls live in the companion object because Robolectric creates the provider
         * instance itself, so the test never holds a reference to it. The list is cleared at the
         * start of the test that reads it.
         */
        companion object { val calls = mutableListOf<Pair<String, Bundle>>() }
    }

    @Test
    fun setBadgeCountReachesTheHuaweiLauncher() {
        Launcher.calls.clear()
        Robolectric.setupContentProvider(Launcher::class.java, "com.huawei.android.launcher.settings")
        // No push platform is registered yet, so this badge call answers null and never reaches
        // the provider.
        assertEquals("null", dart("setBadgeCount", 3)[0]) // no channel yet: nothing happens
        onDevice("HUAWEI")
        dart("register", mapOf("defaultPlatform" to "FCM"))
        waitFor { heard("onRegisterSucceed").isNotEmpty() }
        dart("setBadgeCount", 5)
        // single() fails if the earlier setBadgeCount(3) had also reached the provider, which
        // proves that call did nothing.
        val (method, extras) = Launcher.calls.single()
        assertEquals("change_badge", method)
        assertEquals(5, extras.getInt("badgenumber"))
        assertEquals(app.packageName, extras.getString("package"))
        // The class extra is the same launch activity that AppStartTest finds through the
        // manifest.
        assertEquals("com.dalnolio.cloudvideo.ChinaMainActivity", extras.getString("class"))
    }

    @Test
    fun clearNotificationsRemovesThePostedOnes() {
        registerFcm()
        // Delivers a notification message to the app's messaging service. idle() then runs the
        // main looper so the notification is posted before the count is checked.
        FirebaseMessagingService.deliverMessage(app, RemoteMessage("t", "b", null, null))
        idle()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals(1, nm.allNotifications.size)
        assertEquals("null", dart("clearNotifications")[0])
        assertEquals(0, nm.allNotifications.size)
    }

    @Test
    fun unRegisterForgetsThePlatformButTheChannelStillAnswers() {
        registerFcm()
        assertEquals("null", dart("unRegister")[0])
        // unRegister clears the receiver's stored platform, yet getRegId still answers the earlier
        // FCM id. So the id that getRegId returns does not come from notificationPlatform.
        assertNull(DefaultDranoDorReceiver.notificationPlatform)
        assertEquals(mapOf("platformName" to "FCM", "regId" to "${app.packageName}:FCM"), dart("getRegId")[0])
    }
}
