/*
 * Keeps a foreground service alive whose worker thread repeatedly uploads unsynced messages for
 * the current group and then asks MsgController to download messages for the driver. Each pass
 * loads unsynced rows from the database into a queue, drains it through MsgDataClient, marks each
 * successful message synced and broadcasts ACTION_MESSAGE_UPLOADED. Between passes the worker
 * waits on monitor for up to 20 s, and the ACTION_SEND_NOW receiver, onStartCommand and onDestroy
 * wake it early through the same monitor. Passes run under the service's own lock, which
 * addToQueue and pull also take. onStartCommand must run first, because it creates the queue and
 * sets app and databaseHandler.
 */
package messagingmodule.wlius.com.Services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

import messagingmodule.wlius.com.Utils.DataTypeIds;
import messagingmodule.wlius.com.Utils.HttpClient;
import messagingmodule.wlius.com.Utils.PreferenceUtil;
import messagingmodule.wlius.com.Utils.Utils;
import messagingmodule.wlius.com.WliMessagingApplication;
import com.calvirix.parentapp.controllers.MsgController;
import messagingmodule.wlius.com.db.DatabaseHandler;
import messagingmodule.wlius.com.model.MessageData;
import messagingmodule.wlius.com.webservice.MsgDataClient;

import org.json.JSONException;
import org.json.JSONObject;

public class WliMessagingService extends Service {

    /**
     * Used only for wait/notify between the worker loop and the code that wakes or stops it. It is
     * separate from the service instance lock that guards a pass and the queue.
     */
    private final Object monitor = new Object();
    WliMessagingApplication app;
    DatabaseHandler databaseHandler;
    Thread workerThread;
    Worker worker;
    /**
     * Stays null until onStartCommand assigns a new ArrayDeque, and each later start replaces it.
     */
    Queue<MessageData> queueMessages = null;

    /**
     * Synchronized on the service instance, the same lock the worker holds for a whole pass, so
     * calls from inside a pass re-enter without blocking.
     */
    private synchronized void addToQueue(List<MessageData> model) {
        queueMessages.addAll(model);
    }

    private synchronized MessageData pull() {
        return queueMessages.poll();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs on creation so the service is foreground under notification id 44545 before any
        // work begins.
        startForeground(44545);

    }

