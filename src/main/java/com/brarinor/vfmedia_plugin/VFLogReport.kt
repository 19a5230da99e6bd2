/*
 * Sends VFlogger reports to Dart. Building the object registers it as the stream handler for
 * "com.brarinor/vflogreport". Once Dart listens, reports given to the inherited eventSink are
 * forwarded as maps.
 */
package com.brarinor.vfmedia_plugin

import android.os.Looper
import com.fenvorix.VFEventSink
import com.fenvorix.VFlogger
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import java.util.TreeMap

class VFLogReport(binaryMessenger: BinaryMessenger, mainLooper: Looper): VFlogger(mainLooper), EventChannel.StreamHandler {

    override fun onCancel(arguments: Any?) {

    }

    fun create():Long{

        return 0
    }
    init {
        println("logreport init")
        val eventChannel: EventChannel = EventChannel(binaryMessenger, "com.brarinor/vflogreport")
        eventChannel.setStreamHandler(this)
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        println("initialize log event sink")
        // Each new listen replaces the sink. Reports emitted before the first listen have no
        // Flutter sink.
        eventSink = (object : VFEventSink {
            override fun success(report: TreeMap<String, Any>) {
                if (events != null) {
                    events.success(report)
                }
            }
        })
    }
}
