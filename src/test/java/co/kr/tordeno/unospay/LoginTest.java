/*
 * Covers the login paths: the phone flow from FirstActivity through the login web view back to
 * MainActivity, the social area flag, the login dialog inside MainActivity, Kakao login with and
 * without a signed-in account, and back-key and popup handling in the first screen's web view.
 * logIn plays the login page by sending a uid: link and forwards the login screen's result to the
 * screen that asked, as Android would.
 */
package co.kr.tordeno.unospay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.common.core.base.util.AppPrefs;
import app.kakao.KakaoSessionCallback;
import e.c.a.p;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {

    private String agreeUrl() {
        return server.url() + "/webui_v2/user_agree.php?pid=P0020000";
    }

    /** The login web view opened for this request gets "uid:<uid>"; its result goes back. */
    private void logIn(Activity screen, Intent request, String uid) throws Exception {
        // The request is the intent the asking screen started, so the login screen is built with
        // the same extras.
        LoginWebViewActivity login = open(request);
        // A link of the form uid:<value> is taken by the login screen, which then finishes with
        // the uid in its result.
        link(login.webView, "uid:" + uid);
        assertTrue(login.isFinishing());
        // Robolectric does not pass results between activities by itself, so the result code and
        // intent are handed to the requester explicitly.
        shadowOf(screen).receiveResult(request, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }

    @Test
    public void phoneLoginEndsInTheMainScreenWithTheUidSavedAndRegistered() throws Exception {
        FirstActivity first = launch(null);
        first.clickLogin(null);
        Intent request = nextStarted(first);
        // The phone path opens the agreement page with social_type=phone appended.
        assertEquals(agreeUrl() + "&social_type=phone", request.getStringExtra("external_url"));

        logIn(first, request, "U77");
        assertEquals("U77", AppPrefs.getUid(app));
        // After login, FirstActivity starts the launcher again, which starts MainActivity; each
        // hop is opened by hand.
        Intent splash = nextStarted(first);
        MainActivity main = open(nextStarted(open(splash)));
        assertEquals("U77", main.uid);
        // Token registration runs after MainActivity opens, so the server's recorded tokens are
        // polled for the new uid.
        waitFor(() -> server.tokens.containsKey("U77"));
    }

    @Test
    public void theSocialAreaShowsOnlyWhenTheFlagIsSet() throws Exception {
        FirstActivity first = launch(null);
        bridge(first.webView, "loginSocial");
        assertEquals(View.VISIBLE, first.socialArea.getVisibility());
        // The area is hidden again by hand, so the second call shows whether the flag "0" keeps it
        // hidden.
        first.socialArea.setVisibility(View.GONE);
        AppPrefs.setString(app, AppPrefs.KEY_SOCIAL_LOGIN, "0");
        bridge(first.webView, "loginSocial");
        assertEquals(View.GONE, first.socialArea.getVisibility());
    }

    @Test
    public void theMainScreensLoginDialogReloadsHomeWithTheUid() throws Exception {
        final MainActivity main = launch("paperlot");
        // currentWebView is set after setup returns, so it is polled before the dialog is shown.
        waitFor(() -> main.currentWebView != null);
        main.showLoginDialog("kis_order");
        dialog(true);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        // From MainActivity the login opens the user_init page, not the agree page used from
        // FirstActivity.
        assertEquals(server.url() + "/webui_v2/user_init.php?pid=P0020000", request.getStringExtra("external_url"));

        logIn(main, request, "U88");
        // Once the result arrives, the home tab loads main.php with the new uid and app_ver 1.0.0.
        assertEquals(server.url() + "/webui_v2/main.php?pid=P0020000&uid=U88&app_ver=1.0.0", lastUrl(main.webViews.get(0)));
        assertEquals("U88", AppPrefs.getUid(app));
    }

    @Test
    public void kakaoLoginOpensTheAgreePageWithTheAccountsValues() throws Exception {
        // The account is signed in before launch so the first screen's Kakao button finds it; the
        // @After reset undoes it.
        p.w().signIn(new e.c.d.j.a_2(42L, "길동", new e.c.d.j.c.c_2(
                new e.c.d.j.c.a_2("20~29"), "0215", e.c.d.j.c.b_2.FEMALE, true)));
        FirstActivity first = launch(null);
        // The first child of socialArea is clicked as the Kakao button.
        first.socialArea.getChildAt(0).performClick();
        Intent request = nextStarted(first);
        // The expected URL carries the nickname percent-encoded, the age range 20~29 as 2, the
        // birthday as given and FEMALE as 2.
        assertEquals(agreeUrl() + "&social_type=kakao&social_id=42&nickname=%EA%B8%B8%EB%8F%99"
                + "&age_range=2&birthday=0215&gender=2", request.getStringExtra("external_url"));
    }

    @Test
    public void withNobodySignedInKakaoLoginStaysOnTheFirstScreen() throws Exception {
        // No signIn here, so no account is present when the Kakao button is clicked, and no screen
        // starts.
        FirstActivity first = launch(null);
        first.socialArea.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(first).getNextStartedActivity());
        assertTrue(!first.isFinishing());

        // failures collects what socialLogin reports; the call to b() below with nobody signed in
        // must report exactly one failure.
        final List<e.c.e.f.a_2> failures = new ArrayList<>();
        first.socialLogin.setListener(new KakaoSessionCallback.Listener() {
            public void onSuccess(e.c.d.j.a_2 result) {
            }

            public void onFailure(e.c.e.f.a_2 e) {
                failures.add(e);
            }
        });
        first.socialLogin.b();
        assertEquals(1, failures.size());
    }

    @Test
    public void backSkipsRepeatedPagesAndAPopupLoadsInTheMainView() throws Exception {
        FirstActivity first = launch(null);
        WebView view = first.webView;
        // Five pages are loaded and pushed, so history indices 0 to 4 hold step=1, step=2,
        // user_init, step=3, step=4. Back from step=4 lands on user_init at index 2, passing over
        // step=3; two more backs leave index 1, step=2.
        String[] pages = {"user_agree.php?step=1", "user_agree.php?step=2", "user_init.php?pid=P", "user_agree.php?step=3", "user_agree.php?step=4"};
        for (String page : pages) {
            view.loadUrl(server.url() + "/webui_v2/" + page);
            shadowOf(view).pushEntryToHistory(server.url() + "/webui_v2/" + page);
        }
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // true means the key was consumed by the page rather than closing the screen.
        assertTrue(first.dispatchKeyEvent(back));
        assertEquals(2, view.copyBackForwardList().getCurrentIndex());
        first.dispatchKeyEvent(back);
        first.dispatchKeyEvent(back);
        assertEquals(1, view.copyBackForwardList().getCurrentIndex());

        // The Message from WebViewTest.message goes to onCreateWindow as Android would for a new
        // window; when the popup's page finishes on terms.php, that URL is expected in the first
        // screen's own view.
        Message message = WebViewTest.message(view);
        shadowOf(view).getWebChromeClient().onCreateWindow(view, false, true, message);
        WebView popup = ((WebView.WebViewTransport) message.obj).getWebView();
        shadowOf(popup).getWebViewClient().onPageFinished(popup, server.url() + "/webui_v2/terms.php");
        assertEquals(server.url() + "/webui_v2/terms.php", lastUrl(view));
    }
}
