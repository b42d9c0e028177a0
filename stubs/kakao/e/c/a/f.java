// Stand-in for the Kakao login SDK, which is not served here (see README): only the members the app calls.
package e.c.a;

/** Auth types. */
public enum f {
    KAKAO_LOGIN_ALL
}
