// The README's start: the app's launcher run under Robolectric (its host here) against the stand-in server.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.common.core.base.util.AppPrefs;
import app.config.AppConfig;

import co.kr.tordeno.unospay.SplashActivity;

/**
 * Starts the stand-in server, points AppConfig at it, starts the launcher as Android would and
 * follows the screens it opens, then prints the screen the app reaches and the page it shows.
 * -Dapp.uid=ID starts with that uid saved (a signed-in member); -Dapp.server=down starts with the
 * server stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StandInServer server = new StandInServer();
        AppConfig.baseUrl = AppConfig.secureBaseUrl = server.url();
        if ("down".equals(System.getProperty("app.server"))) {
            server.stop();
        }
        if (System.getProperty("app.uid") != null) {
            AppPrefs.setUid(RuntimeEnvironment.getApplication(), System.getProperty("app.uid"));
        }

        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (int i = 0; i < 80; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null && next.getComponent() == null) {
                System.out.println("Asked of the system: " + next);
            } else if (next != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                screen = Robolectric.buildActivity(type, next).setup().get();
                i = 0;
            }
        }

        System.out.println("Screen reached: " + screen.getClass().getSimpleName());
        View notOnline = screen.findViewById(co.kr.tordeno.unospay.R.id.notOnlineTextView);
        if (notOnline != null && notOnline.isShown()) {
            System.out.println("Notice shown: " + ((android.widget.TextView) notOnline).getText());
        }
        for (int id : new int[]{co.kr.tordeno.unospay.R.id.loginWebView, co.kr.tordeno.unospay.R.id.fragmentWebView}) {
            View page = screen.findViewById(id);
            if (page instanceof WebView) {
                System.out.println("Page shown: " + ((WebView) page).getUrl());
            }
        }
        server.stop();
    }
}
