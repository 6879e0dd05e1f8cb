/*
 * Raw resource ids the Java parts use.
 */
package res;

import com.elroro.viper.R;

public final class RawRes {
    public static final int alarmSound = R.raw.alarm_sound;
}
