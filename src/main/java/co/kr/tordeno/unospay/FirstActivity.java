/*
 * Shows the entry web page and turns its navigation into login flows. Links other than user_init
 * pages open in LoginWebViewActivity for a REQUEST_LOGIN result. Phone and Kakao sign-in build the
 * WaldNDK agreement URL with extra query parameters. The Kakao path runs onSuccess, then
 * requestScopes, then fetchUserInfo, each step starting from the previous step's callback. A
 * successful login result stores the returned uid and restarts the app through SplashActivity.
 */
package co.kr.tordeno.unospay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.mimerex.stamp.WaldNDK;

import app.config.AppConfig;
import app.kakao.KakaoSessionCallback;
import app.common.core.base.util.AppPrefs;
import app.core.common.base.util.UrlEncoder;

import e.c.a.p;
import e.c.d.f;
import e.c.d.j.c.c_2;

import java.util.ArrayList;
import java.util.List;

public class FirstActivity extends Activity implements KakaoSessionCallback.Listener {

    public WebView webView;
    public Handler handler;
    /**
     * Supplies the user-agree and user-init URLs, keyed by AppConfig.storeCode.
     */
    public WaldNDK waldNdk = new WaldNDK();
    /**
     * Made visible by the bridge's loginSocial when the social-login preference is "1".
     */
    public LinearLayout socialArea;

    /**
     * Created only in onCreate when there is no login_web_url extra and the social-login
     * preference is "1"; otherwise it stays null.
     */
    public KakaoSessionCallback socialLogin;

    public void clickLogin(View view) {

        String url = waldNdk.getUserAgreeUrl(AppConfig.storeCode);
        // This parameter is appended with "&", on the assumption that the agreement URL already
        // carries a query string.
        url += "&social_type=phone";

        Intent intent = new Intent(getApplicationContext(), LoginWebViewActivity.class);
        LoginWebViewActivity.putLoginUrl(intent, url);
        startActivityForResult(intent, MainActivity.REQUEST_LOGIN);
    }

    @Override
    public void onSuccess(e.c.d.j.a_2 userModel) {
        // The account taken from the profile decides which scopes requestScopes asks for.
        c_2 account = userModel.m();
        requestScopes(account);
    }

    @Override
    public void onFailure(e.c.e.f.a_2 errorResult) {

    }

    /**
     * Registered as "PaperlotBridge". Its methods are called from page JavaScript off the UI
     * thread, which is why the view change is posted to handler.
     */
    public class SocialLoginBridge {

        @JavascriptInterface
        public void loginSocial() {
            Log.d("test", "loginSocial");

            if (AppPrefs.get(getApplicationContext(), AppPrefs.KEY_SOCIAL_LOGIN).equalsIgnoreCase("1")) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        socialArea.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }

