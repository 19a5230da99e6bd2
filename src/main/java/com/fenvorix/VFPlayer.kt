/*
 * Wraps a native player reached through JNI by a pointer from create, and turns its state changes
 * into maps delivered to eventSink on the main looper. A background thread started by create takes
 * the shared lock every 10 ms to drain the native event queue, map numeric states to named events,
 * and have native code copy new frames while playing. Control methods take the same lock and
 * return early when the pointer is zero, so calls before create or after dispose only log.
 * openVoice captures 8 kHz mono PCM on its own thread and feeds it to the native side until
 * closeVoice, close, dispose or a state 6 event ends it. The expected order is create, open,
 * control calls, close, then dispose.
 */
package com.fenvorix

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.view.Surface
import java.nio.ByteBuffer
import java.util.TreeMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.thread
import kotlin.concurrent.withLock

/**
 * Every event map is posted to mainLooper, so eventSink callbacks run on that looper's thread;
 * nativeLibDir is handed unchanged to native creation.
 */
open class VFPlayer(mainLooper: Looper, private val nativeLibDir: String) {

    companion object {
        /**
         * Loads the native library when the class is first initialized, before any external method
         * can run.
         */
        init { System.loadLibrary("fenvorix") }
    }

    /**
     * open reschedules itself until this is assigned, so it must be set for a stream to open at
     * all.
     */
    lateinit var eventSink: VFEventSink
    /**
     * Gates the initialized event: state 1 is reported only while this is false.
     */
    private var inited = false

    private val handler = Handler(mainLooper)

    /**
     * Address of the native player; zero means not created or already disposed. Volatile because
     * the audio thread reads it without the lock.
     */
    @Volatile private var playerPtr: Long = 0

    /**
     * Cleared by dispose to end the polling loop, which reads it outside the lock at each loop
     * check.
     */
    @Volatile private var running = false

    // 流是否关闭
    @Volatile private var streamClosed = true

    private val lock = ReentrantLock()

    /**
     * Fields from here down are read and written only under lock, apart from voiceCalling, which
     * the audio thread also reads, so it is volatile.
     */
    private var playerState = 0
    /**
     * Set by open and play, cleared by pause and close; the polling loop copies frames only while
     * it is true.
     */
    private var playing = false
    /**
     * Copied from open's taskMark into the mark entry of each posted event, letting a listener
     * match events to a given open.
     */
    private var task_mark = 0
    @Volatile private var voiceCalling = false
    /**
     * Created anew by each successful openVoice; the audio thread stops and releases it when its
     * loop ends.
     */
    private lateinit var audioRecord: AudioRecord
    private lateinit var audioBuffer: ByteBuffer
    private lateinit var audioThread: Thread

