/*
 * Central table of the web page, REST, socket and static-file addresses the app uses, kept as
 * non-final static strings. Endpoints that start with apiBaseUrl are joined once, when the class
 * is initialized. The page URLs carry a {lang} placeholder, which the click listeners that open
 * them replace before use.
 */
package app.config;

public class UrlConfig {

    // Web URLs
    public static String systemsUrl = "https://www.siren-alerts.example" + "/{lang}/systems/?mobile=ANDROID";
    public static String faqUrl = "https://www.siren-alerts.example" + "/{lang}/systems/?mobile=ANDROID#faq";
    public static String systemsPageUrl = "https://www.siren-alerts.example/systems";

    // API and static data endpoints
    public static String apiBaseUrl = "https://api.siren-alerts.example";
    /**
     * Computed from apiBaseUrl when the class is initialized, so assigning apiBaseUrl later does
     * not change this or any other derived endpoint.
     */
    public static String socketUrl = apiBaseUrl + "/android/socket";
    public static String websocketUrl = "wss://ws.siren-alerts.example/socket?platform=ANDROID";
    public static String obbUrl = "https://www.siren-alerts.example/static/reading/cities-only-sep2024.obb";
    public static String feedUrl = apiBaseUrl + "/android/feed";
    public static String systemMessagesUrl = apiBaseUrl + "/system-messages/id";
    public static String historicalCountUrl = apiBaseUrl + "/historical/count/day?platform=ANDROID";
    public static String citiesJsonUrl = "https://www.siren-alerts.example/static/cities.json";
    public static String polygonsJsonUrl = "https://www.siren-alerts.example/static/polygons.json";

    // Update and contact
    public static String registerUrl = apiBaseUrl + "/android/register";
    public static String updateUrl = apiBaseUrl + "/android/update";
    public static String reportActivityUrl = apiBaseUrl + "/android/report-activity";
    public static String contactUrl = apiBaseUrl + "/contact";
}
