/*
 * Polls a native logger for text events on a background thread and hands each one to the main
 * looper. There, each event becomes a map with the event name "OnLogReport" and its text, which is
 * passed to eventSink.success. One ReentrantLock serializes each poll with createLogger,
 * setLogCallback, destroy and setConfig. createLogger must run first. setLogCallback keeps
 * retrying every 100 ms until eventSink is assigned, and destroy frees the native logger and
 * zeroes the handle so the loop exits.
 */
package com.fenvorix

import android.os.Handler
import android.os.Looper
import java.util.TreeMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.thread
import kotlin.concurrent.withLock

open class VFlogger(mainLooper: Looper) {
    private val lock: ReentrantLock = ReentrantLock()
    private val handler: Handler = Handler(mainLooper)
    @Volatile private var running : Boolean = false;
    @Volatile private var loggerPtr = 0L;
    private var playerState = 0;
    private var inited = false;
    /**
     * Each poll runs under the lock, but the sleep runs outside it, so other methods can take the
     * lock between polls.
     */
    private val runningThread : Thread = thread(start=false) {
        while(running)
        {
            lock.lock()
            try {
                if (loggerPtr == 0L) {
                    println("loggerPtr ptr is 0, break running loop")
                    // The finally block still unlocks when the loop breaks here.
                    break
                }


                val loggerEvent = mutableListOf<String>()
                // The list is handed to the native call, and whatever it holds afterward is
                // posted.
                vfpGetNextLoggerEventFromJNI(loggerPtr,loggerEvent)
                if (loggerEvent.isNotEmpty()) {
                    for (ev in loggerEvent) {
                        // eventSink is read when the posted block runs on the main looper, not
                        // when the block is queued.
                        handler.post {
                            val resp = TreeMap<String, Any>()
                            resp["event"] = "OnLogReport"
                            resp["description"] = ev
                            eventSink.success(resp)
                        }
                    }
                }
            }
            finally {
                lock.unlock()
            }
            Thread.sleep(10)
        }
        println("logger event thread exited")
    }
    fun createLogger() {
        lock.withLock {
            this.loggerPtr = vfpCreateLoggerJNI()
            this.running = true
            // The thread is single-use, so a second createLogger() throws when it tries to start
            // it again.
            this.runningThread.start()
            println("loggerPtr create success")
        }
    }
    lateinit var eventSink:VFEventSink
    fun setLogCallback() {
        if(this::eventSink.isInitialized)
        {
            lock.withLock {
                if (this.loggerPtr == 0L) {
                    println("logger ptr is 0, ignore")
                    return
                }
                println("logger ptr set callback")
                vfpSetLogCallbackJNI(loggerPtr)
            }
        }
        else
        {
            // retry until the event sink has been attached
            handler.postDelayed({
                this.setLogCallback()
            },100);
        }
    }
    fun destroy() {
        lock.withLock {
            if(this.loggerPtr == 0L) {
                println("logger ptr is 0, ignore")
                return
            }
            // The native free and the zeroing happen under one lock hold, so a poll never sees a
            // freed handle.
            vfpDestroyLoggerFromJNI(loggerPtr)
            // The polling loop sees the zero pointer and ends.
            loggerPtr = 0L
            running = false
        }
    }
    fun setConfig(args: String)
    {
        lock.withLock {
            // Taken under the lock even though no logger handle is used.
            vfpSetConfigFromJNI(args)
        }

    }

    external fun vfpSetConfigFromJNI(args:String)
    external fun vfpCreateLoggerJNI(): Long
    external fun vfpSetLogCallbackJNI(vap: Long)
    external fun vfpDestroyLoggerFromJNI(vap: Long)
    external fun vfpGetNextLoggerEventFromJNI(vap: Long, event: MutableList<String>)

    companion object {
        init {
            System.loadLibrary("fenvorix")
        }
    }
}