    /**
     * Started once by create and joined by dispose. Each pass holds the lock for the whole drain,
     * so no control call interleaves with a poll.
     */
    private val runningThread = thread(start=false) {
        while (running) {
            lock.withLock {
                // Exits the thread without posting anything when native create returned zero or
                // the pointer was cleared.
                if (playerPtr == 0L) {
                    println("player ptr is 0, break running loop")
                    return@thread
                }

                // One map is reused for the whole drain; native code fills it with string keys and
                // values.
                val event = TreeMap<String, String>()
                // Drains every queued event in one pass: the loop stops at the first call that
                // leaves the map without an event key.
                do {
                    event.clear()
                    vfpGetNextEventFromJNI(playerPtr, event)
                    if (event.containsKey("event")) {
                        // Each event needs a state entry, and every branch reads its keys with !!,
                        // so a key missing from the native map throws and ends this thread.
                        playerState = event["state"]!!.toInt()
                        println(">>>>>>player state change to ${playerState}")
                        // States map to names as follows: 1 initialized (only while inited is
                        // false), 2 playing, 3 paused, 4 completed, 5 buffering, 6 stopcalling, 10
                        // live, 20 report, 21 frameData; any other state still updates playerState
                        // but posts nothing.
                        val playerEvent = TreeMap<String, Any>()
                        if (!inited && playerState == 1) {
                            // 初始化成功
                            playerEvent["width"] = event["width"]!!.toInt()
                            playerEvent["height"] = event["height"]!!.toInt()
                            playerEvent["duration"] = event["duration"]!!.toInt()
                            playerEvent["event"] = "initialized"
                            playerEvent["mark"] = task_mark
                            playerEvent["description"] = event["description"]!!
                            // Each event gets its own fresh map, so the posted lambda still holds
                            // its values after this thread moves on; delivery happens later on the
                            // looper while draining continues.
                            handler.post { eventSink.success(playerEvent) }
                        } else if (playerState == 2) { // 开始播放
                            playerEvent["event"] = "playing"
                            playerEvent["duration"] = event["duration"]!!.toInt()
                            playerEvent["mark"] = task_mark
                            playerEvent["description"] = event["description"]!!
                            handler.post { eventSink.success(playerEvent) }
                        } else if (playerState == 3) { // 暂停
                            playerEvent["event"] = "paused"
                            playerEvent["mark"] = task_mark
                            playerEvent["description"] = event["description"]!!
                            handler.post { eventSink.success(playerEvent) }
                        } else if (playerState == 4) { // 播放完成
                            playerEvent["event"] = "completed"
                            playerEvent["error"] = event["error_code"]!!.toInt()
                            playerEvent["description"] = event["description"]!!
                            playerEvent["mark"] = task_mark
                            handler.post { eventSink.success(playerEvent) }
                        } else if (playerState == 5) {
                            playerEvent["event"] = "buffering"
                            playerEvent["duration"] = event["duration"]!!.toInt()
                            playerEvent["mark"] = task_mark
                            playerEvent["description"] = event["description"]!!
                            handler.post { eventSink.success(playerEvent) }
                        } else if (playerState == 6) {
                            playerEvent["event"] = "stopcalling"
                            playerEvent["mark"] = task_mark
                            playerEvent["error"] = event["error_code"]!!.toInt()
                            playerEvent["description"] = event["description"]!!
                            handler.post { eventSink.success(playerEvent) }
                            // Runs on this thread with the lock already held; ReentrantLock lets
                            // closeVoice take it again, and the poll blocks here until the audio
                            // thread has stopped.
                            closeVoice()
                        } else if (playerState == 10) {
                            playerEvent["event"] = "live"
                            playerEvent["error"] = event["error_code"]!!.toInt()
                            playerEvent["description"] = event["description"]!!
                            playerEvent["mark"] = task_mark
                            handler.post { eventSink.success(playerEvent) }
                        } else if (playerState == 20) {
                            playerEvent["event"] = "report"
                            playerEvent["error"] = event["error_code"]!!.toInt()
                            playerEvent["description"] = event["description"]!!
                            playerEvent["mark"] = task_mark
                            handler.post { eventSink.success(playerEvent) }
                        } else if (playerState == 21) {
                            playerEvent["event"] = "frameData"
                            playerEvent["error"] = event["error_code"]!!.toInt()
                            playerEvent["description"] = event["description"]!!
                            playerEvent["mark"] = task_mark
                            handler.post { eventSink.success(playerEvent) }
                        }
                    }
                } while (event.containsKey("event"))

                // Frames are copied only in states 2, 10 and 20 and only while not paused; for
                // example state 5 (buffering) or a call to pause skips the copy.
                if (playing && (playerState == 2 || playerState == 10 || playerState == 20)) {
                    vfpCheckAndCopyNewFrameFromJNI(playerPtr)
                }
            }
            // Sleeping outside the lock lets waiting control calls acquire it between polls; at
            // most about 100 passes run per second.
            Thread.sleep(10)
        }
    }

    /**
     * surfaces must hold at least four entries, each possibly null, since all four are read; num
     * is passed separately. Call at most once per instance: a Thread can start only once, so a
     * second create throws IllegalThreadStateException.
     */
    fun create(surfaces: Array<Surface?>, num: Int) {
        lock.withLock {
            println("create player")
            playerPtr = vfpCreateFromJNI(surfaces[0], surfaces[1], surfaces[2], surfaces[3], num, nativeLibDir)
            running = true
            // Started after playerPtr and running are set, so the first pass sees the new pointer.
            runningThread.start()
        }
    }

