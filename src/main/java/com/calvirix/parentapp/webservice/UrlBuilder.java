/*
 * Builds the request addresses for the fleet and school web services by filling String.format
 * templates. Most fleet endpoints take the server address and auth token from PreferenceUtil.
 * Student-specific endpoints take the domain and API key passed in or carried on a Student. Some
 * builders pass the domain through formatUrlScheme and others insert it unchanged. Only the login,
 * route lookup and note builders URL-encode their text; the rest insert values as given. Most
 * builders catch exceptions and return an empty string. The note builder returns null, which
 * DataClient.sendNote checks.
 */
package com.calvirix.parentapp.webservice;

import com.calvirix.parentapp.model.Student;
import com.calvirix.parentapp.utils.PreferenceUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlBuilder {

    // Prefixes https:// when the address has no scheme
    static String formatUrlScheme(String address) {
        if (address.startsWith("http"))
            return address;
        return "https://"+address;
    }

    public static String getDriverDeviceLoginUrl(String tag, String deviceId) {
        String urlFormat = "%s/FleetWebClient/API/HOS/%s/LoginDriver?driverId=%s&deviceId=%s&deviceType=android&appId=fleetnet_app";

        // Arguments follow the template order: the server address with its scheme ensured, the
        // auth token in the path, then driverId and deviceId inserted as given, not encoded.
        return String.format(urlFormat, formatUrlScheme(PreferenceUtil.getServerAddress()), PreferenceUtil.getAuthToken(), tag, deviceId);
    }

    public static String getLogoutStudentUrl(Student student) {
        String urlFormat = "%s/FleetWebClient/API/Parent/%s/Logout?cardId=%s&deviceId=%s";

        // Takes the domain and APIKey from the student's login result rather than the stored
        // server, plus this device's stored id; with no catch here, a null student or LoginResult
        // throws to the caller.
        return String.format(urlFormat,
                formatUrlScheme(student.LoginResult.Domain), student.LoginResult.APIKey, student.CardId, PreferenceUtil.getDeviceId());
    }

    public static String getDriverDeviceLogoutUrl(String tag, String deviceId) {
        String urlFormat = "%s/FleetWebClient/API/HOS/%s/LogoutDriver?driverId=%s&deviceId=%s&deviceType=android&appId=fleetnet_app";

        return String.format(urlFormat, formatUrlScheme(PreferenceUtil.getServerAddress()), PreferenceUtil.getAuthToken(), tag, deviceId);

    }

    public static String getRegisterVehicleUrl(String tag, long vehicleId) {
        String urlFormat = "%s/FleetWebClient/API/HOS/%s/RegisterVehicle?driverId=%s&mdtId=%s";

        // %s prints the long vehicleId in decimal, so 42 becomes mdtId=42.
        return String.format(urlFormat, formatUrlScheme(PreferenceUtil.getServerAddress()), PreferenceUtil.getAuthToken(), tag, vehicleId);

    }



    public static String getSendNoteUrl (int alertId, String notes){
        String urlFormat = "%s/FleetWebClient/API/Driver/%s/addAlertNotes?Id=%s&notes=%s";
        try {
            // URLEncoder applies form encoding, so the note "bus late & cold" is sent as
            // "bus+late+%26+cold" and cannot split the query string.
            notes = URLEncoder.encode(notes, "UTF-8");
            return String.format(urlFormat, formatUrlScheme(PreferenceUtil.getServerAddress()), PreferenceUtil.getAuthToken(), alertId, notes);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Reached only when encoding fails; the null lets sendNote skip the request.
        return null;
    }

    public static String Login(String cardId, String lastname) {
        String urlFormat = "%s/school/parent-login?cardId=%s&lastName=%s&deviceId=%s&deviceType=android";

        String urlEncodedCardId = "";
        String urlEncodedLastname = "";
        try {
            urlEncodedCardId = URLEncoder.encode(cardId, "UTF-8");
            urlEncodedLastname = URLEncoder.encode(lastname, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
        // The login server address does not go through formatUrlScheme, so it must already include
        // its scheme.
        return String.format(urlFormat,
                PreferenceUtil.getLoginServerAddress(),
        		urlEncodedCardId, 
        		urlEncodedLastname,
        		PreferenceUtil.getDeviceId());
    }

    public static String VerifyTFA(String domain, String apikey, String cardkey, String code) {
        String urlFormat = "%s/FleetWebClient/API/Parent/%s/VerifyTFA?cardKey=%s&tfaKey=%s";

        try {
            // The domain is inserted unchanged and no argument is encoded; String.format writes a
            // null argument as the text "null" rather than throwing.
            return String.format(urlFormat, domain, apikey, cardkey, code);
        } catch (Exception e) {
            return "";
        }
    }

    public static String ResendTFA(String domain, String apikey, String cardkey) {
        String urlFormat = "%s/FleetWebClient/API/Parent/%s/ResendTFA?cardKey=%s";

        try {
            return String.format(urlFormat, domain, apikey, cardkey);
        } catch (Exception e) {
            return "";
        }
    }

    public static String LoginRoute(String id) {
        String urlFormat = "%s/school/route-lookup?id=%s";

        String urlEncodedId = "";
        try {
            urlEncodedId = URLEncoder.encode(id, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
        return String.format(urlFormat,
                PreferenceUtil.getLoginServerAddress(), urlEncodedId);
    }

    public static String GetRoutesUrl(String url, String key, String id) {
        String urlFormat = "%s/FleetWebClient/API/Route/%s/GetStudentRoutesForTodayNew?studentId=%s";

        try {
            return String.format(urlFormat, url, key, id);
        } catch (Exception e) {
            return "";
        }
    }

    public static String GetToggleStudentPickupURL(String domain, String apiKey, String studentKey, int routeId) {
        String urlFormat = "%s/FleetWebClient/API/Route/%s/ToggleStudentPickupNew?studentId=%s&routeId=%s";
        try {
            return String.format(urlFormat, domain, apiKey, studentKey, routeId);
        } catch (Exception e) {
            return "";
        }
    }

    public static String GetHistoryPageUrl(Student student) {
        String urlFormat = "%s/FleetWebClient/Dashboard/ParentReport.aspx?id=%s&server=%s&cardId=%s";
        try {
            return String.format(urlFormat, student.LoginResult.Domain, student.LoginResult.CardKey, student.LoginResult.Domain.replace("https://", "").replace("http://", ""), student.CardId);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Unlike GetRoutesUrl, this builder passes the domain through formatUrlScheme; deviceId fills
     * the mdtId parameter.
     */
    public static String GetActualRouteUrl(String domain, String apiKey, long deviceId, String startTime, String endTime) {
        String urlFormat = "%s/FleetWebClient/API/Route/%s/GetActualRoute?mdtId=%s&from=%s&to=%s";
        try {
            // The startTime and endTime values are inserted exactly as the caller formatted them.
            return String.format(urlFormat, formatUrlScheme(domain), apiKey, deviceId, startTime, endTime);
        } catch (Exception e) {
            return "";
        }
    }

    public static String GetPlannedRouteUrl(String domain, String apiKey, int routeId) {
        String urlFormat = "%s/FleetWebClient/API/Route/%s/GetPlannedRoute?routeId=%s";
        try {
            return String.format(urlFormat, formatUrlScheme(domain), apiKey, routeId);
        } catch (Exception e) {
            return "";
        }
    }
 }
