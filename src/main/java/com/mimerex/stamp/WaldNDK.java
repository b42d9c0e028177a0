/*
 * Builds the page and API addresses the app loads and the signed parameter maps it posts. Each
 * address is computed from getTitleUrl at call time, so changing titleUrl or AppConfig.baseUrl
 * affects every later call; pages sit under /webui_v2/ and APIs are /api/<name>.php. Each getSig
 * method only fixes its field names and hands them with the values to sign, which fills the map
 * and adds sig.
 */
package com.mimerex.stamp;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import app.config.AppConfig;

import co.kr.tordeno.unospay.MainActivity;

/**
 * 웹 페이지 주소, 서버 API 주소와 요청 서명을 만든다.
 * 모든 주소는 부를 때의 타이틀 주소(setTitleUrl, 없으면 AppConfig.baseUrl) 아래에 있다.
 * 서명(sig)은 이름순으로 늘어놓은 "이름=값" 들을 &로 이은 글의 SHA-256 hex 이다.
 */
public class WaldNDK {

    /**
     * Null until setTitleUrl is called; setting it back to null returns to AppConfig.baseUrl.
     */
    public String titleUrl = null;

    public void setTitleUrl(String url) {
        titleUrl = url;
    }

    public String getTitleUrl() {
        // Read on every call rather than cached, so a later change to AppConfig.baseUrl, as the
        // tests make, takes effect at once.
        return titleUrl != null ? titleUrl : AppConfig.baseUrl;
    }

    public String getUrlFromUrl(String prefix, String storeCode, String uid) {
        // prefix must carry its own query start such as "main.php?pid=", since uid is appended
        // with &. Example: base B, prefix "order_list.php?pid=", store P1, uid U1 give
        // B/webui_v2/order_list.php?pid=P1&uid=U1. Values are joined as given, without URL
        // encoding.
        return getTitleUrl() + "/webui_v2/" + prefix + storeCode + "&uid=" + uid;
    }

    public String getMainURL(String storeCode, String uid, String appVersion) {
        // app_ver comes after uid, so the query is pid, uid, app_ver in that order, which the
        // tests compare as whole strings.
        return getUrlFromUrl("main.php?pid=", storeCode, uid) + "&app_ver=" + appVersion;
    }

    public String getUserInitUrl(String storeCode) {
        return getTitleUrl() + "/webui_v2/user_init.php?pid=" + storeCode;
    }

    public String getUserAgreeUrl(String storeCode) {
        return getTitleUrl() + "/webui_v2/user_agree.php?pid=" + storeCode;
    }

    public String getOrderListUrl(String storeCode, String uid) {
        return getUrlFromUrl("order_list.php?pid=", storeCode, uid);
    }

    public String getApiUrl(String name) {
        // Example: name "stamp" gives B/api/stamp.php, where B is getTitleUrl().
        return getTitleUrl() + "/api/" + name + ".php";
    }

    public String getURL() {
        return getApiUrl("stamp");
    }

    public String getURL2() {
        return getApiUrl("stamp2");
    }

    public String getInitCodeUrl() {
        return getApiUrl("app_info");
    }

    public String getLicenseURL() {
        return getApiUrl("license");
    }

    public String getLocationPermissionUrl() {
        return getApiUrl("location_permission");
    }

    public String getOrderHistoryAddrUrl() {
        return getApiUrl("order_history_addr");
    }

    public String getOrderHistoryUrl() {
        return getApiUrl("order_history");
    }

    public String getRegisterUrl() {
        return getApiUrl("register_token");
    }

    public String getUseURL() {
        return getApiUrl("coupon_use");
    }

    public String getUseURL2() {
        return getApiUrl("coupon_use2");
    }

