// Stand-in for the Kakao login SDK, which is not served here (see README): only the members the app calls.
package e.c.d;

import e.c.a.p;

/** User management over the session: d() profile, e() logout, f() unlink. */
public class f {
    private static final f instance = new f();

    public static f c() {
        return instance;
    }

    public void d(e.c.d.h.b_2 callback) {
        e.c.d.j.a_2 profile = p.w().account();
        if (profile == null) {
            callback.j(new e.c.c.c_2("session closed"));
        } else {
            callback.g(profile);
        }
    }

    public void e(e.c.d.h.a_2 callback) {
        p.w().close(false);
        callback.k();
    }

    /** Unlinks the app from the signed-in account, which leaves the device signed out. */
    public void f(e.c.d.h.c_2 callback) {
        e.c.d.j.a_2 profile = p.w().account();
        if (profile == null) {
            callback.j(new e.c.c.c_2("session closed"));
            return;
        }
        p.w().close(true);
        callback.g(profile.l());
    }
}
