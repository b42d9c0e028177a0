// Stand-in for the Kakao login SDK, which is not served here (see README): only the members the app calls.
package e.c.d.h;

/** Answer to an unlink: e() on failure, i() when not signed up, j() when the session is closed, g() with the id. */
public abstract class c_2 {
    public abstract void e(e.c.c.c_2 error);

    public abstract void i();

    public abstract void j(e.c.c.c_2 error);

    public abstract void g(Long userId);
}
