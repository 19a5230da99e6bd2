/*
 * Bridges a Flutter method channel to a set of native player objects. Each player is created on
 * request and then addressed by the string id it reports. Attaching to the engine opens the
 * channel, stores the binding and hands the same binding to three companion plugins. Every
 * incoming call is then reposted to the application's main looper and dispatched by method name.
 * Player state lives in one map shared by all branches: "create" adds entries, "dispose" removes
 * one, and engine detachment disposes and clears them all.
 */
package com.brarinor.vfmedia_plugin

import android.media.audiofx.AcousticEchoCanceler
import android.os.Handler
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * Flutter plugin that sends calls on the "com.brarinor/vfmedia" channel to VFPlayerFlutter instances
 * keyed by the id that "create" returns. It also attaches the logger, pphttp and sync plugins to
 * the same engine.
 */
class VfMediaPlugin : FlutterPlugin, MethodCallHandler {

    /**
     * Assigned in onAttachedToEngine, and its handler is removed on detach. It is unrelated to the
     * local Int named channel in the capture, recording and frame branches.
     */
    private lateinit var channel: MethodChannel
    /**
     * Kept so the posted blocks can reach the texture registry, messenger, looper and native
     * library directory. onMethodCall reads it, so it requires onAttachedToEngine to have run
     * first.
     */
    private lateinit var binding: FlutterPlugin.FlutterPluginBinding
    /**
     * Maps the ids returned by VFPlayerFlutter.create() to their players. It is a plain HashMap,
     * and the posted blocks in onMethodCall read and change it on the main looper's thread.
     */
    private val playerMap = HashMap<String, VFPlayerFlutter>()
    private val logger = VFLogPlugin()
    private val pphttp = VfpphttpPlugin()
    private val sync = VFSyncPlugin()

