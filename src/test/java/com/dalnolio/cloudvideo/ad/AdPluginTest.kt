/*
 * Sends method calls from the Dart side into the ad plugin of ChinaMainActivity and runs the main
 * looper so replies arrive. Everything the plugin sends toward Dart is captured in toDart, and
 * calls, reports and lastLog filter that capture by channel and method. The tests cover state held
 * in AdManagerImpl.instance across activity restarts: the enable flag, privacy and init. They also
 * cover the gates a splash must pass and the events that splash, interstitial and native views
 * report on render, show, click and close. A report made before standby is held until standby
 * arrives.
 */
package com.dalnolio.cloudvideo.ad

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.dalnolio.cloudvideo.ChinaMainActivity
import com.dalnolio.cloudvideo.R
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Plays Dart's side of "com.dalnolio/ad" and of the native ad views against ChinaMainActivity. */
@RunWith(RobolectricTestRunner::class)
class AdPluginTest {
    private lateinit var controller: ActivityController<ChinaMainActivity>
    private lateinit var activity: ChinaMainActivity
    private lateinit var engine: FlutterEngine
    private val toDart = mutableListOf<Pair<String, MethodCall>>()
    /**
     * The manager is one shared instance, so its state outlives each activity. Rebuilding the
     * activity therefore shows which state is kept, such as adEnable, and which is dropped, such
     * as isInit.
     */
    private val manager = AdManagerImpl.instance

    @Before
    fun start() {
        controller = Robolectric.buildActivity(ChinaMainActivity::class.java).setup()
        activity = controller.get()
        engine = activity.flutterEngine!!
        // Every message the plugin sends toward Dart is recorded with its channel name.
        engine.dartExecutor.setDartSide { channel, call -> toDart.add(channel to call) }
    }

