/*
 * Exercises the web views of MainActivity and ExternalWebViewActivity: bridge calls, how each link
 * is routed, the location prompt, the offline image and popup windows. message() builds the
 * Message that window.open delivers, whose WebViewTransport onCreateWindow fills with the new
 * view. The popup test reads the list kept in currentPageView's tag, which must be empty again
 * after back or closeTopPage.
 */
package co.kr.tordeno.unospay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;

import co.kr.tordeno.unospay.Webview.WaldWebView;
import co.kr.tordeno.unospay.util.GpsInfo;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest extends AppTestBase {

    /**
     * Launches as U1 and waits until the first page's web view exists.
     */
    private MainActivity startMain() throws Exception {
        final MainActivity main = launch("U1");
        waitFor(() -> main.currentWebView != null);
        return main;
    }

    @Test
    public void theBridgeOpensAStoreDetailInTheOrderScreenWithTheLocation() throws Exception {
        // With a location set, openPage of store_detail goes to OrderMainActivity with lon and lat
        // appended after the existing query.
        locate(126.97, 37.56);
        MainActivity main = startMain();
        bridge(main.currentWebView, "openPage", server.url() + "/webui_v2/store_detail.php?pid=P0020000&store=9");
        Intent order = nextStarted(main);
        assertEquals(OrderMainActivity.class.getName(), order.getComponent().getClassName());
        assertEquals(server.url() + "/webui_v2/store_detail.php?pid=P0020000&store=9&lon=126.97&lat=37.56",
                order.getStringExtra("main_url"));
    }

    @Test
    public void linksFollowTheirRules() throws Exception {
        MainActivity main = startMain();
        WebView home = main.currentWebView;
        // The current main page with only an added query parameter is left to the view.
        assertFalse(link(home, server.url() + "/webui_v2/main.php?pid=P0020000&uid=U1&tab=2"));

        // A foreign host goes to ExternalWebViewActivity, and so does notice.php on the app's own
        // server. membership.php instead switches the pager to item 1 without opening a screen.
        assertTrue(link(home, "https://other.example/event"));
        Intent external = nextStarted(main);
        assertEquals(ExternalWebViewActivity.class.getName(), external.getComponent().getClassName());
        assertEquals("https://other.example/event", external.getStringExtra("external_url"));

        assertTrue(link(home, server.url() + "/webui_v2/notice.php?pid=P0020000&uid=U1"));
        assertEquals(server.url() + "/webui_v2/notice.php?pid=P0020000&uid=U1", nextStarted(main).getStringExtra("external_url"));

        assertTrue(link(home, server.url() + "/webui_v2/membership.php?pid=P0020000&uid=U1"));
        assertEquals(1, main.pager.getCurrentItem());

        // The one-element array lets the lambda record the answer. Without a location the prompt
        // is refused; after locate() and a fresh GpsInfo it is granted.
        final boolean[] allowed = new boolean[1];
        GeolocationPermissions.Callback permission = (origin, allow, retain) -> allowed[0] = allow;
        shadowOf(home).getWebChromeClient().onGeolocationPermissionsShowPrompt(server.url(), permission);
        assertFalse(allowed[0]);
        locate(127.0, 37.5);
        // Replaces gpsInfo so the next prompt sees the location set just above.
        main.gpsInfo = new GpsInfo(main);
        shadowOf(home).getWebChromeClient().onGeolocationPermissionsShowPrompt(server.url(), permission);
        assertTrue(allowed[0]);

        // tel: links go to an ACTION_VIEW intent with the number unchanged.
        assertTrue(link(home, "tel:0212345678"));
        Intent dial = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:0212345678", dial.getDataString());
    }

    @Test
    public void aFailedLoadShowsTheNotOnlineView() throws Exception {
        MainActivity main = startMain();
        WebView home = main.currentWebView;
        WebViewClient client = shadowOf(home).getWebViewClient();
        // An error followed by page finish shows the offline image; a later start and finish of
        // the same URL must hide it again.
        client.onReceivedError(home, WebViewClient.ERROR_HOST_LOOKUP, "offline", home.getUrl());
        client.onPageFinished(home, home.getUrl());
        assertEquals(View.VISIBLE, main.notOnlineImageView.getVisibility());
        client.onPageStarted(home, home.getUrl(), null);
        client.onPageFinished(home, home.getUrl());
        assertEquals(View.GONE, main.notOnlineImageView.getVisibility());
    }

    /** What a page's window.open hands the app. */
    public static Message message(WebView view) {
        // onCreateWindow reads obj as the transport and places the new view in it, which is where
        // the test picks the popup up.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = view.new WebViewTransport();
        return message;
    }

    @Test
    public void aPopupWindowIsStackedAndClosedByTheBackKeyOrThePage() throws Exception {
        MainActivity main = startMain();
        WebView home = main.currentWebView;
        // Unchecked cast of the tag that holds the views stacked on the current page.
        ArrayList<View> stacked = (ArrayList<View>) main.currentPageView.getTag();

        Message message = message(home);
        // The popup becomes the active web view and sits in a container directly inside
        // currentPageView.
        assertTrue(shadowOf(home).getWebChromeClient().onCreateWindow(home, false, true, message));
        WaldWebView popup = (WaldWebView) ((WebView.WebViewTransport) message.obj).getWebView();
        assertSame(popup, main.getActiveWebView());
        assertSame(main.currentPageView, ((ViewGroup) popup.getParent()).getParent());

        // Idling the main looper one second lets delayed work run; after that the stack must be
        // empty, home active again, and the popup's container detached.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(stacked.isEmpty());
        assertSame(home, main.getActiveWebView());
        assertEquals(null, popup.getParent().getParent());

        // A second popup closed by the page through closeTopPage must leave the stack empty too.
        assertTrue(shadowOf(home).getWebChromeClient().onCreateWindow(home, false, true, message(home)));
        bridge(main.getActiveWebView(), "closeTopPage");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(stacked.isEmpty());
    }

    @Test
    public void theExternalScreenGetsTheTwinOfEachBridgeCall() throws Exception {
        Intent intent = new Intent(app, ExternalWebViewActivity.class);
        // From an external screen on an event page, openPage starts another external screen and
        // closeTopPage finishes this one.
        ExternalWebViewActivity.putExtras(intent, server.url() + "/webui_v2/event.php?pid=P0020000", null, true);
        ExternalWebViewActivity external = open(intent);
        bridge(external.webView, "openPage", server.url() + "/webui_v2/coupon_book.php?pid=P0020000");
        assertEquals(server.url() + "/webui_v2/coupon_book.php?pid=P0020000", nextStarted(external).getStringExtra("external_url"));
        bridge(external.webView, "closeTopPage");
        assertTrue(external.isFinishing());
    }
}
