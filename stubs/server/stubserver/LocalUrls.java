/*
 * The setting that points the app at the stand-in server: sets every mutable static of
 * app.config.UrlConfig (the derived ones too, which are computed once at class load) to the
 * server's 127.0.0.1 addresses. Used by the start launcher and the tests.
 */
package stubserver;

import app.config.UrlConfig;

public final class LocalUrls {

    private LocalUrls() {
    }

    public static AlertsServer pointAt(AlertsServer server) {
        String api = server.apiUrl();
        UrlConfig.systemsUrl = api + "/{lang}/systems/?mobile=ANDROID";
        UrlConfig.faqUrl = api + "/{lang}/systems/?mobile=ANDROID#faq";
        UrlConfig.systemsPageUrl = api + "/systems";
        UrlConfig.apiBaseUrl = api;
        UrlConfig.socketUrl = api + "/android/socket";
        UrlConfig.websocketUrl = server.wsUrl();
        UrlConfig.obbUrl = server.voicePackUrl();
        UrlConfig.feedUrl = api + "/android/feed";
        UrlConfig.systemMessagesUrl = api + "/system-messages/id";
        UrlConfig.historicalCountUrl = api + "/historical/count/day?platform=ANDROID";
        UrlConfig.citiesJsonUrl = api + "/static/cities.json";
        UrlConfig.polygonsJsonUrl = api + "/static/polygons.json";
        UrlConfig.registerUrl = api + "/android/register";
        UrlConfig.updateUrl = api + "/android/update";
        UrlConfig.reportActivityUrl = api + "/android/report-activity";
        UrlConfig.contactUrl = api + "/contact";
        return server;
    }

    /** Starts a new stand-in server on ephemeral ports and points the app at it. */
    public static AlertsServer startServer() throws Exception {
        return pointAt(new AlertsServer().start());
    }
}
