/*
 * Drives OrderMainActivity under Robolectric against the inherited test server. It checks how
 * bridge calls from the page, link loads, the back key, activity results and push extras turn into
 * started screens, dialogs, javascript: URLs and finish results. Each test builds the screen
 * through order(), calls methods on orderWebView, and reads what the activity started or loaded
 * next. Several tests chain screens: a child is opened from the exact intent its parent started.
 * The child's result code and intent are then handed back with receiveResult, so the parent's
 * onActivityResult runs with real data.
 */
package co.kr.tordeno.unospay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import app.common.core.base.util.AppPrefs;
import app.config.AppConfig;
import app.config.util.PayHelper;

@RunWith(RobolectricTestRunner.class)
public class OrderMainActivityTest extends AppTestBase {

    /**
     * Builds the absolute address of a webui_v2 page with pid and uid appended, so asserts can
     * compare whole strings; page("order_menu") gives the server URL, then
     * /webui_v2/order_menu.php?pid=P0020000&uid=U1.
     */
    private String page(String name) {
        return server.url() + "/webui_v2/" + name + ".php?pid=P0020000&uid=U1";
    }

    /**
     * Stores uid U1 before the activity exists and attaches the page URL only when page is
     * non-null, so null covers a start with no page. setup() runs the full create, start and
     * resume cycle. Callers that need no extra pass key "x" with a null value.
     */
    private ActivityController<OrderMainActivity> order(String page, String extraKey, String extra) {
        AppPrefs.setUid(app, "U1");
        Intent intent = new Intent(app, OrderMainActivity.class);
        if (page != null) {
            OrderMainActivity.putMainUrlExtra(intent, page(page));
        }
        return Robolectric.buildActivity(OrderMainActivity.class, intent.putExtra(extraKey, extra)).setup();
    }

    @Test
    public void pageCallbacksOpenScreensAndDialogs() throws Exception {
        // The location is set before the screen starts, which is why later calls can append
        // lon=127.0 and lat=37.5.
        locate(127.0, 37.5);
        ActivityController<OrderMainActivity> controller = order("store_detail", "x", null);
        OrderMainActivity order = controller.get();
        // An order_menu page opens as another order screen, and main_url gets the stored
        // coordinates appended after the existing query.
        bridge(order.orderWebView, "openUrl", page("order_menu"));
        assertEquals(page("order_menu") + "&lon=127.0&lat=37.5", nextStarted(order).getStringExtra("main_url"));
        // A ppcard page is expected to go to ExternalWebViewActivity instead of another order
        // screen.
        bridge(order.orderWebView, "openUrl", page("ppcard"));
        assertEquals(ExternalWebViewActivity.class.getName(), nextStarted(order).getComponent().getClassName());
        // openInBrowser hands the address to an intent whose data string is the address unchanged.
        bridge(order.orderWebView, "openInBrowser", "https://map.example/1");
        assertEquals("https://map.example/1", nextStarted(order).getDataString());
        // Pushing the location loads a javascript: URL calling setLonLat with both coordinates
        // passed as quoted strings.
        bridge(order.orderWebView, "pushLocationToWeb");
        assertEquals("javascript:setLonLat('127.0', '37.5')", lastUrl(order.orderWebView));
        // The alert's title and message are checked together, joined by '|'.
        bridge(order.orderWebView, "showAlertDialog", "주문", "품절입니다");
        assertEquals("주문|품절입니다", dialog(true));

        // Captures the head of the started-activity queue before pausing; getting the same object
        // back after the bridge call shows a paused screen started nothing.
        Intent last = shadowOf(order).peekNextStartedActivity();
        controller.pause();
        bridge(order.orderWebView, "openExternalWebView", page("event"));
        assertSame(last, shadowOf(order).peekNextStartedActivity());
    }

    @Test
    public void linksAndAFailedLoadFollowTheViewsRules() throws Exception {
        OrderMainActivity order = order("store_detail", "x", null).get();
        // The current page with only an extra query parameter is not intercepted. order_cart goes
        // to a new order screen, and an outside host goes to the external screen through
        // external_url.
        assertFalse(link(order.orderWebView, page("store_detail") + "&menu=3"));
        assertTrue(link(order.orderWebView, page("order_cart")));
        assertEquals(page("order_cart"), nextStarted(order).getStringExtra("main_url"));
        assertTrue(link(order.orderWebView, "https://other.example/"));
        assertEquals("https://other.example/", nextStarted(order).getStringExtra("external_url"));
        // Error code -2 is WebViewClient.ERROR_HOST_LOOKUP, and a failed load must show the
        // not-online image.
        shadowOf(order.orderWebView).getWebViewClient().onReceivedError(order.orderWebView, -2, "offline", page("order_cart"));
        assertEquals(View.VISIBLE, order.notOnlineImageView.getVisibility());
    }

