/*
 * Drives MainActivity, reached through the launcher with a local server: tabs built from the menu
 * and their URLs with location, the checks made before a kis_order tab opens, page bridge calls,
 * notification extras, the update prompt, logout and withdrawal, results from other screens, and
 * the back key in the home tab. startMain waits for currentWebView because it is set after setup
 * returns. page builds URLs with pid P0020000 and uid U1 as the screen does.
 */
package co.kr.tordeno.unospay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import app.common.core.base.util.AppPrefs;
import e.c.a.p;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    private MainActivity startMain(String uid) throws Exception {
        final MainActivity main = launch(uid);
        waitFor(() -> main.currentWebView != null);
        return main;
    }

    private String page(String name) {
        return server.url() + "/webui_v2/" + name + ".php?pid=P0020000&uid=U1";
    }

    @Test
    public void tabsComeFromTheMenuWithTheLocationAndReloadWhenSwitched() throws Exception {
        locate(127.0, 37.5);
        MainActivity main = startMain("U1");
        // The menu from the server has four tabs, and the third is the order history tab.
        assertEquals(4, main.bottomNavigationView.getMenu().size());
        assertEquals("주문내역", main.bottomNavigationView.getMenu().getItem(2).getTitle());
        // Home gets app_ver before the location, while other tabs get the location right after
        // uid, as the two expected URLs show.
        assertEquals(page("main") + "&app_ver=1.0.0&lon=127.0&lat=37.5", main.webViews.get(0).getUrl());
        assertEquals(page("my_info") + "&lon=127.0&lat=37.5", main.webViews.get(3).getUrl());

        main.webViews.get(1).loadUrl(page("membership") + "&coupon_issue=1");
        main.bottomNavigationView.setSelectedItemId(1);
        // Switching to the membership tab rewrites coupon_issue=1 in its current URL to
        // coupon_issue=0.
        assertEquals(page("membership") + "&coupon_issue=0", main.webViews.get(1).getUrl());
        main.bottomNavigationView.setSelectedItemId(2);
        // Switching to the order tab reloads it once instead of loading a new URL.
        assertEquals(1, shadowOf(main.webViews.get(2)).getReloadInvocations());
    }

    @Test
    public void aKisTabIsGuardedByLoginPermissionsAndLocation() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The launcher runs first, and MainActivity is built only once KEY_SOCIAL_LOGIN is stored.
        waitFor(() -> AppPrefs.getString(app, AppPrefs.KEY_SOCIAL_LOGIN) != null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        final MainActivity main = controller.get();
        // menuJson is assigned before setup, giving a two-tab menu whose second tab has titlebar
        // "1" and the kis_order page.
        main.menuJson = "[{\"num\":\"1\",\"title\":\"홈\",\"url\":\"main.php\",\"titlebar\":\"0\"},"
                + "{\"num\":\"2\",\"title\":\"주문\",\"url\":\"kis_order.php\",\"titlebar\":\"1\"}]";
        controller.setup();
        waitFor(() -> main.currentWebView != null);

        // The checks are met one at a time: no uid gives the login dialog; a uid without location
        // permission gives the location-permission dialog; notifications off give the notification
        // dialog; a channel at IMPORTANCE_NONE leads to its settings; location off opens location
        // settings; only with all met does the pager move to tab 1.
        main.bottomNavigationView.setSelectedItemId(1);
        assertEquals("로그인|", dialog(false));
        // uid is set on the activity directly, not through AppPrefs.
        main.uid = "U1";
        main.bottomNavigationView.setSelectedItemId(1);
        assertTrue(dialog(false).startsWith("위치정보 권한"));

        locate(null, null);
        // The activity is paused and resumed after locate grants permission, before the next tab
        // selection.
        controller.pause().resume();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        shadowOf(notifications).setNotificationsEnabled(false);
        main.bottomNavigationView.setSelectedItemId(1);
        assertTrue(dialog(false).startsWith("알림 권한"));
        shadowOf(notifications).setNotificationsEnabled(true);
        // Lowering the channel named Channel_ID to IMPORTANCE_NONE leads, after OK, to that
        // channel's settings screen.
        notifications.getNotificationChannel("Channel_ID").setImportance(NotificationManager.IMPORTANCE_NONE);
        main.bottomNavigationView.setSelectedItemId(1);
        dialog(true);
        assertEquals("android.settings.CHANNEL_NOTIFICATION_SETTINGS", nextStarted(main).getAction());

        notifications.getNotificationChannel("Channel_ID").setImportance(NotificationManager.IMPORTANCE_HIGH);
        main.bottomNavigationView.setSelectedItemId(1);
        // With notifications back on, only location being off is left, and the next start is the
        // location settings screen.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted(main).getAction());
        locate(127.0, 37.5);
        main.bottomNavigationView.setSelectedItemId(1);
        assertEquals(1, main.pager.getCurrentItem());
    }

    @Test
    public void pageCallbacksReachTheirScreensDialogsAndScripts() throws Exception {
        locate(126.5, 37.25);
        MainActivity main = startMain("U1");
        WebView home = main.currentWebView;

        bridge(home, "openPage", page("order_history"));
        // openPage with order_history switches the pager to tab 2 instead of loading the URL in
        // place.
        assertEquals(2, main.pager.getCurrentItem());
        bridge(home, "openInBrowser", "https://map.example/place");
        // openInBrowser starts an intent with the URL as its data.
        assertEquals("https://map.example/place", nextStarted(main).getDataString());

        WebView current = main.currentWebView;
        int reloads = shadowOf(current).getReloadInvocations();
        bridge(home, "reloadPage");
        // The reload arrives through the looper, so its count is polled.
        waitFor(() -> shadowOf(current).getReloadInvocations() == reloads + 1);
        bridge(home, "requestLocation");
        // The fix set by locate reaches the page as strings, 126.5 and 37.25.
        assertEquals("javascript:setLonLat('126.5', '37.25')", lastUrl(current));
        bridge(home, "showLocationPermissionDialog", "위치", "허용할까요");
        assertEquals("위치|허용할까요", dialog(true));
        // OK on the page's permission dialog requests permissions with request code 200.
        assertEquals(200, shadowOf(main).getLastRequestedPermission().requestCode);
    }

    private void notify(MainActivity main, String key, String value) {
        // Replaces the activity's intent with one carrying a single extra, with the same keys
        // MessagingService puts on a notification's intent, and runs the handling a tapped
        // notification gets.
        main.setIntent(new Intent().putExtra(key, value));
        main.handleNotificationIntent();
    }

    @Test
    public void notificationExtrasOpenTheirPages() throws Exception {
        MainActivity main = startMain("U1");
        notify(main, "NotificationLink", "NOTICE");
        assertEquals(page("notice"), nextStarted(main).getStringExtra("external_url"));
        int reloads = shadowOf(main.webViews.get(0)).getReloadInvocations();
        notify(main, "NotificationLink", "COUPON");
        assertEquals(reloads + 1, shadowOf(main.webViews.get(0)).getReloadInvocations());
        notify(main, "NotificationLink", "https://event.example/1");
        assertEquals("https://event.example/1", nextStarted(main).getDataString());
        notify(main, "NotificationAction", "membership://?event=7");
        assertEquals(1, main.pager.getCurrentItem());
        assertEquals(page("membership") + "&event=7", lastUrl(main.webViews.get(1)));
        notify(main, "NotificationAction", "x://event.php?id=3");
        assertEquals(page("event") + "&id=3", nextStarted(main).getStringExtra("external_url"));
        notify(main, "NotificationTitle", "[주문] 준비 완료");
        assertEquals(2, main.pager.getCurrentItem());
    }

    @Test
    public void aNewerStoredVersionAsksForTheUpdate() throws Exception {
        MainActivity main = startMain("U1");
        // A stored latest version above the running 1.0.0 leads to the update dialog, and OK
        // starts the store page intent for the app.
        AppPrefs.setString(app, AppPrefs.KEY_LATEST_VERSION, "1.0.10");
        main.checkForUpdate();
        assertEquals("업데이트|새로운 버전이 출시 되었습니다 앱을 업데이트 해 주세요", dialog(true));
        assertEquals("market://details?id=co.kr.tordeno.unospay", nextStarted(main).getDataString());
    }

    @Test
    public void logoutAndWithdrawalEndOnTheFirstScreen() throws Exception {
        MainActivity main = startMain("U1");
        bridge(main.currentWebView, "logout");
        Intent first = nextStarted(main);
        assertEquals(FirstActivity.class.getName(), first.getComponent().getClassName());

        // An account is signed in before initKakaoSession, so after OK the page is told to run
        // withdraw() and the account becomes null.
        p.w().signIn(new e.c.d.j.a_2(5L, "회원", new e.c.d.j.c.c_2(null, null, null, false)));
        bridge(main.currentWebView, "initKakaoSession");
        assertTrue(dialog(true).startsWith("|카카오 계정이 로그아웃 상태입니다"));
        // withdraw() is loaded through the looper, so the last URL is polled.
        waitFor(() -> "javascript:withdraw()".equals(lastUrl(main.currentWebView)));
        assertEquals(null, p.w().account());

        bridge(main.currentWebView, "onWithdrawComplete");
        assertEquals("|회원탈퇴가 완료되었습니다", dialog(true));
        assertEquals(FirstActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertEquals(null, AppPrefs.getUid(app));
    }

    @Test
    public void resultsAndTheBackKeyReachTheActivePage() throws Exception {
        MainActivity main = startMain("U1");
        // A link from the external screen back to main with a store parameter is taken by that
        // screen, and its result makes the home tab load that URL.
        bridge(main.currentWebView, "openExternalPage", page("store_select"));
        ShadowActivity.IntentForResult select = shadowOf(main).getNextStartedActivityForResult();
        ExternalWebViewActivity external = open(select.intent);
        assertTrue(link(external.webView, page("main") + "&store=B77"));
        shadowOf(main).receiveResult(select.intent, shadowOf(external).getResultCode(), shadowOf(external).getResultIntent());
        assertEquals(page("main") + "&store=B77", lastUrl(main.webViews.get(0)));

        // The three address parts stored here are passed to viewAddr in order, followed by '' and
        // '1'.
        AppPrefs.setString(app, AppPrefs.KEY_ADDRESS, "서울 중구");
        AppPrefs.setString(app, AppPrefs.KEY_ADDRESS_DETAIL, "101호");
        AppPrefs.setString(app, AppPrefs.KEY_ADDRESS_ROAD, "세종대로 1");
        // onActivityResult is called directly with no screen started, since only the handling of
        // the result is tested.
        main.onActivityResult(MainActivity.REQUEST_ADDRESS, Activity.RESULT_OK, new Intent());
        assertEquals("javascript:viewAddr('서울 중구', '101호','세종대로 1','','1')", lastUrl(main.webViews.get(0)));

        int reloads = shadowOf(main.webViews.get(0)).getReloadInvocations();
        main.onActivityResult(MainActivity.REQUEST_ORDER_DETAIL, Activity.RESULT_OK, null);
        main.onActivityResult(MainActivity.REQUEST_EXTERNAL_WEB, Activity.RESULT_OK, null);
        // REQUEST_ORDER_DETAIL and REQUEST_EXTERNAL_WEB with RESULT_OK each reload the home tab
        // once.
        assertEquals(reloads + 2, shadowOf(main.webViews.get(0)).getReloadInvocations());

        WebView home = main.webViews.get(0);
        // History indices 0 to 4 hold store_list a, b, main a, store_list c, d. Back from d lands
        // on main.php?a, passing over c; two more backs leave store_list b showing.
        for (String page : new String[]{"store_list.php?a", "store_list.php?b", "main.php?a", "store_list.php?c", "store_list.php?d"}) {
            home.loadUrl(server.url() + "/webui_v2/" + page);
            shadowOf(home).pushEntryToHistory(server.url() + "/webui_v2/" + page);
        }
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        assertTrue(main.dispatchKeyEvent(back));
        assertEquals(server.url() + "/webui_v2/main.php?a", home.getUrl());
        main.dispatchKeyEvent(back);
        main.dispatchKeyEvent(back);
        assertEquals(server.url() + "/webui_v2/store_list.php?b", home.getUrl());
    }
}
