// Stand-in for the Kakao login SDK, which is not served here (see README): only the members the app calls.
package e.c.a;

/** The adapter an app registers with the session (p.init): its session settings and its context. */
public abstract class k {
    public abstract j b();

    public abstract g a();
}
