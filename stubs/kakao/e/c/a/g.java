// Stand-in for the Kakao login SDK, which is not served here (see README): only the members the app calls.
package e.c.a;

import android.content.Context;

/** Gives the session the application context. */
public interface g {
    Context a();
}
