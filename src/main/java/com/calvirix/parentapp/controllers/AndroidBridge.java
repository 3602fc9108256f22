/*
 * Lets scripts in a WebView page drive the native screen: each of its two annotated methods passes
 * its argument unchanged to the MainActivity given at construction, which then shows the new-alert
 * icon or the unread message count.
 */
package com.calvirix.parentapp.controllers;

import android.webkit.JavascriptInterface;

import com.calvirix.parentapp.MainActivity;

public class AndroidBridge {
    private MainActivity activity;

    public AndroidBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void showNewAlerts(boolean hasNew) throws NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
        activity.showNewAlertIcon(hasNew);
    }

    @JavascriptInterface
    public void unreadMessagesCount(int count) throws NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
        activity.showUnreadMessagesCount(count);
    }
}
