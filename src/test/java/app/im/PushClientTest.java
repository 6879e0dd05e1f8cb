/*
 * Tests the IM push path from end to end, with a local PushServer as the WebSocket endpoint. The
 * "startEstablish" channel call connects the shared KeepAliveHelper.client. JSON messages pushed
 * down that socket go to its IMMessageHandler, which shows notification 9527, loops an alarm for
 * calls and broadcasts hang-ups, but only while the app is in the background. Other tests drive
 * IMMessageHandler directly for localized texts, the foreground and p2p rule, and retry counting
 * through a ReconnectListener. The client and the default Locale outlive a single test, so
 * tearDown disconnects, stops the server and restores the locale.
 */
package app.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.elroro.viper.MainActivity;

import io.flutter.embedding.android.FlutterFragmentActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.WebSocket;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;
import host.PushServer;
import keepalive.FileLogger;
import keepalive.KeepAliveHelper;
import service.KeepAliveService;

@RunWith(RobolectricTestRunner.class)
public class PushClientTest {
    private final AppHost host = new AppHost();
    /**
     * Starting MainActivity in the field initializer means every test begins with the activity
     * resumed, that is, in the foreground.
     */
    private final MainActivity activity = host.start();
    /**
     * The client is a static on KeepAliveHelper, so it is the same object in every test and must
     * be disconnected after each one.
     */
    private final OkWebSocketClient client = KeepAliveHelper.client;
    private final PushServer server;
    private final Locale locale = Locale.getDefault();

    public PushClientTest() throws Exception {
        // Port 0 lets the server take any free port; server.url() then passes the real address to
        // the client.
        server = new PushServer().start(0);
    }

    @After
    public void tearDown() throws Exception {
        // Disconnecting the static client keeps a live socket, and its handler state, from
        // carrying into the next test.
        client.disconnect();
        server.stop();
        Locale.setDefault(locale);
    }

    private RecordedRequest establish() throws Exception {
        // The map gives the node and machine ids that the client sends as headers, and the URL of
        // the local server.
        host.call("startEstablish", Map.of("nodeId", "node-7", "machineId", "machine-42", "pushUrl", server.url()));
        RecordedRequest request = server.takeConnection(5000);
        // Connecting is only counted once the server sees one client and the client's file log
        // holds the success line, since the two happen on different threads.
        assertTrue(AppHost.waitUntil(() -> server.clientCount() == 1 && logged("webSocket connect success"), 5000));
        AppHost.pass(40);
        return request;
    }

    /** The message notification shown now, or null. */
    private Notification shown() {
        // Reads the notification with id 9527, the id under which every message notification in
        // these tests is checked.
        return shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(9527);
    }

