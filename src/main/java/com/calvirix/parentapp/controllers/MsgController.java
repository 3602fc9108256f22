/*
 * Fetches a driver's new messages on a background thread, stores each one in the local database
 * and then broadcasts that messages arrived. All download threads share one lock and one start
 * timestamp, so a call made within 20 seconds of the last download start is dropped, not queued.
 * After a good response, the saved latest time is raised to the newest message's creation time, so
 * the next request resumes from there.
 */
package com.calvirix.parentapp.controllers;

import android.content.Intent;
import android.util.Log;

import messagingmodule.wlius.com.Utils.HttpClient;
import com.calvirix.parentapp.utils.JsonUtils;
import messagingmodule.wlius.com.Utils.PreferenceUtil;
import messagingmodule.wlius.com.WliMessagingApplication;
import messagingmodule.wlius.com.db.DatabaseHandler;
import messagingmodule.wlius.com.model.MessageData;
import messagingmodule.wlius.com.model.MsgGetMessagesResponse;
import messagingmodule.wlius.com.model.WliMessageNotification;
import messagingmodule.wlius.com.webservice.MsgDataClient;

/**
 * Singleton controller that downloads messages and stores them locally
 */
public class MsgController {

    WliMessagingApplication _app;

    static MsgController _controller = null;

    /**
     * Builds the single instance on the first call and caches the application and its database
     * handler, which the download callback uses later.
     */
    public static MsgController instance() {
        if (_controller == null) {
            _controller = new MsgController();
            _controller._app = WliMessagingApplication.getApp();
            _controller.databaseHandler = _controller._app.getDatabaseHandler();
        }
        return _controller;
    }

    /**
     * Start time in milliseconds of the last download that passed the 20-second check; zero lets
     * the first call through.
     */
    long lastDownload = 0;
   public void  pushHandler(WliMessageNotification notification){

       // Downloads for the stored driver id, but reads the resume time under the group driver id
       // derived from the notification's own DriverId.
       downloadMessages(PreferenceUtil.getDriverId(), PreferenceUtil.getLatestMessageTime(PreferenceUtil.getGroupDriverId(notification.DriverId)), false);

   }

    /**
     * Static lock, so download threads run their time check and request one at a time.
     */
    private static final Object monitor = new Object();

    DatabaseHandler databaseHandler;

    public void downloadMessages(final String driverId, final long from, final boolean getAll) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (monitor){
                    // Skip if a download started less than 20 seconds ago
                    if(System.currentTimeMillis() - lastDownload < 20 *1000){
                        return;
                    }else{
                        lastDownload = System.currentTimeMillis();

                    }

                    MsgDataClient.getLatestMessages(driverId, from, getAll, new HttpClient.OnRequestDone() {
                        @Override
                        public void done(boolean isResultSuccessful, String result) {
                            if (isResultSuccessful) {
                                try {
                                    // Starting from the stored time means the saved value never
                                    // moves backwards when every message is older.
                                    long _latest = PreferenceUtil.getLatestMessageTime(PreferenceUtil.getGroupDriverId(driverId));
                                    MsgGetMessagesResponse msgGetMessagesResponse = JsonUtils.fromJson(result, MsgGetMessagesResponse.class);
                                    if (msgGetMessagesResponse != null
                                            && msgGetMessagesResponse.isStatusOk()
                                            && msgGetMessagesResponse.hasData()) {
                                        Log.i("WliMessagingService", "Message downloaded");
                                        for (MessageData msg : msgGetMessagesResponse.data) {
                                            // Each stored message is flagged as synced and given
                                            // the current group id as its ClientId.
                                            msg.IsSynced = true;
                                            msg.ClientId = PreferenceUtil.getGroupId();
                                            databaseHandler.AddMessage(msg);
                                            if(msg.CreateTime > _latest){
                                                _latest = msg.CreateTime;
                                            }
                                        }
                                        PreferenceUtil.setLatestMessageTime(PreferenceUtil.getGroupDriverId(driverId), _latest);
                                        _app.sendBroadcast(new Intent(WliMessagingApplication.ACTION_MESSAGE_ARRIVED));
                                    }
                                } catch (Exception ex) {
                                    // An error before the loop ends leaves the stored latest time
                                    // unchanged and sends no broadcast; the error is only logged.
                                    Log.d("WliMessagingService", String.valueOf(ex));
                                }
                            }
                        }
                    });

                }
            }
        });
        t.start();
    }
}
