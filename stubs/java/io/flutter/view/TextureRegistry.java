// Stand-in for Flutter's Android embedding (io.flutter), the host that loads this app's plugins; not
// rebuilt. Only the members the project calls; calls pass between Dart's side and the plugins as objects,
// with no codec.
package io.flutter.view;

import android.graphics.SurfaceTexture;

public interface TextureRegistry {
    SurfaceTextureEntry createSurfaceTexture();

    interface SurfaceTextureEntry {
        SurfaceTexture surfaceTexture();

        long id();
    }
}
