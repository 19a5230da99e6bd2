/*
 * Drives native channels on the app's Flutter engine from Dart's side under Robolectric: vfmedia
 * players, the vflog logger and its report stream, vfpphttp requests and vfsync. For each test,
 * the field initializers build a new engine through ChinaMainActivity and a temporary folder, and
 * tearDown removes both. call sends one method with invokeFromDart and blocks, idling the main
 * looper, until the reply arrives; player creates a player id and listens on that player's event
 * channel. The assertions check event sequences, fragments of the statistics JSON and the files
 * written.
 */
package com.brarinor.vfmedia_plugin

import android.media.audiofx.AcousticEchoCanceler
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import com.dalnolio.cloudvideo.ChinaMainActivity
import com.fenvorix.VFlogger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.util.Collections
import java.util.concurrent.atomic.AtomicReference
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Dart's side of the media, logger, P2P http and sync channels, on the app's engine. */
@RunWith(RobolectricTestRunner::class)
class VfMediaPluginTest {
    /**
     * JUnit builds a new instance per test, so every test gets its own engine; if no entry of
     * java.library.path holds libfenvorix.so, first throws and the test fails while being
     * constructed.
     */
    private val engine = RuntimeEnvironment.getApplication().run {
        // Android sets the folder of the app's native libraries; Robolectric leaves it null.
        applicationInfo.nativeLibraryDir = System.getProperty("java.library.path").split(File.pathSeparator)
            .first { File(it, "libfenvorix.so").exists() }
        // The app's engine, to which GeneratedPluginRegistrant adds VfMediaPlugin.
        Robolectric.buildActivity(ChinaMainActivity::class.java).setup().get().flutterEngine
    }
    private val dir = Files.createTempDirectory("vf").toFile()

    @After
    fun tearDown() {
        engine.destroy()
        dir.deleteRecursively()
    }

