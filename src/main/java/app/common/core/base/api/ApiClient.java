/*
 * Static helpers for notifications and user registration. init creates the CHANNEL_ID channel.
 * getNotificationPermissionState reads back both the app-wide notification switch and that same
 * channel's importance. registerUser hands the uid to ServerUtil.registerToken. A channel that was
 * never created still reports 1, so init should run before the state is checked.
 */
package app.common.core.base.api;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.mimerex.stamp.util.ServerUtil;

import java.io.IOException;

public class ApiClient {

    public static final String CHANNEL_ID = "Channel_ID";

    // 알림 채널을 만든다 (Android O 이상).
    public static void init(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The lookup makes repeated init calls do nothing once the channel exists.
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "알림", NotificationManager.IMPORTANCE_HIGH));
            }
        }
    }

    // uid 를 서버의 등록 API 로 보낸다. ServerUtil 이 자기 스레드에서 보내고 응답을 callback 에 넘긴다.
    public static void registerUser(Context context, final ServerUtil.ResultInterface callback, final String uid) throws IOException {
        // The context argument is not used; the fixed platform string "android" is sent along with
        // the uid.
        ServerUtil.registerToken(callback, uid, "android");
    }

    // 0: 앱 알림 꺼짐, 2: 알림 채널 꺼짐 (Android O 이상), 1: 알림 받음
    public static int getNotificationPermissionState(Context context) {
        // The app-wide switch is checked first, so a user who turned off all notifications gets 0
        // even if the channel is also off.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return 0;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = manager.getNotificationChannel(CHANNEL_ID);
            // A channel the user switched off reads as IMPORTANCE_NONE. A missing channel, or any
            // other importance, falls through to 1.
            if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                return 2;
            }
        }
        return 1;
    }
}
