/*
 * Starts the app as a launcher would. The manifest's Application must be ChinaApp, and its launch
 * intent must name ChinaMainActivity. Built from that intent, the activity must put exactly one
 * child into the contentId container. Every listed channel must have a handler on the engine,
 * which invokeFromDart reports by returning true. The unknown method sent on each channel only has
 * to produce some reply once the main looper runs.
 */
package com.dalnolio.cloudvideo

import android.os.Looper
import android.widget.FrameLayout
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun appStartsFromItsManifestWithEveryChannelAndTheFlutterViewInContentId() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is ChinaApp)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(ChinaMainActivity::class.java.name, launch.component!!.className)

        val activity = Robolectric.buildActivity(ChinaMainActivity::class.java, launch).setup().get()
        // Exactly one child means a single view was attached to contentId, not zero and not a
        // duplicate.
        assertEquals(1, activity.findViewById<FrameLayout>(R.id.contentId).childCount)

        val replies = mutableListOf<String>()
        val result = object : MethodChannel.Result {
            // Success, error code and notImplemented are all stored as strings, so any kind of
            // answer counts as a reply.
            override fun success(result: Any?) { replies.add("$result") }
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) { replies.add("$errorCode") }
            override fun notImplemented() { replies.add("notImplemented") }
        }
        val executor = activity.flutterEngine.dartExecutor
        for (channel in listOf(
            "com.dalnolio/ad", "com.brarinor.cloudvideo/network_info", APK_CHANNEL, "com.brarinor/vfmedia",
            "com.brarinor/vflog", "com.brarinor/vfpphttp", "com.brarinor/vfsync", "wd_push_plugin"
        )) {
            // The channel name is the assertion message, so a failure names the channel that has
            // no handler.
            assertTrue(channel, executor.invokeFromDart(channel, MethodCall("noSuchMethod", null), result))
        }
        // Replies that are posted to the main looper only arrive once it is idled, so the looper
        // runs before replies is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(replies.isNotEmpty())
    }

    companion object {
        const val APK_CHANNEL = "com.dalnolio/apk_install"
    }
}