    /**
     * names and values are paired by index, so values needs at least names.length entries; extra
     * values are ignored and fewer throw ArrayIndexOutOfBoundsException. A repeated name keeps its
     * last value, and the returned map holds the plain fields alongside sig.
     */
    public HashMap<String, Object> sign(String[] names, String... values) {
        HashMap<String, Object> request = new HashMap<>();
        for (int i = 0; i < names.length; i++) {
            request.put(names[i], values[i]);
        }
        StringBuilder text = new StringBuilder();
        // The TreeMap copy sorts keys in natural String order, so the signed text depends neither
        // on HashMap iteration nor on the order callers list names. Example: names {app_ver,
        // app_type} with values {1.0, A} sign app_type=A&app_ver=1.0; a null value is written as
        // the text null.
        for (Map.Entry<String, Object> entry : new TreeMap<>(request).entrySet()) {
            text.append(text.length() > 0 ? "&" : "").append(entry.getKey()).append('=').append(entry.getValue());
        }
        // sig is added only after the text is built, so it is never part of its own input.
        request.put("sig", MainActivity.sha256Hex(text.toString()));
        return request;
    }

    public HashMap<String, Object> getSig(String store_id, String cp_user_key, String stamp_cnt, String customer_tel) {
        return sign(new String[]{"store_id", "cp_user_key", "stamp_cnt", "customer_tel"},
                store_id, cp_user_key, stamp_cnt, customer_tel);
    }

    public HashMap<String, Object> getSig2(String store_id, String cp_user_key, String stamp_cnt, String state_ccd, String customer_tel) {
        return sign(new String[]{"store_id", "cp_user_key", "stamp_cnt", "state_ccd", "customer_tel"},
                store_id, cp_user_key, stamp_cnt, state_ccd, customer_tel);
    }

    public HashMap<String, Object> getSigForAppInfo(String app_ver, String app_type) {
        return sign(new String[]{"app_ver", "app_type"}, app_ver, app_type);
    }

    public HashMap<String, Object> getSigForLocationPermission(String device_token, String client_os) {
        // Signs the same two fields as getSigForRegisterToken, so equal inputs give equal maps;
        // only the address they are sent to differs.
        return sign(new String[]{"device_token", "client_os"}, device_token, client_os);
    }

    public HashMap<String, Object> getSigForOrderHistoryAddr(String customer_token, String history_id, String shipping_type_ccd, String address, String recipient_name, String recipient_tel, String location_type_ccd, String remark, String remain_ccd) {
        // sig covers all nine fields exactly as given, free-text address and remark included.
        return sign(new String[]{"customer_token", "history_id", "shipping_type_ccd", "address", "recipient_name",
                        "recipient_tel", "location_type_ccd", "remark", "remain_ccd"},
                customer_token, history_id, shipping_type_ccd, address, recipient_name, recipient_tel, location_type_ccd, remark, remain_ccd);
    }

    public HashMap<String, Object> getSigForOrderHistory(String customer_token, String store_id, String os_type_ccd, String order_cash_price, String order_stamp_price) {
        return sign(new String[]{"customer_token", "store_id", "os_type_ccd", "order_cash_price", "order_stamp_price"},
                customer_token, store_id, os_type_ccd, order_cash_price, order_stamp_price);
    }

    public HashMap<String, Object> getSigForRegisterToken(String device_token, String client_os) {
        return sign(new String[]{"device_token", "client_os"}, device_token, client_os);
    }

    public HashMap<String, Object> getSigForUse(String store_id, String cp_coupon_code, String use_amt, String customer_tel, String coup_valid_yn) {
        return sign(new String[]{"store_id", "cp_coupon_code", "use_amt", "customer_tel", "coup_valid_yn"},
                store_id, cp_coupon_code, use_amt, customer_tel, coup_valid_yn);
    }

    public HashMap<String, Object> getSigForUse2(String store_id, String cp_coupon_code, String use_amt, String use_type, String customer_tel, String coup_valid_yn) {
        return sign(new String[]{"store_id", "cp_coupon_code", "use_amt", "use_type", "customer_tel", "coup_valid_yn"},
                store_id, cp_coupon_code, use_amt, use_type, customer_tel, coup_valid_yn);
    }
}
