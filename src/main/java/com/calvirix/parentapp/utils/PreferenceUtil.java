/*
 * Static wrapper around the app's default SharedPreferences holding server addresses, auth token,
 * selected device, route and student, time zone and UI flags. init or checkInit must run first,
 * since the accessors go through prefManager and getProgramVersion through context. Each setter
 * calls commit, which writes to disk synchronously before returning, so a caller on the main
 * thread waits for the write. Getters supply a per-key default when a key is absent, and these
 * defaults differ: -1 for getLong and getInt, 0 for the last-update and mdt values, and null, ""
 * or a fixed value for strings.
 */
package com.calvirix.parentapp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

public class PreferenceUtil {
    private static boolean investMode;

    public static boolean isInvestMode(){
        return investMode;
    }

    static Context context;
    static SharedPreferences prefManager;

    /**
     * Returns null before init; an editor taken from it must be committed or applied by the
     * caller.
     */
    public static SharedPreferences getPrefManager(){
        return prefManager;
    }

    /**
     * Removes every key, including server addresses and auth token, so all getters return their
     * defaults afterwards.
     */
    public static void clearAll(){
        prefManager.edit().clear().commit();
    }

    /**
     * The boolean becomes "true" or "false", both of which checkSetBooleanValue accepts, so the
     * value is always stored.
     */
    public static void setBool(String key,boolean val) {
        checkSetBooleanValue(key, "" + val);
    }

    public static void setString(String key,String val) {
        prefManager.edit().putString(key, val).commit();
    }

    /**
     * The key joins "lastUpdatedOn_" with devId after replacing each '*' by '_', e.g. devId "12*7"
     * is stored under "lastUpdatedOn_12_7". A null devId throws NullPointerException.
     */
    public static void setReadlastUpdate(long minutes, String devId) {
        prefManager.edit().putLong("lastUpdatedOn_" + devId.replace("*", "_"), minutes).commit();
    }

    /**
     * Returns 0 when nothing was stored for that device.
     */
    public static long getReadlastUpdate(String devId) {
        return prefManager.getLong("lastUpdatedOn_" + devId.replace("*", "_"), 0);
    }


    public static void setLong(String key,long val) {
        prefManager.edit().putLong(key, val).commit();
    }

    /**
     * -1 marks an absent key, so a stored value of -1 cannot be told apart from a missing one.
     */
    public static long getLong(String key) {
        return prefManager.getLong(key, -1);
    }

    public static String getString(String key) {
        return prefManager.getString(key, null);
    }

    public static boolean getBoolean(String key) {
        return prefManager.getBoolean(key, false);
    }

    public static int getInt(String key) {
        return prefManager.getInt(key, -1);
    }

    /**
     * Accepts only "true" or "false" in any letter case; any other text returns without writing
     * and keeps the previous value.
     */
    private static void  checkSetBooleanValue(String field,String value){
        boolean res = false;
        if (value.compareToIgnoreCase("true") == 0)
            res = true;
        else if(value.compareToIgnoreCase("false") == 0)
            res = false;
        else
            return;
        prefManager.edit().putBoolean(field, res).commit();
    }

    /**
     * Initializes only when prefManager is still null; a direct init call replaces both fields
     * regardless.
     */
    public static void checkInit(Context ctx){
        if (prefManager == null)
            init(ctx);
    }

