// Stand-in for the Kakao login SDK, which is not served here (see README): only the members the app calls.
package e.c.d.h;

import e.c.c.c_2;

/** Answer to a profile request: e() on failure, j() when the session is closed, g() with the profile. */
public abstract class b_2 {
    public abstract void e(c_2 error);

    public abstract void j(c_2 error);

    public abstract void g(e.c.d.j.a_2 profile);
}
