/*
 * Shared Robolectric fixture for the screen tests: each test gets a fresh local server whose
 * address replaces both AppConfig base URLs, and the helpers drive screens as Android and web
 * pages would. Work runs on the main looper, so most helpers idle it after acting, and waitFor
 * alternates idling and checking until a condition holds. Subclasses start at the launcher through
 * launch, follow started intents with nextStarted and open, and play a page's part through bridge,
 * link and dialog on the resulting web views.
 */
package co.kr.tordeno.unospay;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import app.common.core.base.util.AppPrefs;
import app.config.AppConfig;
import standin.StandInServer;

/** Starts the stand-in server, points the app at it, and drives the app from its launcher. */
public abstract class AppTestBase {
    protected StandInServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer();
        // Both the plain and the secure base URL point at the server, so addresses built from
        // either during the test reach it.
        AppConfig.baseUrl = AppConfig.secureBaseUrl = server.url();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
        // Runs after every test, so an account set with p.w().signIn in one test is replaced with
        // null before the next.
        e.c.a.p.w().signIn(null);
    }

    /** Runs the main looper until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 250 rounds of idle, check and 20 ms sleep, about five seconds of wall time before
        // the test fails with "timed out". Idling comes before each check, so work already posted
        // to the main looper has run when the condition is read.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    public static Intent nextStarted(final Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each call yields a later start;
        // the one-slot array lets the lambda hand the intent out.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the launcher with this uid saved (null: none) and the screen it opens. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T launch(String uid) throws Exception {
        // With null nothing is written, so the launcher sees whatever uid is already stored.
        if (uid != null) {
            AppPrefs.setUid(app, uid);
        }
        // setup() drives the launcher to resumed; the screen it starts is then opened from its
        // intent, and the caller picks the expected type through T, so a wrong guess fails with
        // ClassCastException at the caller's assignment.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return open(nextStarted(splash));
    }

    /** Opens the screen an intent names, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws Exception {
        // Works only for intents with an explicit component; an implicit one has a null component
        // and throws NullPointerException here.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        T screen = (T) Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** A page's call of PaperlotBridge.method(args). */
    public static Object bridge(WebView view, String method, String... args) throws Exception {
        // The object the page sees, looked up by its JavaScript name; the method is matched by
        // name and argument count only, and every argument is passed as a string.
        Object bridge = shadowOf(view).getJavascriptInterface("PaperlotBridge");
        assertNotNull(bridge);
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                Object result = m.invoke(bridge, (Object[]) args);
                shadowOf(Looper.getMainLooper()).idle();
                return result;
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** A tap on a link in the page: true when the app took it. */
    public static boolean link(WebView view, String url) {
        // Calls the WebViewClient as the WebView would on navigation; true means the client
        // handled the URL itself instead of letting the view load it.
        boolean taken = shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
        shadowOf(Looper.getMainLooper()).idle();
        return taken;
    }

    /** The next dialog shown: its title and message; a tap on its positive button if asked. */
    public static String dialog(boolean ok) throws Exception {
        waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
        // reset() below clears Robolectric's record, so the next call waits for a newer dialog
        // instead of returning this one again. Tests compare the title and message joined by a
        // bar.
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        String text = shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage();
        org.robolectric.shadows.ShadowAlertDialog.reset();
        if (ok) {
            dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return text;
    }

    public static String lastUrl(WebView view) {
        return shadowOf(view).getLastLoadedUrl();
    }

    /** Puts the device at this place with the location permission granted (null: location off). */
    public void locate(Double lon, Double lat) {
        // The permission is granted even when lon is null, so null models location switched off
        // rather than denied; tests that want no permission skip this call.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager manager = shadowOf((LocationManager) app.getSystemService(LocationManager.class));
        manager.setLocationEnabled(lon != null);
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, lon != null);
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, lon != null);
        // lat is read only when lon is non-null, so passing a longitude with a null latitude
        // throws on unboxing.
        if (lon != null) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLongitude(lon);
            location.setLatitude(lat);
            location.setTime(System.currentTimeMillis());
            // Only GPS gets a last-known fix; network is enabled but has none, and
            // GpsInfo.fetchLocation ignores a null fix, so these coordinates are the ones read
            // back.
            manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        }
    }
}
