/*
 * Base WebView that sorts every link the page follows and leaves the actions to subclasses. The
 * WebViewClient sends each URL through handleLink. handleLink either loads it here (returns false)
 * or hands it to requestCardPayment, openNewPage, openExternal or openInBrowser (returns true);
 * only openInBrowser has a body in this class. Page start and finish drive loadFailed and
 * errorView, then call the pageStarted and pageFinished hooks. Script calls enter through call,
 * which moves them to the main thread and into the dispatch hook.
 */
package co.kr.tordeno.unospay;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.config.AppConfig;

/**
 * 서비스 페이지를 보여주는 웹뷰.
 * 링크: 서비스의 다른 페이지는 새 페이지로, 다른 http(s) 링크는 외부 화면으로, 그 밖의 scheme 은 브라우저로 연다.
 * 카드앱 결제 링크(niceappcard:)는 카드앱이 있으면 launchCardApp, 없으면 requestCardAppInstall 로 보낸다.
 * 페이지를 불러오지 못하면 setErrorImageView 로 받은 화면을 보이고, 불러오면 감춘다.
 */
public class KisWebView extends WebView {

    public interface PaymentCallback {
        void launchCardApp(String url);

        void requestCardAppInstall();
    }

    public static final String CARD_APP_SCHEME = "niceappcard:";
    public static final String CARD_APP_PACKAGE = "com.nice.appcard";

    /**
     * When null, card-scheme links skip the payment branch and follow the other link rules.
     */
    public PaymentCallback paymentCallback;
    /**
     * Empty until setRootUrl is called or the first link passes through handleLink, which treats
     * empty as having no page yet.
     */
    public String rootUrl = "";
    public View errorView;
    /**
     * Reset at every page start and set by any load error, so onPageFinished hides errorView only
     * if nothing has failed since the page began.
     */
    public boolean loadFailed = false;

    public KisWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setAllowFileAccessFromFileURLs(false);

        setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleLink(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Clearing the flag before the hook runs means an error from the previous page
                // does not keep the error view showing on a new load.
                loadFailed = false;
                pageStarted(url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // onPageFinished still runs for this load; the flag keeps it from hiding the view
                // that was just shown.
                loadFailed = true;
                if (errorView != null) {
                    errorView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (!loadFailed && errorView != null) {
                    errorView.setVisibility(View.GONE);
                }
                pageFinished(url);
            }
        });
    }

    public void setRootUrl(String url) {
        rootUrl = url;
    }

    public void setErrorImageView(View view) {
        errorView = view;
    }

    // 주소의 페이지 이름 (예: order_main.php)
    public String toRootPath(String url) {
        String path = Uri.parse(url).getLastPathSegment();
        return path == null ? "" : path;
    }

    public String getRootPath() {
        return toRootPath(rootUrl);
    }

    /**
     * Returns false to let this WebView load the URL, and true once the URL has been handed
     * elsewhere. Branch order matters: card-scheme links win even before the first page, and the
     * first other URL becomes rootUrl.
     */
    public boolean handleLink(String url) {
        if (paymentCallback != null && url.startsWith(CARD_APP_SCHEME)) {
            requestCardPayment(url);
        } else if (rootUrl.length() == 0) {
            // 첫 페이지 (window.open 으로 만든 웹뷰)는 이 웹뷰에서 연다
            rootUrl = url;
            return false;
        } else if (url.startsWith(AppConfig.baseUrl) || url.startsWith(AppConfig.secureBaseUrl)) {
            // For example, with rootUrl .../order_main.php, a link to .../order_main.php?step=2
            // has the same page name and loads here, while .../cart.php goes to openNewPage.
            if (getRootPath().equalsIgnoreCase(toRootPath(url))) {
                return false;
            }
            openNewPage(url);
        } else if (url.startsWith("http:") || url.startsWith("https:")) {
            // Any http(s) URL outside both base URLs.
            openExternal(url);
        } else {
            // Any remaining non-http scheme goes here.
            openInBrowser(url);
        }
        return true;
    }

    /**
     * A NameNotFoundException from getPackageInfo is the test for whether the card app is
     * installed. handleLink only calls this method when paymentCallback is set.
     */
    public void requestCardPayment(String url) {
        try {
            getContext().getPackageManager().getPackageInfo(CARD_APP_PACKAGE, 0);
            paymentCallback.launchCardApp(url);
        } catch (PackageManager.NameNotFoundException e) {
            paymentCallback.requestCardAppInstall();
        }
    }

    /**
     * Empty hooks for subclasses. In this class, links routed to openNewPage or openExternal are
     * consumed and dropped, because handleLink still returns true.
     */
    public void openNewPage(String url) {
    }

    public void openExternal(String url) {
    }

    public void openInBrowser(String url) {
        getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public void pageStarted(String url) {
    }

    public void pageFinished(String url) {
    }

    // 페이지가 부른 앱 기능을 메인 스레드에서 실행한다.
    public final void call(final String method, final String a, final String b) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                dispatch(method, a, b);
            }
        });
    }

    /**
     * Receives a method name and up to two string arguments on the main thread. Subclasses switch
     * on the name, and names they don't list are ignored.
     */
    public void dispatch(String method, String a, String b) {
    }
}