    /**
     * The Context is kept for getProgramVersion.
     */
    public static void init(Context ctx){
        context = ctx;
        prefManager  = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public static String getServerAddress() {
        return prefManager.getString("wli_server_uri", null);
    }

    public static void setServerAddress(String ipAddr){
        prefManager.edit().putString("wli_server_uri", ipAddr).commit();
    }

    /**
     * The fixed default is used only when the key is absent; a stored empty string is returned as
     * is.
     */
    public static String getLicenseServerAddress() {
        String ipAddr = prefManager.getString("license_server_uri", null);
        if (ipAddr == null)
            return "https://auth.vendor.example";
        return ipAddr;
    }

    /**
     * The parent-login and route-lookup service. Falls back to the fixed address only when the
     * key was never set.
     */
    public static String getLoginServerAddress() {
        String address = prefManager.getString("login_server_uri", null);
        if (address == null)
            return "https://login.schoolbus.example";
        return address;
    }

    public static void setLoginServerAddress(String address){
        prefManager.edit().putString("login_server_uri", address).commit();
    }

    public static String getAuthToken(){
        return prefManager.getString("at", null);
    }

    public static void setAuthToken(String at){
        prefManager.edit().putString("at", at).commit();
    }

    /**
     * Formats versionName and versionCode as, e.g., "2.3(41)"; if the package lookup fails the
     * placeholder "1.x(1)" is returned.
     */
    public static String getProgramVersion() {
        String versionCode = "1.x(1)";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = String.format("%s(%s)",pInfo.versionName,pInfo.versionCode);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Unlike getString, a missing key gives "" instead of null.
     */
    public static String getPref(String key){
        return prefManager.getString(key, "");
    }

    public static void setPref(String key, String value){
        prefManager.edit().putString(key, value).commit();
    }

    public static void setTimeZone(float timeZone) {

        prefManager.edit().putFloat("timeZone", timeZone).commit();

    }

    public static float getTimeZone(){
        // Returns -5 when unset, while getTimeZoneCode defaults to "EST"; the two keys are stored
        // independently, so setting one leaves the other unchanged.
        return prefManager.getFloat("timeZone" , -5);
    }

    public static void setDeviceId(String deviceId) {
        prefManager.edit().putString("device_id", deviceId).commit();
    }

    /**
     * No named setter writes this key; setBool or an editor from getPrefManager can set it.
     */
    public static Boolean vehicleNeedToSync() {
        return prefManager.getBoolean("need_register_vehicle", false);
    }

    public static String getDeviceId(){
        return prefManager.getString("device_id", "");
    }

    public static void setDriverId(String driverId) {
        prefManager.edit().putString("driver_id", driverId).commit();
    }

    public static String getDriverId(){
        return prefManager.getString("driver_id", "");
    }

    public static void setGroupId(String groupId) {
        prefManager.edit().putString("group_id", groupId).commit();
    }

    public static String getGroupId(){
        return prefManager.getString("group_id", "");
    }

    public static void setSelectedMdtId(long mdtId) {
        prefManager.edit().putLong("mdt_id", mdtId).commit();
    }

    /**
     * Returns 0 when nothing was selected, unlike getLong, which gives -1.
     */
    public static long getSelectedMdtId(){
        return prefManager.getLong("mdt_id", 0);
    }

    public static void setTimeZoneCode(String tzCode) {
        prefManager.edit().putString("tz_code", tzCode).commit();
    }

    public static String getTimeZoneCode(){
        return prefManager.getString("tz_code", "EST");
    }

    public static void setLocalNotificationTitle(String title) {
        prefManager.edit().putString("notification_title", title).commit();
    }

    public static void setLocalNotificationMessage(String msg) {
        prefManager.edit().putString("notification_message", msg).commit();
    }

    public static String getLocalNotificationTitle(){
        return prefManager.getString("notification_title", "");
    }

    public static String getLocalNotificationMessage(){
        return prefManager.getString("notification_message", "");
    }

    public static void setBaseUrl(String baseUrl) {
        prefManager.edit().putString("base_url", baseUrl).commit();
    }

    public static String getBaseUrl(){
        return prefManager.getString("base_url", "");
    }

    public static String getSelectedStudent() {
        return prefManager.getString("card_id", "");
    }

    public static void setSelectedStudent(String cardId){
        prefManager.edit().putString("card_id", cardId).commit();
    }

    public static String getSelectedRoute() {
        return prefManager.getString("route_link_id", "");
    }

    public static void setSelectedRoute(String routeLinkId){
        prefManager.edit().putString("route_link_id", routeLinkId).commit();
    }

    /**
     * Returns 0 when no screen type was stored.
     */
    public static int getSelectedScreenType(){
        return prefManager.getInt("screen_type", 0);
    }

    public static void setSelectedScreenType(int screenType) {
        prefManager.edit().putInt("screen_type", screenType).commit();
    }

    public static void setAllowMessaging(boolean allowMessaging) {
        prefManager.edit().putBoolean("allow_messaging", allowMessaging).commit();
    }

    public static boolean IsAllowMessaging(){
        return prefManager.getBoolean("allow_messaging", false);
    }

    public static void setStudentWithCard(boolean studentWithCard) {
        prefManager.edit().putBoolean("studentWithCard", studentWithCard).commit();
    }

    public static boolean IsStudentWithCard(){
        return prefManager.getBoolean("studentWithCard", false);
    }

    public static void setOpenReportOnly(boolean openReportOnly) {
        prefManager.edit().putBoolean("open_report_only", openReportOnly).commit();
    }

    public static boolean isOpenReportOnly(){
        return prefManager.getBoolean("open_report_only", false);
    }

    public static void setRouteSelected(boolean routeSelected) {
        prefManager.edit().putBoolean("route_selected", routeSelected).commit();
    }

    public static boolean isRouteSelected(){
        return prefManager.getBoolean("route_selected", false);
    }

    public static void setShowRoute(boolean showRoute) {
        prefManager.edit().putBoolean("show_route", showRoute).commit();
    }

    public static boolean isShowRoute(){
        return prefManager.getBoolean("show_route", false);
    }
}
