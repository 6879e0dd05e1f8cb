/*
 * Keeps one OkHttp WebSocket to the push server and hands its events to an IMMessageHandler built
 * with this client as the reconnect listener. connect gathers the machine id, user id and push
 * URL, reloading empty ones from KeepAliveHelper, and opens the socket at the URL plus /ws with
 * the ids as headers. A failure asks the handler for a retry, a successful open resets the retry
 * count, and text frames are queued to the handler for notification. Wake and Wi-Fi locks are held
 * only around the connect setup.
 */
package app.im;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.text.TextUtils;

import com.keep.alive.provider.KeepAliveContentProvider;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import model.UserInfo;

import keepalive.FileLogger;
import keepalive.KeepAliveHelper;

public class OkWebSocketClient extends WebSocketListener implements IMMessageHandler.ReconnectListener {

    /**
     * Set only between acquireLocks and releaseLocks within one connect or refreshLocks call.
     */
    public PowerManager.WakeLock wakeLock;

    public WifiManager.WifiLock wifiLock;

    public String pushUrl;

    public String machineId;

    public String userId;

    /**
     * closeSocket nulls this before connect opens a new socket, so each connect replaces the
     * socket rather than adding one. connect, closeSocket and onFailure, which run on the main
     * and OkHttp threads, change it only while holding this client's lock.
     */
    public WebSocket socket;

    /**
     * The last endpoint built, kept for the log in onRestart. It stays empty until a connect gets
     * past its checks.
     */
    public String url = "";

    /**
     * Built with this client as listener, so retries and restarts come back to onReconnectAttempt
     * and onRestart on the main looper.
     */
    public final IMMessageHandler messageHandler = new IMMessageHandler(this);

    /**
     * Reconnects while times is within totalTimes. The handler passes 5000 as the limit, so its
     * 5001st request only logs here and the handler's count goes back to 0.
     */
    @Override
    public void onReconnectAttempt(int times, int totalTimes) {
        if (times <= totalTimes) {
            FileLogger.log("OkWebSocketClient", "webSocket start reconnect times = " + times);
            connect();
        } else {
            FileLogger.log("OkWebSocketClient", "webSocket reconnect over limit");
        }
    }

    @Override
    public void onRestart() {
        FileLogger.log("OkWebSocketClient", "webSocket restart ws url =  " + url);
        connect();
    }

    public final synchronized void closeSocket() {
        if (socket != null) {
            socket.close(4999, "logic_closed");
            socket = null;
        }
    }

    /**
     * Logs whether the active network is validated. With no active network the capabilities are
     * null and nothing is logged.
     */
    public final void logNetworkState() {
        final ConnectivityManager connectivityManager = (ConnectivityManager) KeepAliveContentProvider.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
        if (capabilities != null) {
            boolean state = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            FileLogger.log("OkWebSocketClient", "current network state = " + state);
        }
    }

    /**
     * Each call creates new lock objects and overwrites the fields, so every call is paired with
     * releaseLocks in the same caller.
     */
    public final void acquireLocks() {
        PowerManager powerManager = (PowerManager) KeepAliveContentProvider.getAppContext()
                .getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
                | PowerManager.ON_AFTER_RELEASE, "iCom:wakeLock");
        wakeLock.acquire();

