/*
 * Static access to one private SharedPreferences file named "app_prefs", which holds the uid and
 * the app info keys listed as constants. Every read and write opens the file through
 * prefs(context), so all activities share the same values. Writes use apply: the value is visible
 * to the next read at once and reaches disk later.
 */
package app.common.core.base.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 앱 설정 저장소. getString 은 없는 키에 null 을, get 은 "" 를 돌려준다.
 */
public class AppPrefs {
    /**
     * SplashActivity writes each key of the server's app info JSON under its own name, so these
     * constants only find values whose names match that response.
     */
    public static final String KEY_UID = "uid";
    public static final String KEY_SOCIAL_LOGIN = "social_login";
    public static final String KEY_LATEST_VERSION = "latest_version";
    public static final String KEY_COLOR = "color";
    public static final String KEY_TITLE_BAR_COLOR = "title_bar_color";
    public static final String KEY_TITLE_TEXT_COLOR = "title_text_color";
    public static final String KEY_NAV_BACKGROUND_COLOR = "nav_background_color";
    public static final String KEY_NAV_ITEM_COLOR = "nav_item_color";
    public static final String KEY_NAV_ITEM_CHECKED_COLOR = "nav_item_checked_color";
    public static final String KEY_ADDRESS = "address";
    public static final String KEY_ADDRESS_DETAIL = "address_detail";
    public static final String KEY_ADDRESS_MEMO = "address_memo";
    public static final String KEY_ADDRESS_ROAD = "address_road";

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static String get(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void setString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    /**
     * Returns null until a uid has been stored. SplashActivity treats null and "" alike as not
     * logged in.
     */
    public static String getUid(Context context) {
        return getString(context, KEY_UID);
    }

    public static void setUid(Context context, String uid) {
        setString(context, KEY_UID, uid);
    }

    /**
     * Same stored value as getUid; there is no separate member id key.
     */
    public static String getMemberId(Context context) {
        return getUid(context);
    }

    /**
     * Removes every key, including uid, so the next pass through SplashActivity goes to
     * FirstActivity.
     */
    public static void clear(Context context) {
        prefs(context).edit().clear().apply();
    }
}
