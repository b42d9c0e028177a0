/*
 * Subclasses k and overrides two methods: b supplies a j whose five methods each return a fixed
 * answer, and a supplies a g that returns the context from GlobalApplication.getAppContext().
 */
package app.kakao;

import android.content.Context;

import co.kr.tordeno.unospay.kakao.GlobalApplication;

import e.c.a.c_2;
import e.c.a.f;
import e.c.a.g;
import e.c.a.j;
import e.c.a.k;

public class KakaoConfig extends k {

    // Session settings: login with all auth types, individual approval type.
    @Override
    public j b() {

        // A new anonymous j is built on every call to b, but every instance gives the same
        // constant answers.
        return new j() {
            @Override
            public boolean a() {
                return false;
            }

            @Override
            public boolean b() {
                return false;
            }

            @Override
            public f[] c() {

                return new f[]{f.KAKAO_LOGIN_ALL};
            }

            @Override
            public e.c.a.c_2 d() {
                return c_2.INDIVIDUAL;
            }

            @Override
            public boolean e() {
                return true;
            }
        };
    }

    @Override
    public g a() {
        return new g() {
            @Override
            public Context a() {
                return GlobalApplication.getAppContext();
            }
        };
    }
}
