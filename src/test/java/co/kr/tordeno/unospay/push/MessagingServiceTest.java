/*
 * Feeds FCM data messages straight into MessagingService.onMessageReceived and checks the outcome.
 * While the app is paused, a notification appears whose tap intent opens MainActivity, and that
 * screen then opens the linked page. With a screen resumed, an order message moves that screen to
 * its orders instead, and no notification is posted.
 */
package co.kr.tordeno.unospay.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import co.kr.tordeno.unospay.AppTestBase;
import co.kr.tordeno.unospay.MainActivity;
import co.kr.tordeno.unospay.OrderMainActivity;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest extends AppTestBase {

    /**
     * Builds a data message with title, body and an optional link, and hands it to a freshly
     * set-up service.
     */
    private static void push(String title, String link) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("app@fcm").addData("title", title).addData("message", "본문");
        if (link != null) {
            message.addData("link", link);
        }
        Robolectric.setupService(MessagingService.class).onMessageReceived(message.build());
    }

    @Test
    public void aMessageShowsANotificationWhoseTapOpensItsPage() throws Exception {
        final MainActivity started = launch("U1");
        waitFor(() -> started.currentWebView != null);
        // The screen is paused before the push, the case in which a notification is expected.
        started.onPause();

        push("공지", "NOTICE");
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Channel_ID", notification.getChannelId());
        assertEquals("공지", shadowOf(notification).getContentTitle());
        // The tap intent is opened as a new MainActivity; the NOTICE link makes it start an
        // external screen on notice.php with pid and uid.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        final MainActivity main = open(tap);
        waitFor(() -> main.currentWebView != null);
        assertEquals(server.url() + "/webui_v2/notice.php?pid=P0020000&uid=U1",
                nextStarted(main).getStringExtra("external_url"));
    }

    @Test
    public void anOrderMessageMovesTheResumedScreenToItsOrders() throws Exception {
        final MainActivity main = launch("U1");
        waitFor(() -> main.currentWebView != null);
        // A title with the order tag moves the resumed main screen's pager to item 2.
        push("[주문] 준비 완료", null);
        waitFor(() -> main.pager.getCurrentItem() == 2);
        main.onPause();

        // With an order screen resumed instead, the same tag opens order_list as a new order
        // screen; neither push posts a notification.
        Intent intent = new Intent(app, OrderMainActivity.class);
        OrderMainActivity.putMainUrlExtra(intent, server.url() + "/webui_v2/store_detail.php?pid=P0020000");
        OrderMainActivity order = open(intent);
        push("[주문] 접수", null);
        assertEquals(server.url() + "/webui_v2/order_list.php?pid=P0020000&uid=U1",
                nextStarted(order).getStringExtra("main_url"));
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }
}
