/*
 * Unpacks the "tno" and "pay_type" extras of a result Intent into a ResultCallback. An extra that
 * is missing arrives as null.
 */
package app.config.util;

import android.content.Intent;

/**
 * 결제 결과(승인번호 tno, 결제수단 pay_type)를 받는다.
 */
public class PayHelper {

    public static final int REQUEST_PAY = 102;

    public interface ResultCallback {
        void onPayResult(String tno, String pay_type);
    }

    public static void handleResult(Intent data, ResultCallback callback) {
        callback.onPayResult(data.getStringExtra("tno"), data.getStringExtra("pay_type"));
    }
}
