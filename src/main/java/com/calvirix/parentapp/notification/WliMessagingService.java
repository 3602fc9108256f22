/*
 * Receives push messages and turns them into system notifications. onNewToken stores each new
 * device token. onMessageReceived handles two payload keys independently. An alert JSON becomes a
 * WliNotification that is shown, saved to preferences, broadcast inside the app and added to
 * WliNotificationManager, and it may bring MainActivity forward. A wliMessage JSON becomes a
 * WliMessageNotification, shown at once or after its image is fetched on a background thread, and
 * is then passed to MsgController. The static beeper state is shared across instances, and the
 * beeper lets only one repeating beep loop run at a time.
 */
package com.calvirix.parentapp.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.calvirix.parentapp.MainActivity;
import com.calvirix.parentapp.R;
import com.calvirix.parentapp.controllers.MsgController;
import com.calvirix.parentapp.controllers.WliNotificationManager;
import com.calvirix.parentapp.model.WliNotification;
import com.calvirix.parentapp.utils.Beeper;
import com.calvirix.parentapp.utils.JsonUtils;
import com.calvirix.parentapp.utils.PreferenceUtil;
import com.calvirix.parentapp.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import messagingmodule.wlius.com.model.WliMessageNotification;

public class WliMessagingService extends FirebaseMessagingService {
    /**
     * runBeeper is the on switch for beeping, and beepThread names the one thread allowed to keep
     * beeping. Both are volatile so that a beep thread sees changes made from other threads.
     */
    private static volatile boolean runBeeper;
    private static volatile Thread beepThread;
    /**
     * Each beep thread holds this lock for its whole run, so a newer thread waits here until the
     * older one leaves its loop.
     */
    static Object beepMonitor = new Object();

    @Override
    public void onNewToken(@NonNull String deviceId) {
        super.onNewToken(deviceId);
        // The token is only handed to PreferenceUtil here.
        PreferenceUtil.setDeviceId(deviceId);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Log.i("GCM", "Notification arrived");
        // The alert branch and the wliMessage branch are independent, so one message that carries
        // both keys produces two notifications.
        if (remoteMessage.getData().size() > 0 && remoteMessage.getData().containsKey("alert")) {
            // Any failure while parsing or handling the alert is logged and swallowed. The rest of
            // this branch is then skipped, but the wliMessage check below still runs.
            try {
                String json = remoteMessage.getData().get("alert");
                WliNotification n = JsonUtils.fromJson(json, WliNotification.class);
                sendNotification(n);
                PreferenceUtil.setLocalNotificationTitle(n.Title);
                PreferenceUtil.setLocalNotificationMessage(n.Text);

                Intent in = new Intent("com.calvirix.driver.action_notification_income");
                in.putExtra("title", n.Title);
                in.putExtra("text", n.Text);
                // Setting the package limits the broadcast to receivers inside this app.
                in.setPackage(getPackageName());
                sendBroadcast(in);

                WliNotificationManager.instance(this, PreferenceUtil.getAuthToken()).add(n);

                // When the static foreground flag is false, the activity is started. NEW_TASK is
                // required because a service has no activity task to start into.
                if (!MainActivity.isInForeground) {
                    //bring main to front of current view
                    Intent i = new Intent(this, MainActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
            }catch(Exception ex){
                Log.e("GCM", "Alert not handled", ex);
            }
        }
        // Exceptions thrown in this branch are not caught in this method, unlike those of the
        // alert branch.
        if (remoteMessage.getData().size() > 0 && remoteMessage.getData().containsKey("wliMessage")) {
            String json = remoteMessage.getData().get("wliMessage");

            WliMessageNotification m = JsonUtils.fromJson(json, WliMessageNotification.class);

            // Without an image URL the notification is built at once on the current thread;
            // otherwise it is shown only after the download.
            if (Utils.isNullOrEmpty(m.ImageUrl)) {
                sendNotification(m, null);
            } else {
                // A fresh single-thread executor runs the download off the current thread. Calling
                // shutdown right after execute still lets that one queued task finish, and the
                // executor's thread then ends.
                ExecutorService imageExecutor = Executors.newSingleThreadExecutor();
                imageExecutor.execute(() -> {
                    Bitmap bmp = downloadImage(m.ImageUrl);
                    // The bitmap, which is null if the download failed, is posted to the main
                    // thread, where sendNotification shows the message with or without the
                    // picture.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        sendNotification(m, bmp);
                    });
                });
                imageExecutor.shutdown();
            }
            // This call runs right after the download is scheduled, so for image messages
            // MsgController may receive m before the notification appears.
            MsgController.instance().pushHandler(m);
        }
    }

