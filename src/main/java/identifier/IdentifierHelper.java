/*
 * Device identifiers for DeviceIdProvider: the OAID, asked once from the phone maker's OAID
 * service at init, and the Android id from the system settings.
 */
package identifier;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import oaid.OaidService;

public final class IdentifierHelper {
    private static String oaid;

    public static void init(Application application) {
        oaid = OaidService.getOaid(application);
    }

    public static String getOaid() {
        return oaid;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
