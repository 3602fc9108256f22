/*
 * Keeps the saved routes in one static map keyed by DirectLinkID, stored as JSON under the
 * "routes" preference through StudentsFileManager. The map is read once, on first use, and each
 * setRoute or delete writes the whole map back.
 */
package com.calvirix.parentapp.model;

import com.google.gson.reflect.TypeToken;
import com.calvirix.parentapp.utils.JsonUtils;
import com.calvirix.parentapp.utils.StudentsFileManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Routes {
    static Map<String, Route> routes;

    /**
     * An absent or unparseable preference gives an empty map, and parse exceptions are swallowed.
     */
    private static synchronized Map<String, Route> getRoutes() {
        if (routes == null) {
            TypeToken<Map<String, Route>> token = new TypeToken<Map<String, Route>>() {
            };
            Type routesType = token.getType();

            String fromPreferences = StudentsFileManager.getPref("routes");
            try {
                routes = JsonUtils.fromJson(fromPreferences, routesType);

            } catch (Exception ignore) {
            }
            if (routes == null) {
                routes = new HashMap<>();
            }
        }
        return routes;
    }
    public synchronized static int count() {
        return getRoutes().size();
    }
    private synchronized static void save() {
        StudentsFileManager.setPref("routes", JsonUtils.toJson(getRoutes()));
    }

    /**
     * The list is a new copy of the values, but the Route objects in it are the stored ones.
     */
    public static List<Route> getAllRoutes(){
        return new ArrayList<>(getRoutes().values());
    }

    /**
     * Returns the map's live key set, so removing through it changes the map without saving.
     */
    public static Set<String> getAllKeys(){
        return getRoutes().keySet();
    }
    public synchronized static Route getRoute(String key) {
        return getRoutes().get(key);
    }
    public synchronized static void setRoute(Route route) {
        if (route == null){
            return;
        }
        // A route whose DirectLinkID is already present replaces the earlier entry.
        getRoutes().put(route.DirectLinkID, route);
        save();
    }

    public static void delete(String key){
        getRoutes().remove(key);
        save();
    }
}
