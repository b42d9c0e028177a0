// Stand-in for the Kakao login SDK, which is not served here (see README): only the members the app calls.
package e.c.e.g.e;

import android.util.Log;

/** The SDK's logger. */
public class a_2 {
    public static void e(String message) {
        Log.e("Kakao", message);
    }
}
