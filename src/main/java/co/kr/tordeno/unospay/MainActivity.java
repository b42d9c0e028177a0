/*
 * Runs the main screen: a bottom navigation bar whose items switch a non-swipeable pager of
 * preloaded WebView pages, built from a JSON menu, and the native side of what those pages ask
 * for. Web pages reach it through the WaldWebView, payment and messaging callback interfaces to
 * open other screens, attach GPS coordinates, reload, withdraw the account or start a card
 * payment. Results from the screens it opens come back through onActivityResult, keyed by the
 * REQUEST_ codes. Each tab page's tag holds a list of stacked views; when that list is non-empty,
 * its last element is the active WebView instead of the tab's root. Card payment runs in a fixed
 * order: launchCardApp stores the order data, the payment app's result supplies a one-time code,
 * and requestCardApproval posts both to the server.
 */
package co.kr.tordeno.unospay;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.kr.tordeno.unospay.CustomView.CustomViewPager;
import co.kr.tordeno.unospay.Webview.WaldWebView;
import co.kr.tordeno.unospay.push.MessagingService;
import co.kr.tordeno.unospay.util.GpsInfo;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.kakao.usermgmt.LoginButton;
import com.mimerex.stamp.WaldNDK;
import com.mimerex.stamp.util.ServerUtil;

import app.config.AppConfig;
import app.common.core.base.api.ApiClient;
import app.kakao.KakaoSessionCallback;
import app.common.core.base.util.AppPrefs;
import app.common.core.base.util.CEncryption;

import e.c.a.p;
import e.c.d.f;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements four callback interfaces. setupTabs registers it on each WaldWebView and onResume
 * registers it on MessagingService, which is how those callers reach the methods below.
 */
