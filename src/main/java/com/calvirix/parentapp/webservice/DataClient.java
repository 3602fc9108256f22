/*
 * Wraps four GET endpoints (driver device login and logout, student logout, alert notes) as
 * asynchronous calls that turn the response body into a status object. Each method builds its
 * address through UrlBuilder and hands it to HttpClient.get. The completion callback then parses
 * the JSON with JsonUtils. Any failure, whether an unsuccessful request, a null parse result or a
 * thrown exception, reaches the caller's listener as a fresh default object whose status is
 * "Error". Each completed request therefore yields one result for the listener.
 */
package com.calvirix.parentapp.webservice;

import android.content.Context;

import com.calvirix.parentapp.model.Student;
import com.calvirix.parentapp.utils.HttpClient;
import com.calvirix.parentapp.utils.JsonUtils;

public class DataClient {

    Context context;
    /**
     * Each call returns a new instance holding the given context; no instance is shared between
     * callers.
     */
    public static DataClient init(Context context) {
        DataClient dataClient = new DataClient();
        dataClient.context = context;
        return dataClient;
    }
    /**
     * Target type for JSON parsing: the parser fills wli_status from the reply. Its "Error"
     * default is what the listener sees when the request or the parsing fails.
     */
    public class WliStatus {
        public String wli_status = "Error";
    }
    /**
     * SUCCESS is the value a listener can compare status against; a default instance carries
     * "Error" instead.
     */
    public class LogoutStatus {
        public static final String SUCCESS = "success";

        public String status = "Error";
    }

    public interface OnDriverDeviceLoginResponse {
        void done(WliStatus status);
    }

    public interface OnLogoutStudentResponse {
        void done(LogoutStatus status);
    }

    public interface OnRegisterVehicleResponse {
        void done(WliStatus status);
    }

    public interface OnSendNoteResponse {
        void done(WliStatus status);
    }

    public void loginDriverDevice(String tag, String deviceId, final OnDriverDeviceLoginResponse onResponse) {
        String requestUrl = UrlBuilder.getDriverDeviceLoginUrl(tag, deviceId);
        HttpClient.get(requestUrl, new HttpClient.OnRequestDone() {
            @Override
            public void done(boolean success, String responseBody) {
                WliStatus status = new WliStatus();
                if (success) {

                    // The early returns keep the listener from being called twice; without them a
                    // null or failed parse would report the default and then fall through to
                    // done(status).
                    try {
                        status = JsonUtils.fromJson(responseBody, WliStatus.class);
                        if (status == null) {
                            onResponse.done(new WliStatus());
                            return;
                        }
                    } catch (Exception e) {
                        onResponse.done(new WliStatus());
                        return;
                    }
                    onResponse.done(status);
                }
                else{ onResponse.done(new WliStatus());}
            }
        });
    }
    /**
     * Same flow as loginDriverDevice, but against the LogoutDriver endpoint, and it reuses the
     * login listener type.
     */
    public void logoutDriverDevice(String tag, String deviceId, final OnDriverDeviceLoginResponse onResponse) {
        String requestUrl = UrlBuilder.getDriverDeviceLogoutUrl(tag, deviceId);
        HttpClient.get(requestUrl, new HttpClient.OnRequestDone() {
            @Override
            public void done(boolean success, String responseBody) {
                WliStatus status = new WliStatus();
                if (success) {

                    try {
                        status = JsonUtils.fromJson(responseBody, WliStatus.class);
                        if (status == null) {
                            onResponse.done(new WliStatus());
                            return;
                        }
                    } catch (Exception e) {
                        onResponse.done(new WliStatus());
                        return;
                    }
                    onResponse.done(status);
                }
                else{ onResponse.done(new WliStatus());}
            }
        });
    }
    /**
     * Uses the student's own domain and API key rather than the stored server settings, and parses
     * the reply as LogoutStatus.
     */
    public void logoutStudent(Student student, final OnLogoutStudentResponse onResponse) {
        String requestUrl = UrlBuilder.getLogoutStudentUrl(student);
        HttpClient.get(requestUrl, new HttpClient.OnRequestDone() {
            @Override
            public void done(boolean success, String responseBody) {
                LogoutStatus status = new LogoutStatus();
                if (success) {
                    try {
                        status = JsonUtils.fromJson(responseBody, LogoutStatus.class);
                        if (status == null) {
                            onResponse.done(new LogoutStatus());
                            return;
                        }
                    } catch (Exception e) {
                        onResponse.done(new LogoutStatus());
                        return;
                    }
                    onResponse.done(status);
                }
                else{ onResponse.done(new LogoutStatus());}
            }
        });
    }

    /**
     * Returns false without sending anything when UrlBuilder yields null, and then the listener is
     * never called; true only means the request was handed to HttpClient.
     */
    public boolean sendNote (final int id, final String notes, final OnSendNoteResponse onResponse){
        String requestUrl = UrlBuilder.getSendNoteUrl(id, notes);
        if(requestUrl == null)
            return false;

        HttpClient.get(requestUrl, new HttpClient.OnRequestDone() {
            @Override
            public void done(boolean success, String responseBody) {
                WliStatus status = new WliStatus();
                if (success) {
                    try {
                        status = JsonUtils.fromJson(responseBody, WliStatus.class);
                        if (status == null) {
                            onResponse.done(new WliStatus());
                            return;
                        }
                    } catch (Exception e) {
                        onResponse.done(new WliStatus());
                        return;
                    }
                    onResponse.done(status);
                }
                else{ onResponse.done(new WliStatus());}
            }
        });
        return true;
    }


}
