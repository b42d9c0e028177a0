/*
 * Checks how ExternalWebViewActivity reacts to the page it opens from the local server: the title
 * bar and location added to the URL, bridge calls the page makes, page loads and links that finish
 * the screen or start others, logout and withdrawal, and screen brightness. The page file name
 * chosen in each test selects the behaviour under test.
 */
package co.kr.tordeno.unospay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.common.core.base.util.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class ExternalWebViewActivityTest extends AppTestBase {

    private String page(String name) {
        // Every test page has pid P0020000 and uid U1, so URLs in the assertions are built the
        // same way as the one the screen was given.
        return server.url() + "/webui_v2/" + name + ".php?pid=P0020000&uid=U1";
    }

    private ActivityController<ExternalWebViewActivity> external(String page) {
        Intent intent = new Intent(app, ExternalWebViewActivity.class);
        // Only the page varies; the other two arguments are null and false in every test.
        ExternalWebViewActivity.putExtras(intent, page(page), null, false);
        // setup() runs the activity to resumed, so the first load and the title bar are done
        // before the test looks.
        return Robolectric.buildActivity(ExternalWebViewActivity.class, intent).setup();
    }

    @Test
    public void theGiftCardPageGetsItsTitleBarAndTheLocation() throws Exception {
        AppPrefs.setString(app, AppPrefs.KEY_COLOR, "#112233");
        // locate runs before the activity is built because the location is appended to the first
        // URL at creation.
        locate(126.9, 37.4);
        ExternalWebViewActivity gift = external("ppcard").get();
        assertEquals(View.VISIBLE, gift.findViewById(R.id.topView).getVisibility());
        assertEquals("기프티카드", gift.titleTextView.getText().toString());
        assertEquals(Color.parseColor("#112233"), gift.titleTextView.getCurrentTextColor());
        // lon then lat follow the page's own query, with the doubles in their Java text form,
        // 126.9 and 37.4.
        assertEquals(page("ppcard") + "&lon=126.9&lat=37.4", gift.webView.getUrl());
        bridge(gift.webView, "requestLocation");
        assertEquals("javascript:setLonLat('126.9', '37.4')", lastUrl(gift.webView));
    }

    @Test
    public void withoutLocationOrPermissionNoPlaceIsSent() throws Exception {
        // No locate call yet, so the permission is missing: no location is added, requestLocation
        // loads nothing and starts no screen.
        ExternalWebViewActivity denied = external("notice").get();
        // The notice page has no title bar, unlike ppcard.
        assertEquals(View.GONE, denied.findViewById(R.id.topView).getVisibility());
        bridge(denied.webView, "requestLocation");
        assertEquals(page("notice"), lastUrl(denied.webView));
        assertNull(shadowOf(denied).getNextStartedActivity());

        // Now permission is granted with providers off, so requestLocation starts the location
        // settings instead of sending a place.
        locate(null, null);
        ExternalWebViewActivity off = external("notice").get();
        assertEquals(page("notice"), off.webView.getUrl());
        bridge(off.webView, "requestLocation");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted(off).getAction());
    }

    @Test
    public void pagesOpenFinishAndReloadAsTheirUrlsSay() throws Exception {
        ExternalWebViewActivity select = external("event").get();
        bridge(select.webView, "openPage", page("store_select"));
        // store_select through openPage is started for a result with REQUEST_STORE_SELECT, while
        // order_main ends this screen with RESULT_OK.
        assertEquals(MainActivity.REQUEST_STORE_SELECT, shadowOf(select).getNextStartedActivityForResult().requestCode);
        bridge(select.webView, "openPage", page("order_main"));
        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());

        ExternalWebViewActivity order = external("order_step").get();
        WebViewClient client = shadowOf(order.webView).getWebViewClient();
        // onPageFinished is called directly with a page named order; the screen finishing on it is
        // what is checked.
        client.onPageFinished(order.webView, page("order"));
        assertTrue(order.isFinishing());

        final ExternalWebViewActivity reload = external("event").get();
        bridge(reload.webView, "reloadPage");
        // The reload arrives through the looper, so its count is polled rather than read once.
        waitFor(() -> shadowOf(reload.webView).getReloadInvocations() == 1);
        // clickBack is passed a null view and still leaves RESULT_OK.
        reload.clickBack(null);
        assertEquals(Activity.RESULT_OK, shadowOf(reload).getResultCode());
    }

    @Test
    public void logoutAndWithdrawalEndOnTheFirstScreen() throws Exception {
        // A saved uid makes the later check that withdrawal removes it meaningful.
        AppPrefs.setUid(app, "U1");
        ExternalWebViewActivity info = external("my_info").get();
        bridge(info.webView, "initKakaoSession");
        // No account is signed in after the @After reset, so initKakaoSession shows the logged-out
        // notice; false reads it without pressing OK.
        assertTrue(dialog(false).startsWith("|카카오 계정이 로그아웃 상태입니다"));
        bridge(info.webView, "onWithdrawComplete");
        // Confirming the withdrawal dialog starts FirstActivity and clears the stored uid.
        assertEquals("|회원탈퇴가 완료되었습니다", dialog(true));
        assertEquals(FirstActivity.class.getName(), nextStarted(info).getComponent().getClassName());
        assertNull(AppPrefs.getUid(app));
        bridge(info.webView, "logout");
        // nextStarted returns this later start because the earlier intent was already taken off
        // the queue.
        assertEquals(FirstActivity.class.getName(), nextStarted(info).getComponent().getClassName());
    }

    @Test
    public void theBarcodePageIsBrightOnlyWhileShown() throws Exception {
        ActivityController<ExternalWebViewActivity> controller = external("main_barcode");
        ExternalWebViewActivity barcode = controller.get();
        // The barcode page is shown at full brightness 1f; pausing puts back the value kept in
        // originalBrightness.
        assertEquals(1f, barcode.getWindow().getAttributes().screenBrightness, 0);
        controller.pause();
        assertEquals(barcode.originalBrightness, barcode.getWindow().getAttributes().screenBrightness, 0);
    }
}
