/*
 * Activity that loads the URL passed in the "external_url" extra and ends itself with a result. A
 * navigation to a "uid:<value>" URL returns RESULT_OK with the value under
 * MainActivity.GET_UID_KEY. The page closing its window returns RESULT_CANCELED.
 * PayWebViewActivity reuses this setup and replaces the WebViewClient.
 */
package co.kr.tordeno.unospay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 외부 사이트 웹뷰
 */
public class LoginWebViewActivity extends Activity {

    /**
     * Writes the same extra key that onCreate reads; without it, onCreate loads nothing.
     */
    public static void putLoginUrl(Intent intent, String url) {
        intent.putExtra("external_url", url);
    }

    /**
     * PayWebViewActivity replaces this view's client after super.onCreate, so it must be assigned
     * here first.
     */
    public WebView webView;
    /**
     * Main-looper handler used to run the result-and-finish step after the WebView callback has
     * returned.
     */
    public Handler handler;

    public void clickBack(View view) {

        finish();
    }

    @Override
    public void finish() {
        // The closing animation pair is applied right after super.finish, where the platform
        // expects overridePendingTransition.
        super.finish();

        overridePendingTransition(R.anim.hold, R.anim.slide_out_up_to_down);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_external);

        handler = new Handler(getMainLooper());

        webView = findViewById(R.id.externalWebView);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final WebResourceRequest request) {
                final String url = request.getUrl().toString();

                // For example, "uid:abc123" splits into "" and "abc123", and index 1 is returned.
                // The work is posted so this callback can return true, stopping the load, before
                // the activity ends.
                if (url.startsWith("uid:")) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            intent.putExtra(MainActivity.GET_UID_KEY, url.split("uid:")[1]);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                    });
                    return true;
                }

                // Non-uid URLs keep the WebView's default handling.
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                if (url.startsWith("uid:")) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            intent.putExtra(MainActivity.GET_UID_KEY, url.split("uid:")[1]);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                    });
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, url);
            }
        });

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

                setResult(RESULT_CANCELED);
                finish();
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {

                // Matches the console warning a page logs when its window.close() is refused
                // because the window was not opened by script. The activity closes itself instead,
                // with the same result as onCloseWindow.
                if (cm.message().equalsIgnoreCase("Scripts may close only the windows that were opened by it.")) {
                    setResult(RESULT_CANCELED);
                    finish();
                }

                return super.onConsoleMessage(cm);
            }
        });

        Intent intent = getIntent();
        String url = intent.getStringExtra("external_url");

        if (url != null) {

            Log.d("test", "url : " + url);
            webView.loadUrl(url);
        }
    }

}
