/*
 * Creates one surface texture per channel and joins their ids into a comma-separated string. That
 * string names the player's event channel and is what create() returns. create() wraps each
 * texture in a Surface and hands them to the native VFPlayer. Events flow to Dart once onListen
 * has installed the sink.
 */
package com.brarinor.vfmedia_plugin

import android.os.Looper
import android.view.Surface
import com.fenvorix.VFEventSink
import com.fenvorix.VFPlayer
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.view.TextureRegistry
import java.util.TreeMap

class VFPlayerFlutter(textureRegistry: TextureRegistry, binaryMessenger: BinaryMessenger, mainLooper: Looper, nativeLibDir: String, channelCount: Int): VFPlayer(mainLooper, nativeLibDir), EventChannel.StreamHandler  {
    private val textureEntries = mutableListOf<TextureRegistry.SurfaceTextureEntry>()
    private var textureId: String = ""

    override fun onCancel(arguments: Any?) {

    }

    init {
        // With channelCount 3 and texture ids 5, 6, 7, textureId becomes "5,6,7" and the channel
        // is "com.brarinor/vfmedia/videoEvents5,6,7". With channelCount 0, no textures are made
        // and textureId stays empty.
        for (i in 0..channelCount - 1) {
            var textureEntry = textureRegistry.createSurfaceTexture()
            textureEntries.add(textureEntry);
            textureId += textureEntry.id()
            if (i < channelCount-1) {
                textureId += ","
            }
        }
        val eventChannel = EventChannel(binaryMessenger, "com.brarinor/vfmedia/videoEvents"+textureId)
        eventChannel.setStreamHandler(this)
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        println("initialize event sink")
        eventSink = (object : VFEventSink {
            override fun success(report: TreeMap<String, Any>) {
                if (events != null) {
                    events.success(report)
                }
            }
        })
    }

    fun create(): String {
        // The array is sized to at least four slots, and grows beyond four only when there are
        // more textures.
        var surfaces = arrayOfNulls<Surface>(maxOf(4, textureEntries.size));
        var i :Int = 0
        // Surfaces follow the order of textureEntries, so the nth surface matches the nth id in
        // textureId.
        for (textureEntry in textureEntries) {
            surfaces[i] = Surface(textureEntry.surfaceTexture())
            i = i + 1;
        }
        // Only the first textureEntries.size slots are filled, and the rest stay null. The native
        // player takes the first four.
        super.create(surfaces, textureEntries.size);
        // Returns the same id string used as the event channel suffix, so the caller can derive
        // the channel name from it.
        return textureId;
    }
}