    /**
     * Only clears the flag. The beeping thread notices it when its current 2 second sleep ends, so
     * beeping stops within about 2 seconds. A run started before then takes over from it.
     */
    public static void stopBeeper() {
        runBeeper = false;
    }

    /**
     * Beeps once every 2 seconds, duration times, on a new thread. While runBeeper is true,
     * another call does nothing. So duration 5 gives at most 5 beeps over about 10 seconds, unless
     * stopBeeper clears the flag first.
     */
    public static void startBeeper(Context ctx, final int duration) {
        if (runBeeper) {
            return;
        }

        runBeeper = true;
        Thread t = new Thread(new Runnable() {
            // Each thread has its own counter. A duration of 0 or less skips the loop and only
            // clears the flag.
            int count = duration;
            @Override
            public void run() {
                synchronized (beepMonitor) {
                    // Three things end the loop: stopBeeper cleared the flag, a newer startBeeper
                    // replaced beepThread, or the count reached zero. count-- is checked last, so
                    // it is not decremented when one of the first two checks fails.
                    while(runBeeper && beepThread == Thread.currentThread() && count-- > 0) {
                        if (!runBeeper) return;
                        Beeper.get_beeper(ctx).playBeepBeep();
                        try {
                            // The thread keeps holding beepMonitor while it sleeps, so a newer run
                            // cannot start beeping until this sleep ends.
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            // An interrupt only cuts the current wait short; the loop goes on to
                            // its next check and beep.
                            e.printStackTrace();
                        }
                    }
                    // Clearing the flag after the count runs out lets a later startBeeper call
                    // begin a new run. A run that was taken over leaves the flag to the new one.
                    if (beepThread == Thread.currentThread()) {
                        runBeeper = false;
                    }
                }
            }
        });
        // beepThread is set before start, so the new thread's first loop check already finds
        // itself as the owner. An older thread, on waking, sees a different beepThread and exits
        // without clearing the flag.
        beepThread = t;
        t.start();
    }

    /**
     * Builds and posts the alert notification. Tapping it opens MainActivity, and SINGLE_TOP
     * reuses an instance that is already at the top.
     */
    private void sendNotification(WliNotification n) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Both sendNotification methods build matching MainActivity intents with request code 0,
        // so the system hands them the same PendingIntent. Newer Android versions require an
        // explicit mutability flag such as FLAG_MUTABLE.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_MUTABLE);

        // Both methods post to channel ch_1, so settings the user changes for that channel apply
        // to alerts and messages alike.
        String channelId = "ch_1";
        String channelName = getString(R.string.channel_name);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(n.Title)
                .setContentText(n.Text)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        // getIdentifier returns 0 when no raw resource has the given name. The URI then ends in /0
        // and no exception is thrown.
        if (!Utils.isNullOrEmpty(n.Sound)) {
            //the passed sound is string representation of the file name without file extension
            Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + getResources().getIdentifier(n.Sound, "raw", getPackageName()) );
            notificationBuilder.setSound(uri);
        } else
            notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));


        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8.0 (API 26). Creating ch_1 again on every call does
        // not reset an importance the user has changed.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // Configure the notification channel.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Posting with n.Id replaces any shown notification with the same id. Alerts and messages
        // share this id space, since neither uses a tag.
        notificationManager.notify(n.Id /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Follows the same steps as the alert version and adds an optional picture. A failure while
     * resolving the sound is ignored, and the builder is then left with no sound set.
     */
    private void sendNotification(WliMessageNotification n, Bitmap bmp) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_MUTABLE);

        String channelId = "ch_1";
        String channelName = getString(R.string.channel_name);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(n.Title)
                .setContentText(n.Text)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        if (bmp != null)
        {
            // The bitmap is used both as the expanded big picture and as the large icon.
            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bmp));
            notificationBuilder.setLargeIcon(bmp);
        }
        if (!Utils.isNullOrEmpty(n.Sound)) {
            //the passed sound is string representation of the file name without file extension
            try {
                Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + getResources().getIdentifier(n.Sound, "raw", getPackageName()) );
                notificationBuilder.setSound(uri);
            }
            catch (Exception e) {
            }
        } else
            notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));


        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // Configure the notification channel.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        notificationManager.notify(n.Id /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Returns the decoded image or null. Any failure in connecting, reading or decoding is printed
     * and yields null, and decodeStream itself returns null for data it cannot decode. It must run
     * off the main thread, because Android forbids network access there.
     */
    private Bitmap downloadImage(String imageUrl){
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        Bitmap bitmap = null;
        try {
            connection = (HttpURLConnection) new URL(imageUrl).openConnection();
            connection.connect();
            inputStream = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream and the connection are closed here whatever happened above, and an error
            // while closing is ignored.
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException e) {}

            if (connection != null)
                connection.disconnect();
        }
        return bitmap;
    }
}