    /**
     * Always returns true, so the WebView never navigates on its own. Non-user_init URLs open
     * LoginWebViewActivity; user_init URLs load here only when they start with baseUrl or
     * secureBaseUrl, and any other user_init URL is dropped.
     */
    public final boolean handleUrl(final String url) {

        if (!url.contains("webui_v2/user_init")) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(getApplicationContext(), LoginWebViewActivity.class);
                    LoginWebViewActivity.putLoginUrl(intent, url);
                    startActivityForResult(intent, MainActivity.REQUEST_LOGIN);
                }
            });

        } else if (url.startsWith(AppConfig.baseUrl) || url.startsWith(AppConfig.secureBaseUrl)) {
            webView.loadUrl(url);
        }

        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Only key-up events for Back are handled here; all other events fall through to the
        // default dispatch.
        if (event.getAction() == KeyEvent.ACTION_UP) {

            int keyCode = event.getKeyCode();
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:

                    if (webView.canGoBack()) {
                        WebBackForwardList webBackForwardList = webView.copyBackForwardList();
                        int pos = 1;
                        String url = webView.getUrl().split("php")[0];

                        // 같은 php 페이지가 이어진 이력은 한 번에 건너뛴다
                        for (; pos <= webBackForwardList.getCurrentIndex(); pos++) {
                            // Example: history [a/list.php, b/view.php?id=1, b/view.php?id=2] at
                            // index 2 gives the prefix "b/view.". At pos 1 the entry matches, and
                            // at pos 2 "a/list." differs, so the loop breaks with pos 2.
                            // goBackOrForward(-2) then lands on a/list.php.
                            String backUrl = webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex() - pos).getUrl().split("php")[0];

                            // An entry starting with "uid:" stops the skipping even when its
                            // prefix matches.
                            if (url.equalsIgnoreCase(backUrl) && !backUrl.startsWith("uid:")) {
                                url = backUrl;
                            } else {
                                break;
                            }
                        }

                        // When every earlier entry shares the prefix, nothing is left to go back
                        // to, so the default Back handling runs.
                        if (pos > webBackForwardList.getCurrentIndex()) {
                            return super.dispatchKeyEvent(event);
                        }

                        if (pos == 1) {
                            webView.goBack();
                        } else {
                            webView.goBackOrForward(-pos);
                        }

                        return true;
                    }
            }

        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Adds one scope name for each account check that returns true, then passes the list to
     * p.w().U. Its a() handler goes on to fetchUserInfo, and b() does nothing.
     */
    public final void requestScopes(c_2 account) {
        List<String> keys = new ArrayList<>();

        if (account.d()) {
            keys.add("account_email");
        }

        if (account.g()) {
            keys.add("gender");
        }

        if (account.e()) {
            keys.add("age_range");
        }

        if (account.f()) {
            keys.add("birthday");
        }

        p.w().U(FirstActivity.this, keys, new e.c.a.a_2() {
            @Override
            public void a(e.c.a.s.b.a_2 oauthToken) {
                Log.e("test", "token : " + oauthToken);

                fetchUserInfo();
            }

            @Override
            public void b(e.c.c.c_2 error) {

            }
        });
    }

    public void fetchUserInfo() {
        // Only g() continues the login; e() and j() only log.
        f.c().d(new e.c.d.h.b_2() {
            @Override
            public void e(e.c.c.c_2 errorResult) {
                String message = "failed to get user info. msg=" + errorResult;
                Log.e("test", message);
            }

            @Override
            public void j(e.c.c.c_2 errorResult) {
                Log.e("test", "onSessionClosed : " + errorResult.toString());
            }

            @Override
            public void g(e.c.d.j.a_2 userProfile) {

                Log.e("test", "kakao : " + userProfile.toString());

                c_2 kakaoAccount = userProfile.m();
                Log.e("test", "::: " + userProfile.l() + " : " + kakaoAccount.a() + " : " + kakaoAccount.c());

                e.c.d.j.c.b_2 genderType = kakaoAccount.c();

                // Gender is sent as a number: 1 for MALE, 2 for FEMALE, 3 for OTHER, and 0 when
                // the value is null or any other case.
                int gender = 0;

                if (genderType != null) {

                    switch(kakaoAccount.c()) {
                        case FEMALE:
                            gender = 2;
                            break;
                        case MALE:
                            gender = 1;
                            break;
                        case OTHER:
                            gender = 3;
                            break;
                        default:
                            gender = 0;
                            break;
                    }

                }

                // 연령대 값의 첫 글자만 넘긴다.
                char ageRangeChar = '0';

                if (kakaoAccount.a() != null) {
                    // For example, a value beginning "30" sends age_range=3.
                    ageRangeChar = kakaoAccount.a().b().charAt(0);
                }

                String url = waldNdk.getUserAgreeUrl(AppConfig.storeCode);
                url += "&social_type=kakao";
                // The social id is appended as is, while the nickname and birthday are
                // URL-encoded.
                url += "&social_id=" + userProfile.l();
                url += "&nickname=" + UrlEncoder.encode(userProfile.n());
                url += "&age_range=" + ageRangeChar;
                url += "&birthday=" + UrlEncoder.encode(kakaoAccount.b());
                url += "&gender=" + gender;

                Intent intent = new Intent(getApplicationContext(), LoginWebViewActivity.class);
                LoginWebViewActivity.putLoginUrl(intent, url);
                startActivityForResult(intent, MainActivity.REQUEST_LOGIN);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // p.w().y gets the first look at every result, and any result it consumes stops here.
        if (p.w().y(requestCode, resultCode, data)) {
            return;
        }
        // 로그인으로 받은 uid 를 저장하고 시작 화면을 거쳐 메인으로 간다.
        if (requestCode == MainActivity.REQUEST_LOGIN && resultCode == RESULT_OK) {
            // Expects the result data to carry the uid under GET_UID_KEY. finish() removes this
            // screen so Back does not return to it.
            AppPrefs.setUid(this, data.getStringExtra(MainActivity.GET_UID_KEY));
            startActivity(new Intent(this, SplashActivity.class));
            finish();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first);

        Intent intent = getIntent();
        // When this extra is present, it is loaded directly and the Kakao session setup below is
        // skipped.
        String loginUrl = intent.getStringExtra("login_web_url");

        handler = new Handler(getMainLooper());

        socialArea = findViewById(R.id.socialArea);

        webView = findViewById(R.id.loginWebView);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final WebResourceRequest request) {

                String url = request.getUrl().toString();

                // Both overloads go through handleUrl, so older and newer WebView versions route
                // links the same way.
                return handleUrl(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {

                return handleUrl(url);
            }
        });

        // The page must call the bridge by exactly this name.
        webView.addJavascriptInterface(new SocialLoginBridge(), "PaperlotBridge");

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setAllowFileAccessFromFileURLs(false);

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);

                // A close request from the page ends this activity with RESULT_CANCELED.
                setResult(RESULT_CANCELED);
                finish();
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {

                // A WebView console warning about a refused window close is treated the same as a
                // close request.
                if (cm.message().equalsIgnoreCase("Scripts may close only the windows that were opened by it.")) {
                    setResult(RESULT_CANCELED);
                    finish();
                }

                return super.onConsoleMessage(cm);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

                // 새 창은 열지 않고, 첫 페이지 로드가 끝나면 그 주소를 메인 웹뷰에서 연다
                WebView newWebView = new WebView(view.getContext());

                newWebView.setWebViewClient(new WebViewClient() {

                    @Override
                    public void onPageFinished(WebView view, String url) {

                        webView.loadUrl(url);
                        view.destroy();
                    }

                });

                // Handing the temporary view back through the transport and sending the message
                // tells the WebView that the new window exists. Each page it finishes is then
                // forwarded to the main view.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }
        });

        if (loginUrl != null) {
            webView.loadUrl(loginUrl);
        } else {
            if (AppPrefs.get(this, AppPrefs.KEY_SOCIAL_LOGIN).equalsIgnoreCase("1")) {
                Log.d("test", "소셜 로그인");
                socialLogin = new KakaoSessionCallback();
                // The listener is set before registration, so the callback's onSuccess and
                // onFailure arrive in this activity.
                socialLogin.setListener(this);
                p.w().t();
                p.w().r(socialLogin);
            }

            Log.d("test", "url : " + waldNdk.getUserInitUrl(AppConfig.storeCode));
            // Link taps on this page are then routed through handleUrl.
            webView.loadUrl(waldNdk.getUserInitUrl(AppConfig.storeCode));
        }
    }
}
