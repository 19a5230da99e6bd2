/*
 * Calls installApk on the app's apk-install channel, using the engine that ChinaMainActivity sets
 * up. For an existing file the call starts a view intent for an APK through a content URI and
 * answers true. For a missing file it starts nothing and answers FILE_NOT_FOUND. The Result object
 * appends every answer to replies in order, so the final list checks both outcomes together.
 */
package com.dalnolio.cloudvideo

import android.content.Intent
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ApkInstallPluginTest {
    private val replies = mutableListOf<Any?>()
    private val result = object : MethodChannel.Result {
        override fun success(r: Any?) { replies.add(r) }
        // Only the error code is kept, prefixed with "error:", so replies can be compared as a
        // plain list.
        override fun error(code: String, msg: String?, details: Any?) { replies.add("error:$code") }
        override fun notImplemented() { replies.add("notImplemented") }
    }

    @Test
    fun installsAnExistingApkAndAnswersAnErrorForAMissingOne() {
        val app = RuntimeEnvironment.getApplication()
        // The app's engine, to which MainActivity adds ApkInstallPlugin.
        val engine = Robolectric.buildActivity(ChinaMainActivity::class.java).setup().get().flutterEngine
        // Only the file's existence matters here, because no assertion looks at the two bytes
        // written.
        val apk = File(app.cacheDir, "update.apk").apply { writeBytes(byteArrayOf(0x50, 0x4b)) }
        val call = { path: String -> engine.dartExecutor.invokeFromDart("com.dalnolio/apk_install",
            MethodCall("installApk", mapOf("path" to path)), result) }

        call(apk.path)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The cache file is exposed through the app's file provider. So cacheDir/update.apk
        // appears as the path cache/update.apk under the provider authority, not as a file URI.
        assertEquals("content://com.dalnolio.cloudvideo.fileprovider/cache/update.apk", intent.data.toString())
        // The flags must match exactly. Read permission lets the receiving activity open the
        // content URI. NEW_TASK is needed because the start is seen on the application context,
        // not on an activity.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)

        call(File(app.cacheDir, "gone.apk").path)
        // A missing path starts no activity, and its answer shows up as the second entry in
        // replies.
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(listOf(true, "error:FILE_NOT_FOUND"), replies)
    }
}
