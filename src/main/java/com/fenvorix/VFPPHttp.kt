/*
 * Drives a native HTTP client through JNI, built from a peer id, a target and optional MQTT, STUN
 * and TURN settings. create() stores the native handle and starts a background thread that polls
 * the native state every 10 ms. request() records a callback and sends one request; the polling
 * thread then calls it with the result on state 2, or with false and an empty map on state 3.
 * waitCallback, changed under the instance monitor, makes each pending callback fire at most once.
 * dispose() stops the loop, waits for the thread, then frees the handle.
 */
package com.fenvorix

import android.util.Log
import java.util.TreeMap
import kotlin.concurrent.thread

class VFPPHttp {

    /**
     * Native handle from phCreateFromJNI; 0 means no client, and then request() and close() return
     * early and the poll loop exits.
     */
    @Volatile
    private var clientPtr = 0L
    @Volatile
    private var running = false
    /**
     * True from sending a request until its callback fires; the poll loop calls back only while it
     * is set.
     */
    @Volatile
    private var waitCallback = false
    /**
     * Read only while waitCallback is true, and request() assigns it before setting that flag.
     */
    private lateinit var callback: (ok: Boolean, resp: Map<String, Any>) -> Unit

    /**
     * Created unstarted so create() can set the handle and running first.
     */
    private val runningThread = thread(start = false) {
        while (running) {
            if (clientPtr == 0L) {
                Log.i("vfpphttp", "player ptr is 0, break running loop")
                break
            }

            val state = phGetStateFromJNI(clientPtr)
            when (state) {
                // States 0 and 1 need no action; the loop keeps polling.
                0, 1 -> {}
                // Under the same monitor as request(), so a new request can't slip in between
                // clearing waitCallback and calling back.
                2 -> synchronized(this) {
                    print("request finished")
                    if (waitCallback) {
                        waitCallback = false
                        val resp = TreeMap<String, Any>()
                        // Native code fills the passed TreeMap in place, so the callback gets keys
                        // in sorted order.
                        phGetResultFromJNI(clientPtr, resp)
                        Log.i("vfpphttp", "result $resp")
                        callback(true, resp)
                    }
                }
                3 -> synchronized(this) {
                    print("vfpphttp closed")
                    if (waitCallback) {
                        waitCallback = false
                        callback(false, TreeMap())
                    }
                }
                else -> Log.i("vfpphttp", "unknow state $state")
            }
            // Paces polling at about 100 checks per second while running stays true.
            Thread.sleep(10)
        }
    }

    fun create(
        peerId: String,
        target: String,
        mqttHost: String = "",
        mqttPort: Int = 0,
        mqttUser: String = "",
        mqttPass: String = "",
        mqttTopic: String = "",
        stunHost: String = "",
        stunPort: Int = 0,
        turnHost: String = "",
        turnPort: Int = 0,
        turnUser: String = "",
        turnPass: String = "",
        mqttId: String = "",
        isTls: Boolean = false,
    ) {
        Log.i("vfpphttp", "create http client")
        clientPtr = phCreateFromJNI(
            peerId,
            target,
            mqttHost,
            mqttPort,
            mqttUser,
            mqttPass,
            mqttTopic,
            stunHost,
            stunPort,
            turnHost,
            turnPort,
            turnUser,
            turnPass,
            mqttId,
            isTls,
        )
        // Must be set before start(), or the loop condition fails at once and the thread ends.
        running = true
        runningThread.start()
    }

    fun request(
        method: String,
        url: String,
        body: String,
        timeout: Int,
        cb: (ok: Boolean, resp: Map<String, Any>) -> Unit,
    ) {
        Log.i("vfpphttp", "get $url")
        if (clientPtr == 0L) {
            println("player ptr is 0, ignore")
            return
        }
        synchronized(this) {
            callback = cb
            phRequestFromJNI(clientPtr, method, url, body, timeout)
            waitCallback = true
        }
    }

    fun close() {
        Log.i("vfpphttp", "close sync client")
        if (clientPtr == 0L) {
            println("clientPtr ptr is 0, ignore")
            return
        }
        // Only asks the native side to close; the poll thread keeps running and the handle stays
        // allocated until dispose().
        phCloseFromJNI(clientPtr)
    }

    fun dispose() {
        Log.i("vfpphttp", "dispose")
        running = false
        // Waiting here keeps the poll thread from touching the handle after phDisposeFromJNI frees
        // it.
        runningThread.join()

        if (clientPtr != 0L) {
            phDisposeFromJNI(clientPtr)
            // Zeroing makes a second dispose() and any later request() or close() do nothing.
            clientPtr = 0L
        }
    }

    external fun phCreateFromJNI(
        peerId: String,
        target: String,
        mqttHost: String,
        mqttPort: Int,
        mqttUser: String,
        mqttPass: String,
        mqttTopic: String,
        stunHost: String,
        stunPort: Int,
        turnHost: String,
        turnPort: Int,
        turnUser: String,
        turnPass: String,
        mqttId: String,
        isTls: Boolean,
    ): Long
    external fun phRequestFromJNI(ptr: Long, method: String, url: String, body: String, timeout: Int)
    external fun phGetStateFromJNI(ptr: Long): Int
    /**
     * The passed map is filled by native code rather than returned.
     */
    external fun phGetResultFromJNI(ptr: Long, result: Map<String, Any>)
    external fun phCloseFromJNI(ptr: Long)
    external fun phDisposeFromJNI(ptr: Long)

    companion object {
        init {
            System.loadLibrary("vfpphttp")
        }
    }
}