    @After
    fun stop() {
        // The plugin's timer is cancelled before destroy so it cannot run after the activity is
        // gone. stop() is also called mid-test to simulate a restart.
        activity.getAdPlugin()?.timer?.cancel()
        controller.destroy()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * A null success is stored as the string "null". So a null return from this helper means no
     * success or notImplemented arrived, and an error reply also returns null.
     */
    private fun dart(method: String, args: Any? = null, channel: String = "com.dalnolio/ad"): Any? {
        var reply: Any? = null
        assertTrue(engine.dartExecutor.invokeFromDart(channel, MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result ?: "null" }
            override fun error(code: String?, message: String?, details: Any?) {}
            override fun notImplemented() { reply = "notImplemented" }
        }))
        idle()
        return reply
    }

    private fun calls(method: String, channel: String = "com.dalnolio/ad") =
        toDart.filter { it.first == channel && it.second.method == method }.map { it.second.arguments }

    /**
     * AdStatus arguments are maps. The tests read their status, spaceID, type and, for failures,
     * message keys.
     */
    private fun reports() = calls("AdStatus").map { it as Map<*, *> }

    private fun lastLog() = calls("flutterAdLog").last() as String

    /**
     * Clicks the ad itself, then its second child, which acts as the close control. Idling lets
     * the click and close reports reach toDart.
     */
    private fun tapAndClose(ad: ViewGroup) {
        ad.performClick()
        ad.getChildAt(1).performClick()
        idle()
    }

    @Test
    fun adEnableIsStoredAndRestoredOnStart() {
        assertEquals(false, dart("getAdEnable"))
        dart("setAdEnable", true)
        assertEquals(true, dart("getAdEnable"))
        assertTrue(manager.adEnable)
        // The manager's flag is flipped without going through Dart. After the restart it is true
        // again, which proves that start reads back the value stored by setAdEnable.
        manager.setAdEnableValue(false)
        stop()
        start()
        assertTrue(manager.adEnable)
        assertEquals(true, dart("getAdEnable"))
    }

    @Test
    fun everyCallIsAnswered() {
        // Each known method answers success with null, even when its gates stop it and it only
        // logs.
        for ((method, args) in listOf("standby" to null, "setAdEnable" to false, "setPrivacyStatus" to false,
                "init" to null, "loadAd" to null, "loadInterstitialAd" to null, "setAdType" to 2)) {
            assertEquals(method, "null", dart(method, args))
        }
        assertEquals("notImplemented", dart("noSuchMethod"))
    }

    @Test
    fun initWaitsForPrivacyAndRunsOnce() {
        dart("standby")
        dart("init", mapOf("appId" to "app-1"))
        // Without a privacy status, init only logs and leaves isInit false.
        assertTrue(lastLog().endsWith("广告初始化 未设置隐私"))
        assertFalse(manager.isInit)
        dart("setPrivacyStatus", true)
        dart("init", mapOf("appId" to "app-1"))
        dart("init", mapOf("appId" to "app-1"))
        // After privacy is set, the first init runs and the second only logs. So setupResult
        // reaches Dart exactly once, carrying the appId as spaceID with status true.
        assertTrue(lastLog().endsWith("广告初始化 已经初始化"))
        assertEquals(listOf(mapOf("spaceID" to "app-1", "status" to true)), calls("setupResult"))
    }

    @Test
    fun destroyingTheActivityResetsInit() {
        dart("setPrivacyStatus", true)
        dart("init", mapOf("appId" to "app-1"))
        assertTrue(manager.isInit)
        stop()
        // Destroying the activity resets isInit.
        assertFalse(manager.isInit)
        start()
        dart("standby")
        // Privacy is not set again after the restart, yet this init runs. So the privacy status
        // survives while isInit does not, and the empty appId reports status false.
        dart("init", mapOf("appId" to ""))
        assertEquals(listOf(mapOf("spaceID" to "app-1", "status" to true), mapOf("spaceID" to "", "status" to false)), calls("setupResult"))
    }

    @Test
    fun splashShowsInAdsFlOnlyPastEveryGate() {
        // Each loadAd stops at the first gate that fails and logs it. The order tested is: not
        // initialised, ads disabled, privacy not confirmed, then ad type 2.
        dart("standby")
        val adsFl = activity.findViewById<ViewGroup>(R.id.adsFl)
        dart("loadAd")
        assertTrue(lastLog().endsWith("未初始化，不加载广告"))
        dart("setPrivacyStatus", true)
        dart("init", mapOf("appId" to "app-1"))
        dart("loadAd")
        assertTrue(lastLog().endsWith("设置广告不加载，不加载广告"))
        dart("setAdEnable", true)
        // Privacy is switched off after init to reach the third gate, and init itself stays done.
        dart("setPrivacyStatus", false)
        dart("loadAd")
        assertTrue(lastLog().endsWith("隐私协议未确定，不加载广告"))
        dart("setPrivacyStatus", true)
        dart("setAdType", 2)
        dart("loadAd")
        assertTrue(lastLog().endsWith("当前非国内，不加载广告"))
        assertEquals(View.GONE, adsFl.visibility)
        // None of the refused loads makes adsFl visible or sends an AdStatus report.
        assertTrue(reports().isEmpty())

        dart("setAdType", 1)
        dart("loadAd", mapOf("advertId" to "s-9"))
        assertEquals(View.VISIBLE, adsFl.visibility)
        val ad = adsFl.getChildAt(0) as ViewGroup
        // The splash ad is sized to the full screen width.
        assertEquals(activity.resources.displayMetrics.widthPixels, ad.layoutParams.width)
        tapAndClose(ad)
        assertEquals(listOf("onRenderSuccess", "onAdShow", "onAdClicked", "onAdClosed"), reports().map { it["status"] })
        assertTrue(reports().all { it["spaceID"] == "s-9" && it["type"] == "splash_ad" })
        // Closing hides adsFl again and removes the ad view.
        assertEquals(View.GONE, adsFl.visibility)
        assertEquals(0, adsFl.childCount)

        dart("loadAd", mapOf("advertId" to ""))
        assertEquals("onRenderFail", reports().last()["status"])
        // An empty advertId fails at render with the error text in message, and no view is added.
        assertEquals("AMPSError{code=20001, message=space id is empty}", reports().last()["message"])
        assertEquals(0, adsFl.childCount)
    }

    @Test
    fun interstitialLoadsWithTheGivenSizeOverTheContent() {
        dart("standby")
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        dart("loadInterstitialAd", mapOf("width" to 320.7, "height" to "200", "advertId" to "i-1"))
        // The interstitial is added over the content as a second child. The width 320.7 becomes
        // 320 and the string "200" becomes 200, so both decimal numbers and numeric strings are
        // accepted as sizes.
        assertEquals(2, content.childCount)
        val ad = content.getChildAt(1) as ViewGroup
        assertEquals(320, ad.layoutParams.width)
        assertEquals(200, ad.layoutParams.height)
        tapAndClose(ad)
        assertEquals(listOf("onRenderSuccess", "onAdShow", "onAdClicked", "onAdClosed"), reports().map { it["status"] })
        assertTrue(reports().all { it["spaceID"] == "i-1" && it["type"] == "interstitial_ad" })
        // Closing removes only the ad and leaves the original content child.
        assertEquals(1, content.childCount)

        dart("loadInterstitialAd", mapOf("advertId" to ""))
        // Even with an empty id, the failure report carries that empty spaceID.
        assertEquals(listOf("", "onRenderFail"), reports().last().let { listOf(it["spaceID"], it["status"]) })

        // With no size arguments and manager.context cleared, the default size is taken from the
        // activity, and the log line shows the screen width by 0.
        manager.context = null // no splash loaded yet: the width is the activity's screen
        dart("loadInterstitialAd")
        val width = activity.resources.displayMetrics.widthPixels
        assertTrue(calls("flutterAdLog").any { (it as String).endsWith("使用默认宽高：$width X 0 ") })
    }

    @Test
    fun nativeViewLoadsFromItsCreationParams() {
        dart("standby")
        val controller = engine.platformViewsController
        // View id 7 binds this native view to "native_view_channel_7". The creation params supply
        // its size and advertId.
        val view = controller.createView(activity, "AdNativeExpressView", 7, mapOf("width" to 300, "height" to 250, "advertId" to "n-1"))!!
        assertEquals("null", dart("asyncNativeMethod", null, "native_view_channel_7"))
        // The load is triggered on the view's own channel, and the ad appears only after the main
        // looper is advanced by 300 ms of clock time.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        val ad = (view.view as ViewGroup).getChildAt(0) as ViewGroup
        // The height comes from the creation param of 250.
        assertEquals(250, ad.layoutParams.height)
        tapAndClose(ad)
        val events = listOf("onAdShow", "onRenderSuccess", "onAdClicked", "onAdClosed")
        // A native view sends each event as its own method on its own channel rather than as
        // AdStatus. Its show comes before render success, the reverse of the splash order.
        assertEquals(events, toDart.filter { it.first == "native_view_channel_7" }.map { it.second.method })
        assertEquals(0, (view.view as ViewGroup).childCount)

        dart("asyncNativeMethod", null, "native_view_channel_7")
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        val again = (view.view as ViewGroup).getChildAt(0) as ViewGroup
        // Disposing view 7 empties it. Tapping the detached reload afterwards reports nothing, so
        // only that reload's first two events (show and render) are added.
        controller.disposeView(7)
        assertEquals(0, (view.view as ViewGroup).childCount)
        tapAndClose(again)
        // The reload shows again; once disposed, the destroyed ad reports nothing.
        assertEquals(events + events.take(2), toDart.filter { it.first == "native_view_channel_7" }.map { it.second.method })

        controller.createView(activity, "AdNativeExpressView", 8, mapOf("advertId" to ""))
        dart("asyncNativeMethod", null, "native_view_channel_8")
        // With an empty advertId, view 8 reports onRenderFail with its code and message as
        // strings.
        assertEquals(listOf(mapOf("code" to "20001", "message" to "space id is empty")), calls("onRenderFail", "native_view_channel_8"))
    }

    @Test
    fun reportBeforeStandbyIsHeldUntilStandby() {
        dart("loadInterstitialAd", mapOf("advertId" to ""))
        // Before standby, the failure report is not sent to Dart.
        assertTrue(reports().isEmpty())
        dart("standby")
        // Polls up to 100 rounds of 50 ms, about 5 s, idling the looper in each round. single()
        // then proves the held report was sent exactly once.
        for (i in 0 until 100) {
            if (reports().isNotEmpty()) break
            Thread.sleep(50)
            idle()
        }
        assertEquals("onRenderFail", reports().single()["status"])
    }
}
