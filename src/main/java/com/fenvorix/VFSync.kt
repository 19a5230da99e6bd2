/*
 * Wraps a native sync client handle and reports each request's result through a background polling
 * thread. create() builds the native client, stores its handle and starts a thread that reads the
 * native state every 10 ms. sync, download and remove each store one callback and set waitCallback
 * under the object's monitor. When the poller sees state 2 or 3 under the same monitor, it clears
 * the flag and calls back with true or false. Only one callback is pending at a time, so a new
 * request replaces the previous one. dispose must come last.
 */
package com.fenvorix

import android.util.Log
import kotlin.concurrent.thread

class VFSync() {

    @Volatile
    private var clientPtr = 0L;

    /**
     * Read only while waitCallback is true, and the flag is set only after this is assigned, so
     * the poller never reads it uninitialized.
     */
    private lateinit var callback: (Boolean) -> Unit
    @Volatile private var running : Boolean = false;
    /**
     * True from a request until its first state 2 or 3, so each request's callback fires at most
     * once.
     */
    @Volatile private var waitCallback: Boolean = false
    /**
     * Built unstarted; a Thread can be started only once, so a second create() on the same
     * instance throws IllegalThreadStateException.
     */
    private val runningThread: Thread = thread(start=false) {
        while(running)
        {
            if (clientPtr == 0L) {
                Log.i("vfsync","player ptr is 0, break running loop")
                break
            }

            val state = scGetStateFromJNI(clientPtr)

            // States 0 and 1 leave any pending callback waiting for a later poll.
            when (state) {
                0 -> {}
                1 -> {}
                // Under the same monitor as the requests, so a new one can't slip in between
                // clearing waitCallback and calling back.
                2 -> synchronized(this) {
                    print("sync success")
                    if(waitCallback)
                    {
                        waitCallback=false
                        // Runs on the poller thread while it holds the monitor; requests made from
                        // inside it re-enter the same monitor.
                        callback(true)
                    }
                }
                3 -> synchronized(this) {
                    print("sync failed")
                    if(waitCallback)
                    {
                        waitCallback=false
                        callback(false)
                    }
                }
                else -> {
                    Log.i("vfsync","unknow state $state")
                }
            }


            Thread.sleep(10)
        }
    }

    fun create(
        peerId:String,
        mqttHost:String="",
        mqttPort:Int=0,
        mqttUser:String="",
        mqttPass:String="",
        mqttTopic:String="",

        stunHost:String="",
        stunPort:Int=0,
        turnHost:String="",
        turnPort:Int=0,
        turnUser:String="",
        turnPass:String="") {

        Log.i("vfsync","create sync client");
        clientPtr = scCreateFromJNI(
            peerId,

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
            turnPass)

        // Set before start() so the loop does not end on its first check.
        running = true
        runningThread.start();
    }

    fun sync(url: String, album:String, filePath: String, cb: (Boolean)->Unit) {
        Log.i("vfsync","sync $url, album $album, path: $filePath");
        // The callback is assigned, the native request is issued, and only then is the flag set,
        // so the poller never sees the flag paired with an older callback.
        synchronized(this) {
            callback = cb
            scSyncFromJNI(clientPtr,url,album,filePath);
            waitCallback = true
        }
    }

    fun download(url: String, filePath: String, cb: (Boolean)->Unit) {
        Log.i("vfsync","download $url, path: $filePath")
        synchronized(this) {
            callback = cb
            scDownloadFromJNI(clientPtr,url,filePath);
            waitCallback = true
        }
    }

    fun remove(url: String, cb: (Boolean)->Unit) {
        Log.i("vfsync","remove $url")
        synchronized(this) {
            callback = cb
            scRemoveFromJNI(clientPtr, url);
            waitCallback = true
        }
    }

    fun close() {
        Log.i("vfsync","close sync client");
        // The poller and the handle remain in place; only dispose() stops the loop and clears the
        // handle.
        scCloseFromJNI(clientPtr);
    }

    fun dispose() {
        Log.i("vfsync","dispose");
        // The loop is stopped and joined before the native dispose, so the poller never uses a
        // freed client.
        running = false
        runningThread.join()

        scDisposeFromJNI(clientPtr);
        // Zero tells any later poller check that there is no client.
        clientPtr = 0;
    }

    external fun scCreateFromJNI(
        peerId:String,

        mqttHost:String,
        mqttPort:Int,
        mqttUser:String,
        mqttPass:String,
        mqttTopic:String,

        stunHost:String,
        stunPort:Int,
        turnHost:String,
        turnPort:Int,
        turnUser:String,
        turnPass:String
    ): Long

    external fun scDisposeFromJNI(ptr: Long)
    external fun scSyncFromJNI(ptr: Long, url: String, album:String, filePath: String)
    external fun scDownloadFromJNI(ptr: Long, url: String, filePath: String)
    external fun scRemoveFromJNI(ptr: Long, url: String)
    external fun scCloseFromJNI(ptr: Long)
    external fun scGetStateFromJNI(ptr: Long): Int

    companion object {
        init {
            // Runs when the class is first initialized, before any external method can be called.
            System.loadLibrary("vfsync")
        }
    }
}
