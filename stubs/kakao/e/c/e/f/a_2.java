// Stand-in for the Kakao login SDK, which is not served here (see README): only the members the app calls.
package e.c.e.f;

/** The error a session open fails with. */
public class a_2 extends RuntimeException {
    public a_2(String message) {
        super(message);
    }
}
