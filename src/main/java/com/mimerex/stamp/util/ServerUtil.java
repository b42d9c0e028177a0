/*
 * Posts signed form requests to a server and hands each reply to a ResultInterface. Each posting
 * method first clears the static request map. It then replaces that map with the parameters the
 * shared WaldNDK returns for the operation. Finally it starts a thread that turns the map into
 * UTF-8 form fields, posts them to a URL also taken from the WaldNDK, and passes the body, or
 * "error" on an exception, to the callback on that thread. Workers read request and write result,
 * both static, only when they run, so overlapping calls share them.
 */
package com.mimerex.stamp.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mimerex.stamp.WaldNDK;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class ServerUtil {
    public static final int RETRIEVE_SHOP = 0;
    /**
     * Holds the parameter map of the most recent call. Workers read it through getRequestMap()
     * when they run, not as a copy taken at call time, and setRequest can swap it from outside.
     */
    private static HashMap<String, Object> request = new HashMap<>();
    /**
     * One WaldNDK for the whole process, created when the class loads; it builds each operation's
     * parameter map and supplies its endpoint URL.
     */
    private static WaldNDK ndk = new WaldNDK();

    /**
     * Receives the raw response text. For the posting methods the call arrives on the worker
     * thread, so an implementer that touches Android views must hand off to the main thread.
     */
    public interface ResultInterface {
        void callbackResult(String resultData);
    }
    public static WaldNDK getNdk() { return ndk; }
    /**
     * Returns a raw HashMap, which is why each worker casts keySet() to Set<String> before
     * iterating.
     */
    public static HashMap getRequestMap() { return request; }

    // Each request is signed by the native layer on the calling thread and posted as a form on a new thread.
    //SERVER 통신
    public static String result = "";
    /**
     * Signs store_id, cp_user_key, stamp_cnt and customer_tel with getSig and posts them to
     * getURL(). It returns at once; the reply comes later through the callback.
     */
    public static void doStamp(final ResultInterface callback, String store_id, String cp_user_key, String stamp_cnt,
                       String customer_tel){
        request.clear();
        // If getSig returned null, request would be null. The worker's key loop, which sits
        // outside the try, would then throw before any callback, and the next call's clear() would
        // throw in the caller.
        request = ndk.getSig(store_id,cp_user_key,stamp_cnt,customer_tel);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(getNdk().getURL());
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                // HashMap iteration order is unspecified, so field order in the body can differ
                // between runs. String.valueOf turns a null value into the text "null", so a null
                // customer_tel is sent as the four letters null.
                for (String key: (Set<String>) getRequestMap().keySet()) {
                    nameValuePairs.add(new BasicNameValuePair(key, String.valueOf(getRequestMap().get(key))));
                }

                try {
                    // UrlEncodedFormEntity percent-encodes names and values as UTF-8, so a value
                    // "a b&c" goes out as a+b%26c.
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                    HttpResponse response = httpclient.execute(httppost);
                    HttpEntity resEntity = response.getEntity();

                    // A non-2xx status still reaches this line with its body, because execute
                    // throws only on transport or protocol errors, not on an HTTP error status.
                    result = EntityUtils.toString(resEntity);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception from encoding, sending or reading becomes the literal "error",
                    // which a caller cannot tell apart from a server body with the same text.
                    result = "error";
                }
                // Runs after either branch, so a post that fails inside the try still produces
                // exactly one callback.
                callback.callbackResult(result);
            }
        });
        // start() runs the body, and so the callback, on its own thread: a call from Android's main
        // thread neither blocks it nor fails.
        thread.start();
    }

    //SERVER 통신
    public static void doStamp2(final ResultInterface callback, String store_id, String cp_user_key, String stamp_cnt,String state_ccd,
                               String customer_tel){
        // Same flow as doStamp, except that state_ccd joins the parameters signed by getSig2 and
        // the form goes to getURL2().
        request.clear();
        request = ndk.getSig2(store_id,cp_user_key,stamp_cnt,state_ccd,customer_tel);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(getNdk().getURL2());
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                for (String key: (Set<String>) getRequestMap().keySet()) {
                    nameValuePairs.add(new BasicNameValuePair(key, String.valueOf(getRequestMap().get(key))));
                }

                try {
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                    HttpResponse response = httpclient.execute(httppost);
                    HttpEntity resEntity = response.getEntity();

                    result = EntityUtils.toString(resEntity);
                } catch (Exception e) {
                    e.printStackTrace();
                    result = "error";
                }
                callback.callbackResult(result);
            }
        });
        thread.start();
    }

    //SERVER 통신
    public static void getAppInfo(final ResultInterface callback, String app_ver, String app_type){
        // Signs app_ver and app_type with getSigForAppInfo and posts them to getInitCodeUrl(); the
        // reply arrives on the worker thread like the other posts.
        request.clear();
        request = ndk.getSigForAppInfo(app_ver,app_type);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(getNdk().getInitCodeUrl());
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                for (String key: (Set<String>) getRequestMap().keySet()) {
                    nameValuePairs.add(new BasicNameValuePair(key, String.valueOf(getRequestMap().get(key))));
                }

                try {
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                    HttpResponse response = httpclient.execute(httppost);
                    HttpEntity resEntity = response.getEntity();

                    result = EntityUtils.toString(resEntity);
                } catch (Exception e) {
                    e.printStackTrace();
                    result = "error";
                }
                callback.callbackResult(result);
            }
        });
        thread.start();
    }

    /**
     * Reads getLicenseURL() through a URLConnection instead of a signed form post, and touches
     * neither request nor result.
     */
    public static void getLicenseKey(final ResultInterface callback){

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // getLicenseURL() must give an absolute URL with a scheme. Otherwise new URL
                    // throws MalformedURLException, an IOException caught below, and no callback
                    // follows.
                    String strURL = getNdk().getLicenseURL();
                    URL url = new URL(strURL);

                    String licenseKey = "";
                    String line = "";
                    URLConnection conn = url.openConnection();
                    // With no charset given, InputStreamReader decodes with the platform default,
                    // which is UTF-8 on Android.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    while ((line = reader.readLine()) != null) {
                        // readLine strips line endings, so a body with lines AB and CD reaches the
                        // callback as ABCD, with no separator.
                        licenseKey = licenseKey + line;
                    }
                    reader.close();

                    callback.callbackResult(licenseKey);
                } catch (IOException e) {
                    // Only IOException is caught here, and after one the callback is never called,
                    // unlike the "error" reply of the posting methods. Unchecked exceptions go
                    // straight to the caller, because the body runs on the caller's thread.
                    e.printStackTrace();
                }

            }
        });
        // This one runs synchronously on the calling thread.
        thread.run();
    }
    /**
     * Signs device_token and client_os with getSigForLocationPermission and posts them to
     * getLocationPermissionUrl(). It takes the same inputs as registerToken but uses a different
     * signer and endpoint.
     */
    public static void getLocationPermission(final ResultInterface callback, String device_token, String client_os){
        request.clear();
        request = ndk.getSigForLocationPermission(device_token,client_os);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(getNdk().getLocationPermissionUrl());
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                for (String key: (Set<String>) getRequestMap().keySet()) {
                    nameValuePairs.add(new BasicNameValuePair(key, String.valueOf(getRequestMap().get(key))));
                }

                try {
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                    HttpResponse response = httpclient.execute(httppost);
                    HttpEntity resEntity = response.getEntity();

                    result = EntityUtils.toString(resEntity);
                } catch (Exception e) {
                    e.printStackTrace();
                    result = "error";
                }
                callback.callbackResult(result);
            }
        });
        thread.start();
    }

    /**
     * Returns the live shared map, the same object the workers read. Changes a caller makes to it
     * before a worker copies its fields are therefore sent.
     */
    public static HashMap<String, Object> getRequest() {
        return request;
    }

    /**
     * Returns false when no network is active, since getActiveNetworkInfo returns null then. It
     * returns true for a network that is connected or still connecting, so true does not promise
     * that a post will succeed.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Passes nine String fields to getSigForOrderHistoryAddr in the order given and posts the
     * result to getOrderHistoryAddrUrl(). Because every parameter is a String, swapped arguments
     * still compile and are sent under the wrong names.
     */
    public static void registerOrderAddrHistory(final ResultInterface callback, String customer_token, String history_id, String shipping_type_ccd, String address, String recipient_name, String recipient_tel, String location_type_ccd, String remark, String remain_ccd) {
        request.clear();
        request = ndk.getSigForOrderHistoryAddr(customer_token, history_id, shipping_type_ccd, address, recipient_name, recipient_tel, location_type_ccd, remark, remain_ccd);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(getNdk().getOrderHistoryAddrUrl());
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                for (String key: (Set<String>) getRequestMap().keySet()) {
                    nameValuePairs.add(new BasicNameValuePair(key, String.valueOf(getRequestMap().get(key))));
                }

                try {
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                    HttpResponse response = httpclient.execute(httppost);
                    HttpEntity resEntity = response.getEntity();

                    result = EntityUtils.toString(resEntity);
                } catch (Exception e) {
                    e.printStackTrace();
                    result = "error";
                }
                callback.callbackResult(result);
            }
        });
        thread.start();
    }

    /**
     * Posts customer_token, store_id, os_type_ccd and the two price strings, signed by
     * getSigForOrderHistory as given, to getOrderHistoryUrl().
     */
    public static void registerOrderHistory(final ResultInterface callback, String customer_token, String store_id, String os_type_ccd, String order_cash_price, String order_stamp_price) {
        request.clear();
        request = ndk.getSigForOrderHistory(customer_token, store_id, os_type_ccd, order_cash_price, order_stamp_price);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(getNdk().getOrderHistoryUrl());
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                for (String key: (Set<String>) getRequestMap().keySet()) {
                    nameValuePairs.add(new BasicNameValuePair(key, String.valueOf(getRequestMap().get(key))));
                }

                try {
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                    HttpResponse response = httpclient.execute(httppost);
                    HttpEntity resEntity = response.getEntity();

                    result = EntityUtils.toString(resEntity);
                } catch (Exception e) {
                    e.printStackTrace();
                    result = "error";
                }
                callback.callbackResult(result);
            }
        });
        thread.start();
    }

    /**
     * Signs device_token and client_os with getSigForRegisterToken and posts them to
     * getRegisterUrl(). The callback gets the raw reply and must parse it itself.
     */
    public static void registerToken(final ResultInterface callback, String device_token, String client_os) {
        request.clear();
        request = ndk.getSigForRegisterToken(device_token, client_os);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(getNdk().getRegisterUrl());
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                for (String key: (Set<String>) getRequestMap().keySet()) {
                    nameValuePairs.add(new BasicNameValuePair(key, String.valueOf(getRequestMap().get(key))));
                }

                try {
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                    HttpResponse response = httpclient.execute(httppost);
                    HttpEntity resEntity = response.getEntity();

                    result = EntityUtils.toString(resEntity);
                } catch (Exception e) {
                    e.printStackTrace();
                    result = "error";
                }
                callback.callbackResult(result);
            }
        });
        thread.start();
    }

    /**
     * Replaces the shared map outright. A worker that has not yet run its key loop sends this map
     * instead of its own call's, and a null here makes the next posting call's clear() throw.
     */
    public static void setRequest(HashMap<String, Object> hashMap) {
        request = hashMap;
    }

    /**
     * Posts store_id, cp_coupon_code, use_amt, customer_tel and coup_valid_yn, signed by
     * getSigForUse, to getUseURL(). None of these values is checked here.
     */
    public static void useCoupon(final ResultInterface callback, String store_id, String cp_coupon_code, String use_amt, String customer_tel, String coup_valid_yn) {
        request.clear();
        request = ndk.getSigForUse(store_id, cp_coupon_code, use_amt, customer_tel, coup_valid_yn);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(getNdk().getUseURL());
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                for (String key: (Set<String>) getRequestMap().keySet()) {
                    nameValuePairs.add(new BasicNameValuePair(key, String.valueOf(getRequestMap().get(key))));
                }

                try {
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                    HttpResponse response = httpclient.execute(httppost);
                    HttpEntity resEntity = response.getEntity();

                    result = EntityUtils.toString(resEntity);
                } catch (Exception e) {
                    e.printStackTrace();
                    result = "error";
                }
                callback.callbackResult(result);
            }
        });
        thread.start();
    }

    //SERVER 통신
    public static void useCoupon2(final ResultInterface callback, String store_id, String cp_coupon_code, String use_amt,String use_type, String customer_tel,String coup_valid_yn){
        // Same as useCoupon, with use_type added, signed by getSigForUse2 and sent to
        // getUseURL2().
        request.clear();
        request = ndk.getSigForUse2(store_id,cp_coupon_code,use_amt,use_type,customer_tel,coup_valid_yn);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(getNdk().getUseURL2());
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                for (String key: (Set<String>) getRequestMap().keySet()) {
                    nameValuePairs.add(new BasicNameValuePair(key, String.valueOf(getRequestMap().get(key))));
                }

                try {
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                    HttpResponse response = httpclient.execute(httppost);
                    HttpEntity resEntity = response.getEntity();

                    result = EntityUtils.toString(resEntity);
                } catch (Exception e) {
                    e.printStackTrace();
                    result = "error";
                }
                // Every call whose worker gets past the key loop ends here exactly once, with
                // either the body or "error".
                callback.callbackResult(result);
            }
        });
        thread.start();
    }
}