        WifiManager wifiManager = (WifiManager) KeepAliveContentProvider.getAppContext()
                .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "iCom:wifiLock");
        wifiLock.acquire();
    }

    public final void releaseLocks() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        if (wifiLock != null) {
            wifiLock.release();
            wifiLock = null;
        }
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        super.onClosed(webSocket, code, reason);
        FileLogger.log("OkWebSocketClient", "webSocket closed code: " + code + " reason: " + reason);
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        super.onClosing(webSocket, code, reason);
        FileLogger.log("OkWebSocketClient", "webSocket closing code: " + code + " reason: " + reason);
    }

    /**
     * Drops the socket and requests a retry. The handler then reconnects after its 5000 ms delay
     * and counts the attempt toward its limit. A late failure of a socket that was already closed
     * or replaced is ignored, so the live socket stays and no extra retry is requested.
     */
    @Override
    public synchronized void onFailure(WebSocket webSocket, Throwable t, Response response) {
        super.onFailure(webSocket, t, response);
        if (webSocket != socket) {
            return;
        }
        closeSocket();
        FileLogger.log("OkWebSocketClient", "webSocket error: " + t.getMessage() + " response: " + response);
        messageHandler.requestRetry();
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        super.onMessage(webSocket, text);
        FileLogger.log("OkWebSocketClient", "webSocket receive message：" + text);
        messageHandler.enqueueMessage(text);
    }

    /**
     * A successful open clears the retry count and any retry requests still queued.
     */
    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        super.onOpen(webSocket, response);
        FileLogger.log("OkWebSocketClient", "webSocket connect success");
        messageHandler.requestReset();
    }

    public void setAppForeground(boolean isForeground) {
        messageHandler.setForeground(isForeground);
    }

    public void setP2pConnected(boolean isConnected) {
        messageHandler.setP2pConnected(isConnected);
    }

    /**
     * A retry count of 0 means no retry cycle is running, so only then is a new one started.
     * Otherwise the request is only logged.
     */
    public void retryIfIdle() {
        if (messageHandler.getRetryCount() == 0) {
            messageHandler.requestRetry();
        } else {
            FileLogger.log("OkWebSocketClient", "webSocket retry connect failed,cause state retrying...");
        }
    }

    /**
     * Cached ids and URL are reused, and only empty ones are reloaded. If one is still missing,
     * the call releases the locks and returns. newWebSocket connects asynchronously, so the locks
     * are released as soon as it returns rather than when the socket opens.
     */
    public synchronized void connect() {
        acquireLocks();
        closeSocket();

        // 为空时重新获取
        if (TextUtils.isEmpty(machineId)) {
            machineId = KeepAliveHelper.getMachineId();
        }

        if (TextUtils.isEmpty(machineId)) {
            FileLogger.log("OkWebSocketClient", "machineId is null or empty.");
            releaseLocks();
            return;
        }

        // The user id is reloaded from the stored user's node id only when it is empty. A null
        // user info aborts the connect.
        if (TextUtils.isEmpty(userId)) {
            UserInfo userInfo = KeepAliveHelper.getUserInfo();
            if (userInfo == null) {
                FileLogger.log("OkWebSocketClient", "user info is null.");
                releaseLocks();
                return;
            }
            userId = userInfo.getNodeId();
        }

        // 为空时重新获取
        if (TextUtils.isEmpty(pushUrl)) {
            pushUrl = KeepAliveHelper.getPushUrl();
        }

        if (TextUtils.isEmpty(pushUrl)) {
            FileLogger.log("OkWebSocketClient", "push url is null or empty.");
            releaseLocks();
            return;
        }

        // The string /ws is appended to pushUrl exactly as given, so a pushUrl already ending in a
        // slash yields a double slash.
        url = String.format("%s/ws", pushUrl);

        logNetworkState();

        // A new client is built on every connect. The 10 s ping lets OkHttp notice a dead link and
        // report it through onFailure, which starts a retry.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30000, TimeUnit.MILLISECONDS)
                .readTimeout(30000, TimeUnit.MILLISECONDS)
                .writeTimeout(30000, TimeUnit.MILLISECONDS)
                .pingInterval(10000, TimeUnit.MILLISECONDS).build();

        Request request = new Request.Builder()
                .url(url)
                .addHeader("NodeID", userId)
                .addHeader("MachineId", machineId).build();

        FileLogger.log("OkWebSocketClient", "webSocket request url = " + request.url());

        socket = client.newWebSocket(request, this);

        releaseLocks();
    }

    /**
     * Stores all three values, but persists only the machine id and URL. Later connects can reload
     * those two when the fields are empty.
     */
    public void startConnection(String userId, String machineId, String pushUrl) {
        this.machineId = machineId;
        this.pushUrl = pushUrl;
        this.userId = userId;

        KeepAliveHelper.saveSettings(machineId, pushUrl);
        connect();
    }

    public void stopAlarm() {
        messageHandler.stopAlarm();
    }

    /**
     * removeCallbacksAndMessages(null) also clears delayed reconnect and restart runnables, so
     * none that are already queued fire after the close.
     */
    public void disconnect() {
        closeSocket();
        // 清空，停止所有消息的发送
        messageHandler.removeCallbacksAndMessages(null);
    }

    public void refreshLocks() {
        acquireLocks();
        releaseLocks();
    }

}
