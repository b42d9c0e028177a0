// Stand-in for the Kakao login SDK, which is not served here (see README): only the members the app calls.
package e.c.a;

/** Approval types. */
public enum c_2 {
    INDIVIDUAL
}
