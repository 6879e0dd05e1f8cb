/*
 * Drawable ids the Java parts use.
 */
package res;

import com.elroro.viper.R;

public final class DrawableRes {
    public static final int notificationIcon = R.drawable.notification_icon;
}
