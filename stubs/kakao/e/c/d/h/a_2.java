// Stand-in for the Kakao login SDK, which is not served here (see README): only the members the app calls.
package e.c.d.h;

/** Logout callback: k() once the session is closed. */
public abstract class a_2 {
    public abstract void k();
}
