/*
 * Mutable public static settings shared app-wide: two base URLs, a store code, a version and two
 * result codes.
 */
package app.config;

public class AppConfig {
    public static String baseUrl = "http://api.service.example";
    public static String secureBaseUrl = "https://api.service.example";
    public static String storeCode = "P0020000";
    public static String appVersion = "1.0.0";

    public static int successCode = 303;
    public static int failureCode = 301;
}
