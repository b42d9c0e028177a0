/*
 * Hosts one web page whose address comes from an intent extra, tagging it with the device
 * longitude and latitude when a location is available. It acts as the WaldWebView callback, so
 * page events can open stacked copies of this activity, reload, withdraw, log out or close. A
 * result goes back to the caller only through finish(): once orderCompleted is set by an order
 * URL, a reload after an order, or a main-page navigation, it returns RESULT_OK with resultData.
 * onCreate must run before any callback, because the callbacks use webView and handler. onResume
 * and onPause start and stop location use, and on the barcode page they raise the brightness and
 * then restore the value captured in onCreate.
 */
package co.kr.tordeno.unospay;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.kr.tordeno.unospay.Webview.WaldWebView;
import co.kr.tordeno.unospay.util.GpsInfo;

import com.kakao.usermgmt.LoginButton;

import app.common.core.base.util.AppPrefs;

import e.c.d.f;
import e.c.d.h.c_2;
import e.c.e.g.e.a_2;

public class ExternalWebViewActivity extends Activity implements WaldWebView.Callback {

    public WaldWebView webView;
    public Handler handler;
    public TextView titleTextView;
    /**
     * Stays null when fine-location permission is missing on API 23+, so each reader either checks
     * it for null or creates it first.
     */
    public GpsInfo gpsInfo = null;
    /**
     * Picks the closing animation in finish(): a slide down when true, otherwise a slide from left
     * to right.
     */
    public boolean isModal = false;
    /**
     * finish() calls setResult only while this is true; otherwise the caller gets the Activity
     * default, RESULT_CANCELED.
     */
    public boolean orderCompleted = false;
    /**
     * Stays null on the order.php and reload-after-order paths, so those return RESULT_OK with no
     * data; only openNewPage fills it.
     */
    public Intent resultData = null;
    /**
     * Window brightness read in onCreate and written back in onPause. A negative screenBrightness
     * means no per-window override, so restoring it hands control back to the system setting.
     */
    public float originalBrightness = -1;
    /**
     * This class only reads this flag; when true, onResume forces full brightness whatever page is
     * shown.
     */
    public boolean keepBrightness = false;
    public static int RESULT_RETURN_TO_URL = 3;

    /**
     * Goes through the overridden finish(), so the pending result and the closing animation still
     * apply.
     */
    public void clickBack(View view) {

        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_external);

        handler = new Handler(getMainLooper());

        webView = findViewById(R.id.externalWebView);

        Intent intent = getIntent();
        // The three keys read here are the ones putExtras writes.
        String url = intent.getStringExtra("external_url");
        String title = intent.getStringExtra("external_title");
        isModal = intent.getBooleanExtra("is_modal", false);

        RelativeLayout topView = findViewById(R.id.topView);
        topView.setBackgroundColor(Color.parseColor("#C60025"));

        // Only URLs containing "ppcard" show the top bar, with its text colour read from the saved
        // KEY_COLOR preference and a fixed title.
        if (url.contains("ppcard")) {
            topView.setVisibility(View.VISIBLE);
            titleTextView = findViewById(R.id.titleTextView);
            titleTextView.setTextColor(Color.parseColor(AppPrefs.get(this, AppPrefs.KEY_COLOR)));
            titleTextView.setText("기프티카드");

        } else {
            topView.setVisibility(View.GONE);
        }

        // Runs before the URL is built, so appendLonLat can add coordinates if a location is
        // already available.
        initGpsInfo();

        webView.setCallback(this);

        webView.loadUrl(appendLonLat(url));
        // The root URL gets the same coordinate-tagged form as the loaded page.
        webView.setRootUrl(appendLonLat(url));

