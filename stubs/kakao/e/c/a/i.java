// Stand-in for the Kakao login SDK, which is not served here (see README): only the members the app calls.
package e.c.a;

/** Session callback: a() when the session could not be opened, b() when it opened. */
public interface i {
    void a(e.c.e.f.a_2 exception);

    void b();
}
