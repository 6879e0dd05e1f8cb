/*
 * The host's part, shared by the start and the tests: under Robolectric it plays Android around the
 * app (the device's settings, storage, sensor, media and power services, the manifest's provider,
 * MainActivity's lifecycle) and the Dart side of the Flutter stand-in (method calls and
 * event-channel listeners).
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.elroro.viper.MainActivity;
import com.keep.alive.provider.KeepAliveContentProvider;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

public final class AppHost {
    public static final String METHODS = "channel/flutter.dev/android";
    public static final String LIFECYCLE = "eventChannel/app_life_cycle_state";
    public static final String DEVICE = "eventChannel/flutter.dev";
    public static final float PROXIMITY_RANGE_CM = 5f;
    /** This device's Android id, as its system settings hold it. */
    public static final String ANDROID_ID = "3f2a9c41b07e65d8";

    public final Application app = RuntimeEnvironment.getApplication();
    public final Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
    /** What Dart received on the event channels, as "channel: event". */
    public final List<String> events = new CopyOnWriteArrayList<>();
    public ActivityController<MainActivity> controller;

    /** The app's process starts: the device as the app finds it, then the manifest's provider. */
    public AppHost() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        shadowOf(proximity).setMaximumRange(PROXIMITY_RANGE_CM);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(proximity);
        shadowOf(app.getSystemService(PowerManager.class))
                .setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        Robolectric.setupContentProvider(KeepAliveContentProvider.class, "com.elroro.viper.keepalive");
    }

    /** Creates, starts and resumes MainActivity; then Dart listens on both event channels. */
    public MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        for (String channel : new String[] {LIFECYCLE, DEVICE}) {
            messenger().listen(channel, null, new EventChannel.EventSink() {
                @Override
                public void success(Object event) {
                    events.add(channel + ": " + event);
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    events.add(channel + ": error " + errorCode + " " + errorMessage);
                }

                @Override
                public void endOfStream() {
                    events.add(channel + ": end");
                }
            });
        }
        return controller.get();
    }

    public BinaryMessenger messenger() {
        return controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    /** Dart calls method; the reply fills in when the app answers. */
    public Reply call(String method, Object arguments) {
        Reply reply = new Reply();
        messenger().invokeMethod(METHODS, method, arguments, reply);
        return reply;
    }

    /** The phone has n fingerprints enrolled, and a sensor when n is above 0. */
    public void enrollFingerprints(int n) {
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(n > 0);
        fingerprints.setDefaultFingerprints(n);
    }

    /** Whether the platform lets the app use biometrics at all. */
    public void biometricsAvailable(boolean available) {
        ShadowBiometricManager biometrics = Shadow.extract(app.getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(available);
    }

    /** Something at distance cm from the proximity sensor. */
    public void proximity(float cm) {
        shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {cm}).build());
    }

    /** Lets millis of real and app time pass in small steps, running the main thread's work. */
    public static void pass(long millis) {
        waitUntil(() -> false, millis);
    }

    /** Like pass, but stops as soon as done holds; returns whether it does. */
    public static boolean waitUntil(BooleanSupplier done, long millis) {
        for (long waited = 0; !done.getAsBoolean(); waited += 20) {
            if (waited >= millis) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return true;
    }

    /** A method call's answer as Dart gets it. */
    public static final class Reply implements MethodChannel.Result {
        public volatile boolean done;
        public Object value;
        public String error;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            error = errorCode + ": " + errorMessage;
            done = true;
        }

        @Override
        public void notImplemented() {
            error = "not implemented";
            done = true;
        }

        @Override
        public String toString() {
            return error != null ? "error " + error : value instanceof String ? "\"" + value + "\"" : String.valueOf(value);
        }
    }
}
