/*
 * Lazily opens one private SharedPreferences file named "Students" and caches it in a static
 * field, so every later read or write reuses that instance; a missing key reads back as an empty
 * string.
 */
package com.calvirix.parentapp.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.calvirix.parentapp.ParentLinkApplication;

public class StudentsFileManager {

    static SharedPreferences prefManager;
    static Context context;

    public static SharedPreferences getPrefManager(Context appContext) {

        if (prefManager == null) {
            context = appContext;
            prefManager = context.getSharedPreferences("Students", Context.MODE_PRIVATE);
        }

        return prefManager;

    }

    public static String getPref(String key) {
        return getPrefManager(ParentLinkApplication.getApp()).getString(key, "");
    }

    public static void setPref(String key, String value) {
        getPrefManager(ParentLinkApplication.getApp()).edit().putString(key, value).commit();
    }
}
