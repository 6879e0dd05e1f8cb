/*
 * Tests the event channels that MainActivity streams to Dart, as recorded in AppHost.events.
 * Lifecycle changes are sent while Dart listens, with destroy reported as onTerminate, and stop
 * after the stream is cancelled. screenAutoLock takes a wake lock and listens to the proximity
 * sensor, sending near or far events. When switched off, it releases the lock and removes its
 * sensor listener.
 */
package events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.SensorManager;
import android.os.PowerManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class EventChannelsTest {
    private final AppHost host = new AppHost();

    @Test
    public void lifecycleEventsReachDartWhileItListens() {
        host.start();
        host.controller.pause().resume().pause().stop().destroy();
        assertEquals(List.of(AppHost.LIFECYCLE + ": onPause", AppHost.LIFECYCLE + ": onResume",
                AppHost.LIFECYCLE + ": onPause", AppHost.LIFECYCLE + ": onTerminate"), host.events);
        host.start();
        host.events.clear();
        // Cancelling the lifecycle stream from the Dart side stops further events, so the later
        // pause adds nothing.
        host.messenger().cancel(AppHost.LIFECYCLE, null);
        host.controller.pause();
        assertEquals(List.of(), host.events);
    }

    @Test
    public void screenAutoLockReportsProximityAndReleasesWhatItTook() {
        host.start();
        SensorManager sensors = host.app.getSystemService(SensorManager.class);
        assertEquals("", host.call("screenAutoLock", true).value);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertEquals("iCom:sleepScreen", shadowOf(lock).getTag());
        // A reading of 0 cm is reported as near and a reading at the sensor's full range as far.
        host.proximity(0);
        host.proximity(AppHost.PROXIMITY_RANGE_CM);
        assertEquals(List.of(AppHost.DEVICE + ": near", AppHost.DEVICE + ": far"), host.events);
        assertEquals("", host.call("screenAutoLock", false).value);
        assertFalse(lock.isHeld());
        // Switching off releases the wake lock and unregisters every sensor listener, so the later
        // reading adds no event.
        assertEquals(List.of(), shadowOf(sensors).getListeners());
        host.proximity(0);
        assertEquals(2, host.events.size());
    }
}
