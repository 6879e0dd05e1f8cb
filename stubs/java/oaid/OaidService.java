/*
 * Stand-in for the phone maker's OAID device service (not on these machines): it has no OAID
 * unless one is set on it, as on a phone whose maker offers none.
 */
package oaid;

import android.content.Context;

public final class OaidService {
    private static String oaid;

    public static void setOaid(String value) {
        oaid = value;
    }

    public static String getOaid(Context context) {
        return oaid;
    }
}
