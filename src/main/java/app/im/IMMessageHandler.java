/*
 * Runs on the main looper and serializes two jobs there: the reconnect back-off for a listener,
 * and the handling of incoming socket text. Callers on other threads post work through
 * requestRetry, requestReset and enqueueMessage, and handleMessage routes each what code to the
 * matching method, so work reached that way touches retryCount, player and the flags on the main
 * thread. Each message is parsed and grouped by type. If shouldNotify allows it, the message is
 * shown as a high-importance notification with sound, vibration and screen wake. Depending on its
 * type, it may also start a looping alarm, or send a hangup broadcast and stop the alarm.
 */
package app.im;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import com.elroro.viper.R;
import com.keep.alive.provider.KeepAliveContentProvider;

import model.ImMessage;

import keepalive.FileLogger;
import keepalive.KeepAliveHelper;

public class IMMessageHandler extends Handler {
    /**
     * These what codes are private to the handler, and handleMessage ignores any other value
     * through its default branch.
     */
    private static final int MSG_WEBSOCKET_MESSAGE = 0x100;
    private static final int MSG_REQUEST_RETRY = 0x101;
    private static final int MSG_RESET_RETRY = 0x102;
    private static final int MSG_RECONNECT_CHECK = 0x103;

    // 默认间隔 5s
    private static final int reconnectInterval = 5000;

    // 最大重试次数
    private static final int maxRetries = 5000;

    /**
     * Counts retry requests since the last reset, and is the only state of the back-off. A value
     * of 0 means no retry cycle is running, and OkWebSocketClient.retryIfIdle relies on that.
     */
    public int retryCount = 0;

    /**
     * May be null, in which case retries only count up and restarts do nothing.
     */
    public final ReconnectListener listener;

    /**
     * Read together with p2pConnected by shouldNotify. It starts true, so while the main activity
     * is on top a new handler suppresses notifications.
     */
    public boolean foreground = true;

    public boolean p2pConnected = false;

    /**
     * Holds the looping alarm. It is non-null only between startAlarmLoop and stopAlarm.
     */
    public MediaPlayer player;

    /**
     * The client implements these callbacks to reconnect. They run on the main looper because they
     * are reached from posted runnables or handled messages.
     */
    public interface ReconnectListener {
        void onReconnectAttempt(int retryCount, int maxRetries);

        void onRestart();
    }

    public IMMessageHandler() {
        this(null);
    }

