package com.calvirix.parentapp.utils;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Gson helpers shared by the app and the messaging module. A null or empty text parses to null.
 */
public class JsonUtils {
    static final Gson gson = new Gson();

    public static <T> T fromJson(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }

    public static <T> T fromJson(String json, Type typeOfT) {
        return gson.fromJson(json, typeOfT);
    }

    public static String toJson(Object object) {
        return gson.toJson(object);
    }
}
