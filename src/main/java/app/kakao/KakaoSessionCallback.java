/*
 * Implements i so that session outcomes reach a Listener: the a_2 passed to a goes straight to
 * onFailure, while b starts a request through f.c().d whose result goes to onSuccess and whose two
 * error callbacks go to onFailure. The listener field is read without a null check, so it must be
 * set, through setListener or directly, before any of these callbacks fire.
 */
package app.kakao;

import android.util.Log;

import e.c.a.i;
import e.c.c.c_2;
import e.c.d.f;
import e.c.e.f.a_2;

public class KakaoSessionCallback implements i {
    public Listener listener;

    @Override
    public void a(e.c.e.f.a_2 e) {
        Log.e("SessionCallback :: ", "onSessionOpenFailed : " + e.getMessage());
        listener.onFailure(e);
    }

    @Override
    public void b() {
        Log.d("test", "onSessionOpened");
        // The user-info fetch reaches the listener as its result or as a failure.
        requestUserInfo();
    }

    public void requestUserInfo(){
        f.c().d(new e.c.d.h.b_2() {
            @Override
            public void e(c_2 e) {
                Log.e("test", "failed to get user info. msg=" + e);
                // The c_2 error is wrapped by its text in a new a_2, so every failure path reaches
                // the listener with the same type.
                listener.onFailure(new a_2(e.toString()));
            }

            @Override
            public void j(c_2 e) {
                Log.e("test", "onSessionClosed : " + e.toString());
                listener.onFailure(new a_2(e.toString()));
            }

            @Override
            public void g(e.c.d.j.a_2 result) {
                Log.e("test", "kakao callback : " + result.toString());
                listener.onSuccess(result);
            }
        });
    }

    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    // Receives the fetched user info, or the error when the session or the fetch failed.
    public interface Listener {
        void onSuccess(e.c.d.j.a_2 result);
        void onFailure(e.c.e.f.a_2 e);
    }
}
