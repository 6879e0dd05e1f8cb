/*
 * Keep-alive and push glue for MainActivity: holds the app's one push client and the settings it
 * connects with (machine id, push URL and the user's node id, kept in preferences), follows the
 * app's activities to tell the client when the app goes to and from the background, and opens the
 * system pages that keep the app alive (battery optimisation, app details, the maker's settings).
 */
package keepalive;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.elroro.viper.MainActivity;
import com.keep.alive.provider.KeepAliveContentProvider;

import java.util.Locale;
import java.util.Map;

import app.im.OkWebSocketClient;
import model.UserInfo;

public final class KeepAliveHelper {
    private static final String PREFS = "keepAlive";
    private static final String KEY_MACHINE_ID = "machineId";
    private static final String KEY_PUSH_URL = "pushUrl";
    private static final String KEY_NODE_ID = "nodeId";

    /** The app's one push client. */
    public static final OkWebSocketClient client = new OkWebSocketClient();

    // The class name of the activity last resumed, until it is destroyed, and the count of
    // started activities: none started means the app is in the background.
    private static String topActivity;
    private static int startedActivities;

    private static SharedPreferences prefs() {
        return KeepAliveContentProvider.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getMachineId() {
        return prefs().getString(KEY_MACHINE_ID, null);
    }

    public static String getPushUrl() {
        return prefs().getString(KEY_PUSH_URL, null);
    }

    public static void saveSettings(String machineId, String pushUrl) {
        prefs().edit().putString(KEY_MACHINE_ID, machineId).putString(KEY_PUSH_URL, pushUrl).apply();
    }

    /** The stored user, or null until startEstablish stores one. */
    public static UserInfo getUserInfo() {
        String nodeId = prefs().getString(KEY_NODE_ID, null);
        return nodeId == null ? null : new UserInfo(nodeId);
    }

    /** arguments: a map with the keys nodeId, machineId and pushUrl. */
    public static void startEstablish(Activity activity, Object arguments) {
        Map<?, ?> args = (Map<?, ?>) arguments;
        String nodeId = (String) args.get(KEY_NODE_ID);
        prefs().edit().putString(KEY_NODE_ID, nodeId).apply();
        client.startConnection(nodeId, (String) args.get(KEY_MACHINE_ID), (String) args.get(KEY_PUSH_URL));
    }

    /** Connects the client again with what it holds, or else what is stored. */
    public static void startIm(Activity activity) {
        client.connect();
    }

    public static void notifyP2pState(Activity activity, boolean connected) {
        client.setP2pConnected(connected);
    }

    public static void stopRingtone(Activity activity) {
        client.stopAlarm();
    }

    /** Called once as the app starts: follows its activities from then on. */
    public static void watchActivities(Application application) {
        topActivity = null;
        startedActivities = 0;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                if (startedActivities++ == 0) {
                    client.setAppForeground(true);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                topActivity = activity.getClass().getName();
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (--startedActivities == 0) {
                    client.setAppForeground(false);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (activity.getClass().getName().equals(topActivity)) {
                    topActivity = null;
                }
            }
        });
    }

    public static boolean isMainActivityOnTop() {
        return MainActivity.class.getName().equals(topActivity);
    }

    /** "cn", "tw" or "en" from the phone's locale, by the rule of MainActivity's getLanguageCode. */
    public static String getAppLanguage() {
        Locale locale = Locale.getDefault();
        if (locale.getLanguage().equals("en")) {
            return "en";
        }
        if (locale.getScript().equals("Hant")) {
            return "tw";
        }
        if (locale.getLanguage().equals("cn") || locale.getLanguage().equals("zh")) {
            return "cn";
        }
        return "en";
    }

    public static String getRomName() {
        return Build.BRAND;
    }

    private static Intent appDetailsIntent(Context context) {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** Opens this app's details page in the system settings. */
    public static PendingIntent buildSettingsPendingIntent(Context context) {
        return PendingIntent.getActivity(context, 0, appDetailsIntent(context),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Opens the settings page that action names, else this app's details page. */
    public static void handleAutoStartAction(Activity activity, String action) {
        if (!TextUtils.isEmpty(action)) {
            try {
                activity.startActivity(new Intent(action));
                return;
            } catch (ActivityNotFoundException e) {
                FileLogger.log("KeepAliveHelper", "no settings page for " + action);
            }
        }
        activity.startActivity(appDetailsIntent(activity));
    }

    public static void addBatteryFragment(Activity activity, int containerId) {
        activity.getFragmentManager().beginTransaction().add(containerId, new BatteryFragment()).commit();
    }

    /** Asks the user to let the app ignore battery optimisation, unless it already does. */
    public static class BatteryFragment extends Fragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            String packageName = getActivity().getPackageName();
            PowerManager powerManager = getActivity().getSystemService(PowerManager.class);
            if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + packageName)));
            }
        }
    }
}
