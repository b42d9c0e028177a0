/*
 * WebView for tabs and pushed pages that serves one of two kinds of host: a WebViewCallback, which
 * also becomes the PaymentCallback, or a plain Callback. Link hooks and dispatch prefer
 * webViewCallback and fall back to callback, while page start and finish events go only to
 * callback. window.open builds a child WaldWebView that copies the host's callbacks and errorView.
 * The child is stacked, inside a new FrameLayout, on the nearest ancestor whose tag is an
 * ArrayList, and that list also records it. Geolocation is granted per request, and only when the
 * host's GpsInfo can get a location.
 */
package co.kr.tordeno.unospay.Webview;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import co.kr.tordeno.unospay.KisWebView;
import co.kr.tordeno.unospay.util.GpsInfo;

import java.util.ArrayList;

/**
 * 탭과 외부 화면의 웹뷰. 페이지는 PaperlotBridge 로 WebViewCallback 의 이름을 불러 앱 기능을 쓰고,
 * Callback 을 단 화면에서는 같은 일을 하는 Callback 의 메서드가 불린다.
 * window.open 은 탭 페이지 위에 새 웹뷰를 쌓는다 (페이지 뷰의 tag 목록에 기록).
 */
public class WaldWebView extends KisWebView {

    /**
     * These methods mirror WebViewCallback ones under other names; dispatch maps, for example,
     * closeTopPage to onBackRequested and requestLocation to sendLonLatToWeb.
     */
    public interface Callback {
        String appendLonLat(String url);

        void onOrderUrlLoaded(String url);

        void onBackRequested();

        void openNewPage(String url);

        void onPageStarted(String url);

        void reloadAfterOrder();

        void sendLonLatToWeb();

        void showWithdrawalComplete();

        void checkKakaoLogin();

        void logout();
    }

    /**
     * Extends PaymentCallback so one host object handles both bridge calls and card payments.
     */
    public interface WebViewCallback extends KisWebView.PaymentCallback {
        void openInBrowser(String url);

        String attachLonLat(String url);

        void openExternalPage(String url);

        void openPage(String url);

        void closeTopPage();

        void reloadPage();

        void requestLocation();

        GpsInfo getGpsInfo();

        void initKakaoSession();

        void logout();

        void showLocationPermissionDialog(String title, String message);

        void onWithdrawComplete();
    }

    /**
     * Either host field may be null; each use in this class checks for null first.
     */
    public Callback callback;
    public WebViewCallback webViewCallback;

    public WaldWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addJavascriptInterface(new PaperlotBridge(), "PaperlotBridge");
        setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                ViewGroup pageView = findPageView();
                // With no ancestor holding the page list, the popup is refused: returning false
                // means no window is created.
                if (pageView == null) {
                    return false;
                }
                // The constructor runs again for the child, adding the bridge and chrome client,
                // so the child can open windows of its own.
                WaldWebView newWebView = new WaldWebView(getContext(), null);
                newWebView.callback = callback;
                newWebView.webViewCallback = webViewCallback;
                newWebView.paymentCallback = paymentCallback;
                newWebView.errorView = errorView;

