/*
 * Application object that publishes itself through a static reference set in onCreate, sets up
 * preferences and the HTTP client, and holds the student route selected for the map screen. Access
 * to that selection is synchronized, so a write on one thread is seen by reads on another.
 */
package com.calvirix.parentapp;

import com.calvirix.parentapp.model.studentroutes.StudentRouteInfo;
import com.calvirix.parentapp.utils.HttpClient;
import com.calvirix.parentapp.utils.PreferenceUtil;

import messagingmodule.wlius.com.WliMessagingApplication;

public class ParentLinkApplication extends WliMessagingApplication {
    /**
     * Null until onCreate has run.
     */
    static ParentLinkApplication _app;
    private StudentRouteInfo selectedStudentRouteInfo;
    public synchronized StudentRouteInfo getSelectedStudentRouteInfo() {
        return this.selectedStudentRouteInfo;
    }
    public synchronized void setSelectedStudentRouteInfo(StudentRouteInfo studentRouteInfo) {
        this.selectedStudentRouteInfo = studentRouteInfo;
    }

    public static ParentLinkApplication getApp() {
        return _app;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        _app = this;
        PreferenceUtil.checkInit(this);
        HttpClient.init(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

}
