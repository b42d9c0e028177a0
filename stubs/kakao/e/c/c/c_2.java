// Stand-in for the Kakao login SDK, which is not served here (see README): only the members the app calls.
package e.c.c;

/** An error answer. */
public class c_2 {
    public final String message;

    public c_2(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "ErrorResult(" + message + ")";
    }
}
