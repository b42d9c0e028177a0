// Stand-in for the Kakao login SDK, which is not served here (see README): only the members the app calls.
package e.c.a;

/** Answer to a scope request: a() with the new token, b() with the error. */
public abstract class a_2 {
    public abstract void a(e.c.a.s.b.a_2 token);

    public abstract void b(e.c.c.c_2 error);
}
