// Stand-in for Flutter's Android embedding (io.flutter), the host that loads this app's plugins; not
// rebuilt. Only the members the project calls; calls pass between Dart's side and the plugins as objects,
// with no codec.
package io.flutter.plugin.platform;

import android.content.Context;
import io.flutter.plugin.common.MessageCodec;

public abstract class PlatformViewFactory {
    /** The codec that would decode the creation params; here they pass as objects. */
    public PlatformViewFactory(MessageCodec<Object> createArgsCodec) {
    }

    public abstract PlatformView create(Context context, int viewId, Object args);
}
