/*
 * Starts or stops the keep-alive foreground service.
 */
package service;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

public final class ServiceHelper {
    /**
     * stop wins; otherwise API 26 and up must use startForegroundService, since KeepAliveService
     * promotes itself with startForeground, and older versions use startService.
     */
    public static void updateService(Activity activity, boolean stop) {
        Intent intent = new Intent(activity, KeepAliveService.class);
        if (stop) {
            activity.stopService(intent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.startForegroundService(intent);
        } else {
            activity.startService(intent);
        }
    }
}