public class MainActivity extends AppCompatActivity implements WaldWebView.WebViewCallback,
        KakaoSessionCallback.Listener, KisWebView.PaymentCallback, MessagingService.MessageListener {

    /**
     * Request codes for startActivityForResult; onActivityResult compares against them to decide
     * what to do with the returned data.
     */
    public static int REQUEST_LOGIN = 101;
    public static int REQUEST_PAYMENT = 102;
    public static int REQUEST_ADDRESS = 103;
    public static int REQUEST_STORE_SELECT = 104;
    public static int REQUEST_EXTERNAL_WEB = 105;
    public static int REQUEST_ORDER_DETAIL = 106;


    /**
     * Builds the main, page and login URLs from the store code and uid, and receives the base URL
     * in onCreate.
     */
    public WaldNDK waldNdk = new WaldNDK();
    @BindView(R.id.bottomNavigationView)
    public BottomNavigationView bottomNavigationView;
    @BindView(R.id.pager)
    public CustomViewPager pager;
    @BindView(R.id.notOnlineImageView)
    public RelativeLayout notOnlineImageView;
    public LayoutInflater layoutInflater;
    public WebView currentWebView;
    public View currentPageView;
    /**
     * pageViews, webViews and tabPaths get one entry each per visible menu item in the same loop
     * in setupTabs. That is why a bottom-navigation item id, the pager position and an index into
     * any of the three lists all line up.
     */
    public ArrayList<View> pageViews = new ArrayList<>();
    public ArrayList<WebView> webViews = new ArrayList<>();
    /**
     * Posts work to the main thread, which intent launches coming from dialog or callback code
     * need.
     */
    public Handler mainHandler;
    /**
     * Current user id; onCreate replaces an empty stored value with the placeholder "paperlot",
     * which the order-tab gate treats as not logged in.
     */
    public String uid;
    /**
     * The WebView that started the card payment, plus the order's price, id and one-time code.
     * launchCardApp and the payment result fill them in, and requestCardApproval reads them later,
     * so they must be set in that order.
     */
    public KisWebView kisWebView;
    public String payPrice, orderId, otc;
    /**
     * Stays null until onResume, requestLocation or a denied permission result creates it, so
     * every reader checks for null before appending coordinates.
     */
    public GpsInfo gpsInfo = null;

    /**
     * Tab path names such as "main" for "main.php". openPage, goToMain and the other goTo methods
     * look up a tab position with indexOf on this list.
     */
    public ArrayList<String> tabPaths = new ArrayList<>();
    public ArrayList<String> tabTitles = new ArrayList<>();
    public ArrayList<Boolean> tabTitleBarVisible = new ArrayList<>();
    /**
     * The whole sorted menu, hidden num-0 entries included, so getTabTitle can find titles for
     * paths that have no visible tab.
     */
    public JSONArray menuItems;

    // 업데이트 다이얼로그가 중복으로 나타나지 않도록 보관한다.
    public AlertDialog.Builder updateDialogBuilder = null;
    /**
     * Base for both the card approval POST and the finish-order page loaded after approval.
     */
    public String serverUrl = "https://order.payment.example";
    public KakaoSessionCallback loginManager;
    /**
     * Menu definition read by setupTabs. Each entry gives a sort key "num" (0 hides the entry), a
     * title, a page file "url" and a "titlebar" flag, where a value above 0 shows the native title
     * bar.
     */
    public String menuJson = "[{\"num\":\"1\",\"title\":\"홈\",\"url\":\"main.php\",\"titlebar\":\"0\"},{\"num\":\"2\",\"title\":\"내지갑\",\"url\":\"membership.php\",\"titlebar\":\"0\"},{\"num\":\"3\",\"title\":\"주문내역\",\"url\":\"order_history.php\",\"titlebar\":\"0\"},{\"num\":\"4\",\"title\":\"내계정\",\"url\":\"my_info.php\",\"titlebar\":\"0\"}]";



    /**
     * Serves the prebuilt views in pageViews instead of creating pages, so a page's WebView keeps
     * its loaded content however the pager adds and removes it.
     */
    public class TabPagerAdapter extends PagerAdapter {

        /**
         * Fixed at construction, so pages added to pageViews later are not shown until a new
         * adapter is set.
         */
        public int pageCount = 0;

        public TabPagerAdapter(int pageCount){
            this.pageCount = pageCount;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // 페이지 뷰를 컨테이너에 추가한다.
            container.addView(pageViews.get(position));
            // Returns the view itself as the page key, which is why isViewFromObject can compare
            // by identity.
            return pageViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; it stays in pageViews with its WebView state and is re-added
            // when the page comes back.
            container.removeView(pageViews.get(position));
        }

    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        uid = AppPrefs.getUid(this);
        // Falls back to the placeholder id so URLs and registration always get a non-empty uid.
        if(uid==null || uid.length()==0){
            uid="paperlot";
        }
        waldNdk.setTitleUrl(AppConfig.baseUrl);

        // Runs asynchronously. The tabs, currentWebView and currentPageView exist only after its
        // posted block has run on the main thread.
        applyBottomNavTheme();

        layoutInflater = LayoutInflater.from(this);
        mainHandler = new Handler(getMainLooper());

        // Must come before registerUser at the end of this method, which uses ApiClient.
        ApiClient.init(this);

        // 소셜 로그인으로 가입한 경우 카카오 세션을 확인한다.
        if(AppPrefs.getString(this, AppPrefs.KEY_SOCIAL_LOGIN).equalsIgnoreCase("1")) {
            Log.d("test", "소셜 로그인");
            // This activity becomes the session callback's listener, so login results come back to
            // onSuccess and onFailure here.
            loginManager = new KakaoSessionCallback();
            loginManager.setListener(this);
            p.w().t();
            p.w().r(loginManager);
        }

        // 위치정보 권한 요청
        requestLocationPermission();

        try{
            // Registers the current uid, possibly the placeholder, each time the activity is
            // created; the server reply is only logged and an IOException is only printed.
            ApiClient.registerUser(this, new ServerUtil.ResultInterface() {
                @Override
                public void callbackResult(String result) {
                    Log.d("test", "result : " + result);
                }
            }, uid);
        }catch (IOException e){e.printStackTrace();}

    }

    /**
     * Asks for fine and coarse location under request code 200, which onRequestPermissionsResult
     * matches. If the system says a rationale should be shown, the request waits for OK in an
     * explanation dialog; otherwise it is made right away. Below API 23 nothing is asked, because
     * permissions are granted at install time.
     */
    public final void requestLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {

                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {

                    new AlertDialog.Builder(this)
                            .setTitle("위치 정보 권한")
                            .setMessage("모바일 주문 시 위치정보가 필요합니다. 위치정보 권한을 허용하시겠습니까?")
                            .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(MainActivity.this,
                                            new String[]{
                                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                                    Manifest.permission.ACCESS_COARSE_LOCATION},
                                            200);
                                }
                            })
                            .create().show();

                } else {
                    requestPermissions(
                            new String[]{
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION},
                            200);
                }
            }
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        if (gpsInfo != null) {
            gpsInfo.stopUsingGps();
        }
        MessagingService.setMessageListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if(gpsInfo==null) {
                    gpsInfo = new GpsInfo(this);
                }
                gpsInfo.fetchLocation();
            }
        } else {
            if(gpsInfo==null) {
                gpsInfo = new GpsInfo(this);
            }
            gpsInfo.fetchLocation();
        }

        checkForUpdate();
        MessagingService.setMessageListener(this);
    }

    /**
     * Returns a new array with the same objects ordered by their "num" field.
     */
    public static JSONArray sortMenuByNum(JSONArray array) throws JSONException {
        List list = new ArrayList();
        for(int i = 0; i < array.length(); i++){
            list.add(array.getJSONObject(i));
        }

        // num 기준 오름차순 정렬
        Collections.sort( list, new Comparator<JSONObject>() {
            public int compare(JSONObject o1, JSONObject o2) {
                try {
                    // Compares "num" as strings, so "10" sorts before "2"; with a single-digit num
                    // per entry the order matches the numeric order.
                    return o1.getString("num").compareTo(o2.getString("num"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // An entry without "num" compares equal to everything, so it keeps no defined
                // place in the order.
                return 0;
            }
        });

        return new JSONArray(list);
    }

    /**
     * Builds one page and one bottom-navigation item for each visible menu entry and loads each
     * page's start URL. It then wires the pager and the navigation listener and makes the first
     * page current. On a JSONException the loop stops early, but the first page is still made
     * current afterwards, so at least one page must have been built.
     */
    public final void setupTabs(){
        try {
            Menu menu = bottomNavigationView.getMenu();
            JSONArray menuArr = new JSONArray(menuJson);
            menuArr = MainActivity.sortMenuByNum(menuArr);
            menuItems = menuArr;
            int skipCount = 0;
            for (int i = 0; i < menuArr.length(); i++) {

                JSONObject obj = (JSONObject) menuArr.get(i);

                // num이 0인 메뉴는 숨긴다.
                if(obj.getInt("num")==0){
                    // Keeps item ids consecutive. For example, with sorted nums 0, 1, 2 the hidden
                    // first entry makes the next two get ids 0 and 1, matching their positions in
                    // pageViews.
                    skipCount++;
                    continue;
                }


                String vc_link_url = obj.getString("url");
                // "order_history.php" becomes "order_history"; this name becomes the tab's path
                // and the WebView's tag.
                String pathName = vc_link_url.replace(".php", "");
                String vc_title_name = obj.getString("title");
                // Icon resource name from the page file, such as "tab_main" for "main.php".
                String vc_icon_name = "tab_" + vc_link_url.replace(".php", "");

                tabTitles.add(vc_title_name);
                boolean titleBarVisible = obj.getInt("titlebar")>0;
                tabTitleBarVisible.add(titleBarVisible);

                // Pages are built only when uid is not "-1"; titles and title-bar flags above are
                // recorded either way.
                if(uid!=null && !uid.equalsIgnoreCase("-1")){

                    View pageView = layoutInflater.inflate(R.layout.fragment_webview, null);
                    // An empty list in the tag is the page's stack of overlaid views;
                    // getActiveWebView, closeTopPage and the back key all read it.
                    pageView.setTag(new ArrayList<View>());
                    pageViews.add(pageView);

                    final WaldWebView webView = pageView.findViewById(R.id.fragmentWebView);
                    webView.setTag(pathName);
                    webViews.add(webView);
                    // Routes this page's web callbacks to this activity and gives it the offline
                    // image to show on load errors.
                    webView.setCallback(this);
                    webView.setErrorImageView(notOnlineImageView);

                    tabPaths.add(pathName);

                    RelativeLayout topView = pageView.findViewById(R.id.topView);
                    TextView titleTextView = pageView.findViewById(R.id.titleTextView);


                    if (titleBarVisible) {
                        topView.setVisibility(View.VISIBLE);
                        titleTextView.setText(vc_title_name);
                        // The stored colors must be strings Color.parseColor accepts, such as
                        // "#RRGGBB", or an IllegalArgumentException is thrown here.
                        topView.setBackgroundColor(Color.parseColor(AppPrefs.getString(getApplicationContext(), AppPrefs.KEY_TITLE_BAR_COLOR)));
                        titleTextView.setTextColor(Color.parseColor(AppPrefs.getString(getApplicationContext(), AppPrefs.KEY_TITLE_TEXT_COLOR)));
                    } else {
                        topView.setVisibility(View.GONE);
                    }

                    Log.d("test","icon _title : " + vc_icon_name);
                    // getIdentifier returns 0 when no drawable has that name, which gives the item
                    // no icon.
                    int resId = getResources().getIdentifier(vc_icon_name, "drawable", getPackageName());

                    if (vc_link_url.contains("main.php")) {
                        // The home page gets its own URL built from store code, uid and app
                        // version; the root URL is recorded so the web view knows its starting
                        // page.
                        String url = waldNdk.getMainURL(AppConfig.storeCode, uid, AppConfig.appVersion);

                        if (gpsInfo != null) {
                            // Coordinates are appended only if gpsInfo already exists when the
                            // tabs are built, that is if onResume or the permission result created
                            // it first.
                            url =  url+ "&lon=" + gpsInfo.getLongitude()+ "&lat=" + gpsInfo.getLatitude();
                        }
                        Log.e("test","attachLonLat : " + url);
                        webView.loadUrl(url);
                        webView.setRootUrl(url);

                        // The home item always gets the fixed title "홈" instead of the menu title.
                        menu.add(0, i- skipCount, 0, "홈").setIcon(resId);
                    } else {
                        // Other pages get a URL built from "<page>.php?pid=" with store code and
                        // uid.
                        String url = waldNdk.getUrlFromUrl(vc_link_url+"?pid=", AppConfig.storeCode, uid);
                        if (gpsInfo != null) {
                            url = url + "&lon=" + gpsInfo.getLongitude()+ "&lat=" + gpsInfo.getLatitude();
                        }
                        Log.e("test","attachLonLat : " + url);
                        webView.loadUrl(url);
                        webView.setRootUrl(url);

                        menu.add(0, i- skipCount, 0, vc_title_name).setIcon(resId);
                    }
                }
            }

            // Page count taken after the loop, so it matches the number of pages built.
            TabPagerAdapter adapter = new TabPagerAdapter(pageViews.size());
            pager.setAdapter(adapter);
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }


                @Override
                public void onPageSelected(int position) {

                    // Makes the selected page current, relays out its top stacked view or its
                    // root, and then refreshes what it shows.
                    currentWebView = webViews.get(position);
                    currentPageView = pageViews.get(position);

                    ArrayList<View> views = (ArrayList<View>) currentPageView.getTag();
                    if (views != null && views.size() > 0) {
                        views.get(views.size() - 1).requestLayout();
                    }
                    currentWebView.requestLayout();
                    currentPageView.requestLayout();

                    // 쿠폰/카드 발행 표시가 있으면 해제해서 다시 불러오고, 아니면 새로고침한다.
                    String url = currentWebView.getUrl();

                    // For example "…&coupon_issue=1" is loaded again as "…&coupon_issue=0"; any
                    // other URL is just reloaded.
                    if (url.contains("coupon_issue=1") || url.contains("card_issue=1")) {
                        url = url.replace("coupon_issue=1", "coupon_issue=0").replace("card_issue=1", "card_issue=0");
                        currentWebView.loadUrl(url);
                    }
                    else {
                        currentWebView.reload();
                    }
                }
            });

            // Swiping is turned off, so pages change only through setCurrentItem from the
            // navigation bar and the goTo and open methods.
            pager.setPagingEnabled(false);

            bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem item) {
                    // The item id set in the loop above doubles as the pager position and the
                    // index into tabPaths.
                    int position = item.getItemId();
                    String path = tabPaths.get(position);

                    // Paths containing "kis" open only after these checks pass in order: a real
                    // user id, fine location permission, the notification state and location
                    // availability. Returning false keeps the previously selected item
                    // highlighted.
                    if (path.contains("kis")) {
                        // The placeholder uid counts as not logged in, so the user is offered the
                        // login screen.
                        if (uid == null || uid.equalsIgnoreCase("") || uid.length()==0 || uid.equalsIgnoreCase("paperlot")) {
                            showLoginDialog(path);
                            return false;
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                showAppSettingsDialog("위치정보 권한", "위치정보 권한이 없습니다. 모바일 주문을 하시려면 위치정보 권한이 필요합니다. 설정으로 이동 후 위치정보 권한에 체크 하시겠습니까");
                                return false;
                            }

                            // The value comes from ApiClient. A state of 0 opens channel
                            // notification settings on API 26 and above or app details settings
                            // below; a state of 2 on API 26 and above opens the specific channel's
                            // settings.
                            int notificationResult = ApiClient.getNotificationPermissionState(getApplicationContext());
                            if(notificationResult==0){
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    showNotificationChannelDialog("알림 권한", "알림 권한이 없습니다. 모바일 주문을 하시려면 알림 권한이 필요합니다. 설정으로 이동 후 알림 권한에 체크 하시겠습니까");
                                } else {
                                    showAppSettingsDialog("알림 권한", "알림 권한이 없습니다. 모바일 주문을 하시려면 알림 권한이 필요합니다. 설정으로 이동 후 알림 권한에 체크 하시겠습니까");
                                }
                                return false;
                            }else if(notificationResult==2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                                showNotificationSettingsDialog("알림 권한", "알림 권한이 없습니다. 모바일 주문을 하시려면 알림 권한이 필요합니다. 설정으로 이동 후 알림 권한에 체크 하시겠습니까");
                                return false;
                            }
                        }

                        // Below API 23 the permission checks above are skipped and only location
                        // availability is checked here.
                        if (!gpsInfo.canGetLocation()) {
                            gpsInfo.requestLocationSettings();
                            return false;
                        }
                    }

                    // Switches the page without animation; onPageSelected then refreshes it.
                    pager.setCurrentItem(position, false);

                    return true;
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Starts on the first built page so getActiveWebView and the back key have a page before
        // any tab is chosen.
        currentWebView = webViews.get(0);
        currentPageView = pageViews.get(0);
    }

    /**
     * Shows a dialog whose OK opens this app's system details screen through a "package:" URI;
     * Cancel just dismisses it.
     */
    public void showAppSettingsDialog(String title, String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:"+getPackageName()));
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which){
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Opens the app-level notification settings screen; the action and extra it uses need API 26,
     * and the caller checks for that.
     */
    public void showNotificationChannelDialog(String title, String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                startActivity(intent);
            }
        });
        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which){
                dialog.dismiss();
            }
        });
        builder.show();
    }


    /**
     * Opens the settings of one notification channel, the one named by ApiClient.CHANNEL_ID.
     */
    public void showNotificationSettingsDialog(String title, String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, ApiClient.CHANNEL_ID);
                startActivity(intent);
            }
        });
        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which){
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public void openInBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Returns the menu title whose page file without ".php" equals pid, ignoring case; hidden
     * entries can match too. Returns null when nothing matches or parsing fails.
     */
    public String getTabTitle(String pid) {
        try {

            int length = menuItems.length();
            for (int i = 0; i < length; i++) {
                JSONObject section = (JSONObject) menuItems.get(i);
                String path = section.getString("url").replace(".php", "");
                String title = section.getString("title");
                if (path.equalsIgnoreCase(pid)) {
                    return title;
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }



    /**
     * The URL path with "/webui_v2/" and ".php" removed. For example the path
     * "/webui_v2/store_select.php" gives "store_select", which openPage looks up in tabPaths.
     */
    public String getPathName(String url) {
        String pathName = Uri.parse(url).getPath().replace("/webui_v2/", "").replace(".php", "");
        return pathName;
    }

    @Override
    public String attachLonLat(String url){
        if (gpsInfo != null && gpsInfo.canGetLocation()) {
            if (!url.contains("lon=")) {
                if (url.contains("?")) {
                    url = url + "&lon=" + gpsInfo.getLongitude()+ "&lat=" + gpsInfo.getLatitude();
                } else {
                    url = url + "?lon=" + gpsInfo.getLongitude()+ "&lat=" + gpsInfo.getLatitude();
                }
            }
        }

        Log.e("test","attachLonLat : " + url);
        return url;
    }

    @Override
    public void openExternalPage(String url) {
        Intent intent = new Intent(getApplicationContext(), ExternalWebViewActivity.class);
        ExternalWebViewActivity.putExtras(intent, url, getTabTitle(getPathName(url)), true);
        // A store-select page gets its own request code, so its result can switch the home tab to
        // the chosen branch in onActivityResult.
        startActivityForResult(intent, url.contains("store_select") ? REQUEST_STORE_SELECT : REQUEST_EXTERNAL_WEB);
        overridePendingTransition(R.anim.slide_in_down_to_up, R.anim.hold);
    }

    @Override
    public void openPage(String url) {
        String pid = getPathName(url);
        Log.d("test", "paht : " + pid);

        int menuId = tabPaths.indexOf(pid);
        if (menuId != -1) {
            bottomNavigationView.setSelectedItemId(menuId);
            pager.setCurrentItem(menuId, false);
        } else {
            Intent intent;

            int ani;

            // Each branch picks its own entry animation; the current screen holds still under it
            // through R.anim.hold.
            if (url.contains("store_detail")) {

                intent = new Intent(getApplicationContext(), OrderMainActivity.class);
                OrderMainActivity.putMainUrlExtra(intent,attachLonLat(url));
                startActivityForResult(intent, REQUEST_ORDER_DETAIL);
                ani = R.anim.slide_in_right_to_left;
            } else {
                intent = new Intent(getApplicationContext(), ExternalWebViewActivity.class);
                ExternalWebViewActivity.putExtras(intent,url,getTabTitle(getPathName(url)),true);
                startActivityForResult(intent, url.contains("store_select") ? REQUEST_STORE_SELECT : REQUEST_EXTERNAL_WEB);
                ani = R.anim.slide_in_down_to_up;
            }

            overridePendingTransition(ani, R.anim.hold);
        }
    }

    @Override
    public void closeTopPage() {

        final ArrayList<View> views = (ArrayList<View>) currentPageView.getTag();
        if (views != null && views.size() > 0) {
            View view = views.get(views.size() - 1);
            final ViewGroup parent = (ViewGroup) view.getParent();
            // Taken off the list before the animation starts, so getActiveWebView already returns
            // the view underneath by the time the reload in onAnimationEnd runs.
            views.remove(view);
            final Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_left_to_right);
            animation.setDuration(500);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The stacked view's container sits inside the page view, so removing it from
                    // its parent removes the whole overlay.
                    ViewGroup pageView = (ViewGroup) parent.getParent();
                    pageView.removeView(parent);
                    reloadCurrentPage();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            parent.startAnimation(animation);

        }
    }

    @Override
    public void reloadPage(){

        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getActiveWebView().reload();
                    }
                });
            }
        }).start();
    }

    @Override
    public void requestLocation() {
        final WebView webView = getActiveWebView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (gpsInfo == null) {
                    gpsInfo = new GpsInfo(getApplicationContext());
                }

                if (gpsInfo.canGetLocation()) {
                    gpsInfo.fetchLocation();
                    Log.d("test", "lon : " + gpsInfo.getLongitude() + " lat : " + gpsInfo.getLatitude());
                    // Posted to the web view so loadUrl runs on its UI thread even if this
                    // callback arrives on another thread.
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl("javascript:setLonLat('" + gpsInfo.getLongitude() + "', '" + gpsInfo.getLatitude() + "')");
                        }
                    });
                } else {
                    gpsInfo.requestLocationSettings();
                }
            }
        } else {
            if (gpsInfo == null) {
                gpsInfo = new GpsInfo(getApplicationContext());
            }

            if (gpsInfo.canGetLocation()) {
                gpsInfo.fetchLocation();
                Log.d("test", "lon : " + gpsInfo.getLongitude() + " lat : " + gpsInfo.getLatitude());
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:setLonLat('" + gpsInfo.getLongitude() + "', '" + gpsInfo.getLatitude() + "')");
                    }
                });
            } else {
                gpsInfo.requestLocationSettings();
            }
        }
    }

    @Override
    public GpsInfo getGpsInfo() {
        return gpsInfo;
    }

    /**
     * Only the denial of request 200 is handled here. When the permission is granted, onResume
     * creates gpsInfo once the activity resumes after the permission prompt.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // 위치 권한이 거부되어도 위치 정보 객체는 준비해 둔다.
        if (requestCode == 200 && (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            Log.d("test", "LOCATION Permission always deny");
            if(gpsInfo==null) {
                gpsInfo = new GpsInfo(this);
            }
            gpsInfo.fetchLocation();
        }
    }

    @Override
    public void initKakaoSession() {
        f.c().f(new e.c.d.h.c_2() {
            @Override
            public void e(e.c.c.c_2 errorResult) {
                e.c.e.g.e.a_2.e(errorResult.toString());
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

    /**
     * Shows the logged-out dialog on the UI thread, whichever thread calls it. Its only button
     * starts a new social login so withdrawal can go on.
     */
    public void showKakaoLogoutDialog() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                        alert.setMessage("카카오 계정이 로그아웃 상태입니다. 로그인 후 서비스 연결해제를 계속 진행해 주세요");
                        alert.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // 보이지 않는 카카오 로그인 버튼을 눌러 로그인을 시작한다.
                                                FrameLayout loginButton = new LoginButton(MainActivity.this);
                                                ViewGroup rootView = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
                                                // The button is put into the first child of the
                                                // content view just for the click and removed right
                                                // after the click call returns.
                                                rootView.addView(loginButton);
                                                loginButton.setVisibility(View.INVISIBLE);
                                                loginButton.callOnClick();
                                                rootView.removeView(loginButton);
                                            }
                                        });
                                    }
                                }).start();
                            }
                        });
                        alert.show();
                    }
                });
            }
        }).start();
    }

    @Override
    public void requestCardAppInstall() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("알림");
        alert.setMessage("안전한 결제를 위한 앱 설치가 필요합니다.\n모바일결제 통합모듈을 설치하시겠습니까?");
        alert.setNegativeButton("취소", null);
        alert.setPositiveButton("설치", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Uri uri = Uri.parse("market://search?q=pname:com.nice.appcard");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                });

            }
        });
        alert.show();
    }

    @Override
    public void onSuccess(e.c.d.j.a_2 loginResult) {
        initKakaoSession();
    }

    @Override
    public void onFailure(e.c.e.f.a_2 errorResult) {
        Log.d("test", "loginFailKaKao");
    }

    @Override
    public void logout() {
        f.c().e(new e.c.d.h.a_2() {
            @Override
            public void k() {
            }
        });
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(MainActivity.this, FirstActivity.class);
                // NEW_TASK with CLEAR_TASK clears the existing task, so this activity does not
                // stay behind FirstActivity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
    }

    @Override
    public void showLocationPermissionDialog(final String title, final String message) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle(title)
                                .setMessage(message)
                                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ActivityCompat.requestPermissions(MainActivity.this,
                                                new String[]{
                                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                                        Manifest.permission.ACCESS_COARSE_LOCATION,
                                                        Manifest.permission.ACCESS_COARSE_LOCATION},
                                                200);
                                    }
                                })
                                .create().show();
                    }
                });
            }
        }).start();
    }

    /**
     * Runs the page's withdraw function in the active web view, a stacked overlay if there is one;
     * it must run on the UI thread because it calls loadUrl.
     */
    public void callWebWithdraw(){
        getActiveWebView().loadUrl("javascript:withdraw()");
    }

    @Override
    public void onWithdrawComplete(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                        alert.setMessage("회원탈퇴가 완료되었습니다");
                        alert.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Preferences are cleared before the restart, so FirstActivity
                                // starts with no stored uid.
                                AppPrefs.clear(MainActivity.this);
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(MainActivity.this, FirstActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                    }
                                });
                            }
                        });
                        alert.show();
                    }
                });

            }
        }).start();
    }



    /**
     * Asks whether to log in. On yes it opens LoginWebViewActivity with the store's user-init URL;
     * the returned uid is handled under REQUEST_LOGIN in onActivityResult.
     */
    public final void showLoginDialog(final String path) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("로그인");
        alert.setPositiveButton("로그인", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getApplicationContext(), LoginWebViewActivity.class);
                LoginWebViewActivity.putLoginUrl(intent, waldNdk.getUserInitUrl(AppConfig.storeCode));
                startActivityForResult(intent, REQUEST_LOGIN);
                overridePendingTransition(R.anim.slide_in_down_to_up, R.anim.hold);
            }
        });

        alert.setNegativeButton("아니요", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    /**
     * Extra names that onActivityResult reads: the logged-in uid, and the branch URL chosen on the
     * store-select screen.
     */
    public static String GET_UID_KEY = "get_uid";
    public static String KEY_SELECT_BRANCH_URL = "key_select_branch_url";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(p.w().y(requestCode,resultCode,data)){
            return;
        }
        else if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK) {
            // Saves the new uid and registers it with the server, then reloads the first tab with
            // a main URL built for that user.
            uid = data.getExtras().getString(GET_UID_KEY);
            AppPrefs.setUid(this, uid);

            try{
                ApiClient.registerUser(this, new ServerUtil.ResultInterface() {
                    @Override
                    public void callbackResult(String result) {
                        Log.d("test", "result : " + result);
                    }
                }, uid);
            }catch (IOException e){e.printStackTrace();}

            String url = waldNdk.getMainURL(AppConfig.storeCode, uid, AppConfig.appVersion);
            // Index 0 is the first built page; this branch relies on the home page sorting first
            // in the menu.
            webViews.get(0).loadUrl(url);
        } else if (requestCode == REQUEST_PAYMENT && resultCode == RESULT_OK) {
            String resultType = data.getStringExtra("resultType");
            Log.i("kis", "resultType : " + resultType);
            Log.i("kis", "resultCode : " + resultCode);
            // Stores the one-time code from the payment app, then approves with it together with
            // orderId and payPrice saved in launchCardApp.
            otc = data.getStringExtra("OTC");
            Log.i("kis", "OTC received : " + (otc != null));
            requestCardApproval();

        } else if (requestCode == REQUEST_STORE_SELECT && resultCode == RESULT_OK) {
            // The store-select screen returns a full URL, which goToMain loads into the home tab.
            String selectBranchUrl = data.getExtras().getString(KEY_SELECT_BRANCH_URL);
            goToMain(selectBranchUrl);
        } else if (requestCode == REQUEST_ADDRESS && resultCode == RESULT_OK) {
            sendAddressToWeb();

        } else if ((requestCode == REQUEST_ORDER_DETAIL && resultCode == RESULT_OK) || (requestCode == REQUEST_EXTERNAL_WEB && resultCode == RESULT_OK)) {

            // Order-detail and external pages reload the active web view on return, so changes
            // made there show up.
            getActiveWebView().reload();
        } else {
            super.onActivityResult(requestCode, resultCode, data);

        }
    }

    /**
     * Sends the saved address fields to the active page's viewAddr function. Missing fields become
     * empty strings through jsText, and the memo defaults to empty.
     */
    public final void sendAddressToWeb() {
        WebView webView = getActiveWebView();
        String address = AppPrefs.getString(getApplicationContext(), AppPrefs.KEY_ADDRESS);
        String addressDetail = AppPrefs.getString(getApplicationContext(), AppPrefs.KEY_ADDRESS_DETAIL);
        String addressMemo = AppPrefs.getString(getApplicationContext(), AppPrefs.KEY_ADDRESS_MEMO);
        if (addressMemo == null) {
            addressMemo = "";
        }
        String roadAddress = AppPrefs.getString(getApplicationContext(), AppPrefs.KEY_ADDRESS_ROAD);
        // && binds tighter than ||, so the call is made when both address and detail exist, or
        // when a road address exists.
        if (address != null && addressDetail != null || roadAddress != null) {
            webView.loadUrl(String.format("javascript:viewAddr('%s', '%s','%s','%s','1')", jsText(address), jsText(addressDetail), jsText(roadAddress), jsText(addressMemo)));
        }
    }

    // A saved value as the text of a quoted script argument: empty when none, quotes and backslashes escaped.
    public static String jsText(String value) {
        // Backslashes are escaped before quotes so the added quote escapes are not doubled: O'Neil
        // becomes O\'Neil.
        return value == null ? "" : value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Selects the home tab by its "main" path, switches the pager there and loads url into that
     * tab's root web view.
     */
    public final void goToMain(String url) {
        int position = tabPaths.indexOf("main");
        bottomNavigationView.setSelectedItemId(position);
        pager.setCurrentItem(position, false);
        Log.d("test", "goToMain : " + url);
        webViews.get(position).loadUrl(url);
    }

    // 뒤로가기: 쌓인 페이지를 먼저 닫고, 없으면 웹뷰 히스토리에서 같은 페이지를 건너뛰어 돌아간다.
    @Override
    public boolean dispatchKeyEvent( KeyEvent event ) {

        // Only key-up events are handled, so the back action fires once per press; all other
        // events go through the normal dispatch.
        if ( event.getAction() != KeyEvent.ACTION_UP ) {
            return super.dispatchKeyEvent( event );
        }
        switch (event.getKeyCode()){
            case KeyEvent.KEYCODE_BACK:
                // Closes the top stacked view first, with the same slide-out and reload as
                // closeTopPage, and consumes the key.
                ArrayList<View> views = (ArrayList<View>) currentPageView.getTag();
                if (views != null && views.size() > 0) {
                    View view = views.get(views.size() - 1);
                    final ViewGroup parent = (ViewGroup) view.getParent();
                    views.remove(view);
                    final Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_left_to_right);
                    animation.setDuration(500);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            ViewGroup pageView = (ViewGroup) parent.getParent();
                            pageView.removeView(parent);
                            reloadCurrentPage();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    parent.startAnimation(animation);
                    return true;
                }
                if (currentWebView.canGoBack()) {
                    WebBackForwardList webBackForwardList = currentWebView.copyBackForwardList();
                    String incompleteUrl = currentWebView.getUrl();
                    // Everything before the first "php", the page part of the URL with its query
                    // dropped; history entries with the same prefix count as the same page.
                    String removedUrl = incompleteUrl.split("php")[0];
                    int offset = 1;
                    // Walks back from the current entry while earlier entries have the same
                    // prefix. For example, with history main.php, store.php?x=1, store.php?x=2 at
                    // index 2, index 1 matches and index 0 differs, so the loop stops at offset 2
                    // and the jump goes back two entries to main.php.
                    for (offset = 1; offset <= webBackForwardList.getCurrentIndex(); offset++) {
                        String nextUrl = webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex()-offset).getUrl();
                        String nextRemovedUrl = nextUrl.split("php")[0];
                        // An entry whose prefix starts with "uid:" also stops the walk.
                        if(!removedUrl.equalsIgnoreCase(nextRemovedUrl) || nextRemovedUrl.startsWith("uid:")){
                            break;
                        }
                        removedUrl = nextRemovedUrl;
                    }

                    // When every earlier entry is the same page, the web view does not navigate
                    // and the key goes to the default handling.
                    if(offset>webBackForwardList.getCurrentIndex()){
                        return super.dispatchKeyEvent( event );
                    }else if(offset==1) {
                        currentWebView.goBack();
                    }
                    else{
                        currentWebView.goBackOrForward(-offset);
                    }
                    return true;
                }

        }

        return super.dispatchKeyEvent( event );
    }

    /**
     * The topmost stacked view of the current page if any, otherwise the tab's root web view.
     * Requires setupTabs to have set currentPageView, and assumes every stacked element is a
     * WebView.
     */
    public WebView getActiveWebView() {
        WebView currentWebView = this.currentWebView;
        ArrayList views = (ArrayList) currentPageView.getTag();
        if (views != null && views.size() > 0) {
            currentWebView = (WebView) views.get(views.size() - 1);
        }
        return currentWebView;
    }

    public void reloadCurrentPage() {
        getActiveWebView().reload();
    }

    /**
     * Reads "yyyyMMddHHmmss" in the default time zone and returns whole seconds since the epoch as
     * a string, or null when parsing fails.
     */
    public final String parseToUnixTime(String payDate){

        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        try
        {
            long unixtime = formatter.parse(payDate).getTime() / 1000;
            return String.valueOf(unixtime);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Posts the order id and one-time code to the approval endpoint on a background thread. On
     * success it loads the finish page into the paying web view and records the order history on
     * yet another thread. A JSON or network error shows a generic failure message.
     */
    public void requestCardApproval() {

        new Thread(new Runnable() {
            @Override
            public void run() {

                JSONObject json = new JSONObject();
                JSONObject params = new JSONObject();

                try {

                    // Request body: {"body": {"ordrId": …, "otcNum": …}}.
                    params.put("ordrId", orderId);
                    params.put("otcNum", otc);
                    json.put("body", params);

                    DefaultHttpClient httpclient = new DefaultHttpClient();

                    HttpPost httppost = new HttpPost(serverUrl + "/payment/card/approval");

                    StringEntity se = new StringEntity(json.toString());
                    httppost.setEntity(se);
                    httppost.setHeader("Accept", "application/json");
                    httppost.setHeader("Content-type", "application/json");

                    // The HTTP status is not checked; only the parsed JSON decides success.
                    HttpResponse response = httpclient.execute(httppost);
                    String responseString = EntityUtils.toString(response.getEntity(),"UTF-8");
                    JSONObject jsonObject = new JSONObject(responseString);
                    boolean success = jsonObject.getBoolean("success");
                    JSONObject data = jsonObject.getJSONObject("data");
                    // txDate and data.resultMsg are read before success is checked, so a response
                    // missing either falls into the catch and shows the generic message instead of
                    // the server's.
                    final String txDate = jsonObject.getString("txDate");
                    final String resultMsg = data.getString("resultMsg");
                    final String mbrId = AppPrefs.getMemberId(getApplicationContext());
                    if (success) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // WebView calls must run on the UI thread, so the finish page is
                                // posted there.
                                kisWebView.loadUrl(serverUrl + "/order/finishOrder.do?ordrId="+orderId+"&mbrId="+mbrId);
                            }
                        });

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {

                                    // yyyyMMddHHmmss 형식의 결제일시를 유닉스 시간으로 변환한다.
                                    String unixTime = parseToUnixTime(txDate);
                                    // If txDate cannot be parsed, the current time in seconds is
                                    // recorded instead.
                                    if(unixTime==null){
                                        unixTime = String.valueOf(System.currentTimeMillis() / 1000);
                                    }

                                    // Order history gets the store code, uid, order id, payment
                                    // time in seconds and the price saved in launchCardApp; the
                                    // reply is only logged.
                                    ServerUtil.registerOrderHistory(new ServerUtil.ResultInterface() {
                                        @Override
                                        public void callbackResult(String result) {
                                            Log.d("test", "result : " + result.trim());
                                        }

                                    }, AppConfig.storeCode, uid, orderId, unixTime, payPrice);


                                } catch (Exception e1) {
                                    e1.printStackTrace();

                                }
                            }
                        }).start();
                    } else {
                        // A declined approval shows the server's resultMsg to the user.
                        showPaymentFailure(resultMsg);
                    }
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                    showPaymentFailure("결제 승인에 실패했습니다. 다시 시도해 주세요.");
                }
            }
        }).start();

    }

    /**
     * Shows a plain alert with the message; it posts to the UI thread so the approval thread can
     * call it.
     */
    public void showPaymentFailure(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                alert.setTitle("알림");
                alert.setMessage(message);
                alert.setPositiveButton(getString(android.R.string.ok), null);
                alert.show();
            }
        });
    }

    @Override
    public void launchCardApp(String url) {
        // The active web view is assumed to be a KisWebView; it is kept so the finish page can
        // load into it after approval.
        kisWebView = (KisWebView) getActiveWebView();

        Uri uri = Uri.parse(url);
        String partner_cd = uri.getQueryParameter("partnerCd");
        String partnerId = uri.getQueryParameter("partnerId");
        String merchantCd = uri.getQueryParameter("merchantCd");
        String vanId = uri.getQueryParameter("vanId");
        // Saved in fields because requestCardApproval and the order-history record need them after
        // the payment app returns.
        payPrice = uri.getQueryParameter("payPrice");
        orderId = uri.getQueryParameter("ordrId");

        String encodePartner_id = "";
        String encodeMerchanCd = "";
        String encodeVanId = "";


        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        String timeStamp = currentTimeStamp();

        // Each id gets the same hhmmss time stamp appended before encryption.
        String plainPartner = partnerId + timeStamp;
        String plainMerchant = merchantCd + timeStamp;
        String plainVan = vanId + timeStamp;

        try {
            encodePartner_id = encryptValue(plainPartner, "YOUR_ENCRYPT_KEY");
            encodeMerchanCd = encryptValue(plainMerchant, "YOUR_ENCRYPT_KEY");
            encodeVanId = encryptValue(plainVan, "YOUR_ENCRYPT_KEY");
        } catch (Exception e) {
            // If encryption fails, the corresponding values stay empty strings and the payment app
            // is still launched.
            e.printStackTrace();
        }

        // Hex SHA-256 of partner code followed by partner id, sent as the h parameter.
        String integrity = sha256Hex(partner_cd+partnerId);

        // Values from the page's URL are inserted as they are; only the encrypted ids were
        // URL-encoded by encryptValue.
        intent.setData(Uri.parse("niceappcard://payment?partner_cd=" + partner_cd + "&partner_id=" + encodePartner_id + "&merchant_cd=" + encodeMerchanCd + "&van_id=" + encodeVanId + "&pay_order=A&partner_rgb=000000&payPrice=" + payPrice + "&id_cd=" + orderId + "&h=" + integrity));
        startActivityForResult(intent, REQUEST_PAYMENT);

    }

    /**
     * Encrypts with CEncryption and URL-encodes the result as UTF-8 so it can go straight into a
     * query string.
     */
    public static String encryptValue(String param, String key) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        CEncryption cEncryption = new CEncryption(key);
        String encodeVal = cEncryption.encrypt(param);
        return URLEncoder.encode(encodeVal, "UTF-8");
    }
    /**
     * Returns 64 lowercase hex digits, or an empty string if hashing throws. getBytes uses the
     * platform's default charset.
     */
    public static String sha256Hex(String base) {
        String result="";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(base.getBytes());
            byte[] hash = md.digest();
            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i<hash.length; i++){
                // Adding 0x100 makes every byte three hex digits, and dropping the first digit
                // zero-pads it: byte 0x0a gives 266, "10a", "0a"; byte -1 gives 511, "1ff", "ff".
                hexString.append(Integer.toString((hash[i]&0xff)+0x100, 16).substring(1));
            }

            result = hexString.toString();


        } catch(Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Formats the current local time as "hhmmss"; the hh pattern is the 12-hour hour, so 14:05:09
     * gives "020509".
     */
    public static String currentTimeStamp(){
        long now = System.currentTimeMillis(); // 1970. 1. 1 기준의 밀리세컨드 얻기
        Date date = new Date(now);
        SimpleDateFormat sdfNow = new SimpleDateFormat("hhmmss");
        String formatDate = sdfNow.format(date);
        return formatDate;
    }

    /**
     * Selects the "order_history" tab and shows its page without animation.
     */
    public void goToOrderHistory() {
        int position = tabPaths.indexOf("order_history");
        bottomNavigationView.setSelectedItemId(position);
        pager.setCurrentItem(position, false);
    }

    /**
     * Reloads the current tab's root web view, ignoring stacked views, only when ServerUtil
     * reports the device online.
     */
    public void clickRefrsh(View v){
        if(ServerUtil.isOnline(getApplicationContext())){
            currentWebView.reload();
        }
    }

    // 쿠폰북 탭으로 이동한다.
    public void goToCoupon() {
        int position = tabPaths.indexOf("coupon_book");
        bottomNavigationView.setSelectedItemId(position);
        pager.setCurrentItem(position, false);
        // Called after the tab switch, so it reloads the page that is now active.
        getActiveWebView().reload();
    }

    /**
     * Selects the "more_menu" tab. If its active page is an order list it is reloaded; otherwise
     * all stacked views on the current page are removed without animation and the notice page
     * opens through openPage.
     */
    public void goToNotice() {
        int position = tabPaths.indexOf("more_menu");
        bottomNavigationView.setSelectedItemId(position);
        pager.setCurrentItem(position, false);
        WebView webView = getActiveWebView();
        if(webView.getUrl().contains("order_list")) {
            webView.reload();
        }else{
            ArrayList<View> views = (ArrayList<View>) currentPageView.getTag();
            // Removes from the front until the list is empty, detaching each view's container from
            // the page view.
            while (!views.isEmpty()) {
                View view = views.get(0);
                final ViewGroup parent = (ViewGroup) view.getParent();
                final ViewGroup pageView = (ViewGroup) parent.getParent();
                views.remove(view);
                pageView.removeView(parent);
            }

            String url = waldNdk.getUrlFromUrl("notice.php?pid=", AppConfig.storeCode, uid);
            if (gpsInfo != null) {
                url += "&lon="+gpsInfo.getLongitude()+"&lat="+gpsInfo.getLatitude();
            }
            openPage(url);
        }
    }

    /**
     * Turns a push action URI into a page. When it has an authority, that name and its query open
     * a page, or the active page reloads if its URL already contains the name. Otherwise a scheme
     * that matches a tab path selects that tab and reloads its root view with the query appended.
     */
    public void handleNotificationAction(String action){

        Uri uri = Uri.parse(action);
        String scheme = uri.getScheme();
        String server = uri.getAuthority();
        String query = uri.getQuery();
        Log.d("test","action : " + action + " scheme: " + scheme + " server : " + server + " query : " + query);

        if(server!=null && server.length()>0) {

            String pid = String.format("%s?pid=", server);
            String url = waldNdk.getUrlFromUrl(pid, AppConfig.storeCode, uid);
            url = url + (query == null ? "" : "&" + query);

            if (gpsInfo != null) {
                url += "&lon="+gpsInfo.getLongitude()+"&lat="+gpsInfo.getLatitude();
            }

            WebView webView = getActiveWebView();
            if(webView.getUrl().contains(server)){
                webView.reload();
            }
            else {
                openPage(url);
            }
        } else {

            // With no authority the scheme is taken as a tab path; schemes with no tab do nothing.
            int position = tabPaths.indexOf(scheme);
            if(position!=-1) {
                bottomNavigationView.setSelectedItemId(position);
                pager.setCurrentItem(position, false);

                String pid = String.format("%s.php?pid=", scheme);
                String url = waldNdk.getUrlFromUrl(pid, AppConfig.storeCode, uid);
                url = url + (query == null ? "" : "&" + query);
                if (gpsInfo != null) {
                    url += "&lon="+gpsInfo.getLongitude()+"&lat="+gpsInfo.getLatitude();
                }
                currentWebView.loadUrl(url);
            }

        }
    }

    /**
     * Acts on the launching intent's push extras. The three keys are checked independently, so one
     * intent can trigger more than one action. Because applyBottomNavTheme calls this after
     * setupTabs, tabs and pages already exist.
     */
    public final void handleNotificationIntent() {

        Bundle extras = getIntent().getExtras();
        if(extras!=null) {

            // "NOTICE" and "COUPON", in any case, go to those tabs; any other link opens
            // externally.
            if(extras.containsKey("NotificationLink")){
                String notilink = extras.getString("NotificationLink");
                if (notilink != null) {
                    if (notilink.equalsIgnoreCase("NOTICE")) {
                        goToNotice();
                    } else if (notilink.equalsIgnoreCase("COUPON")) {
                        goToCoupon();
                    } else {
                        openInBrowser(notilink);
                    }
                }
            }
            if(extras.containsKey("NotificationAction")) {
                String action = extras.getString("NotificationAction");
                handleNotificationAction(action);
            }
            if(extras.containsKey("NotificationTitle")) {
                String title = extras.getString("NotificationTitle");
                // A title starting with "[" sends the user to the order history tab.
                if(title.startsWith("[")) {
                    goToOrderHistory();
                }
            }
        }
    }

    /**
     * Compares dotted version strings part by part as integers and returns -1, 0 or 1. "1.0.10"
     * against "1.0.8" gives 1, because 10 > 8; "1.0" against "1.0.1" gives -1, because the shorter
     * string wins once all shared parts match. A non-numeric differing part throws
     * NumberFormatException.
     */
    public int compareVersions(String versionA,String versionB) {
        String[] partsA = versionA.split("\\.");
        String[] partsB = versionB.split("\\.");
        int i = 0;
        while (i<partsA.length && i<partsB.length && partsA[i].equals(partsB[i])) {
            i++;
        }

        // The first differing part decides. If one version runs out first, the one with more parts
        // is larger.
        return Integer.signum(
                i<partsA.length && i<partsB.length ?
                        Integer.valueOf(partsA[i]).compareTo(Integer.valueOf(partsB[i])) :
                        partsA.length-partsB.length
        );
    }

    /**
     * Shows an update prompt on the UI thread that cannot be cancelled. Its only button clears
     * updateDialogBuilder, so later checks may prompt again, and opens the store listing for this
     * package.
     */
    public void showUpdateDialog(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateDialogBuilder = new AlertDialog.Builder(MainActivity.this);
                        updateDialogBuilder.setTitle("업데이트");
                        updateDialogBuilder.setMessage("새로운 버전이 출시 되었습니다 앱을 업데이트 해 주세요");
                        updateDialogBuilder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                updateDialogBuilder = null;
                                dialogInterface.dismiss();
                                String appPackageName = getPackageName();
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                            }
                        });
                        updateDialogBuilder.setCancelable(false);
                        updateDialogBuilder.show();
                    }
                });
            }
        }).start();
    }

    /**
     * Shows the update prompt when the version saved under KEY_LATEST_VERSION is newer than the
     * version hard-coded here. It skips when a prompt's builder already exists or no version is
     * saved.
     */
    public final void checkForUpdate(){
        if(updateDialogBuilder!=null) {
            return;
        }

        String latestVersionSys = AppPrefs.getString(this, AppPrefs.KEY_LATEST_VERSION);
        String latestVersionApp = "1.0.8";
        if(latestVersionSys!=null) {
            if (compareVersions(latestVersionSys,latestVersionApp) > 0) {
                showUpdateDialog();
            }
        }
    }

    /**
     * Colors the bottom bar from stored preferences on the UI thread, then builds the tabs and
     * handles the launching notification. The posted order matters: handleNotificationIntent needs
     * the tabs setupTabs creates.
     */
    public final void applyBottomNavTheme(){

        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ColorDrawable drawable = new ColorDrawable(Color.parseColor(AppPrefs.getString(getApplicationContext(), AppPrefs.KEY_NAV_BACKGROUND_COLOR)));
                        bottomNavigationView.setItemBackground(drawable);
                        // ColorStateList uses the first state set that matches: unchecked items
                        // get the item color, checked items the checked color, and the empty set
                        // is the fallback.
                        int[][] states = new int[][] {
                                new int[] { -android.R.attr.state_checked }, // unchecked
                                new int[] {  android.R.attr.state_checked  }, // checked
                                new int[] {}
                        };

                        int[] colors = new int[] {
                                Color.parseColor(AppPrefs.getString(getApplicationContext(), AppPrefs.KEY_NAV_ITEM_COLOR)),
                                Color.parseColor(AppPrefs.getString(getApplicationContext(), AppPrefs.KEY_NAV_ITEM_CHECKED_COLOR)),
                                Color.parseColor(AppPrefs.getString(getApplicationContext(), AppPrefs.KEY_NAV_ITEM_COLOR)),
                        };

                        ColorStateList colorStateList = new ColorStateList(states, colors);
                        bottomNavigationView.setItemIconTintList(colorStateList);
                        bottomNavigationView.setItemTextColor(colorStateList);
                        // Tabs are built only after the theme is applied, so the menu items get
                        // the new tint as they are added.
                        setupTabs();
                        handleNotificationIntent();
                    }
                });
            }
        }).start();
    }

}
