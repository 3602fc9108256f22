/*
 * Data holder with only public fields and no logic: feature switches, display and report defaults,
 * alarm and popup settings, and company branding, plus a Unitextradataurls object.
 */
package com.calvirix.parentapp.model;

/**
 * All the config related to user of the app
 */

public class Params {


    /**
     * Unset fields keep Java defaults: booleans are false and ints are zero, while strings, arrays
     * and unitExtraDataUrls are null, so readers must check for null.
     */
    public boolean isSuperGroup;
    public boolean isAgSupport;
     public String[] groupsFilter;
     public Unitextradataurls unitExtraDataUrls;
    public boolean enableFleet;
    public boolean enableDispatcher;
    public boolean enableReports;
    public boolean enableFleetIO;
    public boolean enableHos;
    public int defaultView;
    public String distanceUnit;
    public boolean modifySettingsEnabled;
    public int updateInterval;
    public boolean enableVehicle;
    public String clientUid;
    public boolean enableMap;
    public int defaultReport;
    public boolean enableMobileApp;
    public boolean enableAsset;
    public String alarmSound;
    public boolean enableAlarmSound;
    public boolean enableRFTags;
    public boolean showPopupMessaging;
    public int popupMsgTTL;
    public int StopRepotMinTime;
    public String companyLogo;
    public String companyName;
    public String defaultReportName;
    public String alarmsLastUpd;
    public boolean enableClusterer;
    public String alarmPopupPosition;
    public String[] outputNames;
    public int mainView;
    public boolean enableMessages;
    public boolean enableRFTagsTemperature;
    public boolean EnableTemperature;
}