    /**
     * Binding to the main looper means every posted message and runnable runs on the UI thread,
     * whichever thread sent it.
     */
    public IMMessageHandler(ReconnectListener listener) {
        super(Looper.getMainLooper());
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case MSG_RESET_RETRY:
                resetRetry();
                break;
            case MSG_REQUEST_RETRY:
                retryConnect();
                break;
            case MSG_RECONNECT_CHECK:
                scheduleRestart();
                break;
            case MSG_WEBSOCKET_MESSAGE:
                // msg.obj carries the raw text set by enqueueMessage, and the cast assumes that
                // only that method sends this code.
                handleWebSocketMessage((String) msg.obj);
                break;
            default:
                break;
        }
    }

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Waits 3000 ms and then asks the listener to restart. Each call posts its own runnable, so
     * repeated calls give repeated restarts.
     */
    public final void scheduleRestart() {
        postDelayed(this::onRestartRequest, 3000);
    }

    /**
     * The count is incremented first, so the first call yields 1. Up to 5000, notifyReconnect is
     * posted 5000 ms later and passes the count current at that time. On the 5001st call the
     * listener is told at once with 5001 and 5000, which the client treats as over the limit, and
     * the count goes back to 0.
     */
    public final void retryConnect() {
        retryCount++;
        if (retryCount <= maxRetries) {
            if (listener != null) {
                postDelayed(this::notifyReconnect, reconnectInterval);
            }
        } else {
            if (listener != null) {
                listener.onReconnectAttempt(retryCount, reconnectInterval);
            }
            retryCount = 0;
        }
    }

    /**
     * removeMessages drops queued MSG_REQUEST_RETRY messages that have not been handled yet.
     * Delayed notifyReconnect runnables are posted as callbacks rather than as that code, so they
     * are not removed here.
     */
    public final void resetRetry() {
        retryCount = 0;
        removeMessages(MSG_REQUEST_RETRY);
    }

    public final void onRestartRequest() {
        if (listener != null) {
            listener.onRestart();
        }
    }

    /**
     * retryConnect posts this only after its null check, which is why the listener is used here
     * without one.
     */
    public final void notifyReconnect() {
        listener.onReconnectAttempt(retryCount, reconnectInterval);
    }

    /**
     * Can be called from any thread. The count changes later, when the main looper handles the
     * message.
     */
    public void requestRetry() {
        Message msg = Message.obtain();
        msg.what = MSG_REQUEST_RETRY;
        sendMessage(msg);
    }

    public void requestReset() {
        Message msg = Message.obtain();
        msg.what = MSG_RESET_RETRY;
        sendMessage(msg);
    }

    /**
     * Types 1 and 3 get generic text. Types 17, 18 and 20 get per-type text plus the looping
     * alarm. Types 22 to 24 get call text, a hangup broadcast carrying the message data, and an
     * alarm stop. Every branch acts only if shouldNotify is true, so when the app is on top and in
     * the foreground a parsed message is dropped silently.
     */
    public final void handleWebSocketMessage(String json) {
        ImMessage msg = ImMessage.fromJson(json);
        if (msg == null) {
            FileLogger.log("IMMessageHandler", "serialize message from json failed.");
            return;
        }
        switch (msg.getType()) {
            case 1:
            case 3:
                if (shouldNotify()) {
                    showNotification(getDefaultText());
                }
                break;
            case 17:
            case 18:
            case 20:
                if (shouldNotify()) {
                    showNotification(getTypeText(msg.getType()));
                    startAlarmLoop();
                }
                break;
            case 22:
            case 23:
            case 24:
                if (shouldNotify()) {
                    showNotification(getCallText(msg.getType()));
                    sendHangupBroadcast(msg.getData());
                    stopAlarm();
                }
                break;
            default:
                FileLogger.log("IMMessageHandler", "unknown message type,ignore this time. ");
                break;
        }
    }

    /**
     * Usually called from the socket callback thread. Sending the text as MSG_WEBSOCKET_MESSAGE
     * moves parsing and notification work onto the main looper.
     */
    public void enqueueMessage(String message) {
        Message msg = Message.obtain();
        msg.what = MSG_WEBSOCKET_MESSAGE;
        msg.obj = message;
        sendMessage(msg);
    }

    public final void showNotification(String text) {
        final Context context = KeepAliveContentProvider.getAppContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final String channelId = "离线消息通知";
        final String channelName = "离线消息通知";
        // The channel's own vibration and sound are turned off, and alertUser plays the ringtone
        // and vibration directly after notify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(false);
            channel.setSound(null, null);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            manager.createNotificationChannel(channel);
        }

        PendingIntent pendingIntent = KeepAliveHelper.buildSettingsPendingIntent(context);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(R.drawable.notification_icon)
                        .setContentTitle(getNotificationTitle())
                        .setContentText(text)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);
        //创建通知
        Notification notification = builder.build();
        // A fixed id means each new message replaces the notification shown before instead of
        // stacking.
        int notificationID = 9527; //通知的编号
        manager.notify(notificationID, notification);

        alertUser(context);
    }

    /**
     * Plays the default notification ringtone and vibrates once. If the screen is off, it requests
     * a bright wake lock with ACQUIRE_CAUSES_WAKEUP to turn the screen on.
     */
    public final void alertUser(Context context) {
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Ringtone ringtone = RingtoneManager.getRingtone(context, notification);
        ringtone.play();

        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // The pattern is: wait 0, vibrate 500, pause 200, vibrate 500 ms. A repeat index of -1
        // plays it once.
        long[] pattern = {0, 500, 200, 500};
        int repeat = -1;
        vibrator.vibrate(pattern, repeat, new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build());

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (!powerManager.isScreenOn()) {
            int flags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP;
            PowerManager.WakeLock wake = powerManager.newWakeLock(flags, "bright");
            wake.acquire(10000);
            wake.release();
        }
    }

    /**
     * The app language code chooses the cn or tw string, and any other code gets the default text.
     */
    public final String getDefaultText() {
        Context context = KeepAliveContentProvider.getAppContext();
        String language = KeepAliveHelper.getAppLanguage();
        String text;
        if (language.equals("cn")) {
            text = context.getString(R.string.message_cn);
        } else if (language.equals("tw")) {
            text = context.getString(R.string.message_tw);
        } else {
            text = context.getString(R.string.message_default);
        }
        return text;
    }

    /**
     * Only 18 and 17 are tested, so every other type, 20 included, gets the third set of strings.
     */
    public final String getTypeText(int type) {
        Context context = KeepAliveContentProvider.getAppContext();
        String language = KeepAliveHelper.getAppLanguage();
        String text;
        if (18 == type) {
            if (language.equals("cn")) {
                text = context.getString(R.string.type_text_18_cn);
            } else if (language.equals("tw")) {
                text = context.getString(R.string.type_text_18_tw);
            } else {
                text = context.getString(R.string.type_text_18_default);
            }
        } else if (17 == type) {
            if (language.equals("cn")) {
                text = context.getString(R.string.type_text_17_cn);
            } else if (language.equals("tw")) {
                text = context.getString(R.string.type_text_17_tw);
            } else {
                text = context.getString(R.string.type_text_17_default);
            }
        } else {
            if (language.equals("cn")) {
                text = context.getString(R.string.type_text_20_cn);
            } else if (language.equals("tw")) {
                text = context.getString(R.string.type_text_20_tw);
            } else {
                text = context.getString(R.string.type_text_20_default);
            }
        }
        return text;
    }

    /**
     * The language is chosen first and then the type. Only 22 and 23 are matched, so any other
     * value, 24 included, gets the third string.
     */
    public final String getCallText(int type) {
        Context context = KeepAliveContentProvider.getAppContext();
        String language = KeepAliveHelper.getAppLanguage();
        String text;
        if (language.equals("cn")) {
            if (type == 22) {
                text = context.getString(R.string.call_text_22_cn);
            } else if (type == 23) {
                text = context.getString(R.string.call_text_23_cn);
            } else {
                text = context.getString(R.string.call_text_24_cn);
            }
        } else if (language.equals("tw")) {
            if (type == 22) {
                text = context.getString(R.string.call_text_22_tw);
            } else if (type == 23) {
                text = context.getString(R.string.call_text_23_tw);
            } else {
                text = context.getString(R.string.call_text_24_tw);
            }
        } else {
            if (type == 22) {
                text = context.getString(R.string.call_text_22_default);
            } else if (type == 23) {
                text = context.getString(R.string.call_text_23_default);
            } else {
                text = context.getString(R.string.call_text_24_default);
            }
        }
        return text;
    }

    /**
     * Gives the title for every notification, chosen by the same language rule as the body text.
     */
    public final String getNotificationTitle() {
        Context context = KeepAliveContentProvider.getAppContext();
        String language = KeepAliveHelper.getAppLanguage();
        String text;
        if (language.equals("cn")) {
            text = context.getString(R.string.title_cn);
        } else if (language.equals("tw")) {
            text = context.getString(R.string.title_tw);
        } else {
            text = context.getString(R.string.title_default);
        }
        return text;
    }

    /**
     * Any change of app state, in either direction, also stops a playing alarm.
     */
    public void setForeground(boolean foreground) {
        this.foreground = foreground;
        FileLogger.log("IMMessageHandler", "app state isForeground = " + this.foreground);
        stopAlarm();
    }

    public void setP2pConnected(boolean p2pConnected) {
        // The value is only stored and logged here, and shouldNotify is where it takes effect.
        this.p2pConnected = p2pConnected;
        FileLogger.log("IMMessageHandler", "p2p state isConnected = " + p2pConnected);
    }

    /**
     * The field is nulled after release, so a second call does nothing.
     */
    public void stopAlarm() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    /**
     * Stops any earlier player first, so only one alarm loops at a time. A failure while creating
     * or starting the player is printed and otherwise ignored.
     */
    public final void startAlarmLoop() {
        stopAlarm();
        try {
            player = MediaPlayer.create(KeepAliveContentProvider.getAppContext(), R.raw.alarm_sound);
            player.setLooping(true);
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送挂断广播给 FCMBroadcastReceiver
     */
    public final void sendHangupBroadcast(String data) {
        // The explicit component delivers the broadcast only to the named receiver class in this
        // app's package. The message data goes in the data extra.
        Context appContext = KeepAliveContentProvider.getAppContext();
        appContext.sendBroadcast(new Intent("action_hangup_avChat")
                .putExtra("data", data)
                .setComponent(new ComponentName(appContext.getPackageName(),
                        "com.elroro.viper.fcm.FCMBroadcastReceiver")));
    }

    /**
     * Returns true when the main activity is not on top, or when it is but the app is in the
     * background with no p2p connection. For example, on top with foreground false and p2p false
     * gives true, while on top with foreground true gives false.
     */
    public final boolean shouldNotify() {
        boolean isAppAlive = KeepAliveHelper.isMainActivityOnTop();
        FileLogger.log("IMMessageHandler", "isAppAlive = " + isAppAlive + " isForeground = " + foreground + " isP2pConnected = " + p2pConnected);
        if (!isAppAlive) {
            return true;
        }
        if (!foreground && !p2pConnected) {
            return true;
        }
        return false;
    }
}