    private fun waitFor(cond: () -> Boolean) {
        // A five-second deadline; when it passes, the assert fails with "timed out".
        val end = System.currentTimeMillis() + 5000
        while (!cond()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
            // Idling delivers the replies and events that were posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Calls a method from Dart and waits for the answer; an error answers "error CODE". */
    private fun call(ch: String, method: String, args: Any? = null): Any? {
        // Unit marks that no reply has come yet, which keeps it apart from a reply that is null.
        val out = AtomicReference<Any?>(Unit)
        assertTrue(engine.dartExecutor.invokeFromDart("com.brarinor/$ch", MethodCall(method, args), object : MethodChannel.Result {
            override fun success(r: Any?) = out.set(r)
            // Errors become "error CODE" strings, so tests can compare them directly, as with
            // "error 400".
            override fun error(code: String, msg: String?, d: Any?) = out.set("error $code")
            override fun notImplemented() = out.set("notImplemented")
        }))
        waitFor { out.get() != Unit }
        return out.get()
    }

    private fun media(method: String, args: Any? = null) = call("vfmedia", method, args)

    /**
     * The statistics arrive as one JSON string, and tests match fragments of it with contains.
     */
    private fun stats(id: String) = media("get_statistics", id) as String

    private fun listen(channel: String): MutableList<Map<*, *>> {
        // The list is synchronized because the sink appends to it while waitFor reads its size.
        val events = Collections.synchronizedList(mutableListOf<Map<*, *>>())
        assertTrue(engine.dartExecutor.listenFromDart(channel, null, object : EventChannel.EventSink {
            override fun success(e: Any?) { events.add(e as Map<*, *>) }
        }))
        return events
    }

    /** A player with its event listener, opened on url when one is given (after its events arrive). */
    private fun player(url: String? = null, channels: Int = 1): Pair<String, MutableList<Map<*, *>>> {
        val id = media("create", channels) as String
        val events = listen("com.brarinor/vfmedia/videoEvents$id")
        if (url != null) {
            media("open", mapOf("id" to id, "url" to url, "arg" to "", "start" to 0, "cache" to false, "mark" to 7))
            // Two events, initialized and then playing, as the first test checks.
            waitFor { events.size >= 2 }
        }
        return id to events
    }

    @Test
    fun createOpenPlayPauseSeekSpeedMuteCloseDispose() {
        val (id, events) = player(channels = 2)
        // With two channels the id is two numbers joined by a comma; with five it splits into five
        // parts, as checked at the end of this test.
        assertTrue(id.matches(Regex("\\d+,\\d+")))
        // Opening a missing file gives a single "completed" event with a nonzero error.
        media("open", mapOf("id" to id, "url" to File(dir, "none.mp4").path, "arg" to "", "start" to 0, "cache" to false))
        waitFor { events.size == 1 }
        assertEquals("completed", events[0]["event"])
        assertNotEquals(0, events[0]["error"])
        // The width and height from the URL query, duration=30 from arg and mark 7 all come back
        // in the initialized event.
        media("open", mapOf("id" to id, "url" to "rtsp://cam/live?width=640&height=360", "arg" to "duration=30",
            "start" to 100, "cache" to true, "mark" to 7, "headers" to mapOf("Token" to "t")))
        // Three events: the earlier failed completion, then initialized and playing.
        waitFor { events.size == 3 }
        assertEquals(listOf("initialized", "playing"), events.drop(1).map { it["event"] })
        assertEquals(listOf(640, 360, 30, 7), listOf("width", "height", "duration", "mark").map { events[1][it] })
        media("pause", id)
        media("play", id)
        waitFor { events.size == 5 }
        assertEquals(listOf("paused", "playing"), events.drop(3).map { it["event"] })
        media("seek", mapOf("id" to id, "time" to 500))
        // The range allows a few milliseconds of playback after the seek to 500.
        assertTrue(media("get_current_play_ts", id) as Int in 500..505)
        media("set_playback_speed", mapOf("id" to id, "speed" to 2.0))
        media("toggleMute", id)
        val s = stats(id)
        // The speed appears with two decimals ("2.00"), and the single Token header is counted as
        // 1.
        assertTrue(s, s.contains("\"speed\":2.00,\"muted\":true") && s.contains("\"headers\":1"))
        media("close", id)
        waitFor { events.size == 6 }
        // A normal close completes with error 0, unlike the failed open.
        assertEquals(listOf("completed", 0), listOf(events[5]["event"], events[5]["error"]))
        media("dispose", id)
        // After dispose the id answers 0 and an empty statistics string rather than an error.
        assertEquals(0, media("get_current_play_ts", id))
        assertEquals("", stats(id))
        assertEquals(5, (media("create", 5) as String).split(",").size)
    }

    @Test
    fun ptzAndRtcontrolNeedAnOpenStream() {
        val (id, _) = player()
        media("ptz", mapOf("id" to id, "direction" to "left"))
        media("rtcontrol", mapOf("id" to id, "control" to "speed=2"))
        assertTrue(stats(id).contains("\"ptz\":0,\"rtcontrol\":0"))
        media("open", mapOf("id" to id, "url" to "rtsp://cam/live", "arg" to "", "start" to 0, "cache" to false))
        media("ptz", mapOf("id" to id, "direction" to "left"))
        media("rtcontrol", mapOf("id" to id, "control" to "speed=2"))
        media("close", id)
        media("ptz", mapOf("id" to id, "direction" to "up"))
        assertTrue(stats(id).contains("\"ptz\":1,\"rtcontrol\":1"))
    }

    @Test
    fun captureDownloadScaledAndFrameDataOfRtcVideo() {
        val (id, _) = player("rtsp://cam/live?width=320&height=240")
        for ((method, w) in listOf("capture" to 64, "download_scaled" to 33)) {
            val f = File(dir, "$method.bmp")
            media(method, mapOf("id" to id, "path" to f.path, "width" to w, "height" to 48, "channel" to 0))
            val b = ByteBuffer.wrap(f.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
            // In the BMP header, width is at byte 18 and height at byte 22; the file size is 54
            // plus rows padded to 4 bytes. For w=33, each row is 99 bytes padded to 100, so 54 +
            // 100 × 48 = 4854; for w=64, 54 + 192 × 48 = 9270.
            assertEquals(listOf(w, 48, 54 + (w * 3 + 3) / 4 * 4 * 48), listOf(b.getInt(18), b.getInt(22), b.capacity()))
        }
        media("rtc_video", mapOf("id" to id, "videoData" to ByteArray(12) { it.toByte() }, "size" to 12, "width" to 4,
            "height" to 1, "format" to 2, "rotation" to 90))
        // Channel 1 reports the stream's 320×240 size together with the fields of the 4×1 frame
        // sent above.
        val data = media("get_frameData", mapOf("id" to id, "channel" to 1)) as String
        assertTrue(data, data.contains("\"channel\":1,\"width\":320,\"height\":240"))
        assertTrue(data, data.contains("\"sent_frames\":1,\"sent_width\":4,\"sent_height\":1,\"sent_format\":2,\"sent_rotation\":90"))
        // An unknown id answers null.
        assertEquals(null, media("get_frameData", mapOf("id" to "9,9", "channel" to 1)))
    }

    @Test
    fun startStopAndStopAllRecording() {
        val (id, _) = player("rtsp://cam/live")
        for (c in 0..1) media("start_recording", mapOf("id" to id, "path" to File(dir, "r$c.mp4").path, "channel" to c))
        assertTrue(File(dir, "r0.mp4").exists() && stats(id).contains("\"recordings\":2"))
        media("stop_recording", mapOf("id" to id, "channel" to 0))
        assertTrue(stats(id).contains("\"recordings\":1"))
        media("stop_all_recording", id)
        assertTrue(stats(id).contains("\"recordings\":0"))
    }

    @Test
    fun voiceMicAudioDeviceAndEchoTrap() {
        val (id, _) = player("rtsp://cam/live")
        media("open_voice", mapOf("id" to id, "args" to "rate=8000"))
        media("enable_mic", mapOf("id" to id, "enable" to false))
        media("audio_device", mapOf("id" to id, "deviceType" to 2))
        assertTrue(stats(id).contains("\"mic\":false,\"voice\":true,\"audio_device\":2"))
        media("close_voice", id)
        assertTrue(stats(id).contains("\"voice\":false"))
        // The expected value is the opposite of whether the platform offers an echo canceler.
        assertEquals(!AcousticEchoCanceler.isAvailable(), media("enable_echo_trap", "00:11"))
    }

    @Test
    fun downloadAndPercent() {
        val (id, _) = player()
        val src = File(dir, "clip.mp4").apply { writeBytes(ByteArray(100_000) { it.toByte() }) }
        val dst = File(dir, "copy.mp4")
        media("download", mapOf("id" to id, "url" to "file://${src.path}", "file" to dst.path))
        assertTrue(src.readBytes().contentEquals(dst.readBytes()))
        assertEquals(100, media("download_percent", id))
        assertEquals(-1, media("download_percent", "9,9"))
    }

    @Test
    fun loggerReportsEngineCallsAndConfigAndDetachDisposesPlayers() {
        call("vflog", "create")
        val logs = listen("com.brarinor/vflogreport")
        call("vflog", "setLogger")
        call("vflog", "set_config", mapOf("args" to "level=debug"))
        // Two players exist from here on (the second is made inside the next line), so at least
        // two "player N: destroyed" reports are awaited after engine.destroy.
        player()
        media("open_voice", mapOf("id" to player().first, "args" to ""))
        waitFor { logs.any { (it["description"] as String).contains("created, 1 channels") } }
        assertTrue(logs.all { it["event"] == "OnLogReport" })
        assertTrue(logs.any { it["description"] == "logger: config set to level=debug" })
        // A separate VFlogger is created and destroyed twice; exactly one "destroyed" report is
        // expected, and the channel's own logger must still report afterwards.
        VFlogger(Looper.getMainLooper()).apply { createLogger(); destroy(); destroy() }
        call("vflog", "set_config", mapOf("args" to "after"))
        waitFor { logs.any { it["description"] == "logger: config set to after" } }
        assertEquals(1, logs.count { (it["description"] as String).matches(Regex("logger \\d+: destroyed")) })
        engine.destroy()
        waitFor { logs.count { (it["description"] as String).matches(Regex("player \\d+: destroyed")) } >= 2 }
        assertTrue(logs.any { (it["description"] as String).matches(Regex("player \\d+: close voice after \\d+ audio bytes")) })
        // Once the engine is destroyed, vfmedia has no handler, so invokeFromDart answers false.
        assertTrue(!engine.dartExecutor.invokeFromDart("com.brarinor/vfmedia", MethodCall("create", 1), null))
    }

    @Test
    fun ppHttpCreateRequestCloseDispose() {
        // Port 0 lets the system pick a free port; the handler echoes the method, URI and body
        // with status 201.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val b = "${ex.requestMethod} ${ex.requestURI} ${String(ex.requestBody.readBytes())}".toByteArray()
            ex.sendResponseHeaders(201, b.size.toLong())
            ex.responseBody.use { it.write(b) }
        }
        server.start()
        val url = "http://127.0.0.1:${server.address.port}/api?x=1"
        // Leaving out mqtt_host answers 400.
        assertEquals("error 400", call("vfpphttp", "create", mapOf("peer" to "p1", "target" to "cam")))
        val id = call("vfpphttp", "create", mapOf("peer" to "p1", "target" to "cam", "mqtt_host" to "mq")) as Int
        // A request without a method answers 400, and the unknown id 999 answers 500.
        assertEquals("error 400", call("vfpphttp", "request", mapOf("id" to id, "url" to url)))
        assertEquals("error 500", call("vfpphttp", "request", mapOf("id" to 999, "method" to "GET", "url" to url)))
        val r = call("vfpphttp", "request", mapOf("id" to id, "method" to "POST", "url" to url, "body" to "hi", "timeout" to 5))
        assertEquals(mapOf("body" to "POST /api?x=1 hi", "status" to 201), r)
        server.stop(0)
        // With the server stopped, the request answers an empty map rather than an error.
        assertEquals(emptyMap<String, Any>(), call("vfpphttp", "request", mapOf("id" to id, "method" to "GET", "url" to url)))
        assertEquals(null, call("vfpphttp", "close", id))
        assertEquals(null, call("vfpphttp", "dispose", id))
        // Closing a disposed id answers 500.
        assertEquals("error 500", call("vfpphttp", "close", id))
    }

    @Test
    fun syncDownloadRemoveCloseDispose() {
        val src = File(dir, "a.jpg").apply { writeText("photo") }
        val dst = File(dir, "b.jpg")
        // nanoTime makes the URL unique on each run.
        val url = "pp://cam/album/${System.nanoTime()}.jpg"
        assertEquals(null, call("vfsync", "create", mapOf("peer" to "p1")))
        assertEquals(true, call("vfsync", "sync", mapOf("url" to url, "album" to "trip", "path" to src.path)))
        assertEquals(true, call("vfsync", "download", mapOf("url" to url, "path" to dst.path)))
        assertEquals("photo", dst.readText())
        assertEquals(true, call("vfsync", "remove", mapOf("url" to url)))
        // After remove, downloading the same URL answers false.
        assertEquals(false, call("vfsync", "download", mapOf("url" to url, "path" to dst.path)))
        assertEquals(null, call("vfsync", "close"))
        // Once closed, sync answers false.
        assertEquals(false, call("vfsync", "sync", mapOf("url" to url, "album" to "trip", "path" to src.path)))
        assertEquals(null, call("vfsync", "dispose"))
    }
}
