/*
 * Holds the running Application in a static field, set in onCreate, so getAppContext can hand out
 * the application context to code that has no Context of its own (before onCreate it throws), and
 * passes a KakaoConfig to p.init at start.
 */
package co.kr.tordeno.unospay.kakao;

import android.app.Application;
import android.content.Context;

import app.kakao.KakaoConfig;

import e.c.a.p;

public class GlobalApplication extends Application {

    public static GlobalApplication instance;

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // 카카오 세션에 앱 설정을 등록한다.
        p.init(new KakaoConfig());
    }
}
