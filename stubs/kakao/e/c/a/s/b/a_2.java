// Stand-in for the Kakao login SDK, which is not served here (see README): only the members the app calls.
package e.c.a.s.b;

import java.util.List;

/** An access token and the scopes it was granted. */
public class a_2 {
    public final long userId;
    public final List<String> scopes;

    public a_2(long userId, List<String> scopes) {
        this.userId = userId;
        this.scopes = scopes;
    }

    @Override
    public String toString() {
        return "token(user " + userId + ", scopes " + scopes + ")";
    }
}
