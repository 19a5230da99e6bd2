// Stand-in for Flutter's Android embedding (io.flutter), the host that loads this app's plugins; not
// rebuilt. Only the members the project calls; calls pass between Dart's side and the plugins as objects,
// with no codec.
package io.flutter.plugin.platform;

import android.content.Context;
import java.util.HashMap;
import java.util.Map;

/** Keeps the registered view factories and the views Dart's side creates from them. */
public class PlatformViewsController {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final Map<Integer, PlatformView> views = new HashMap<>();
    private final PlatformViewRegistry registry = (type, factory) -> {
        if (factories.containsKey(type)) {
            return false;
        }
        factories.put(type, factory);
        return true;
    };

    public PlatformViewRegistry getRegistry() {
        return registry;
    }

    /** Dart's side: creates a view of a registered type; null for an unknown type. */
    public PlatformView createView(Context context, String viewType, int id, Object creationParams) {
        PlatformViewFactory factory = factories.get(viewType);
        if (factory == null) {
            return null;
        }
        PlatformView view = factory.create(context, id, creationParams);
        views.put(id, view);
        return view;
    }

    /** Dart's side: disposes the view with this id. */
    public void disposeView(int id) {
        PlatformView view = views.remove(id);
        if (view != null) {
            view.dispose();
        }
    }

    public void disposeAll() {
        for (PlatformView view : views.values()) {
            view.dispose();
        }
        views.clear();
    }
}