    @Test
    public void thePayWebViewsResultReachesThePage() throws Exception {
        OrderMainActivity order = order("order_cart", "x", null).get();
        // openPayWebView starts the pay screen for a result under request code
        // AppConfig.successCode, which the next lines read back.
        bridge(order.orderWebView, "openPayWebView", server.url() + "/pay/start.php?o=1");
        ShadowActivity.IntentForResult started = shadowOf(order).getNextStartedActivityForResult();
        assertEquals(AppConfig.successCode, started.requestCode);
        // The pay screen is opened from that very intent. Its intercepted pay_result:0000 link
        // sets the result that receiveResult then passes back to the order screen.
        PayWebViewActivity pay = open(started.intent);
        assertTrue(link(pay.webView, "pay_result:0000"));
        shadowOf(order).receiveResult(started.intent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        // The order screen forwards the code to the page as pay_result('0000').
        assertEquals("javascript:pay_result('0000')", lastUrl(order.orderWebView));

        // A PayHelper.REQUEST_PAY result with a tno extra is relayed as order_payment with that
        // value and an empty second argument.
        order.onActivityResult(PayHelper.REQUEST_PAY, Activity.RESULT_OK, new Intent().putExtra("tno", "T9"));
        assertEquals("javascript:order_payment('T9', '')", lastUrl(order.orderWebView));
    }

    @Test
    public void navigateToUrlReloadsOpensOrReturnsTheUrl() throws Exception {
        final OrderMainActivity order = order("order_main", "x", null).get();
        // navigateToUrl naming the page already shown reloads rather than opens; waitFor polls
        // until exactly one reload is counted.
        bridge(order.orderWebView, "navigateToUrl", "order_main.php");
        waitFor(() -> shadowOf(order.orderWebView).getReloadInvocations() == 1);

        // Started with no page, the same call opens a new order screen, and the relative path is
        // resolved under the server's /webui_v2/ folder.
        final OrderMainActivity main = order(null, "x", null).get();
        bridge(main.orderWebView, "navigateToUrl", "order_list.php?pid=P0020000");
        assertEquals(server.url() + "/webui_v2/order_list.php?pid=P0020000", nextStarted(main).getStringExtra("main_url"));

        // From order_cart the call instead finishes with RESULT_RETURN_TO_URL and puts the
        // relative path, unchanged, in the result for the parent to load.
        final OrderMainActivity cart = order("order_cart", "x", null).get();
        bridge(cart.orderWebView, "navigateToUrl", "order_main.php");
        waitFor(cart::isFinishing);
        assertEquals(ExternalWebViewActivity.RESULT_RETURN_TO_URL, shadowOf(cart).getResultCode());
        assertEquals("order_main.php", shadowOf(cart).getResultIntent().getStringExtra(OrderMainActivity.URL_EXTRA_KEY));
    }

    @Test
    public void theBackKeyAndCloseSetTheirResults() throws Exception {
        final OrderMainActivity cart = order("order_cart", "x", null).get();
        // On order_cart, back is expected to mark the cart updated and ask the page to refresh its
        // quantity through update_cart_qty().
        cart.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        waitFor(() -> cart.cartUpdated);
        assertEquals("javascript:update_cart_qty()", lastUrl(cart.orderWebView));
        // closeActivity then sets RESULT_OK.
        bridge(cart.orderWebView, "closeActivity");
        assertEquals(Activity.RESULT_OK, shadowOf(cart).getResultCode());

        OrderMainActivity result = order("order_result", "x", null).get();
        // Back on order_result finishes with order_main.php as the URL to return to.
        result.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        waitFor(result::isFinishing);
        assertEquals("order_main.php", shadowOf(result).getResultIntent().getStringExtra(OrderMainActivity.URL_EXTRA_KEY));

        OrderMainActivity detail = order("store_detail", "x", null).get();
        // With cartUpdated set, a RESULT_RETURN_TO_URL from a child makes this screen finish at
        // once. It passes the child's URL up unchanged, so a return can travel through a chain of
        // order screens.
        bridge(detail.orderWebView, "markCartUpdatedOnUi");
        waitFor(() -> detail.cartUpdated);
        detail.onActivityResult(OrderMainActivity.REQUEST_WEB_RESULT, ExternalWebViewActivity.RESULT_RETURN_TO_URL,
                new Intent().putExtra(OrderMainActivity.URL_EXTRA_KEY, page("order_list")));
        assertTrue(detail.isFinishing());
        assertEquals(page("order_list"), shadowOf(detail).getResultIntent().getStringExtra(OrderMainActivity.URL_EXTRA_KEY));
    }

    @Test
    public void resultsLoginAndRefreshReachThePage() throws Exception {
        // Starts from MainActivity as U1 and opens store_detail from its first web view, so this
        // order screen is a child of the main screen.
        final MainActivity main = launch("U1");
        waitFor(() -> main.currentWebView != null);
        bridge(main.currentWebView, "openPage", page("store_detail"));
        OrderMainActivity order = open(nextStarted(main));
        // A store_select page opened externally returns the link chosen there. The external screen
        // intercepts it, and its result makes the order screen load that exact URL.
        bridge(order.orderWebView, "openExternalWebView", page("store_select"));
        ShadowActivity.IntentForResult select = shadowOf(order).getNextStartedActivityForResult();
        ExternalWebViewActivity external = open(select.intent);
        assertTrue(link(external.webView, page("order_main") + "&store=B78"));
        shadowOf(order).receiveResult(select.intent, shadowOf(external).getResultCode(), shadowOf(external).getResultIntent());
        assertEquals(page("order_main") + "&store=B78", lastUrl(order.orderWebView));
        // Through openUrl, store_select instead starts another order screen for a result; that
        // child marks the cart updated and closes, and its result is fed back here.
        bridge(order.orderWebView, "openUrl", page("store_select"));
        ShadowActivity.IntentForResult child = shadowOf(order).getNextStartedActivityForResult();
        final OrderMainActivity picked = open(child.intent);
        bridge(picked.orderWebView, "markCartUpdatedOnUi");
        waitFor(() -> picked.cartUpdated);
        bridge(picked.orderWebView, "closeActivity");
        shadowOf(order).receiveResult(child.intent, shadowOf(picked).getResultCode(), shadowOf(picked).getResultIntent());
        // A REQUEST_LOGIN result stores uid U5 and loads main.php with uid=U5 and app_ver=1.0.0
        // appended.
        order.onActivityResult(OrderMainActivity.REQUEST_LOGIN, Activity.RESULT_OK,
                new Intent().putExtra(OrderMainActivity.UID_EXTRA_KEY, "U5"));
        assertEquals("U5", AppPrefs.getUid(app));
        assertEquals(server.url() + "/webui_v2/main.php?pid=P0020000&uid=U5&app_ver=1.0.0", lastUrl(order.orderWebView));
        // The final count of 3 totals every reload of orderWebView since it was created, including
        // the offline refresh, so adding or removing a reload anywhere in this flow changes it.
        order.onActivityResult(OrderMainActivity.REQUEST_WEB_RESULT, Activity.RESULT_OK, null);
        order.clickRefrsh(null);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        order.clickRefrsh(null);
        assertEquals(3, shadowOf(order.orderWebView).getReloadInvocations());
    }

    @Test
    public void pushExtrasOpenTheirPages() throws Exception {
        // With no page URL, a NotificationLink of NOTICE opens the notice page, and a title
        // beginning with "[주문]" opens order_list; both open as order screens with pid and uid
        // appended.
        OrderMainActivity notice = order(null, "NotificationLink", "NOTICE").get();
        assertEquals(page("notice"), nextStarted(notice).getStringExtra("main_url"));
        OrderMainActivity list = order(null, "NotificationTitle", "[주문] 접수").get();
        assertEquals(page("order_list"), nextStarted(list).getStringExtra("main_url"));
        // Any other link value is treated as an address and handed to an intent as its data.
        OrderMainActivity link = order(null, "NotificationLink", "https://event.example/2").get();
        assertEquals("https://event.example/2", nextStarted(link).getDataString());
    }
}
