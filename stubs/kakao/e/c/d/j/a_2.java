// Stand-in for the Kakao login SDK, which is not served here (see README): only the members the app calls.
package e.c.d.j;

import e.c.d.j.c.c_2;

/** A user's profile: l() the id, m() the account, n() the nickname. */
public class a_2 {
    private final long id;
    private final String nickname;
    private final c_2 account;

    public a_2(long id, String nickname, c_2 account) {
        this.id = id;
        this.nickname = nickname;
        this.account = account;
    }

    public long l() {
        return id;
    }

    public c_2 m() {
        return account;
    }

    public String n() {
        return nickname;
    }

    @Override
    public String toString() {
        return "profile(" + id + ", " + nickname + ")";
    }
}
