/*
 * Checks the alert store's keyed persistence. An empty key yields no store. Alerts added under one
 * key come back filtered by bus id and sorted newest first. A deletion sticks, and after
 * singletons are dropped a new instance for the same key still holds the remaining alerts,
 * including a long multi-byte text and its Type.
 */
package com.calvirix.parentapp.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calvirix.parentapp.ParentLinkApplication;
import com.calvirix.parentapp.TestSupport;
import com.calvirix.parentapp.model.WliNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WliNotificationManagerTest {

    /**
     * Text is derived from the id, so a later check for "alert 3" identifies alert 3 after
     * reloading.
     */
    static WliNotification alert(int id, long createdOn, long mdtId) {
        WliNotification notification = new WliNotification();
        notification.Id = id;
        notification.CreatedOn = createdOn;
        notification.MdtId = mdtId;
        notification.Text = "alert " + id;
        return notification;
    }

    static List<Integer> ids(List<WliNotification> list) {
        List<Integer> ids = new ArrayList<>();
        for (WliNotification notification : list) ids.add(notification.Id);
        return ids;
    }

    @Test
    public void alertsAreKeptPerKeyNewestFirstPerBusAcrossRestarts() throws Exception {
        TestSupport.freshStart().stop();
        ParentLinkApplication app = ParentLinkApplication.getApp();
        assertNull(WliNotificationManager.instance(app, ""));
        WliNotificationManager store = WliNotificationManager.instance(app, "key-1");
        store.add(alert(1, 100, 9001));
        store.add(alert(2, 300, 9001));
        store.add(alert(3, 200, 9002));
        store.add(alert(4, 200, 9001));
        WliNotification longAlert = alert(5, 50, 9002);
        // One thousand euro signs make a text far longer in bytes than in characters, so the
        // reload check covers multi-byte text of some length.
        longAlert.Text = "\u20ac".repeat(1000);
        longAlert.Type = 2;
        store.add(longAlert);
        // Bus 9001 holds alert 1 (CreatedOn 100), alert 2 (300) and alert 4 (200); sorted by
        // CreatedOn descending that is 2, 4, 1. Alerts 3 and 5 belong to bus 9002 and are left
        // out.
        assertEquals(List.of(2, 4, 1), ids(store.getSortedList(9001)));
        assertEquals(9002, store.get(3).MdtId);
        store.delete(4);

        // The assertions that follow expect a new instance for the same key to hold alerts 1, 2, 3
        // and 5, but not the deleted 4.
        TestSupport.dropSingletons();
        WliNotificationManager restarted = WliNotificationManager.instance(app, "key-1");
        assertEquals(List.of(2, 1), ids(restarted.getSortedList(9001)));
        assertEquals("alert 3", restarted.get(3).Text);
        assertEquals("\u20ac".repeat(1000), restarted.get(5).Text);
        // Type is read through copy(), so this covers both the reloaded value and copy carrying it
        // over.
        assertEquals(2, restarted.get(5).copy().Type);
        // A bus with no alerts gives an empty list rather than null.
        assertEquals(List.of(), ids(restarted.getSortedList(1234)));
    }
}