    void startForeground(int ID) {
        // Notification channels exist only from Android O; older versions build a plain
        // notification with no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "com.wli.messages";
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Messages", NotificationManager.IMPORTANCE_MIN);
            channel.setLightColor(Color.BLUE);
            channel.setSound(null, null);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
            Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setOngoing(true)
                    .setContentTitle("Messages")
                    .setContentText("Messages")
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();
            // From API 33 the service type is passed explicitly as remote messaging; below that
            // the two-argument form is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                startForeground(ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
            } else {
                startForeground(ID, notification);
            }

        } else {
            Notification notification = new Notification.Builder(this)
                    .setContentTitle("Messages")
                    .setContentText("Messages")
                    .build();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                startForeground(ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
            } else {
                startForeground(ID, notification);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        app = WliMessagingApplication.getApp();
        app.initMessagingModule(true);
        queueMessages = new ArrayDeque<>();

        HttpClient.init(app);

        databaseHandler = app.getDatabaseHandler();

        // From API 33 the receiver is registered with an explicit exported flag; older versions
        // use the flagless overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(senderReceiver, new IntentFilter(WliMessagingApplication.ACTION_SEND_NOW), Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(senderReceiver, new IntentFilter(WliMessagingApplication.ACTION_SEND_NOW));
        }

        // Stop any previous worker before starting a new one
        synchronized (monitor) {
            try {
                // Clearing isRun and notifying ends the old worker if it is waiting. While this
                // block sleeps for 1 s it holds monitor, so an old worker that finishes its pass
                // cannot reach wait, and it then sees isRun false and skips the wait. A pass still
                // running keeps the service lock, so the new worker blocks until that pass ends.
                if (worker != null) {
                    worker.isRun = false;
                }
                monitor.notifyAll();
                Thread.sleep(1000);
            } catch (Exception ex) {

            }
        }

        worker = new Worker();
        workerThread = new Thread(worker);
        workerThread.start();

        return super.onStartCommand(intent, flags, startId);
    }

    // Wakes the worker so pending messages are sent immediately
    BroadcastReceiver senderReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            synchronized (monitor) {
                try {

                    // Cuts the worker's 20 s wait short so a pass starts now. If the worker is
                    // mid-pass, nobody is waiting, the notify has no effect, and the next wait
                    // runs its full 20 s.
                    monitor.notifyAll();
                } catch (Exception ex) {

                    Log.d("DEBUG", "");
                }
            }
        }
    };

    /**
     * Drains the queue one message at a time. A failed send leaves the message unmarked in the
     * database and drops it from the queue, so only a later pass can reload it.
     */
    private void uploadMessages() throws JSONException {
        while (true) {

            if (queueMessages.isEmpty()) {
                break;
            }

            MessageData message = pull();

            // ArrayDeque.poll returns null on an empty queue, so this guards the same end
            // condition as the isEmpty check.
            if (message == null) {
                break;
            }


            if (message.DataTypeId == DataTypeIds.IMAGE || message.DataTypeId == DataTypeIds.FILE) {

                String base64String = "";

                if (message.DataTypeId == DataTypeIds.IMAGE) {
                    base64String = Utils.convertImageToBase64(this, Uri.parse(message.Data));
                } else {
                    base64String = Utils.convertFileToBase64(this, Uri.parse(message.Data));
                }

                String fileName = Uri.parse(message.Data).getLastPathSegment();

                JSONObject json = new JSONObject();
                json.put("FileName", fileName);
                json.put("Data", base64String);
                // The in-memory message now carries the JSON rather than the URI, and that same
                // object is passed to setAsSynced.
                message.Data = json.toString();
            }


            // The send runs synchronously on the worker thread while the service lock is held.
            if (MsgDataClient.sendMessage(message).success) {
                databaseHandler.setAsSynced(message);
                sendBroadcast(new Intent(WliMessagingApplication.ACTION_MESSAGE_UPLOADED));
            }
        }
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Returns false when there is no active network.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // unregisterReceiver throws if the receiver was never registered, for example when the
            // service is destroyed before onStartCommand. The exception is ignored.
            unregisterReceiver(senderReceiver);
        } catch (Exception ex) {

        }
        // The worker leaves its loop at once if waiting, else when its current pass ends.
        synchronized (monitor) {
            if (worker != null) {
                worker.isRun = false;
            }
            monitor.notifyAll();
        }

        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is used only in started mode.
        return null;
    }


    class Worker implements Runnable {

        /**
         * Cleared by onStartCommand or onDestroy. It is checked again under monitor just before
         * waiting, so a stop request made during a pass is not followed by a 20 s sleep.
         */
        public boolean isRun = true;

        @Override
        public void run() {
            while (isRun) {

                try {

                    // One pass at a time: a worker replaced by a new start ends its pass before
                    // the new worker begins one.
                    synchronized (WliMessagingService.this) {
                        // A pass needs both an active network and a stored group id; otherwise the
                        // worker goes straight to waiting.
                        if (isNetworkAvailable() && !Utils.isNullOrEmpty(PreferenceUtil.getGroupId())) {
                            List<MessageData> records = databaseHandler.getUnSyncedMessages(PreferenceUtil.getGroupId());
                            if (records.size() > 0) {
                                addToQueue(records);
                                uploadMessages();
                            }

                            if (!Utils.isNullOrEmpty(PreferenceUtil.getDriverId())) {
                                // The stored time for the group-driver key is read twice. The last
                                // argument is true only when that stored value is 0.
                                long _latestMsgTime = PreferenceUtil.getLatestMessageTime(PreferenceUtil.getGroupDriverId(true));

                                MsgController.instance().downloadMessages(PreferenceUtil.getDriverId(),
                                        PreferenceUtil.getLatestMessageTime(PreferenceUtil.getGroupDriverId(true)), _latestMsgTime == 0);
                            }
                        }
                    }

                    synchronized (monitor) {
                        // 20000 ms = 20 s. Waits less when senderReceiver or onStartCommand
                        // notifies, and not at all once this worker is told to stop.
                        if (isRun) {
                            monitor.wait(20000);
                        }
                    }
                } catch (Exception e) {
                    // An exception thrown during the pass skips the wait for that iteration, so
                    // the loop starts the next pass at once.
                    Log.d("DEBUG", String.valueOf(e));
                }
            }
        }
    }
}
