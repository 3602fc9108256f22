/*
 * Drives the push service directly with remote messages built from a one-entry data bundle. The
 * effects are read through Robolectric shadows and the app's own stores: posted notifications,
 * recorded broadcasts and started activities, preferences, the alert store and the messaging
 * module's database. setUp starts the stub school server and opens a pupil before the service is
 * created, and tearDown stops that server after each test.
 */
package com.calvirix.parentapp.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calvirix.parentapp.MainActivity;
import com.calvirix.parentapp.ParentLinkApplication;
import com.calvirix.parentapp.TestSupport;
import com.calvirix.parentapp.controllers.WliNotificationManager;
import com.calvirix.parentapp.utils.PreferenceUtil;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import messagingmodule.wlius.com.WliMessagingApplication;
import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class PushMessagingTest {
    SchoolServer server;
    ParentLinkApplication app;
    WliMessagingService service;
    ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.freshStart();
        TestSupport.openPupil("1001", "Rivera");
        app = ParentLinkApplication.getApp();
        service = Robolectric.setupService(WliMessagingService.class);
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The bundle key selects how the service treats the payload ("alert" or "wliMessage" here),
     * and the value is the JSON body it parses.
     */
    static RemoteMessage push(String key, String json) {
        Bundle data = new Bundle();
        data.putString(key, json);
        return new RemoteMessage(data);
    }

    @Test
    public void newTokenIsStoredAsTheDeviceId() {
        service.onNewToken("token-42");
        assertEquals("token-42", PreferenceUtil.getDeviceId());
    }

    @Test
    public void alertIsShownKeptAndBringsTheAppToTheFront() {
        // The service reads this static flag, so the test sets it explicitly. It puts it back to
        // false at the end because later tests share it.
        MainActivity.isInForeground = false;
        service.onMessageReceived(push("alert", "{\"Id\":7,\"CreatedOn\":100,\"MdtId\":9001,\"Title\":\"Bus 7\",\"Text\":\"Running late\",\"Sound\":\"beep\"}"));
        // The notification is found under the alert's Id, 7, so the payload Id doubles as the
        // notification id.
        Notification shown = notifications.getNotification(7);
        assertEquals("Bus 7", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Running late", shown.extras.getString(Notification.EXTRA_TEXT));
        // The alert is also kept in the store for the current auth token and can be fetched by the
        // same Id.
        assertEquals("Running late", WliNotificationManager.instance(app, PreferenceUtil.getAuthToken()).get(7).Text);
        // The broadcast must be limited to this app's package and must carry the alert title as
        // the "title" extra.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(intent ->
                "com.calvirix.driver.action_notification_income".equals(intent.getAction()) && "Bus 7".equals(intent.getStringExtra("title"))
                        && app.getPackageName().equals(intent.getPackage())));
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from outside an
        // activity, as a service does, so the flag is asserted along with the target.
        Intent front = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), front.getComponent().getClassName());
        assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // With the app in front, nothing is started.
        MainActivity.isInForeground = true;
        service.onMessageReceived(push("alert", "{\"Id\":8,\"CreatedOn\":200,\"MdtId\":9001,\"Title\":\"Bus 7\",\"Text\":\"Arrived\"}"));
        assertNotNull(notifications.getNotification(8));
        assertNull(shadowOf(app).getNextStartedActivity());
        MainActivity.isInForeground = false;
    }

    @Test
    public void messageNotificationShowsItsPictureAndDownloadsTheMessages() {
        service.onMessageReceived(push("wliMessage", "{\"Id\":9,\"Title\":\"Maple Grove\",\"Text\":\"New message\",\"DriverId\":\"S-1001\"}"));
        // Without an ImageUrl the notification carries no picture extra and is already posted, so
        // no wait is needed.
        assertNull(notifications.getNotification(9).extras.get(Notification.EXTRA_PICTURE));
        // With an ImageUrl the notification appears only after the picture has been fetched from
        // the stub server. That is why the test awaits it before checking EXTRA_PICTURE.
        service.onMessageReceived(push("wliMessage", "{\"Id\":10,\"Title\":\"Maple Grove\",\"Text\":\"A photo\",\"DriverId\":\"S-1001\",\"ImageUrl\":\""
                + server.baseUrl() + "/files/school-logo.png\"}"));
        TestSupport.await(() -> notifications.getNotification(10) != null);
        assertNotNull(notifications.getNotification(10).extras.get(Notification.EXTRA_PICTURE));
        // The message push also starts a download for the DriverId it names. The test polls the
        // module database until S-1001 counts one message.
        TestSupport.await(() -> WliMessagingApplication.getApp().getDatabaseHandler()
                .getCountMessages(PreferenceUtil.getGroupId(), "S-1001") == 1);
    }
}
