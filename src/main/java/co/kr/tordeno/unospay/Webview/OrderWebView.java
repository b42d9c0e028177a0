/*
 * Order-screen WebView that exposes PaperlotBridge to page script. It forwards both bridge calls
 * and KisWebView's link hooks to a single Callback. Every bridge method except attachLonLat goes
 * through call, so it reaches dispatch and the Callback on the main thread in order. attachLonLat
 * returns a value, so it runs on the bridge thread. setCallback must come before any link or
 * bridge call, because these paths use callback without a null check. This class never sets
 * paymentCallback, so card-scheme links follow the ordinary link rules.
 */
package co.kr.tordeno.unospay.Webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;

import co.kr.tordeno.unospay.KisWebView;

/**
 * 주문 화면의 웹뷰. 페이지는 PaperlotBridge 로 Callback 의 메서드를 같은 이름으로 부른다.
 */
public class OrderWebView extends KisWebView {

    public interface Callback {
        void openExternalWebView(String url);

        String attachLonLat(String url);

        void openUrl(String url);

        void openInBrowser(String url);

        void closeActivity();

        void markCartUpdatedOnUi();

        void pushLocationToWeb();

        void navigateToUrl(String url);

        void showAlertDialog(String title, String message);

        void openPayWebView(String url);
    }

    public Callback callback;

    public OrderWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The second argument is the JavaScript global name the page calls through, as in
        // PaperlotBridge.openUrl(url).
        addJavascriptInterface(new PaperlotBridge(), "PaperlotBridge");
    }

    // cacheEnabled 가 false 면 페이지를 캐시에서 읽지 않는다.
    public void setCallback(Callback callback, boolean cacheEnabled) {
        this.callback = callback;
        // LOAD_DEFAULT uses cached pages while they are valid; LOAD_NO_CACHE always fetches from
        // the network.
        getSettings().setCacheMode(cacheEnabled ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_NO_CACHE);
    }

    @Override
    public void openNewPage(String url) {
        // Same-site links to a different page name reach the host through openUrl.
        callback.openUrl(url);
    }

    @Override
    public void openExternal(String url) {
        callback.openExternalWebView(url);
    }

    @Override
    public void openInBrowser(String url) {
        callback.openInBrowser(url);
    }

    /**
     * The case strings match the names the bridge passes to call. attachLonLat has no case because
     * it returns its value directly.
     */
    @Override
    public void dispatch(String method, String a, String b) {
        switch (method) {
            case "openExternalWebView": callback.openExternalWebView(a); break;
            case "openUrl": callback.openUrl(a); break;
            case "openInBrowser": callback.openInBrowser(a); break;
            case "closeActivity": callback.closeActivity(); break;
            case "markCartUpdatedOnUi": callback.markCartUpdatedOnUi(); break;
            case "pushLocationToWeb": callback.pushLocationToWeb(); break;
            case "navigateToUrl": callback.navigateToUrl(a); break;
            case "showAlertDialog": callback.showAlertDialog(a, b); break;
            case "openPayWebView": callback.openPayWebView(a); break;
        }
    }

    public class PaperlotBridge {

        @JavascriptInterface
        public String attachLonLat(String url) {
            return callback.attachLonLat(url);
        }

        @JavascriptInterface
        public void openExternalWebView(String url) {
            call("openExternalWebView", url, null);
        }

        @JavascriptInterface
        public void openUrl(String url) {
            call("openUrl", url, null);
        }

        @JavascriptInterface
        public void openInBrowser(String url) {
            call("openInBrowser", url, null);
        }

        @JavascriptInterface
        public void closeActivity() {
            call("closeActivity", null, null);
        }

        @JavascriptInterface
        public void markCartUpdatedOnUi() {
            call("markCartUpdatedOnUi", null, null);
        }

        @JavascriptInterface
        public void pushLocationToWeb() {
            call("pushLocationToWeb", null, null);
        }

        @JavascriptInterface
        public void navigateToUrl(String url) {
            call("navigateToUrl", url, null);
        }

        @JavascriptInterface
        public void showAlertDialog(String title, String message) {
            call("showAlertDialog", title, message);
        }

        @JavascriptInterface
        public void openPayWebView(String url) {
            call("openPayWebView", url, null);
        }
    }
}
