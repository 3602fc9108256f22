/*
 * Builds the messaging endpoint URLs from the stored server address and auth token, adding
 * per-call query parameters through APIQueryBuilder. The two time-based URLs first render their
 * millisecond argument as text in the preference time zone, then URL-encode it before adding it.
 */
package messagingmodule.wlius.com.webservice;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import messagingmodule.wlius.com.Utils.APIQueryBuilder;
import messagingmodule.wlius.com.Utils.MapActions;
import messagingmodule.wlius.com.Utils.MapControllers;
import messagingmodule.wlius.com.Utils.PreferenceUtil;
import messagingmodule.wlius.com.WliMessagingApplication;

public class MsgUrlHelper {


    static String formatUrlScheme(String url) {
        if (url.startsWith("http")){
            return url;
        }else {
            return "https://" + url;
        }

    }

    public static String getMessagesUrl(String driverId, long messageTimeMillis, boolean getAll) {
        // The time is sent as formatted text in the configured zone rather than as raw millis.
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        formatter.setTimeZone(PreferenceUtil.getTimeZone());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(messageTimeMillis);
        String fromTime = formatter.format(calendar.getTime());

        try {
            // URLEncoder turns the space in the timestamp into + and each colon into %3A; getAll
            // goes out as the text true or false.
            return new APIQueryBuilder(PreferenceUtil.getServerAddress() ,
                    MapControllers.MESSAGING,
                    PreferenceUtil.getAuthToken(), MapActions.GET_MESSAGES)
                    .add("driverId", driverId).add("fromTime", URLEncoder.encode(fromTime, "UTF-8")).add("getAll", "" + getAll).add("appType", WliMessagingApplication.APP_TYPE).toString();
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this empty-string return is not expected to happen.
            return "";
        }
    }

    public static String getAddMessageUrl() {
        // No driver or time parameters go here because the message itself travels in the request
        // body; sendPush is always false.
        return new APIQueryBuilder(PreferenceUtil.getServerAddress() , MapControllers.MESSAGING, PreferenceUtil.getAuthToken(), MapActions.SEND_TEXT_MESSAGE).add("sendPush", "false").toString();
    }

    public static String getReadReceiptUrl(String driverId, long lastReadMillis) {
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        formatter.setTimeZone(PreferenceUtil.getTimeZone());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(lastReadMillis);
        String lastRead = formatter.format(calendar.getTime());

        try {
            return new APIQueryBuilder(PreferenceUtil.getServerAddress() , MapControllers.MESSAGING, PreferenceUtil.getAuthToken(), MapActions.SEND_READ_RECEIPT)
                    .add("driverId", driverId)
                    .add("lastRead", URLEncoder.encode(lastRead, "UTF-8"))
                    .add("appType", WliMessagingApplication.APP_TYPE).toString();
        } catch (UnsupportedEncodingException e) {
            // Unlike getMessagesUrl, an encoding failure here is thrown, and
            // MsgDataClient.sendReadReceipt catches it and reports it through its callback.
            throw new RuntimeException(e);
        }
    }
}
