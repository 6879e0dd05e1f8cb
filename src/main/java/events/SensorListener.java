/*
 * The proximity listener that screenAutoLock registers: each reading is sent to Dart on the device
 * event channel as "near" (closer than the sensor's maximum range) or "far".
 */
package events;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import io.flutter.plugin.common.EventChannel;

public class SensorListener implements SensorEventListener {
    @Override
    public void onSensorChanged(SensorEvent event) {
        EventChannel.EventSink sink = DeviceStreamHandler.currentSink();
        if (sink != null) {
            sink.success(event.values[0] < event.sensor.getMaximumRange() ? "near" : "far");
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
