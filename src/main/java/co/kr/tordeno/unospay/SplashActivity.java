/*
 * Launch screen that asks the server for app info, sending the app version and the platform. Back
 * on the UI thread, it stores every top-level JSON field in AppPrefs as a string. Only after a
 * full parse does it choose the next screen from the stored uid and finish itself. A reply that is
 * not a JSON object, such as "error", shows notOnlineTextView and leaves the splash screen up.
 */
package co.kr.tordeno.unospay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.mimerex.stamp.util.ServerUtil;

import app.common.core.base.util.AppPrefs;
import app.config.AppConfig;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 시작 화면: 서버의 앱 정보(소셜 로그인 여부, 최신 버전, 색)를 저장하고,
 * 저장된 uid 가 있으면 MainActivity, 없으면 FirstActivity 를 연다.
 * 서버가 "error" 로 답하면 연결할 수 없다는 안내를 보인다.
 */
public class SplashActivity extends Activity {

    public View notOnlineTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        notOnlineTextView = findViewById(R.id.notOnlineTextView);

        ServerUtil.getAppInfo(new ServerUtil.ResultInterface() {
            @Override
            public void callbackResult(final String resultData) {
                // Whichever thread the callback arrives on, onAppInfo runs on the UI thread, where
                // it may change views and start activities.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onAppInfo(resultData);
                    }
                });
            }
        }, AppConfig.appVersion, "android");
    }

    public final void onAppInfo(String resultData) {
        try {
            JSONObject appInfo = new JSONObject(resultData);
            for (Iterator<String> keys = appInfo.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // getString turns numbers and booleans into text, so {"latest_version": 12} stores
                // "12". Keys already written stay stored if a later key fails.
                AppPrefs.setString(this, key, appInfo.getString(key));
            }
        } catch (JSONException e) {
            notOnlineTextView.setVisibility(View.VISIBLE);
            return;
        }

        String uid = AppPrefs.getUid(this);
        // An empty uid and a missing uid both lead to FirstActivity.
        Intent intent = new Intent(this, uid == null || uid.length() == 0 ? FirstActivity.class : MainActivity.class);
        startActivity(intent);
        finish();
    }
}