                FrameLayout container = new FrameLayout(getContext());
                container.addView(newWebView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // The child is added as the parent's last, full-size child and recorded in the tag
                // list.
                pageView.addView(container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                ((ArrayList<View>) pageView.getTag()).add(newWebView);

                // Handing the new view back through the WebViewTransport and sending the message
                // connects it to the opener's window.open. Returning true reports that a window
                // was created.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public void onCloseWindow(WebView window) {
                // window.close() from script takes the same path as the bridge's closeTopPage, but
                // is called directly instead of posted through call.
                dispatch("closeTopPage", null, null);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback permission) {
                GpsInfo gpsInfo = webViewCallback != null ? webViewCallback.getGpsInfo() : null;
                // The final false means the grant is not remembered, so the check runs again on
                // each prompt.
                permission.invoke(origin, gpsInfo != null && gpsInfo.canGetLocation(), false);
            }
        });
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Setting the same object as paymentCallback turns on card-scheme handling in handleLink; the
     * Callback overload leaves it off.
     */
    public void setCallback(WebViewCallback callback) {
        webViewCallback = callback;
        paymentCallback = callback;
    }

    // tag 에 쌓인 페이지 목록을 가진 페이지 뷰
    public ViewGroup findPageView() {
        // Walks up from the direct parent and stops at the first ViewGroup whose tag is an
        // ArrayList. It returns null at the top, where the parent is no longer a ViewGroup.
        for (ViewParent parent = getParent(); parent instanceof ViewGroup; parent = parent.getParent()) {
            if (((ViewGroup) parent).getTag() instanceof ArrayList) {
                return (ViewGroup) parent;
            }
        }
        return null;
    }

    @Override
    public void openNewPage(String url) {
        // Both branches add location to the URL before opening it, using whichever host is set.
        if (webViewCallback != null) {
            webViewCallback.openPage(webViewCallback.attachLonLat(url));
        } else if (callback != null) {
            callback.openNewPage(callback.appendLonLat(url));
        }
    }

    @Override
    public void openExternal(String url) {
        if (webViewCallback != null) {
            webViewCallback.openExternalPage(url);
        } else if (callback != null) {
            // A plain Callback has no external-page method, so outside links open as ordinary new
            // pages without location.
            callback.openNewPage(url);
        }
    }

    @Override
    public void openInBrowser(String url) {
        if (webViewCallback != null) {
            webViewCallback.openInBrowser(url);
        } else {
            // With no WebViewCallback, the base class starts an ACTION_VIEW activity.
            super.openInBrowser(url);
        }
    }

    @Override
    public void pageStarted(String url) {
        if (callback != null) {
            // Only Callback hosts hear page events.
            callback.onPageStarted(url);
        }
    }

    @Override
    public void pageFinished(String url) {
        if (callback != null) {
            // Every finished page URL is reported as onOrderUrlLoaded, whatever its path.
            callback.onOrderUrlLoaded(url);
        }
    }

    @Override
    public void dispatch(String method, String a, String b) {
        // The field is read once for the whole switch.
        WebViewCallback page = webViewCallback;
        if (page != null) {
            switch (method) {
                case "openInBrowser": page.openInBrowser(a); break;
                case "openExternalPage": page.openExternalPage(a); break;
                case "openPage": page.openPage(a); break;
                case "closeTopPage": page.closeTopPage(); break;
                case "reloadPage": page.reloadPage(); break;
                case "requestLocation": page.requestLocation(); break;
                case "initKakaoSession": page.initKakaoSession(); break;
                case "logout": page.logout(); break;
                case "showLocationPermissionDialog": page.showLocationPermissionDialog(a, b); break;
                case "onWithdrawComplete": page.onWithdrawComplete(); break;
                // This goes through requestCardPayment, so a missing card app turns into
                // requestCardAppInstall instead of a launch. It relies on paymentCallback, which
                // setCallback(WebViewCallback) sets to the same object.
                case "launchCardApp": requestCardPayment(a); break;
                case "requestCardAppInstall": page.requestCardAppInstall(); break;
            }
        } else if (callback != null) {
            switch (method) {
                case "openPage": callback.openNewPage(a); break;
                case "closeTopPage": callback.onBackRequested(); break;
                case "reloadPage": callback.reloadAfterOrder(); break;
                case "requestLocation": callback.sendLonLatToWeb(); break;
                case "initKakaoSession": callback.checkKakaoLogin(); break;
                case "onWithdrawComplete": callback.showWithdrawalComplete(); break;
                case "logout": callback.logout(); break;
            }
        }
    }

    public class PaperlotBridge {

        @JavascriptInterface
        public String attachLonLat(String url) {
            // Returns synchronously on the JavaScript thread; with no host set, the URL comes back
            // unchanged.
            return webViewCallback != null ? webViewCallback.attachLonLat(url)
                    : callback != null ? callback.appendLonLat(url) : url;
        }

        @JavascriptInterface
        public void openInBrowser(String url) {
            // Void bridge methods post through call, so dispatch runs on the main thread in the
            // order the calls arrived.
            call("openInBrowser", url, null);
        }

        @JavascriptInterface
        public void openExternalPage(String url) {
            call("openExternalPage", url, null);
        }

        @JavascriptInterface
        public void openPage(String url) {
            call("openPage", url, null);
        }

        @JavascriptInterface
        public void closeTopPage() {
            call("closeTopPage", null, null);
        }

        @JavascriptInterface
        public void reloadPage() {
            call("reloadPage", null, null);
        }

        @JavascriptInterface
        public void requestLocation() {
            call("requestLocation", null, null);
        }

        @JavascriptInterface
        public void initKakaoSession() {
            call("initKakaoSession", null, null);
        }

        @JavascriptInterface
        public void logout() {
            call("logout", null, null);
        }

        @JavascriptInterface
        public void showLocationPermissionDialog(String title, String message) {
            call("showLocationPermissionDialog", title, message);
        }

        @JavascriptInterface
        public void onWithdrawComplete() {
            call("onWithdrawComplete", null, null);
        }

        @JavascriptInterface
        public void launchCardApp(String url) {
            call("launchCardApp", url, null);
        }

        @JavascriptInterface
        public void requestCardAppInstall() {
            call("requestCardAppInstall", null, null);
        }
    }
}
