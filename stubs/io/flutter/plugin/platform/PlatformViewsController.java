// Stand-in for the Flutter engine's platform views controller and its registry. createView() does what
// Flutter does when the Dart UI shows a platform view of a registered type.
package io.flutter.plugin.platform;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class PlatformViewsController {
  public interface PlatformViewRegistry {
    boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory);
  }

  private final Context context;
  private final Map<String, PlatformViewFactory> factories = new HashMap<>();

  /**
   * Flutter's controller takes no context here but gets one when it is attached to an engine.
   */
  public PlatformViewsController(Context context) {
    this.context = context;
  }

  public PlatformViewRegistry getRegistry() {
    return (viewTypeId, factory) -> factories.putIfAbsent(viewTypeId, factory) == null;
  }

  /** The Dart UI shows a view of a registered type; null when no factory is registered for it. */
  public PlatformView createView(String viewTypeId, int id, Object args) {
    PlatformViewFactory factory = factories.get(viewTypeId);
    return factory == null ? null : factory.create(context, id, args);
  }
}
