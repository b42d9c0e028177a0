/*
 * Calls each ServerUtil request against the test server and checks the JSON answers and what the
 * server recorded. Every call reports through collect, which saves the answer and the thread it
 * arrived on. answered() waits for the answer count to grow by one, so calls go one at a time,
 * each followed by answered(). post() sends a signed form straight to the URL from getNdk, to
 * check that a changed field is refused.
 */
package com.mimerex.stamp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import co.kr.tordeno.unospay.AppTestBase;

@RunWith(RobolectricTestRunner.class)
public class ServerUtilTest extends AppTestBase {
    /**
     * A copy-on-write list, because answers arrive on another thread while the test thread polls
     * the size.
     */
    private final List<String> answers = new CopyOnWriteArrayList<>();
    private Thread answerer;
    private final ServerUtil.ResultInterface collect = answer -> {
        answerer = Thread.currentThread();
        answers.add(answer);
    };
    /**
     * Number of answers expected so far; a call that never answers must not be followed by
     * answered(), or the wait would not be met.
     */
    private int calls;

    /** Waits for the answer to the call just made; like the app, the tests make one call at a time. */
    private void answered() throws Exception {
        final int n = ++calls;
        waitFor(() -> answers.size() == n);
    }

    private JSONObject answer(int i) throws Exception {
        return new JSONObject(answers.get(i));
    }

    @Test
    public void stampsAddUpPerCustomer() throws Exception {
        // Stamps add up per store and phone: 2 then 3 gives 5 for 010-1111, while another phone
        // starts at 1. doStamp2 also returns its state code.
        ServerUtil.doStamp(collect, "S1", "K1", "2", "010-1111");
        answered();
        ServerUtil.doStamp2(collect, "S1", "K1", "3", "01", "010-1111");
        answered();
        ServerUtil.doStamp(collect, "S1", "K2", "1", "010-2222");
        answered();
        assertEquals("2", answer(0).getString("stamp_total"));
        assertEquals("5", answer(1).getString("stamp_total"));
        assertEquals("01", answer(1).getString("state_ccd"));
        assertEquals("1", answer(2).getString("stamp_total"));
    }

    @Test
    public void aCouponIsUsedOnce() throws Exception {
        // The first use of C-9 answers OK, a second use answers USED, and a new coupon echoes its
        // amount in use_amt.
        ServerUtil.useCoupon(collect, "S1", "C-9", "5000", "010-1111", "Y");
        answered();
        ServerUtil.useCoupon2(collect, "S1", "C-9", "5000", "T", "010-1111", "Y");
        answered();
        ServerUtil.useCoupon2(collect, "S1", "C-10", "700", "T", "010-1111", "N");
        answered();
        assertEquals("OK", answer(0).getString("result"));
        assertEquals("USED", answer(1).getString("result"));
        assertEquals("700", answer(2).getString("use_amt"));
    }

    @Test
    public void tokensAndLocationConsentsAreRecorded() throws Exception {
        // The server stores the device type under the token, both for token registration and for
        // location consent.
        ServerUtil.registerToken(collect, "tok-1", "android");
        answered();
        ServerUtil.getLocationPermission(collect, "tok-1", "android");
        answered();
        assertEquals("tok-1", answer(0).getString("device_token"));
        assertEquals("android", server.tokens.get("tok-1"));
        assertEquals("android", server.locationConsents.get("tok-1"));
    }

    @Test
    public void ordersAndAddressesAreRecorded() throws Exception {
        // The order amount is stored as order_stamp_price, and the address answer echoes the
        // address and the count.
        ServerUtil.registerOrderHistory(collect, "P1", "U1", "O-7", "1700000000", "12000");
        answered();
        ServerUtil.registerOrderAddrHistory(collect, "U1", "H1", "D", "서울시 중구", "홍길동", "010-3333", "1", "문 앞", "N");
        answered();
        assertEquals("12000", server.orders.get(0).get("order_stamp_price"));
        assertEquals("서울시 중구", answer(1).getString("address"));
        assertEquals("1", answer(1).getString("count"));
    }

    @Test
    public void appInfoComesFromTheSettingsOffTheCallersThreadAndTheLicenceIsRefused() throws Exception {
        ServerUtil.getAppInfo(collect, "1.0.0", "android");
        answered();
        // The callback must run on a thread other than the caller's. getLicenseKey is not waited
        // for; the answer count staying at 1 is how its refusal shows.
        assertNotSame(Thread.currentThread(), answerer);
        ServerUtil.getLicenseKey(collect);
        assertEquals(1, answers.size());
        assertEquals("1.0.8", answer(0).getString("latest_version"));
    }

    @Test
    public void aTamperedSignatureIsRefused() throws Exception {
        // getSig signs the stamp fields. The untouched form gets 200, a changed stamp_cnt gets
        // 403, and the tally of 1 shows only the first post was counted.
        HashMap<String, Object> signed = ServerUtil.getNdk().getSig("S1", "K1", "1", "010-1111");
        assertEquals(200, post(signed));
        signed.put("stamp_cnt", "100");
        assertEquals(403, post(signed));
        assertEquals(Integer.valueOf(1), server.stamps.get("S1/010-1111"));
    }

    /**
     * Form-encodes each field as UTF-8 and joins the fields with &. setDoOutput makes the
     * connection send a POST body, and only the status code is returned.
     */
    private int post(Map<String, Object> form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, Object> field : form.entrySet()) {
            body.append(body.length() > 0 ? "&" : "").append(field.getKey()).append('=')
                    .append(URLEncoder.encode(String.valueOf(field.getValue()), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(ServerUtil.getNdk().getURL()).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        return connection.getResponseCode();
    }

    @Test
    public void aDownServerOrNoNetworkAnswersError() throws Exception {
        // With the server stopped, a call still answers, with the literal text error; clearing the
        // active network then makes isOnline false.
        assertTrue(ServerUtil.isOnline(app));
        server.stop();
        ServerUtil.doStamp(collect, "S1", "K1", "2", "010-1111");
        answered();
        assertEquals("error", answers.get(0));
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(ServerUtil.isOnline(app));
    }
}
