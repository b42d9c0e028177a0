/*
 * Hosts the ordering web view and routes its callbacks. Each new page opens in a fresh copy of
 * this activity, or in an external or pay web view, through startActivityForResult. Results come
 * back through onActivityResult as JavaScript calls, loads or reloads. Shared state (uid, gpsInfo,
 * cartUpdated, resultUrl, returnToUrl) decides what finish() reports to the caller, so a stack of
 * these activities can unwind back toward a target URL. onCreate must run first: it binds views,
 * creates the main-thread handler that openUrl depends on, and picks the uid used in the URLs it
 * builds.
 */
package co.kr.tordeno.unospay;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import butterknife.BindView;
import butterknife.ButterKnife;

import app.config.AppConfig;
import app.common.core.base.api.ApiClient;
import app.common.core.base.util.AppPrefs;
import app.config.util.PayHelper;

import co.kr.tordeno.unospay.Webview.OrderWebView;
import co.kr.tordeno.unospay.push.MessagingService;
import co.kr.tordeno.unospay.util.GpsInfo;

import com.mimerex.stamp.WaldNDK;
import com.mimerex.stamp.util.ServerUtil;

import e.c.a.p;

import java.io.IOException;

public class OrderMainActivity extends AppCompatActivity implements OrderWebView.Callback,
        MessagingService.Listener {

    /**
     * Keys for the uid returned by the login screen and for the URL handed back in result intents
     * between stacked screens.
     */
    public static String UID_EXTRA_KEY = "get_uid", URL_EXTRA_KEY = "key_url";
    /**
     * Request codes that tell results apart in onActivityResult; REQUEST_STORE_SELECT is chosen
     * whenever the opened URL contains store_select.
     */
    public static int REQUEST_LOGIN = 101, REQUEST_STORE_SELECT = 104, REQUEST_WEB_RESULT = 105;

    @BindView(R.id.orderWebView)
    public OrderWebView orderWebView;
    @BindView(R.id.notOnlineLayout)
    public RelativeLayout notOnlineImageView;
    /**
     * Stays null until a location path creates it; on API 23+ that happens only once fine-location
     * permission is granted.
     */
    public GpsInfo gpsInfo = null;
    /**
     * Bound to the main looper in onCreate; openUrl posts through it, so openUrl can be called
     * from any thread but not before onCreate.
     */
    public Handler handler;
    /**
     * Falls back to a fixed default when nothing is stored, and is replaced after a successful
     * login.
     */
    public String uid;
    public WaldNDK ndk = new WaldNDK();
    /**
     * Set when the cart page is told to update quantities or when markCartUpdatedOnUi runs; while
     * false, finish() reports RESULT_CANCELED unless returnToUrl is set.
     */
    public boolean cartUpdated = false;
    public String resultUrl = null;
    /**
     * With this set, finish() hands resultUrl back as RESULT_RETURN_TO_URL so the caller can keep
     * unwinding toward that page.
     */
    public boolean returnToUrl = false;

    /**
     * Stores the URL under main_url, the extra onCreate reads before falling back to the default
     * main page.
     */
    public static void putMainUrlExtra(Intent intent, String url) {
        intent.putExtra("main_url", url);
    }

    /**
     * Acts on notification extras only when this screen's root path contains main, so pages
     * stacked above it ignore the push.
     */
    public final void controlPushIntent() {
        String rootPath = orderWebView.getRootPath();
        Log.d("test", "controlPushIntent : " + rootPath);
        if (!rootPath.contains("main"))
            return;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // A NOTICE or COUPON link becomes an in-app page URL, with lon/lat appended when
            // location exists; any other link value is opened in the browser.
            if (bundle.containsKey("NotificationLink")) {
                String link = bundle.getString("NotificationLink");
                if (link != null) {
                    String url = null;
                    if (link.equalsIgnoreCase("NOTICE")) {
                        url = ndk.getUrlFromUrl("notice.php?pid=", AppConfig.storeCode, uid);
                        if (gpsInfo != null) {
                            url = url + "&lon=" + gpsInfo.getLongitude() + "&lat=" + gpsInfo.getLatitude();
                        }
                    } else if (link.equalsIgnoreCase("COUPON")) {
                        url = ndk.getUrlFromUrl("coupon_book.php?pid=", AppConfig.storeCode, uid);
                        if (gpsInfo != null) {
                            url = url + "&lon=" + gpsInfo.getLongitude() + "&lat=" + gpsInfo.getLatitude();
                        }
                    } else {
                        openInBrowser(link);
                        return;
                    }
                    openUrl(url);
                    return;
                }
            }
            // Notification titles starting with '[' open the order list
            if (bundle.containsKey("NotificationTitle") && bundle.getString("NotificationTitle").startsWith("[")) {
                openOrderList();
            }
        }
    }

    @Override
    public void openExternalWebView(String url) {
        // Starts the external view only while resumed, so requests arriving when the activity is
        // in the background or covered are dropped.
        if (getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
            return;
        }
        Intent intent = new Intent(getApplicationContext(), ExternalWebViewActivity.class);
        ExternalWebViewActivity.putExtras(intent, url, null, true);
        // Store-selection pages get their own request code, though onActivityResult handles both
        // codes in the same RESULT_OK branch.
        startActivityForResult(intent, url.contains("store_select") ? REQUEST_STORE_SELECT : REQUEST_WEB_RESULT);
        overridePendingTransition(R.anim.slide_in_down_to_up, R.anim.hold);
    }

    /**
     * On API 23+ it does nothing without fine-location permission; otherwise it creates GpsInfo
     * once, reuses it, and fetches a fresh location on each call from onResume.
     */
    public final void initGps() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            } else {
                if (gpsInfo == null)
                    gpsInfo = new GpsInfo(this);
            }
        } else {
            if (gpsInfo == null)
                gpsInfo = new GpsInfo(this);
        }
        gpsInfo.fetchLocation();
    }

    @Override
    public String attachLonLat(String url) {
        // Appends location only when it is available and not already present, choosing ? or & by
        // whether a query exists: shop.php becomes shop.php?lon=..&lat=.., while shop.php?a=1
        // becomes shop.php?a=1&lon=..&lat=..
        if (gpsInfo != null && gpsInfo.canGetLocation() && !url.contains("lon=")) {
            url = url + ((url.contains("?") ? "&lon=" : "?lon=")
                    + gpsInfo.getLongitude() + "&lat=" + gpsInfo.getLatitude());
        }
        Log.e("test", "attachLonLat : " + url);
        return url;
    }

    public void openOrderList() {
        // Builds the order list URL natively from the store code and uid, then opens it as a new
        // screen through openUrl.
        openUrl(ndk.getOrderListUrl(AppConfig.storeCode, uid));
    }

    @Override
    public void openUrl(final String url) {
        Log.d("test", "url : " + url);
        // Posted to the main-looper handler so web-view callbacks on other threads can still start
        // activities.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent;
                // URLs containing ppcard go to the external web view without location; all others
                // open a new instance of this activity with lon/lat attached, building a stack
                // that finish() later unwinds.
                if (url.contains("ppcard")) {
                    intent = new Intent(getApplicationContext(), ExternalWebViewActivity.class);
                    ExternalWebViewActivity.putExtras(intent, url, null, false);
                } else {
                    intent = new Intent(getApplicationContext(), OrderMainActivity.class);
                    putMainUrlExtra(intent, attachLonLat(url));
                }
                startActivityForResult(intent, url.contains("store_select") ? REQUEST_STORE_SELECT : REQUEST_WEB_RESULT);
                overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.hold);
            }
        });
    }

    /**
     * finish() still reports the cart and return state to the caller.
     */
    public void clickBack(View view) {
        finish();
    }

    /**
     * Reloads only when the device reports being online.
     */
    public void clickRefrsh(View view) {
        if (ServerUtil.isOnline(getApplicationContext())) {
            orderWebView.reload();
        }
    }

    @Override
    public void openInBrowser(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only back-key releases on pages under the app's own base URL are intercepted; other
        // pages fall through to default handling.
        if (event.getAction() == KeyEvent.ACTION_UP &&
                event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
                orderWebView.getUrl().contains(AppConfig.baseUrl)) {
            // On the cart page, back runs the page's update_cart_qty script instead of leaving,
            // and marks the cart updated so a later finish() returns RESULT_OK.
            if (orderWebView.getUrl().contains("order_cart.php")) {
                orderWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        orderWebView.loadUrl("javascript:update_cart_qty()");
                        cartUpdated = true;
                    }
                });
            } else if (orderWebView.getUrl().contains("order_result.php")) {
                // From the result page, back goes to the main order page through the same
                // root-path logic as UiUrlAction rather than to the previous page.
                navigateToUrl("order_main.php");
            } else
                finish();
            // Returning true consumes the event so the framework does not also handle back.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void closeActivity() {
        finish();
    }

    @Override
    public void markCartUpdatedOnUi() {
        // Sets the flag on the UI thread, reached through a short-lived worker thread, so callers
        // on any thread can invoke it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cartUpdated = true;
                    }
                });
            }
        }).start();
    }

    @Override
    public void finish() {
        if (returnToUrl) {
            Intent intent = new Intent();
            intent.putExtra(URL_EXTRA_KEY, resultUrl);
            setResult(ExternalWebViewActivity.RESULT_RETURN_TO_URL, intent);
        } else if (!cartUpdated)
            setResult(RESULT_CANCELED);
        else if (resultUrl == null)
            setResult(RESULT_OK);
        else {
            Intent intent = new Intent();
            intent.putExtra(URL_EXTRA_KEY, resultUrl);
            setResult(RESULT_OK, intent);
        }
        super.finish();
        overridePendingTransition(R.anim.hold, R.anim.slide_out_left_to_right);
    }

    @Override
    public void pushLocationToWeb() {
        // Without permission nothing is sent; if location cannot be obtained, the user is asked to
        // enable location settings instead. The API 23+ branch and the older branch differ only in
        // the permission check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            } else {
                if (gpsInfo == null)
                    gpsInfo = new GpsInfo(getApplicationContext());
                if (!gpsInfo.canGetLocation()) {
                    gpsInfo.requestLocationSettings();
                } else {
                    gpsInfo.fetchLocation();
                    Log.d("test", "lon : " + gpsInfo.getLongitude() + " lat : " + gpsInfo.getLatitude());
                    // Passed to the page's setLonLat script on the web view's thread, since
                    // WebView calls must run on the UI thread.
                    orderWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            orderWebView.loadUrl("javascript:setLonLat('" +
                                    gpsInfo.getLongitude() + "', '" + gpsInfo.getLatitude() + "')");
                        }
                    });
                }
            }
        } else {
            if (gpsInfo == null)
                gpsInfo = new GpsInfo(getApplicationContext());
            if (!gpsInfo.canGetLocation()) {
                gpsInfo.requestLocationSettings();
            } else {
                gpsInfo.fetchLocation();
                Log.d("test", "lon : " + gpsInfo.getLongitude() + " lat : " + gpsInfo.getLatitude());
                orderWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        orderWebView.loadUrl("javascript:setLonLat('" +
                                gpsInfo.getLongitude() + "', '" + gpsInfo.getLatitude() + "')");
                    }
                });
            }
        }
    }

    @Override
    public void navigateToUrl(final String url) {
        // A worker thread hands off to UiUrlAction on the UI thread, which chooses between
        // reloading, opening a new screen and unwinding.
        new Thread(new ActivityUrlTask(this, url)).start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When p.w().y(...) returns true, no further branch runs; otherwise results are matched by
        // request code and result code in order.
        if (p.w().y(requestCode, resultCode, data)) {
            return;
        }
        // After login the new uid is saved and registered with the server (the response is only
        // logged), then the main page is loaded with it.
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK) {
            uid = data.getExtras().getString(UID_EXTRA_KEY);
            AppPrefs.setUid(this, uid);
            try {
                ApiClient.registerUser(this, new ServerUtil.ResultInterface() {
                    @Override
                    public void callbackResult(String result) {
                        Log.d("test", "result : " + result);
                    }
                }, uid);
            } catch (IOException e) {
                e.printStackTrace();
            }
            orderWebView.loadUrl(ndk.getMainURL(AppConfig.storeCode, uid, AppConfig.appVersion));
        } else if (requestCode == PayHelper.REQUEST_PAY && resultCode == RESULT_OK) {
            String resultType = data.getStringExtra("resultType");
            Log.i("kis", "resultType : " + resultType);
            Log.i("kis", "resultCode : " + resultCode);

            // A null pay type becomes an empty string so the order_payment script does not receive
            // the text null from string concatenation.
            PayHelper.handleResult(data, new PayHelper.ResultCallback() {
                @Override
                public void onPayResult(String tno, String pay_type) {
                    if (pay_type == null) pay_type = "";
                    orderWebView.loadUrl("javascript:order_payment('" + tno + "', '" + pay_type + "')");
                }
            });
        } else if ((requestCode == REQUEST_STORE_SELECT || requestCode == REQUEST_WEB_RESULT) && resultCode == RESULT_OK) {
            // Plain RESULT_OK without data (see finish) refreshes the current page; with data, the
            // returned URL is loaded with location appended.
            if (data == null)
                orderWebView.reload();
            else {
                String url = data.getExtras().getString(URL_EXTRA_KEY);
                orderWebView.loadUrl(attachLonLat(url));
            }
        } else if (requestCode == REQUEST_WEB_RESULT && resultCode == ExternalWebViewActivity.RESULT_RETURN_TO_URL) {
            String url = data.getExtras().getString(URL_EXTRA_KEY);
            // If the returned URL has a different root than this screen, this activity passes it
            // on and finishes, so the stack unwinds one level at a time until a screen with a
            // matching root reloads.
            if (!orderWebView.getRootPath().equalsIgnoreCase(orderWebView.toRootPath(url))) {
                returnToUrl = true;
                resultUrl = url;
                finish();
            } else
                orderWebView.reload();
        } else if (requestCode == AppConfig.successCode && resultCode == RESULT_OK) {
            // The pay result string is handed to the page's pay_result script.
            String result = data.getExtras().getString("key_pay_result");
            orderWebView.loadUrl("javascript:pay_result('" + result + "')");
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_main);
        ButterKnife.bind(this);
        // Created before anything can call openUrl, which posts through it.
        handler = new Handler(getMainLooper());
        uid = AppPrefs.getUid(this);
        // An empty or missing stored uid falls back to a fixed default so built URLs always carry
        // one.
        if (uid == null || uid.length() == 0)
            uid = "paperlot";
        ndk.setTitleUrl(AppConfig.baseUrl);
        ApiClient.init(this);

        Intent intent = getIntent();
        String mainUrl = intent.getStringExtra("main_url");
        // Screens opened by openUrl carry main_url; the first launch builds the main page URL
        // instead.
        if (mainUrl == null)
            mainUrl = ndk.getMainURL(AppConfig.storeCode, uid, AppConfig.appVersion);
        orderWebView.setCallback(this, false);
        orderWebView.setErrorImageView(notOnlineImageView);
        // getRootPath compares against this root in controlPushIntent, UiUrlAction and
        // onActivityResult.
        orderWebView.setRootUrl(mainUrl);
        orderWebView.loadUrl(attachLonLat(mainUrl));
        // Runs after the root is set, since it acts only when the root path contains main.
        controlPushIntent();
    }

    @Override
    public void onPause() {
        super.onPause();
        // GPS stops and the push listener is cleared while paused; onResume restores both.
        if (gpsInfo != null)
            gpsInfo.stopUsingGps();
        MessagingService.setListener(null);
        p.w().pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 200 with a granted first permission reloads the main page with
        // location appended.
        if (requestCode == 200) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("test", "LOCATION Permission always deny");
                if (gpsInfo == null)
                    gpsInfo = new GpsInfo(this);
                gpsInfo.fetchLocation();
                String main = ndk.getMainURL(AppConfig.storeCode, uid, AppConfig.appVersion);
                if (gpsInfo != null) {
                    main = main + "&lon=" + gpsInfo.getLongitude() + "&lat=" + gpsInfo.getLatitude();
                }
                Log.d("test", "main: " + main);
                orderWebView.loadUrl(main);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Location restarts each time the activity returns to the foreground, and push messages go
        // to this instance while it is visible.
        initGps();
        MessagingService.setListener(this);
    }

    @Override
    public void showAlertDialog(final String title, final String message) {
        // Built on the UI thread through a worker thread so callbacks from any thread can show it;
        // the dialog cannot be cancelled, and only its confirm button closes it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(OrderMainActivity.this, R.style.MyAlertDialogStyle);
                        builder.setTitle(title);
                        builder.setMessage(message);
                        builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.setCancelable(false);
                        builder.show();
                    }
                });
            }
        }).start();
    }

    @Override
    public void openPayWebView(final String url) {
        Intent intent = new Intent(getApplicationContext(), PayWebViewActivity.class);
        PayWebViewActivity.putUrl(intent, url);
        // Uses AppConfig.successCode as the request code, which routes the result to the
        // pay_result branch of onActivityResult.
        startActivityForResult(intent, AppConfig.successCode);
        overridePendingTransition(R.anim.slide_in_down_to_up, R.anim.hold);
    }
}
