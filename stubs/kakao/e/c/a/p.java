// Stand-in for the Kakao login SDK, which is not served here (see README): only the members the app calls.
package e.c.a;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The login session (w() is the one session). Nobody is signed in to Kakao on this device unless a
 * test's or a run's own call to signIn() puts a made-up account there; a login (open(), what the
 * LoginButton's tap does) opens the session only then, and fails otherwise.
 */
public class p {
    private static final p session = new p();
    private static k adapter;
    private final List<i> callbacks = new ArrayList<>();
    private e.c.d.j.a_2 account;
    private boolean opened;

    /** Registers the app's adapter; the session reads its context and auth types from it. */
    public static void init(k kakaoAdapter) {
        adapter = kakaoAdapter;
    }

    public static p w() {
        return session;
    }

    /** Puts a made-up account on this device as signed in to Kakao (null: nobody); the session stays closed. */
    public void signIn(e.c.d.j.a_2 profile) {
        account = profile;
        opened = false;
    }

    public e.c.d.j.a_2 account() {
        return opened ? account : null;
    }

    /** Drops the callbacks that earlier screens added. */
    public void t() {
        callbacks.clear();
    }

    public void r(i callback) {
        callbacks.add(callback);
    }

    /** Logs in: each callback hears, on the main thread, that the session opened or why it did not. */
    public void open() {
        if (adapter == null) {
            throw new IllegalStateException("no adapter registered with p.init");
        }
        opened = account != null && Arrays.asList(adapter.b().c()).contains(f.KAKAO_LOGIN_ALL);
        Handler handler = new Handler(adapter.a().a().getMainLooper());
        for (final i callback : new ArrayList<>(callbacks)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (opened) {
                        callback.b();
                    } else {
                        callback.a(new e.c.e.f.a_2("no Kakao account signed in on this device"));
                    }
                }
            });
        }
    }

    public void close(boolean unlink) {
        opened = false;
        if (unlink) {
            account = null;
        }
    }

    /** Asks the user to agree to more scopes; the account agrees when the session is open. */
    public void U(Activity activity, List<String> scopes, a_2 callback) {
        if (!opened) {
            callback.b(new e.c.c.c_2("session closed"));
            return;
        }
        account.m().agree(scopes);
        callback.a(new e.c.a.s.b.a_2(account.l(), scopes));
    }

    /** The result of the SDK's own login screen; this stand-in starts none, so no result is its. */
    public boolean y(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Nothing of this stand-in runs in the background, so there is nothing to pause. */
    public void pause() {
    }
}
