/*
 * Ids of the notification strings, in Chinese (Cn), traditional Chinese (Tw) and English (Default).
 */
package res;

import com.elroro.viper.R;

public final class StringRes {
    public static final int titleCn = R.string.title_cn;
    public static final int titleTw = R.string.title_tw;
    public static final int titleDefault = R.string.title_default;
    public static final int messageCn = R.string.message_cn;
    public static final int messageTw = R.string.message_tw;
    public static final int messageDefault = R.string.message_default;
    public static final int typeText17Cn = R.string.type_text_17_cn;
    public static final int typeText17Tw = R.string.type_text_17_tw;
    public static final int typeText17Default = R.string.type_text_17_default;
    public static final int typeText18Cn = R.string.type_text_18_cn;
    public static final int typeText18Tw = R.string.type_text_18_tw;
    public static final int typeText18Default = R.string.type_text_18_default;
    public static final int typeText20Cn = R.string.type_text_20_cn;
    public static final int typeText20Tw = R.string.type_text_20_tw;
    public static final int typeText20Default = R.string.type_text_20_default;
    public static final int callText22Cn = R.string.call_text_22_cn;
    public static final int callText22Tw = R.string.call_text_22_tw;
    public static final int callText22Default = R.string.call_text_22_default;
    public static final int callText23Cn = R.string.call_text_23_cn;
    public static final int callText23Tw = R.string.call_text_23_tw;
    public static final int callText23Default = R.string.call_text_23_default;
    public static final int callText24Cn = R.string.call_text_24_cn;
    public static final int callText24Tw = R.string.call_text_24_tw;
    public static final int callText24Default = R.string.call_text_24_default;
}
