/*
 * Handles incoming Firebase data messages in one of two ways. When the title starts with '[' and
 * at least one static listener is registered, it posts a call to each registered listener on the
 * main thread and shows nothing. Otherwise it builds a system notification whose tap opens
 * MainActivity, carrying the title, link and action as extras. The listeners are static fields
 * shared with whatever screen registers them, so they are checked again when the posted call runs,
 * not only when the message arrived.
 */
package co.kr.tordeno.unospay.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.common.core.base.api.ApiClient;

import co.kr.tordeno.unospay.MainActivity;
import co.kr.tordeno.unospay.R;

import java.util.Map;

/**
 * 푸시 메시지 (data: title, message, link, action).
 * 주문 알림(제목이 '['로 시작)은 떠 있는 화면이 있으면 그 화면의 주문내역으로 보내고,
 * 그 밖에는 누르면 MainActivity 가 열리는 알림을 띄운다.
 */
public class MessagingService extends FirebaseMessagingService {

    public interface MessageListener {
        void goToOrderHistory();
    }

    public interface Listener {
        void openOrderList();
    }

    /**
     * Static so a screen can register without a reference to the service instance; null means
     * nobody listens, and when both are null, order messages fall through to a notification.
     */
    public static MessageListener messageListener;
    public static Listener listener;

    public static void setMessageListener(MessageListener messageListener) {
        MessagingService.messageListener = messageListener;
    }

    public static void setListener(Listener listener) {
        MessagingService.listener = listener;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String title = data.get("title");

        // A missing title counts as not an order message. Example: title "[주문] 준비" with a listener
        // set goes to the listener; the same title with neither set becomes a notification.
        if (title != null && title.startsWith("[") && (messageListener != null || listener != null)) {
            // Firebase calls onMessageReceived off the main thread while the listeners drive
            // screens, so the work is posted to the main looper; each listener is null-checked
            // again because it may be cleared before the post runs.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (messageListener != null) {
                        messageListener.goToOrderHistory();
                    }
                    if (listener != null) {
                        listener.openOrderList();
                    }
                }
            });
            return;
        }
        showNotification(title, data.get("message"), data.get("link"), data.get("action"));
    }

    public void showNotification(String title, String message, String link, String action) {
        ApiClient.init(this);

        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP brings back an
        // existing MainActivity in the task instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Extras are added only when present, so MainActivity sees a missing key rather than a
        // null value.
        if (title != null) {
            intent.putExtra("NotificationTitle", title);
        }
        if (link != null) {
            intent.putExtra("NotificationLink", link);
        }
        if (action != null) {
            intent.putExtra("NotificationAction", action);
        }
        // The current time in milliseconds, truncated to int, is both the PendingIntent request
        // code and the notification id, so messages arriving in different milliseconds get
        // separate notifications with their own extras instead of replacing one another.
        int id = (int) System.currentTimeMillis();
        // FLAG_UPDATE_CURRENT refreshes extras when a PendingIntent with the same request code
        // exists; FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, ApiClient.CHANNEL_ID)
                .setSmallIcon(R.drawable.tab_main)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
    }
}
