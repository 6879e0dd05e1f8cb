/*
 * Stand-in for the Flutter embedding's plugin interface: the engine's plugin list attaches each
 * plugin it is given and detaches it when the engine is destroyed.
 */
package io.flutter.embedding.engine.plugins;

public interface FlutterPlugin {
    void onAttachedToEngine(FlutterPluginBinding binding);

    void onDetachedFromEngine(FlutterPluginBinding binding);

    /** What the engine hands its plugins; no plugin of this app reads anything from it. */
    final class FlutterPluginBinding {
    }
}