    fun open(
        url: String, arg: String = "",
        start: Int = 0,
        enable_cache: Boolean = false,
        mqttHost: String = "", mqttPort: Int = 0, mqttUser: String = "", mqttPass: String = "", mqttTopic: String = "", stunHost: String = "",
        stunPort: Int = 0, turnHost: String = "", turnPort: Int = 0, turnUser: String = "", turnPass: String = "", keyUrl: String = "", httpProxy: String = "",
        hwDecode: Boolean = false, deNoise: Boolean = false, taskMark: Int = 0, mqttId: String = "", isTls: Boolean = false
    ) {
        // Until eventSink is assigned, the call re-posts itself with the same arguments every 100
        // ms on the main looper, so the stream is opened only once a sink exists.
        if (!this::eventSink.isInitialized) {
            // 事件监听未设置时，100ms 后重试
            handler.postDelayed({ open(
                url, arg, start, enable_cache, mqttHost, mqttPort, mqttUser, mqttPass, mqttTopic, stunHost, stunPort,
                turnHost, turnPort, turnUser, turnPass, keyUrl, httpProxy, hwDecode, deNoise, taskMark, mqttId, isTls
            ) }, 100)
            return
        }

        lock.withLock {
            if (playerPtr == 0L) {
                println("player ptr is 0, ignore open")
                return
            }
            // Mark and flags are set under the lock before the native open, so every event drained
            // after the lock is released carries the new mark.
            task_mark = taskMark
            streamClosed = false
            println("start open url: $url, arg: $arg, proxy: $httpProxy")
            vfpOpenFromJNI(playerPtr, url, arg, start, enable_cache, mqttHost, mqttPort, mqttUser, mqttPass, mqttTopic, stunHost, stunPort, turnHost, turnPort, turnUser, turnPass, keyUrl, httpProxy, hwDecode, deNoise, mqttId, isTls)
            playing = true
        }
    }

    fun close() {
        val oldTs = System.currentTimeMillis()
        lock.withLock {
            if (playerPtr == 0L) {
                println("player ptr is 0, ignore")
                return
            }
            // Voice capture is stopped before the native stream closes, so the audio thread has
            // stopped handing frames to it first.
            closeVoice()
            vfpCloseFromJNI(playerPtr)
            streamClosed = true
            playing = false
        }
        println("close method took ${System.currentTimeMillis() - oldTs} ms")
    }

    fun ptz(direction: String) {
        lock.withLock {
            // Needs an open stream, not just a created player, unlike seek or pause.
            if (playerPtr == 0L || streamClosed) {
                println("player ptr is 0 or stream closed, ignore ptz")
                return
            }
            vfpPtzFromJNI(playerPtr, direction)
        }
    }

    fun rtcontrol(control: String) {
        lock.withLock {
            if (playerPtr == 0L || streamClosed) {
                println("player ptr is 0 or stream closed, ignore rtcontrol")
                return
            }
            vfpRtcontrolFromJNI(playerPtr, control)
        }
    }

    fun play() {
        lock.withLock {
            if (playerPtr == 0L) {
                println("player ptr is 0, ignore")
                return
            }
            vfpPlayFromJNI(playerPtr)
            playing = true
        }
    }

    fun pause() {
        lock.withLock {
            if (playerPtr == 0L) {
                println("player ptr is 0, ignore")
                return
            }
            vfpPauseFromJNI(playerPtr)
            // From the next polling pass, no frames are copied until play or open sets playing
            // again.
            playing = false
        }
    }

    fun seek(time: Long) {
        lock.withLock {
            if (playerPtr == 0L) {
                println("player ptr is 0, ignore")
                return
            }
            vfpSeekFromJNI(playerPtr, time)
        }
    }

    fun setPlaySpeed(speed: Double, skip: Boolean = false) {
        lock.withLock {
            if (playerPtr == 0L) {
                println("player ptr is 0, ignore")
                return
            }
            vfpSetPlaySpeedFromJNI(playerPtr, speed, skip)
        }
    }

