// Stand-in for the Kakao login SDK, which is not served here (see README): only the members the app calls.
package e.c.d.j.c;

/** Gender. */
public enum b_2 {
    FEMALE, MALE, OTHER
}
