/*
 * Builds an API URL string from a base URL, controller, API key, action and optional query
 * parameters. The setters and add return the builder so calls can be chained. toString checks that
 * every required part is present, then formats the URL.
 */
package messagingmodule.wlius.com.Utils;

import java.util.HashMap;
import java.util.Map;

public class APIQueryBuilder {

    /**
     * A HashMap, so query parameters come out in hash order rather than insertion order, and
     * adding an existing key replaces its value.
     */
    HashMap<String, String> map = new HashMap<String, String>();

    String url;
    String controller;
    String apiKey;
    String action;

    public APIQueryBuilder(String url, String controller, String apiKey, String action) {

        setUrl(url);
        setController(controller);
        setApiKey(apiKey);
        setAction(action);
    }

    public APIQueryBuilder setApiKey(String apiKey) {
        this.apiKey = apiKey;
        return this;
    }

    public APIQueryBuilder setUrl(String url) {

        this.url = url;
        return this;
    }

    public APIQueryBuilder setController(String controller) {

        this.controller = controller;
        return this;
    }

    public APIQueryBuilder setAction(String action) {

        this.action = action;
        return this;
    }


    public APIQueryBuilder add(String key, String value) {
        map.put(key, value);
        return this;
    }

    String getQuery() {
        StringBuilder stringBuilder = new StringBuilder();

        boolean isFirst = true;
        for (Map.Entry mapElement : map.entrySet()) {
            Object key = mapElement.getKey();
            Object value = mapElement.getValue();

            // Joins entries with & and puts none before the first. For example, a=1 and b=2 give
            // "a=1&b=2", possibly in the other order.
            stringBuilder.append(String.format("%s%s=%s", isFirst ? "" : "&", key, value));
            isFirst = false;
        }

        return stringBuilder.toString();
    }


    @Override
    public String toString() {

        // Each required part is checked in turn and the first one missing throws, so toString can
        // throw a RuntimeException.
        if (Utils.isNullOrEmpty(url)) {
            throw new RuntimeException("No Url");
        }

        if (Utils.isNullOrEmpty(controller)) {
            throw new RuntimeException("No Controller");
        }

        if (Utils.isNullOrEmpty(apiKey)) {
            throw new RuntimeException("No ApiKey");
        }

        if (Utils.isNullOrEmpty(action)) {
            throw new RuntimeException("No Action");
        }

        String query = getQuery();

        return String.format("%s/FleetWebClient/API/%s/%s/%s%s", formatUrlScheme(url), controller, apiKey, action, Utils.isNullOrEmpty(query) ? "" : "?" + query);
    }

    static String formatUrlScheme(String _url) {
        if (_url.startsWith("http")) {

            return _url;
        }

        return "https://" + _url;
    }
}