    fun toggleMute() {
        lock.withLock {
            if (playerPtr == 0L || streamClosed) {
                println("player ptr is 0 or stream closed, ignore toggleMute")
                return
            }
            vfpToggleMuteFromJNI(playerPtr)
        }
    }

    fun capture(path: String, width: Int, height: Int, channel: Int) {
        lock.withLock {
            if (playerPtr == 0L) {
                println("player ptr is 0, ignore")
                return
            }
            vfpCaptureFromJNI(playerPtr, path, width, height, channel)
        }
    }

    fun startRecording(path: String, channel: Int) {
        lock.withLock {
            if (playerPtr == 0L) {
                println("player ptr is 0, ignore")
                return
            }
            vfpStartRecordingFromJNI(playerPtr, path, channel)
        }
    }

    fun stopRecording(channel: Int) {
        lock.withLock {
            if (playerPtr == 0L) {
                println("player ptr is 0, ignore")
                return
            }
            vfpStopRecordingFromJNI(playerPtr, channel)
        }
    }

    fun stopAllRecording() {
        lock.withLock {
            if (playerPtr == 0L) {
                println("player ptr is 0, ignore")
                return
            }
            vfpStopAllRecordingFromJNI(playerPtr)
        }
    }

    fun openVoice(args: String) {
        lock.withLock {
            // Only one voice session at a time: a second openVoice while capturing is ignored
            // rather than restarting capture.
            if (voiceCalling) {
                println("audio calling, ignore new audio call")
                return
            }
            if (playerPtr == 0L) {
                println("player ptr is 0, ignore")
                return
            }
            // The native voice session opens before the recorder exists, so the failure path below
            // must close it again.
            vfpOpenVoiceFromJNI(playerPtr, args)
            // At 8000 Hz mono 16-bit the stream is 16000 bytes per second; a minimum buffer of,
            // say, 640 bytes holds 320 samples, which is 40 ms of audio.
            val bufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            audioRecord = AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                8000, // Hz
                AudioFormat.CHANNEL_IN_MONO, // 单声道
                AudioFormat.ENCODING_PCM_16BIT, // 16bit lpcm
                bufferSize
            )
            println("audio record start, buffer size: $bufferSize")
            // startRecording throws IllegalStateException when the recorder failed to initialize;
            // then both recorder and native voice are released and voiceCalling stays false.
            try {
                audioRecord.startRecording()
            } catch (e: IllegalStateException) {
                println("audio record start failed: ${e.message}")
                audioRecord.release()
                vfpCloseVoiceFromJNI(playerPtr)
                return
            }
            // A direct buffer lets native code read the samples in place; it is allocated before
            // the thread starts, and that thread uses it without the lock.
            audioBuffer = ByteBuffer.allocateDirect(bufferSize)
            // Set only after capture started and before the thread starts, so the loop's first
            // check passes.
            voiceCalling = true
            audioThread = thread() {
                while (voiceCalling) {
                    val size: Int
                    try {
                        // Blocks until data arrives; a zero or negative result skips the send and
                        // the loop reads again.
                        size = audioRecord.read(audioBuffer, bufferSize, AudioRecord.READ_BLOCKING)
                    } catch (e: Exception) {
                        println(e)
                        break
                    }
                    if (size > 0) {
                        // Rechecked per frame through the volatile read, without taking the lock.
                        if (playerPtr != 0L) {
                            vfpAddAudioFrameFromJNI(playerPtr, audioBuffer, size)
                        }
                        audioBuffer.clear()
                    }
                }
                // Recorder cleanup runs on this thread after the loop ends, so closeVoice's join
                // also waits for the release.
                audioRecord.stop()
                audioRecord.release()
            }
        }
    }

    fun closeVoice() {
        lock.withLock {
            if (playerPtr == 0L) {
                println("player ptr is 0, ignore")
                return
            }
            // Clearing the flag ends the loop after the current blocking read returns; join then
            // waits, and only afterwards is the native voice side closed, so no frame reaches it
            // later.
            if (voiceCalling) {
                println("audio record stop")
                voiceCalling = false
                audioThread.join() // 等待线程停止
                vfpCloseVoiceFromJNI(playerPtr)
            }
        }
    }

    fun enableMic(enabled: Boolean) {
        lock.withLock {
            if (playerPtr == 0L) {
                println("player ptr is 0, ignore")
                return
            }
            vfpEnableMicFromJNI(playerPtr, enabled)
        }
    }

    fun dispose() {
        val oldTs = System.currentTimeMillis()
        lock.withLock {
            // Cleared under the lock, so the polling thread sees it at its next loop check after
            // finishing any pass in progress.
            running = false
            if (playerPtr == 0L) {
                println("player ptr is 0, ignore")
                return
            }
        }
        // Joined outside the lock: the polling thread needs the lock to finish a pass, so joining
        // while holding it would never return.
        runningThread.join()
        lock.withLock {
            // A voice call is ended first, so no audio frame reaches the player being destroyed.
            closeVoice()
            // The pointer is copied and zeroed while the lock is held, so later calls see zero and
            // return at once, while native destruction runs on its own thread without delaying the
            // caller.
            val destroyedPtr = playerPtr
            thread {
                vfpDestroyFromJNI(destroyedPtr)
            }
            playerPtr = 0
        }
        println("dispose method elapsed time ${System.currentTimeMillis() - oldTs} ms")
    }

    fun getCurrentPlayTs(absolute: Boolean = false): Int {
        lock.withLock {
            // With no player, returns 0 rather than calling native code; getDownloadedPercent does
            // the same, and the string getters return an empty string.
            if (playerPtr == 0L) {
                println("player ptr is 0, ignore")
                return 0
            }
            return vfpGetCurrentPlayTs(playerPtr, absolute)
        }
    }

    fun getStatistics(): String {
        lock.withLock {
            if (playerPtr == 0L) {
                println("player ptr is 0, ignore")
                return ""
            }
            return vfpGetStatistics(playerPtr)
        }
    }

    fun download(url: String, file: String, arg: String) {
        lock.withLock {
            if (playerPtr == 0L) {
                println("player ptr is 0, ignore")
                return
            }
            vfpDownload(playerPtr, url, file, arg)
        }
    }

    fun getDownloadedPercent(): Int {
        lock.withLock {
            if (playerPtr == 0L) {
                println("player ptr is 0, ignore")
                return 0
            }
            return vfpGetDownloadedPercent(playerPtr)
        }
    }

    fun keepDisplayRatio(ratio: Float, enabled: Boolean) {
        lock.withLock {
            if (playerPtr == 0L) {
                println("player ptr is 0, ignore")
                return
            }
            vfpKeepDisplayRatioFromJNI(playerPtr, ratio, enabled)
        }
    }

    fun addHeader(key: String, value: String) {
        lock.withLock {
            if (playerPtr == 0L) {
                println("add header, player ptr is 0, ignore")
                return
            }
            vfpAddHeaderFromJNI(playerPtr, key, value)
        }
    }

    fun addVideoFrame(data: ByteArray, size: Int, width: Int, height: Int, format: Int, rotation: Int) {
        lock.withLock {
            if (playerPtr == 0L) {
                println("add header, player ptr is 0, ignore")
                return
            }
            // The array is copied into a new direct buffer on each call; flip sets the position to
            // 0 and the limit at the end, and the length passed on is the buffer capacity, which
            // equals data.size.
            val buffer = ByteBuffer.allocateDirect(data.size)
            buffer.put(data)
            buffer.flip()
            vfpAddVideoFrameFromJNI(playerPtr, buffer, buffer.capacity(), width, height, format, rotation)
        }
    }

    fun switchAudioDevice(deviceType: Int) {
        lock.withLock {
            if (playerPtr == 0L) {
                println("add header, player ptr is 0, ignore")
                return
            }
            vfpSwitchAudioDeviceFromJNI(playerPtr, deviceType)
        }
    }

    fun downloadScaled(path: String, width: Int, height: Int, channel: Int) {
        lock.withLock {
            if (playerPtr == 0L ) {
                println("download Scaled, player ptr is 0, ignore")
                return
            }
            vfpDownloadScaled(playerPtr, path, width, height, channel)
        }
    }

    fun getFrameData(channel: Int): String {
        lock.withLock {
            if (playerPtr == 0L) {
                println("get frame data, player ptr is 0, ignore")
                return ""
            }
            return vfpGetFrameData(playerPtr, channel)
        }
    }

    /**
     * Each native call below except vfpCreateFromJNI takes the pointer it returned as vap; the
     * methods above return early when that pointer is zero.
     */
    external fun vfpAddAudioFrameFromJNI(vap: Long, buffer: ByteBuffer, size: Int)
    external fun vfpAddHeaderFromJNI(vap: Long, key: String, value: String)
    external fun vfpAddVideoFrameFromJNI(vap: Long, buffer: ByteBuffer, size: Int, width: Int, height: Int, format: Int, rotation: Int)
    external fun vfpCaptureFromJNI(vap: Long, path: String, width: Int, height: Int, channel: Int)
    external fun vfpCheckAndCopyNewFrameFromJNI(vap: Long)
    external fun vfpCloseFromJNI(vap: Long)
    external fun vfpCloseVoiceFromJNI(vap: Long)
    external fun vfpCreateFromJNI(surface0: Surface?, surface1: Surface?, surface2: Surface?, surface3: Surface?, surface_num: Int, nativeLibDir: String): Long
    external fun vfpDestroyFromJNI(vap: Long)
    external fun vfpDownload(vap: Long, url: String, file: String, arg: String)
    external fun vfpDownloadScaled(vap: Long, path: String, width: Int, height: Int, channel: Int)
    external fun vfpEnableMicFromJNI(vap: Long, enable: Boolean)
    external fun vfpGetCurrentPlayTs(vap: Long, absolute: Boolean): Int
    external fun vfpGetDescriptionFromJNI(vap: Long): String
    external fun vfpGetDownloadedPercent(vap: Long): Int
    external fun vfpGetFrameData(vap: Long, channel: Int): String
    /**
     * Fills the given map with one queued event, or leaves it without an event key when none is
     * queued, which ends the drain loop.
     */
    external fun vfpGetNextEventFromJNI(vap: Long, event: MutableMap<String, String>)
    external fun vfpGetParameterFromJNI(vap: Long, name: String): Int
    external fun vfpGetStatistics(vap: Long): String
    external fun vfpKeepDisplayRatioFromJNI(vap: Long, ratio: Float, enabled: Boolean)
    external fun vfpOpenFromJNI(vap: Long, url: String, arg: String, start: Int, enable_cache: Boolean,
                                mqttHost: String, mqttPort: Int, mqttUser: String, mqttPass: String, mqttTopic: String, stunHost: String,
                                stunPort: Int, turnHost: String, turnPort: Int, turnUser: String, turnPass: String, keyUrl: String,
                                httpProxy: String, hwDecode: Boolean, deNoise: Boolean, mqttId: String, isTls: Boolean)
    external fun vfpOpenVoiceFromJNI(vap: Long, args: String)
    external fun vfpPauseFromJNI(vap: Long)
    external fun vfpPlayFromJNI(vap: Long)
    external fun vfpPtzFromJNI(vap: Long, direction: String)
    external fun vfpRtcontrolFromJNI(vap: Long, control: String)
    external fun vfpSeekFromJNI(vap: Long, time: Long)
    external fun vfpSetPlaySpeedFromJNI(vap: Long, speed: Double, skip: Boolean)
    external fun vfpStartRecordingFromJNI(vap: Long, path: String, channel: Int)
    external fun vfpStopAllRecordingFromJNI(vap: Long)
    external fun vfpStopRecordingFromJNI(vap: Long, channel: Int)
    external fun vfpSwitchAudioDeviceFromJNI(vap: Long, deviceType: Int)
    external fun vfpToggleMuteFromJNI(vap: Long)
}
