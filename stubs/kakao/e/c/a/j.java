// Stand-in for the Kakao login SDK, which is not served here (see README): only the members the app calls.
package e.c.a;

/** Session settings. */
public interface j {
    boolean a();

    boolean b();

    /** The ways a login may go; the stand-in's session opens only with KAKAO_LOGIN_ALL among them. */
    f[] c();

    c_2 d();

    boolean e();
}