        // Captured before the first onResume can raise the brightness to full, so it holds the
        // window's own setting.
        originalBrightness = getWindow().getAttributes().screenBrightness;
    }

    /**
     * On API 23+ it returns without creating GpsInfo unless ACCESS_FINE_LOCATION is granted; below
     * 23 it always creates one. An existing instance is reused and asked to fetch again, which
     * refreshes the location on each resume after onPause stopped it.
     */
    public final void initGpsInfo() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            if (gpsInfo == null) {
                gpsInfo = new GpsInfo(this);
            }

        } else {

            if (gpsInfo == null) {
                gpsInfo = new GpsInfo(this);
            }
        }

        gpsInfo.fetchLocation();
    }

    @Override
    public String appendLonLat(String url) {

        String temp = url;

        if (gpsInfo != null && gpsInfo.canGetLocation()) {

            if (!url.contains("lon=")) {

                if (url.contains("?")) {
                    temp += "&lon=" + gpsInfo.getLongitude() + "&lat=" + gpsInfo.getLatitude();
                } else {
                    temp += "?lon=" + gpsInfo.getLongitude() + "&lat=" + gpsInfo.getLatitude();
                }
            }
        }

        Log.e("test", "attachLonLat : " + temp);

        return temp;
    }

    @Override
    public void onOrderUrlLoaded(String url) {

        // Any loaded URL containing order.php closes this screen as completed; resultData is still
        // null on this path.
        if (url.contains("order.php")) {
            orderCompleted = true;
            finish();
        }
    }

    @Override
    public void onBackRequested() {
        finish();
    }

    @Override
    public void openNewPage(final String url) {

        // Pages other than the two main pages open in a new, non-modal copy of this activity,
        // posted to the main thread.
        if (!url.contains("order_main.php") && !url.contains("webui_v2/main")) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(getApplicationContext(), ExternalWebViewActivity.class);
                    putExtras(intent, url, null, false);

                    // Only store_select pages are started for a result, under
                    // REQUEST_STORE_SELECT.
                    if (url.contains("store_select")) {
                        startActivityForResult(intent, MainActivity.REQUEST_STORE_SELECT);
                    } else {
                        startActivity(intent);
                    }

                    overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.hold);
                }
            });

        } else {
            // A main-page URL ends this screen instead. The URL is returned under both keys, so a
            // reader of either key finds it.
            orderCompleted = true;
            resultData = new Intent().putExtra(MainActivity.KEY_SELECT_BRANCH_URL, url).putExtra(OrderMainActivity.URL_EXTRA_KEY, url);
            finish();
        }
    }

    @Override
    public void onPageStarted(String url) {
    }

    @Override
    public void reloadAfterOrder() {

        // The background thread only hops back through runOnUiThread, so the flag and the reload
        // both happen on the UI thread. The activity stays open, and the flag takes effect when it
        // later finishes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        orderCompleted = true;
                        webView.reload();
                    }
                });
            }
        }).start();
    }

    @Override
    public void sendLonLatToWeb() {

        // Uses the same permission gate as initGpsInfo, but it creates GpsInfo with the
        // application context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            if (gpsInfo == null) {
                gpsInfo = new GpsInfo(getApplicationContext());
            }

            // When no location can be obtained, it asks for location settings and sends nothing to
            // the page.
            if (!gpsInfo.canGetLocation()) {
                gpsInfo.requestLocationSettings();
                return;
            } else {
                gpsInfo.fetchLocation();

                Log.d("test", "lon : " + gpsInfo.getLongitude() + " lat : " + gpsInfo.getLatitude());

                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Calls the page's setLonLat function with both values quoted as strings.
                        // They are read when the runnable runs, not when the log line is written.
                        webView.loadUrl("javascript:setLonLat('" + gpsInfo.getLongitude() + "', '" + gpsInfo.getLatitude() + "')");
                    }
                });
            }

        } else {

            if (gpsInfo == null) {
                gpsInfo = new GpsInfo(getApplicationContext());
            }

            // Below API 23 there is no runtime permission check; the rest of the flow is the same
            // as above.
            if (!gpsInfo.canGetLocation()) {
                gpsInfo.requestLocationSettings();
                return;
            } else {
                gpsInfo.fetchLocation();

                Log.d("test", "lon : " + gpsInfo.getLongitude() + " lat : " + gpsInfo.getLatitude());

                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:setLonLat('" + gpsInfo.getLongitude() + "', '" + gpsInfo.getLatitude() + "')");
                    }
                });
            }
        }
    }

    @Override
    public void showWithdrawalComplete() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(ExternalWebViewActivity.this);
                        builder.setMessage("회원탈퇴가 완료되었습니다");
                        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clears all saved preferences before restarting.
                                AppPrefs.clear(ExternalWebViewActivity.this);

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        Intent intent = new Intent(ExternalWebViewActivity.this, FirstActivity.class);
                                        // CLEAR_TASK with NEW_TASK drops every activity in the
                                        // task, so the user lands on FirstActivity with nothing
                                        // behind it.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                    }
                                });
                            }
                        });
                        builder.show();
                    }
                });
            }
        }).start();
    }

    @Override
    public void checkKakaoLogin() {
        // Of the four handlers, i() and g() both go on to the web withdrawal, j() shows the
        // logged-out dialog, and e() only passes the error text to a_2.e.
        f.c().f(new c_2() {
            @Override
            public void e(e.c.c.c_2 errorResult) {
                a_2.e(errorResult.toString());
            }

            @Override
            public void i() {
                Log.d("test", "onNotSignedUp");
                callWebWithdraw();
            }

            @Override
            public void j(e.c.c.c_2 errorResult) {
                Log.d("test", "onSessionClosed");
                showKakaoLogoutDialog();
            }

            @Override
            public void g(Long userId) {
                callWebWithdraw();
            }
        });
    }

    public void showKakaoLogoutDialog() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(ExternalWebViewActivity.this);
                        builder.setMessage("카카오 계정이 로그아웃 상태입니다. 로그인 후 서비스 연결해제를 계속 진행해 주세요");
                        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                // 숨긴 로그인 버튼을 잠시 붙여 카카오 로그인을 띄운다
                                                LoginButton loginButton = new LoginButton(ExternalWebViewActivity.this);
                                                ViewGroup contentView = findViewById(android.R.id.content);
                                                // The first child of android.R.id.content is the
                                                // layout set by setContentView, so the button is
                                                // added to this screen's own root view.
                                                ViewGroup root = (ViewGroup)contentView.getChildAt(0);
                                                root.addView(loginButton);
                                                loginButton.setVisibility(View.INVISIBLE);
                                                loginButton.callOnClick();

                                                // The button is removed straight after its click, in
                                                // the same UI-thread runnable.
                                                root.removeView(loginButton);
                                            }
                                        });
                                    }
                                }).start();

                            }
                        });
                        builder.show();
                    }
                });
            }
        }).start();
    }

    public void callWebWithdraw() {

        // Calls the page's withdraw() JavaScript function.
        webView.loadUrl("javascript:withdraw()");
    }

    @Override
    public void logout() {

        // The restart below is posted without waiting for this call's callback, whose k() handler
        // is empty. Unlike the withdrawal path, it does not clear the saved preferences.
        f.c().e(new e.c.d.h.a_2() {
            @Override
            public void k() {

            }
        });

        handler.post(new Runnable() {
            @Override
            public void run() {

                Intent intent = new Intent(ExternalWebViewActivity.this, FirstActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
    }

    @Override
    public void finish() {

        // Every way of closing this screen (back button, page request, order or main-page URL)
        // passes through here.
        if (orderCompleted) {
            setResult(RESULT_OK, resultData);
        }

        super.finish();

        // This must run after super.finish() so the chosen exit animation replaces the default
        // one.
        overridePendingTransition(R.anim.hold, isModal ? R.anim.slide_out_up_to_down : R.anim.slide_out_left_to_right);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (gpsInfo != null) {
            // Location use stops on every pause; onResume starts it again through initGpsInfo.
            gpsInfo.stopUsingGps();
        }

        // String.valueOf turns a null URL into "null", which never matches, so a WebView with no
        // page yet is handled safely.
        if (String.valueOf(webView.getUrl()).contains("/webui_v2/main_barcode.php") || keepBrightness) {

            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.screenBrightness = originalBrightness;
            getWindow().setAttributes(lp);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        initGpsInfo();

        if (String.valueOf(webView.getUrl()).contains("/webui_v2/main_barcode.php") || keepBrightness) {

            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // 1f is the maximum window brightness.
            lp.screenBrightness = 1f;
            getWindow().setAttributes(lp);
        }
    }

    /**
     * The title may be null, as openNewPage passes, and onCreate then simply reads null for
     * external_title.
     */
    public static void putExtras(Intent intent, String url, String title, boolean isModal) {
        intent.putExtra("external_url", url);
        intent.putExtra("external_title", title);
        intent.putExtra("is_modal", isModal);
    }
}
