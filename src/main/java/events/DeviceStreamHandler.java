/*
 * Serves the device event channel: keeps Dart's sink while Dart listens, where the device's
 * listeners, such as SensorListener, find it.
 */
package events;

import io.flutter.plugin.common.EventChannel;

public class DeviceStreamHandler implements EventChannel.StreamHandler {
    private static EventChannel.EventSink sink;

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        sink = events;
    }

    @Override
    public void onCancel(Object arguments) {
        sink = null;
    }

    public static EventChannel.EventSink currentSink() {
        return sink;
    }
}
