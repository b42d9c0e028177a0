// Stand-in for the Kakao login SDK, which is not served here (see README): only the members the app calls.
package e.c.d.j.c;

/** An age range such as "20~29": b() gives it as text. */
public class a_2 {
    private final String range;

    public a_2(String range) {
        this.range = range;
    }

    public String b() {
        return range;
    }
}
