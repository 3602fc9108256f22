/*
 * Static access to the app's default SharedPreferences. init or checkInit stores the context and
 * the preference instance, and the getters and setters then use fixed or composed keys, committing
 * each write synchronously. Some keys are built per group id or per "group*driver" string. Missing
 * keys fall back to defaults that differ by method, such as empty string, null, 0, -1 or a fixed
 * value. getTimeZone combines the stored Olson name or short code with TimeZoneConvertor.
 */
package messagingmodule.wlius.com.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.util.TimeZone;

public class PreferenceUtil {

    private static boolean investMode = false;

    public static boolean isInvestMode(){
        return investMode;
    }

    /**
     * Null until init runs, so every accessor throws NullPointerException if called before it.
     */
    static SharedPreferences prefManager;

    public static SharedPreferences getPrefManager(){
        return prefManager;
    }

    /**
     * Removes every stored key, including the server address, auth token and message times.
     */
    public static void clearAll() {
        prefManager.edit().clear().commit();
    }

    public static void setBool(String key, boolean value) {
            checkSetBooleanValue(key, "" + value);
    }

    public static void setString(String key, String value) {
       prefManager.edit().putString(key, value).commit();
    }

    public static void  setReadlastUpdate(long time , String groupId){
        // '*' becomes '_' in the key, so group "12*34" is stored as "lastUpdatedOn_12_34"; a
        // missing key reads back as 0.
        String key ="lastUpdatedOn_" + groupId.replace("*", "_");
        prefManager.edit().putLong(key, time).commit();
    }
    public static long getReadlastUpdate( String groupId){
        String key ="lastUpdatedOn_" + groupId.replace("*", "_");
        return prefManager.getLong(key, 0);
    }

    public static void setLong(String key, long value) {
        prefManager.edit().putLong(key, value).commit();
    }

