/*
 * The app's own plugin, added to the engine before it is configured; the app gives it no work.
 */
package plugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class ExtraPlugin implements FlutterPlugin {
    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
    }
}
