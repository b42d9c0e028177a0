/*
 * Reuses LoginWebViewActivity's layout, settings, chrome client and URL extra. It swaps in its own
 * WebViewClient after super.onCreate, so uid: links are no longer caught and only pay_result:
 * links end the activity.
 */
package co.kr.tordeno.unospay;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 결제 웹뷰: 로그인 웹뷰처럼 주소를 열고, "pay_result:<결과>" 주소가 오면 그 결과를 "key_pay_result" 로 돌려주고 닫는다.
 */
public class PayWebViewActivity extends LoginWebViewActivity {

    public static final String PAY_RESULT = "pay_result:";

    public static void putUrl(Intent intent, String url) {
        putLoginUrl(intent, url);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith(PAY_RESULT)) {
                    // Any other URL returns false and loads in place.
                    return false;
                }
                Intent intent = new Intent();
                // For example, "pay_result:OK|123" returns "OK|123": everything after the prefix.
                intent.putExtra("key_pay_result", url.substring(PAY_RESULT.length()));
                setResult(RESULT_OK, intent);
                finish();
                return true;
            }
        });
    }
}
