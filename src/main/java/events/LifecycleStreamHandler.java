/*
 * Serves the lifecycle event channel: keeps Dart's sink while Dart listens, so that the activity
 * sends its lifecycle strings only then.
 */
package events;

import io.flutter.plugin.common.EventChannel;

public class LifecycleStreamHandler implements EventChannel.StreamHandler {
    private EventChannel.EventSink sink;

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        sink = events;
    }

    @Override
    public void onCancel(Object arguments) {
        sink = null;
    }

    public EventChannel.EventSink currentSink() {
        return sink;
    }
}
