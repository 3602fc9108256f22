/*
 * Sends messaging requests to the server: each method asks MsgUrlHelper for the endpoint URL and
 * hands it to HttpClient, posting synchronously for a new message and fetching asynchronously for
 * message lists and read receipts.
 */
package messagingmodule.wlius.com.webservice;

import messagingmodule.wlius.com.Utils.HttpClient;
import messagingmodule.wlius.com.model.MessageData;

public class MsgDataClient {

    /**
     * Returns HttpClient's response as is; the request body is whatever the message's toString
     * produces.
     */
    public static HttpClient.SyncResponse sendMessage(MessageData msg) {
        String url = MsgUrlHelper.getAddMessageUrl();
        return HttpClient.postDataSync(url, msg.toString());
    }

    public static void getLatestMessages(String driverId, long fromTimeMillis, boolean getAll, final HttpClient.OnRequestDone callback) {
        try {
            String url = MsgUrlHelper.getMessagesUrl(driverId, fromTimeMillis, getAll);
            HttpClient.get(url, callback);

        } catch (Exception ex) {
            // A failure while building the URL or starting the request reaches the caller through
            // the callback as false plus the exception message, not as a throw.
            callback.done(false, ex.getMessage());
        }
    }

    public static void sendReadReceipt(String driverId, long lastReadMillis, final HttpClient.OnRequestDone callback) {
        try {
            String url = MsgUrlHelper.getReadReceiptUrl(driverId, lastReadMillis);
            HttpClient.get(url, callback);

        } catch (Exception ex) {
            callback.done(false, ex.getMessage());
        }
    }
}
