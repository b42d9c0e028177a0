/*
 * Checks the card-payment path of MainActivity and the DES cipher it relies on. decrypt() mirrors
 * CEncryption with DES/ECB/PKCS5Padding over Base64, so the tests can read the encrypted query
 * values. The payment tests feed PAY_LINK to the current web view and check one of two outcomes:
 * the install prompt when the card app is absent, or the URI the card app is started with. The
 * last test covers how a REQUEST_PAYMENT result is confirmed with the test server before the
 * finish page loads and an order is recorded.
 */
package co.kr.tordeno.unospay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import app.common.core.base.util.CEncryption;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest extends AppTestBase {
    /**
     * The link as the page sends it, with camelCase parameters; the app renames most of them in
     * the URI it builds for the card app.
     */
    private static final String PAY_LINK = "niceappcard://payment?partnerCd=PC1&partnerId=PARTNER"
            + "&merchantCd=M77&vanId=VAN9&payPrice=12000&ordrId=O-1";

    /**
     * Uses the same key string the tests give CEncryption and reads standard Base64, so any
     * ciphertext CEncryption produces with that key decrypts here.
     */
    private static String decrypt(String base64) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES")
                .generateSecret(new DESKeySpec("YOUR_ENCRYPT_KEY".getBytes("UTF-8"))));
        return new String(cipher.doFinal(Base64.decode(base64, Base64.DEFAULT)), "UTF-8");
    }

    @Test
    public void theCipherRoundTripsWithTheGivenKey() throws Exception {
        // A non-ASCII value must survive the round trip, so both sides have to treat text as
        // UTF-8; a different key must yield a different ciphertext.
        String sealed = new CEncryption("YOUR_ENCRYPT_KEY").encrypt("가맹점-123");
        assertEquals("가맹점-123", decrypt(sealed));
        assertTrue(!new CEncryption("OTHER_KEY_123").encrypt("가맹점-123").equals(sealed));
    }

    /**
     * Launches as U1, waits for the first web view, and points serverUrl at the test server, which
     * the confirmation step later calls.
     */
    private MainActivity startMain() throws Exception {
        final MainActivity main = launch("U1");
        waitFor(() -> main.currentWebView != null);
        main.serverUrl = server.url();
        return main;
    }

    @Test
    public void withoutTheCardAppThePaymentLinkOffersTheInstall() throws Exception {
        MainActivity main = startMain();
        // Without the card app the link is still intercepted: an install notice is shown, then the
        // market search for the card app's package opens.
        assertTrue(link(main.currentWebView, PAY_LINK));
        assertTrue(dialog(true).startsWith("알림|안전한 결제를 위한 앱 설치가 필요합니다."));
        assertEquals("market://search?q=pname:com.nice.appcard", nextStarted(main).getDataString());
    }

    @Test
    public void theCardAppIsStartedWithEncryptedValuesAndTheHash() throws Exception {
        PackageInfo cardApp = new PackageInfo();
        cardApp.packageName = "com.nice.appcard";
        // Registering a package of that name with the shadow package manager is what makes the
        // card app count as installed.
        shadowOf(app.getPackageManager()).installPackage(cardApp);
        MainActivity main = startMain();
        assertTrue(link(main.currentWebView, PAY_LINK));

        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_PAYMENT, started.requestCode);
        Uri uri = started.intent.getData();
        assertEquals("PC1", uri.getQueryParameter("partner_cd"));
        // Partner id, merchant code and VAN id decrypt to their original value plus six digits, so
        // the pattern fixes the prefix and allows any digits after it.
        assertTrue(decrypt(uri.getQueryParameter("partner_id")).matches("PARTNER\\d{6}"));
        assertTrue(decrypt(uri.getQueryParameter("merchant_cd")).matches("M77\\d{6}"));
        assertTrue(decrypt(uri.getQueryParameter("van_id")).matches("VAN9\\d{6}"));
        assertEquals("12000", uri.getQueryParameter("payPrice"));
        assertEquals("O-1", uri.getQueryParameter("id_cd"));
        // The query value h is compared with sha256Hex of the partner code followed by the partner
        // id, unencrypted and without the added digits.
        assertEquals(MainActivity.sha256Hex("PC1PARTNER"), uri.getQueryParameter("h"));
        // The view that sent the link must be the very object kept as kisWebView.
        assertSame(main.currentWebView, main.kisWebView);
    }

    @Test
    public void onlyAnApprovedPaymentLoadsTheFinishPageAndRecordsTheOrder() throws Exception {
        MainActivity main = startMain();
        final WebView payingView = main.currentWebView;
        main.launchCardApp(PAY_LINK);
        // Remembers what the paying view showed, so the unapproved case can prove nothing new
        // loaded.
        String before = lastUrl(payingView);

        // While the server has not approved the order, the OTC result produces one card request
        // and a notice carrying the server's unpaid text. No page loads and no order is recorded.
        main.onActivityResult(MainActivity.REQUEST_PAYMENT, Activity.RESULT_OK, new Intent().putExtra("OTC", "OTC-5"));
        waitFor(() -> server.cardRequests.size() == 1);
        assertEquals("알림|unpaid", dialog(true));
        assertEquals(before, lastUrl(payingView));
        assertTrue(server.orders.isEmpty());

        // After approval, a new result loads finishOrder.do for the order and user and records one
        // order. In that order, os_type_ccd holds the order id, order_stamp_price the amount, and
        // order_cash_price a ten-digit number starting with 1.
        server.approve("O-1");
        main.onActivityResult(MainActivity.REQUEST_PAYMENT, Activity.RESULT_OK, new Intent().putExtra("OTC", "OTC-6"));
        waitFor(() -> (server.url() + "/order/finishOrder.do?ordrId=O-1&mbrId=U1").equals(lastUrl(payingView)));
        waitFor(() -> server.orders.size() == 1);
        assertEquals("O-1", server.orders.get(0).get("os_type_ccd"));
        assertTrue(server.orders.get(0).get("order_cash_price").matches("1\\d{9}"));
        assertEquals("12000", server.orders.get(0).get("order_stamp_price"));

        // With the server stopped, the failure notice appears instead.
        server.stop();
        main.onActivityResult(MainActivity.REQUEST_PAYMENT, Activity.RESULT_OK, new Intent().putExtra("OTC", "OTC-7"));
        assertEquals("알림|결제 승인에 실패했습니다. 다시 시도해 주세요.", dialog(true));
    }
}
