/*
 * One run of the app under Robolectric, driven by a script (see README): the host plays Android and
 * the Dart side, and prints each reply, each event and what the app shows a user through Android.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.SensorManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import android.view.WindowManager;

import androidx.camera.camera2.Camera2Config;
import androidx.camera.core.CameraXConfig;
import androidx.window.layout.WindowInfoTracker;

import app.fingerprint.DeviceIdProvider;
import app.im.IMMessageHandler;
import app.window.ActivityLayoutTracker;
import keepalive.KeepAliveHelper;
import oaid.OaidService;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class AppSession {
    private AppHost host;
    private PushServer server;
    private final Map<AppHost.Reply, String> pending = new LinkedHashMap<>();
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    private final Map<Integer, Notification> shown = new HashMap<>();
    private final Map<String, String> states = new HashMap<>();
    private int broadcastsSeen;
    private int eventsSeen;

    @Test
    public void run() throws Exception {
        host = new AppHost();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("host.script")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] words = line.split("\\s+", 3);
            String rest = line.substring(words[0].length()).trim();
            perform(words, rest);
            AppHost.pass(50);
            report();
        }
        for (String method : pending.values()) {
            System.out.println("no reply to " + method);
        }
        if (server != null) {
            server.stop();
        }
    }

    private void perform(String[] words, String rest) throws Exception {
        switch (words[0]) {
            case "start": host.start(); break;
            case "pause": host.controller.pause(); break;
            case "resume": host.controller.resume(); break;
            case "stop": host.controller.pause().stop(); break;
            case "restart": host.controller.restart().resume(); break;
            case "finish": host.controller.pause().stop().destroy(); break;
            case "wait": AppHost.pass(Long.parseLong(rest)); break;
            case "call":
                String method = words[1];
                Object arguments = words.length > 2 ? toJava(new JSONTokener(words[2]).nextValue()) : null;
                pending.put(host.call(method, arguments), method);
                break;
            case "server":
                if (words[1].equals("stop")) {
                    server.stop();
                } else {
                    server = (server != null ? server : new PushServer()).start(words.length > 2 ? Integer.parseInt(words[2]) : 0);
                    System.out.println("push server at " + server.url());
                }
                break;
            case "push": server.push(rest); break;
            case "fingerprints": host.enrollFingerprints(Integer.parseInt(rest)); break;
            case "biometrics": host.biometricsAvailable(!rest.equals("off")); break;
            case "finger":
                switch (rest) {
                    case "success": ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully(); break;
                    case "fail": ShadowBiometricPrompt.failCurrentSessionOnce(); break;
                    case "cancel": ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Canceled by user"); break;
                    default: ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts");
                }
                break;
            case "proximity": host.proximity(Float.parseFloat(rest)); break;
            case "layout":
                new ActivityLayoutTracker(WindowInfoTracker.getOrCreate(host.app)).addListener(host.controller.get(),
                        Runnable::run, info -> System.out.println("window layout: " + info));
                break;
            case "camerax":
                CameraXConfig config = host.controller.get().getCameraXConfig();
                System.out.println("CameraX configuration: " + (config == Camera2Config.defaultConfig() ? "Camera2 default" : config));
                break;
            case "oaid": OaidService.setOaid(rest); break;
            case "locale": Locale.setDefault(Locale.forLanguageTag(rest)); break;
            case "devicedat":
                try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(DeviceIdProvider.getDeviceFilePath(host.app)))) {
                    out.writeObject(rest);
                }
                break;
            default: System.out.println("unknown command " + words[0]);
        }
    }

    /** JSON as Flutter's codec hands it to the platform: lists, maps and plain values. */
    private static Object toJava(Object json) throws Exception {
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).get(i)));
            }
            return list;
        }
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).get(key)));
            }
            return map;
        }
        return json == JSONObject.NULL ? null : json;
    }

    /** Prints what changed since the last report. */
    private void report() {
        for (Iterator<Map.Entry<AppHost.Reply, String>> it = pending.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<AppHost.Reply, String> entry = it.next();
            if (entry.getKey().done) {
                System.out.println("reply " + entry.getValue() + ": " + entry.getKey());
                it.remove();
            }
        }
        while (eventsSeen < host.events.size()) {
            System.out.println("event " + host.events.get(eventsSeen++));
        }
        if (server != null) {
            try {
                for (okhttp3.mockwebserver.RecordedRequest request; (request = server.takeConnection(0)) != null; ) {
                    System.out.println("push server: connection to " + request.getPath() + " NodeID=" + request.getHeader("NodeID") + " MachineId=" + request.getHeader("MachineId"));
                }
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        for (Intent intent; (intent = shadowOf(host.app).getNextStartedActivity()) != null; ) {
            System.out.println("activity started: " + intent.toUri(0));
        }
        for (Intent intent; (intent = shadowOf(host.app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            System.out.println("service started: " + name);
            if (!services.containsKey(name)) {
                services.put(name, buildService(name, intent));
            }
            services.get(name).startCommand(0, 1);
        }
        for (Intent intent; (intent = shadowOf(host.app).getNextStoppedService()) != null; ) {
            System.out.println("service stopped: " + intent.getComponent().getClassName());
            ServiceController<?> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
        List<Intent> broadcasts = shadowOf(host.app).getBroadcastIntents();
        while (broadcastsSeen < broadcasts.size()) {
            Intent intent = broadcasts.get(broadcastsSeen++);
            System.out.println("broadcast: " + intent.getAction() + (intent.getExtras() != null ? " " + intent.getExtras() : ""));
        }
        for (StatusBarNotification status : shadowOf(host.app.getSystemService(NotificationManager.class)).getActiveNotifications()) {
            Notification notification = status.getNotification();
            if (shown.put(status.getId(), notification) != notification) {
                System.out.println("notification " + status.getId() + ": " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        IMMessageHandler messages = KeepAliveHelper.client.messageHandler;
        state("alarm", messages.player != null && messages.player.isPlaying() ? "looping" : "off");
        if (host.controller != null && !host.controller.get().isDestroyed()) {
            boolean secure = (host.controller.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
            state("window FLAG_SECURE", secure ? "set" : "clear");
        }
        state("proximity listeners", String.valueOf(shadowOf(host.app.getSystemService(SensorManager.class)).getListeners().size()));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        state("wake lock", lock == null ? "none" : shadowOf(lock).getTag() + (lock.isHeld() ? " held" : " released"));
    }

    private void state(String name, String value) {
        if (!value.equals(states.put(name, value))) {
            System.out.println(name + ": " + value);
        }
    }

    @SuppressWarnings("unchecked")
    private static ServiceController<?> buildService(String name, Intent intent) {
        try {
            return Robolectric.buildService((Class<android.app.Service>) Class.forName(name), intent).create();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