    public static long getLong(String key) {
        // The default of -1 tells a missing key apart from a stored zero.
        return prefManager.getLong(key, -1L);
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
     * Only case-insensitive "true" or "false" is written; any other text leaves the key untouched.
     * setBool always passes one of the two.
     */
    private static void checkSetBooleanValue(String key, String value) {
        if (value.compareToIgnoreCase("true") == 0) {
            prefManager.edit().putBoolean(key, true).commit();
        } else if (value.compareToIgnoreCase("false") == 0) {
            prefManager.edit().putBoolean(key, false).commit();
        }
    }
    /**
     * init replaces both static fields on every call; checkInit runs it only while the preferences
     * are still unset.
     */
    public static void checkInit(Context ctx){
        if(prefManager == null){
            init(ctx);
        }
    }

    static Context context;

    public static void init(Context ctx) {
        context = ctx;

        prefManager = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public static String getServerAddress() {
        // HttpClient.checkOutputFile reads this address and formats its scheme before use.
        return prefManager.getString("wli_server_uri", null);
    }
    public static void setServerAddress(String serverAddress) {
        prefManager.edit().putString("wli_server_uri", serverAddress).commit();
    }

    public static String getLicenseServerAddress() {
        String licenseServerAddress = prefManager.getString("license_server_uri", null);
        // With no stored override, a built-in license server address is used.
        if (licenseServerAddress == null) {
            licenseServerAddress = "https://auth.licensing.example";
        }
        return licenseServerAddress;
    }
    public static String getAuthToken() {
        // Stored under the short key "at"; HttpClient.checkOutputFile puts it into the request
        // path.
        return prefManager.getString("at", null);
    }

    public static void setAuthToken(String authToken) {
        prefManager.edit().putString("at", authToken).commit();
    }

    public static String getProgramVersion() {
        try {
            // Formats the version as "name(code)", for example "2.3(45)"; if the package lookup
            // fails it returns "1.x(1)".
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version = pInfo.versionName;
            int verCode = pInfo.versionCode;
            return String.format("%s(%s)", version, verCode);
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        return "1.x(1)";
    }

    public static String getPref(String key) {
        return prefManager.getString(key, "");
    }
    public static void setPref(String key, String value) {
        prefManager.edit().putString(key, value).commit();
    }
    public static void setTimeZoneOffset(float tzi) {
        prefManager.edit().putFloat("timeZoneOffset", tzi).commit();
    }
    public static float getTimeZoneOffset() {
        // Returns -5 when no offset has been stored.
        return prefManager.getFloat("timeZoneOffset", -5);
    }
    public static Boolean deviceIdNeedToSync() {
        return prefManager.getBoolean("device_id_needToSync", false);
    }
    public static Boolean vehicleNeedToSync() {
        return prefManager.getBoolean("need_register_vehicle", false);
    }
    public static String getDeviceId() {
        return prefManager.getString("device_id", "");
    }

    public static void setDriverId(String driverId){
        prefManager.edit().putString("driver_id", driverId).commit();
    }

    public static String getDriverId() {
        return prefManager.getString("driver_id", "");
    }
    public static String getCoDriverID() {
        return prefManager.getString("last_co_id", null);
    }

    public static void setGroupId(String groupId){
        prefManager.edit().putString("group_id", groupId).commit();
    }

    public static String getGroupId() {
        return prefManager.getString("group_id", "");
    }
    public static final String FORCE_RESET_SYNC_PIN = "9992005";
    public static void setSelectedMdtId(long mdtId){
        prefManager.edit().putLong("mdt_id", mdtId).commit();
    }

    public static long getSelectedMdtId() {
        return prefManager.getLong("mdt_id", 0);
    }

    public static final String MODE_NO_UPLOAD = "noup";


    public static void setTimeZoneCode(String tzCode) {
        prefManager.edit().putString("tz_code", tzCode).commit();
    }

    public static String getTimeZoneCode() {
        return prefManager.getString("tz_code", "EST");
    }

    public static String getTimeZoneOlson() {
        return prefManager.getString("tz_code_olson", "");
    }

    public static void setLocalNotificationTitle(String title) {
        prefManager.edit().putString("notification_title", title).commit();
    }

    public static void setLocalNotificationMessage(String message) {
        prefManager.edit().putString("notification_message", message).commit();
    }

    public static String getLocalNotificationTitle() {
        return prefManager.getString("notification_title", "");
    }

    public static String getLocalNotificationMessage() {
        return prefManager.getString("notification_message", "");
    }

    public static long getLatestMessageTime(String groupDriver) {
        // Keyed by the "group*driver" string from getGroupDriverId, so each driver in each group
        // has its own timestamp.
        return prefManager.getLong(groupDriver + "_latest_message_time_new", 0);
    }

    public static void setLatestMessageTime(String groupDriver, long tick) {
        prefManager.edit().putLong(groupDriver + "_latest_message_time_new", tick).commit();
    }

    public static long getLastReadMessageTime(String groupDriver) {
        return prefManager.getLong(groupDriver + "_last_read_message_time", 0);
    }

    public static void setLastReadMessageTime(String groupDriver, long tick) {
        prefManager.edit().putLong(groupDriver + "_last_read_message_time", tick).commit();
    }

    public static String getGroupDriverId(boolean isDriver) {
        // Joins group and driver with '*'; group "G1" with driver "D7" gives "G1*D7". With no
        // stored co-driver, string concatenation yields "G1*null".
        return getGroupId() +"*"+  (isDriver ? getDriverId() : getCoDriverID());
    }
    public static String getGroupDriverId(String driverId) {
        return getGroupId() +"*"+  driverId;
    }

    public static TimeZone getTimeZone() {
        String olsonCode = PreferenceUtil.getTimeZoneOlson();
        // A non-empty Olson name wins; otherwise the short code, "EST" by default, goes through
        // TimeZoneConvertor, which maps "EST" to America/New_York.
        if (Utils.isNullOrEmpty(olsonCode)) {
            return TimeZoneConvertor.getTimeZoneByTimeZoneCode(PreferenceUtil.getTimeZoneCode());
        } else {
            return TimeZone.getTimeZone(olsonCode);
        }
    }
    public static String getTimeZoneShortCode() {
        return prefManager.getString("time_zone_short_code", "EST");
    }

    /**
     * Uses its own key suffix "_last_read" per group, separate from the per-driver
     * "_last_read_message_time" keys.
     */
    public static void SetLastMessageReadTime(String groupId, long tick) {
        prefManager.edit().putLong(groupId + "_last_read", tick).commit();
    }

    public static long GetLastMessageReadTime(String groupId) {
        return prefManager.getLong(groupId + "_last_read", 0);
    }
}
