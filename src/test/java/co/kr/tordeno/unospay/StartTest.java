/*
 * Covers launch with an absent or stored uid. launch(null) ends on FirstActivity with the app info
 * saved and user_init.php loaded. launch("U1") ends on MainActivity, coloured from the settings. A
 * stopped server leaves SplashActivity showing its offline text.
 */
package co.kr.tordeno.unospay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.common.core.base.util.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void withoutUidTheAppReachesTheFirstScreenWithTheAppInfoStored() throws Exception {
        FirstActivity first = launch(null);
        // Both saved values come from the server's app-info answer.
        assertEquals("1", AppPrefs.getString(app, AppPrefs.KEY_SOCIAL_LOGIN));
        assertEquals("1.0.8", AppPrefs.getString(app, AppPrefs.KEY_LATEST_VERSION));
        assertEquals(server.url() + "/webui_v2/user_init.php?pid=P0020000", lastUrl(first.webView));
    }

    @Test
    public void withUidTheAppReachesTheMainScreenColouredFromTheSettings() throws Exception {
        final MainActivity main = launch("U1");
        // Waits for all four page web views before reading the tint; the checked state must use
        // the colour from the settings, #C60025.
        waitFor(() -> main.webViews.size() == 4);
        int checked = main.bottomNavigationView.getItemIconTintList()
                .getColorForState(new int[]{android.R.attr.state_checked}, 0);
        assertEquals(Color.parseColor("#C60025"), checked);
    }

    @Test
    public void withTheServerDownTheNoticeShowsAndNothingOpens() throws Exception {
        // Stopping the server first makes the splash requests fail; waitFor polls until the
        // offline text shows, and then the splash must neither start an activity nor finish.
        server.stop();
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> splash.notOnlineTextView.getVisibility() == View.VISIBLE);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(!splash.isFinishing());
    }
}