    private String shownText() {
        return shown() == null ? null : shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private boolean logged(String line) {
        try {
            // Reads the whole log file on each call; a missing file counts as not logged, so
            // waitUntil simply keeps polling.
            return new String(Files.readAllBytes(new File(host.app.getFilesDir(), FileLogger.FILE_NAME).toPath())).contains(line);
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void startEstablishConnectsWithTheIdsAndStartsTheService() throws Exception {
        RecordedRequest request = establish();
        assertEquals("/ws", request.getPath());
        assertEquals("node-7", request.getHeader("NodeID"));
        assertEquals("machine-42", request.getHeader("MachineId"));
        // A successful establish also starts KeepAliveService.
        assertEquals(KeepAliveService.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void pushedMessagesNotifyRingAndHangUpOnlyInTheBackground() throws Exception {
        establish();
        server.push("{\"type\":1}");
        // While MainActivity is in the foreground, a type 1 push shows no notification.
        AppHost.pass(300);
        assertNull(shownText());
        // Pause and stop send the app to the background, so the same push now notifies.
        host.controller.pause().stop();
        server.push("{\"type\":1}");
        assertTrue(AppHost.waitUntil(() -> "You have a new message".equals(shownText()), 3000));
        // Type 17 with call id "call-1" shows the video call text and starts a looping player.
        server.push("{\"type\":17,\"data\":\"call-1\"}");
        assertTrue(AppHost.waitUntil(() -> "Incoming video call".equals(shownText()), 3000));
        assertTrue(client.messageHandler.player.isLooping());
        // Type 22 for the same call shows "Call ended", releases the player to null and broadcasts
        // action_hangup_avChat with "call-1" in its "data" extra.
        server.push("{\"type\":22,\"data\":\"call-1\"}");
        assertTrue(AppHost.waitUntil(() -> "Call ended".equals(shownText()), 3000));
        assertNull(client.messageHandler.player);
        Intent hangup = shadowOf(host.app).getBroadcastIntents().get(0);
        assertEquals("action_hangup_avChat", hangup.getAction());
        assertEquals("call-1", hangup.getStringExtra("data"));
        // Text that is not JSON leaves the last notification in place and only logs the parse
        // failure.
        server.push("not a message");
        AppHost.pass(300);
        assertEquals("Call ended", shownText());
        assertTrue(logged("serialize message from json failed."));
    }

    @Test
    public void eachTypeGetsItsTextInThePhonesLanguage() {
        IMMessageHandler handler = new IMMessageHandler();
        // Marking the handler as in the background lets every case below notify, with no
        // connection or activity change needed.
        handler.foreground = false;
        // Each row is locale tag, message type and expected text. zh-CN gives Simplified text,
        // zh-Hant-TW gives Traditional, and fr-FR falls back to English; types 3 and 5 share their
        // texts with types 1 and 24.
        Object[][] cases = {{"en-US", 3, "You have a new message"}, {"en-US", 18, "Incoming voice call"},
                {"zh-CN", 20, "来电"}, {"zh-Hant-TW", 23, "對方已拒絕"}, {"fr-FR", 24, "Call canceled"}, {"en-US", 5, "Call canceled"}};
        for (Object[] c : cases) {
            Locale.setDefault(Locale.forLanguageTag((String) c[0]));
            handler.handleWebSocketMessage("{\"type\":" + c[1] + "}");
            assertEquals(c[2], shownText());
        }
        // Of the six messages, exactly two send a broadcast intent.
        assertEquals(2, shadowOf(host.app).getBroadcastIntents().size());
        Notification shown = shown();
        assertEquals("New message", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Tapping the notification opens the app's details page in system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(shown.contentIntent).getSavedIntent().getAction());
        Locale.setDefault(Locale.forLanguageTag("zh-Hant-TW"));
        handler.handleWebSocketMessage("{\"type\":20}");
        // The title is localized as well, and type 20 starts the looping alarm player.
        assertEquals("新訊息", shown().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(handler.player.isLooping());
    }

    @Test
    public void notificationsComeWhenMainActivityIsNotOnTopOrTheAppIsAwayWithoutP2p() {
        IMMessageHandler handler = new IMMessageHandler();
        // A new handler sees MainActivity on top and so does not notify.
        assertFalse(handler.shouldNotify());
        handler.foreground = false;
        assertTrue(handler.shouldNotify());
        // The channel call sets p2pConnected on the shared client's handler only; the local
        // handler's flag has to be set by hand.
        host.call("notifyP2pStateChanged", true);
        assertTrue(client.messageHandler.p2pConnected);
        handler.p2pConnected = true;
        // Away from the foreground but with p2p connected, the handler stays quiet.
        assertFalse(handler.shouldNotify());
        host.controller.pause().stop().destroy();
        // Once MainActivity is destroyed and no longer on top, the handler notifies even with p2p
        // connected.
        assertTrue(handler.shouldNotify());
    }

    @Test
    public void retriesAreCountedDelayedAndReset() {
        List<String> attempts = new ArrayList<>();
        IMMessageHandler handler = new IMMessageHandler(new IMMessageHandler.ReconnectListener() {
            @Override
            public void onReconnectAttempt(int retryCount, int maxRetries) {
                attempts.add(retryCount + "/" + maxRetries);
            }

            @Override
            public void onRestart() {
                attempts.add("restart");
            }
        });
        handler.requestRetry();
        AppHost.pass(100);
        // requestRetry raises the count within 100 ms, but the listener is called only after a
        // further delay of about 5 s.
        assertEquals(1, handler.getRetryCount());
        assertEquals(List.of(), attempts);
        AppHost.pass(5000);
        // The listener receives the retry count and the maximum, here 1 of 5000.
        assertEquals(List.of("1/5000"), attempts);
        handler.requestReset();
        AppHost.pass(20);
        assertEquals(0, handler.getRetryCount());
        // Setting the count to the maximum and calling retryConnect directly reports 5001/5000 at
        // once, then resets the count to 0 without calling onRestart.
        handler.retryCount = 5000;
        handler.retryConnect();
        assertEquals(List.of("1/5000", "5001/5000"), attempts);
        assertEquals(0, handler.getRetryCount());
    }

    @Test
    public void aDroppedConnectionIsRetriedUntilTheServerIsBack() throws Exception {
        establish();
        server.stop();
        // With the server gone, the client starts counting retries within 3 s.
        assertTrue(AppHost.waitUntil(() -> client.messageHandler.getRetryCount() > 0, 3000));
        server.start(0);
        assertTrue(AppHost.waitUntil(() -> server.clientCount() == 1, 15000));
        // After reconnecting, the count goes back to 0.
        assertTrue(AppHost.waitUntil(() -> client.messageHandler.getRetryCount() == 0, 3000));
        WebSocket replaced = client.socket;
        client.connect();
        WebSocket live = client.socket;
        // A late failure for a socket that connect() has already replaced is ignored: the live
        // socket stays and no retry is counted.
        client.onFailure(replaced, new IOException("late failure"), null);
        AppHost.pass(100);
        assertSame(live, client.socket);
        assertEquals(0, client.messageHandler.getRetryCount());
    }

    @Test
    public void stopAliveServiceReconnectsWithTheStoredSettingsAndStopsTheService() throws Exception {
        establish();
        client.disconnect();
        // With the in-memory settings cleared, reconnecting can only use the settings the client
        // stored, as the NodeID header then shows.
        client.machineId = client.pushUrl = client.userId = null;
        assertEquals("", host.call("stopAliveService", null).value);
        RecordedRequest request = server.takeConnection(5000);
        assertEquals("node-7", request.getHeader("NodeID"));
        assertEquals(KeepAliveService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void keepAliveAndSettingsPages() {
        assertEquals("", host.call("keepAlive", null).value);
        AppHost.pass(20);
        // keepAlive adds a BatteryFragment to the Flutter fragment container, asks to ignore
        // battery optimizations and starts KeepAliveService.
        assertTrue(activity.getFragmentManager().findFragmentById(FlutterFragmentActivity.FRAGMENT_CONTAINER_ID) instanceof KeepAliveHelper.BatteryFragment);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(host.app).getNextStartedActivity().getAction());
        assertEquals(KeepAliveService.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
        host.call("handleSettingsByType", "android.settings.BATTERY_SAVER_SETTINGS");
        assertEquals("android.settings.BATTERY_SAVER_SETTINGS", shadowOf(host.app).getNextStartedActivity().getAction());
        // A null type opens this package's details page instead of a named settings action.
        host.call("handleSettingsByType", null);
        Intent details = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.elroro.viper", details.getDataString());
        assertEquals(Build.BRAND, host.call("getBrandOfPhone", null).value);
    }

    @Test
    public void comingBackStopsTheAlarm() {
        client.messageHandler.startAlarmLoop();
        assertTrue(client.messageHandler.player.isPlaying());
        // Coming back to the foreground stops the alarm and releases the player.
        host.controller.pause().resume();
        assertNull(client.messageHandler.player);
    }
}