    /**
     * Registers this object as the channel handler, then stores the binding and passes it
     * unchanged to the logger, pphttp and sync plugins so all four share the engine.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.brarinor/vfmedia")
        channel.setMethodCallHandler(this)

        this.binding = flutterPluginBinding
        logger.onAttachedToEngine(flutterPluginBinding)
        pphttp.onAttachedToEngine(flutterPluginBinding)
        sync.onAttachedToEngine(flutterPluginBinding)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // All player calls are handled on the main thread
        val mainLooper = binding.applicationContext.mainLooper
        // A new Handler is built for each call, and posts to one looper run in arrival order. The
        // result is answered inside the posted block, so each reply is sent after onMethodCall has
        // already returned.
        Handler(mainLooper).post {
            if (call.method == "create") {
                // The whole argument of "create" is the channel count as an Int, not a map, so any
                // other type fails the cast.
                val channelCount: Int = call.arguments as Int
                val flutterPlayer = VFPlayerFlutter(binding.textureRegistry, binding.binaryMessenger, binding.applicationContext.mainLooper, binding.applicationContext.applicationInfo.nativeLibraryDir, channelCount)
                val id = flutterPlayer.create()
                // If create() returned an id already present, the older player would be replaced
                // in the map without being disposed.
                playerMap[id] = flutterPlayer
                result.success(id)

            } else if (call.method == "open") {
                val id = call.argument<String>("id")
                val url = call.argument<String>("url")
                val arg = call.argument<String>("arg")
                val start = call.argument<Int>("start")
                val cache = call.argument<Boolean>("cache")
                // Optional connection settings fall back to defaults. Hosts and credentials
                // default to empty strings, the MQTT port to 1883, STUN and TURN ports to 3478,
                // the topic to "ppdevice", the flags to false and mark to 0.
                val mqttHost = call.argument<String>("mqtt_host") ?: ""
                val mqttPort = call.argument<Int>("mqtt_port") ?: 1883
                val mqttUser = call.argument<String>("mqtt_user") ?: ""
                val mqttPass = call.argument<String>("mqtt_pass") ?: ""
                val mqttTopic = call.argument<String>("mqtt_topic") ?: "ppdevice"
                val stunHost = call.argument<String>("stun_host") ?: ""
                val stunPort = call.argument<Int>("stun_port") ?: 3478
                val turnHost = call.argument<String>("turn_host") ?: ""
                val turnPort = call.argument<Int>("turn_port") ?: 3478
                val turnUser = call.argument<String>("turn_user") ?: ""
                val turnPass = call.argument<String>("turn_pass") ?: ""
                val keyUrl = call.argument<String>("key_url") ?: ""
                val hwDecode = call.argument<Boolean>("hw_decode") ?: false
                val denoise = call.argument<Boolean>("denoise") ?: false
                val mqttId = call.argument<String>("mqtt_id") ?: ""
                val isTLS = call.argument<Boolean>("is_tls") ?: false
                val headers = call.argument<Map<String, String>>("headers") ?: mapOf()
                val taskMark = call.argument<Int>("mark") ?: 0

                println("open, id: $id, url: $url, arg: $arg, hwdecode: $hwDecode? denoise: $denoise taskMark: $taskMark,mqttId: $mqttId")

                // id is required, and a call without it throws at the !! before any reply is sent.
                // An unknown id leaves player null, so headers and open are skipped but the call
                // still answers success.
                val player = playerMap[id!!]
                // Headers are added before open, so they are already set on the player when it
                // opens the URL.
                for ((key, value) in headers) {
                    player?.addHeader(key, value)
                }
                // open runs only when both url and arg are present. In that case start and cache
                // are also required, because they are unwrapped with !!.
                if (url != null && arg != null) {
                    player?.open(url, arg, start!!, cache!!, mqttHost, mqttPort, mqttUser, mqttPass, mqttTopic, stunHost, stunPort, turnHost, turnPort, turnUser, turnPass, keyUrl, hwDecode = hwDecode, deNoise = denoise, taskMark = taskMark, mqttId = mqttId, isTls = isTLS)
                }

                result.success(null)

            } else if (call.method == "play") {
                // Single-id calls such as play and pause send the id as the entire argument, while
                // map-style calls read it under the "id" key.
                val id = call.arguments as String
                println("play, id: $id")
                playerMap[id]?.play()

                result.success(null)

            } else if (call.method == "pause") {
                val id = call.arguments as String
                println("pause: $id")
                playerMap[id]?.pause()
                result.success(null)

            } else if (call.method == "seek") {
                val id = call.argument<String>("id")
                val time = call.argument<Int>("time")
                println("seek: $id -> $time")
                // time arrives as an Int and is widened to Long for the player; both id and time
                // are required.
                playerMap[id!!]?.seek(time!!.toLong())
                result.success(null)

            } else if (call.method == "get_current_play_ts") {
                val id = call.arguments as String
                // Passes true to getCurrentPlayTs. An unknown id yields null, which is reported as
                // 0.
                val curTs = playerMap[id]?.getCurrentPlayTs(true)
                if (curTs != null) {
                    result.success(curTs)
                } else {
                    result.success(0)
                }

            } else if (call.method == "get_statistics") {
                val id = call.arguments as String
                val statistics = playerMap[id]?.getStatistics()
                if (statistics != null) {
                    result.success(statistics)
                } else {
                    // An unknown id is answered with an empty string rather than null.
                    result.success("")
                }

            } else if (call.method == "set_playback_speed") {
                val id = call.argument<String>("id")
                val speed = call.argument<Double>("speed")
                println("set play speed: $id -> $speed")
                val player = playerMap[id!!]
                // speed must be sent as a Double; a missing value throws at the !!.
                player?.setPlaySpeed(speed!!)
                result.success(null)

            } else if (call.method == "toggleMute") {
                val id = call.arguments as String
                println("toggleMute: $id, not implement yet")
                val player = playerMap[id]
                player?.toggleMute()
                result.success(null)

            } else if (call.method == "close") {
                val id = call.arguments as String
                println("close: $id")
                val player = playerMap[id]
                player?.close()

                result.success(null)

            } else if (call.method == "ptz") {
                val id = call.argument<String>("id")
                val direction = call.argument<String>("direction")
                println("ptz: $id -> $direction")
                playerMap[id!!]?.ptz(direction!!)
                result.success(null)

            } else if (call.method == "rtcontrol") {
                val id = call.argument<String>("id")
                val control = call.argument<String>("control")
                playerMap[id!!]?.rtcontrol(control!!)
                result.success(null)

            } else if (call.method == "capture") { // 截屏
                val id = call.argument<String>("id")
                val dstFile = call.argument<String>("path")
                val width = call.argument<Int>("width")
                val height = call.argument<Int>("height")
                // This local Int shadows the MethodChannel field of the same name for the rest of
                // the branch.
                val channel = call.argument<Int>("channel")
                println("capture: $id -> $dstFile -> $channel -> $width -> $height")
                playerMap[id!!]?.capture(dstFile!!, width!!, height!!, channel!!)
                result.success(null)

            } else if (call.method == "start_recording") { // 开启录像
                val id = call.argument<String>("id")
                val dstFile = call.argument<String>("path")
                val channel = call.argument<Int>("channel")
                println("start recording: $id -> $channel -> $dstFile")
                playerMap[id!!]?.startRecording(dstFile!!, channel!!)
                result.success(null)

            } else if (call.method == "stop_recording") { // 停止录像
                val id = call.argument<String>("id")
                val channel = call.argument<Int>("channel")
                println("stop recording: $id -> $channel")
                // Here id is looked up without !!, so a missing id simply finds no player. channel
                // is still required.
                playerMap[id]?.stopRecording(channel!!)
                result.success(null)

            } else if (call.method == "stop_all_recording") { // 停止所有录像
                val id = call.arguments as String
                println("stop all recording: $id")
                playerMap[id]?.stopAllRecording()
                result.success(null)

            } else if (call.method == "open_voice") { // 开启语音
                val id = call.argument<String>("id")
                val arg = call.argument<String>("args")
                println("open voice: $id -> $arg")
                playerMap[id!!]?.openVoice(arg!!)
                result.success(null)

            } else if (call.method == "close_voice") { // 关闭语音
                val id = call.arguments as String
                println("close voice: $id")
                playerMap[id]?.closeVoice()
                result.success(null)

            } else if (call.method == "enable_echo_trap") { // 启动回音消除
                // The argument is only logged, and the reply depends on the device alone.
                val mac = call.arguments as String
                println("enable echotrap: $mac")
                val echoCancelerAvailable = AcousticEchoCanceler.isAvailable()
                println("AcousticEchoCanceler available: " + echoCancelerAvailable)
                // Sends the negation of isAvailable(). The Dart side receives true when the device
                // reports no platform echo canceler and false when it has one.
                result.success(!echoCancelerAvailable)
            } else if (call.method == "download") { // 下载
                val id = call.argument<String>("id")
                val url = call.argument<String>("url")
                val dest = call.argument<String>("file")
                // In this branch the "arg" key carries a headers string, which defaults to empty.
                val headers = call.argument<String>("arg") ?: ""
                println("start download: $id -> $url -> $dest -> $headers")
                playerMap[id!!]?.download(url!!, dest!!, headers)
                result.success(null)

            } else if (call.method == "download_percent") { // 获取下载进度
                val id = call.arguments as String
                val percent = playerMap[id]?.getDownloadedPercent()
                if (percent != null) {
                    result.success(percent)
                } else {
                    // -1 separates an unknown id from a real percentage.
                    result.success(-1)
                }

            } else if (call.method == "dispose") {
                val id = call.arguments as String
                println("dispose: $id")
                // Only dispose removes an entry. close leaves the player in the map, so later
                // calls with that id still reach it.
                playerMap[id]?.dispose()
                playerMap.remove(id)

                result.success(null)

            } else if (call.method == "rtc_video") {
                val id = call.argument<String>("id")
                val videoData = call.argument<ByteArray>("videoData")
                val size = call.argument<Int>("size")
                val videoWidth = call.argument<Int>("width")
                val videoHeight = call.argument<Int>("height")
                val format = call.argument<Int>("format")
                val rotation = call.argument<Int>("rotation")
                // Every frame field is required. The byte array, its size, the dimensions, the
                // format code and the rotation are passed through unchanged.
                playerMap[id!!]?.addVideoFrame(videoData!!, size!!, videoWidth!!, videoHeight!!, format!!, rotation!!)

                result.success(null)

            } else if (call.method == "enable_mic") {
                val id = call.argument<String>("id")
                val enable = call.argument<Boolean>("enable")
                println("enable mic: $id -> $enable")
                playerMap[id!!]?.enableMic(enable!!)

                result.success(null)

            } else if (call.method == "audio_device") {
                val id = call.argument<String>("id")
                val deviceType = call.argument<Int>("deviceType")
                println("audio device: $id -> $deviceType")
                playerMap[id!!]?.switchAudioDevice(deviceType!!)

                result.success(null)

            } else if (call.method == "download_scaled") {
                val id = call.argument<String>("id")
                val dstFile = call.argument<String>("path")
                val width = call.argument<Int>("width")
                val height = call.argument<Int>("height")
                val channel = call.argument<Int>("channel")
                println("download scaled: $id -> $dstFile -> $width -> $height -> $channel")
                playerMap[id!!]?.downloadScaled(dstFile!!, width!!, height!!, channel!!)

                result.success(null)

            } else if (call.method == "get_frameData") { // 获取帧数据
                val id = call.argument<String>("id")
                val channel = call.argument<Int>("channel")
                println("get frame data: $id -> $channel")
                // data is null for an unknown id and is sent back as is.
                val data = playerMap[id!!]?.getFrameData(channel!!)

                result.success(data)

            } else {
                // Unknown method names are reported to Dart as not implemented, also from inside
                // the main-looper block.
                result.notImplemented()
            }
        }
    }

    /**
     * Disposes every remaining player before clearing the map, then removes the handler so no
     * further calls reach this object.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        for ((_, player) in playerMap) {
            player.dispose()
        }
        playerMap.clear()
        channel.setMethodCallHandler(null)
    }
}
