/*
 * Checks how MsgController downloads messages for conversation S-1001 from the school server into
 * the messaging database. setUp signs the pupil in through the launcher screen; the routes screen
 * controller that openPupil returns is never set up. It also reads the key under which the latest
 * message time is kept. stored counts what the database holds, and arrived looks for the
 * message-arrived broadcast.
 */
package com.calvirix.parentapp.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calvirix.parentapp.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import messagingmodule.wlius.com.Utils.PreferenceUtil;
import messagingmodule.wlius.com.WliMessagingApplication;
import messagingmodule.wlius.com.db.DatabaseHandler;
import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class MsgControllerTest {
    SchoolServer server;
    DatabaseHandler db;
    String latestKey;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.freshStart();
        TestSupport.openPupil("1001", "Rivera");
        db = WliMessagingApplication.getApp().getDatabaseHandler();
        latestKey = PreferenceUtil.getGroupDriverId("S-1001");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    long stored() {
        return db.getCountMessages(PreferenceUtil.getGroupId(), "S-1001");
    }

    boolean arrived() {
        return shadowOf(WliMessagingApplication.getApp()).getBroadcastIntents().stream()
                .anyMatch(intent -> WliMessagingApplication.ACTION_MESSAGE_ARRIVED.equals(intent.getAction()));
    }

    /** Gives a request that should change nothing the time to have come back. */
    static void settle() throws InterruptedException {
        // Success here leaves nothing to wait for, so a fixed sleep stands in for await before the
        // main looper is drained.
        Thread.sleep(700);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadStoresMessagesAndMovesTheLatestTimeForwardOnly() {
        // The stored latest time is set one hour ahead, so the downloaded message is older than
        // it; after the download it must still read that later time.
        long later = System.currentTimeMillis() + 3600000;
        PreferenceUtil.setLatestMessageTime(latestKey, later);
        MsgController.instance().downloadMessages("S-1001", 0, true);
        TestSupport.await(() -> stored() == 1 && arrived());
        assertEquals(later, PreferenceUtil.getLatestMessageTime(latestKey));
        // A message that came from the server is stored as already synced.
        assertEquals(true, db.getMessages(PreferenceUtil.getGroupId(), "S-1001").get(0).IsSynced);
    }

    @Test
    public void errorAndEmptyAnswersStoreNothingAndDownloadsHoldOffFor20Seconds() throws Exception {
        // A wrong token makes the first download fail; the right token is put back before the
        // second attempt.
        PreferenceUtil.setAuthToken("wrong-key");
        MsgController.instance().downloadMessages("S-1001", 0, true);
        settle();
        PreferenceUtil.setAuthToken(server.apiKey());
        // Within 20 s of the failed attempt the next one is dropped.
        MsgController.instance().downloadMessages("S-1001", 0, true);
        settle();
        assertEquals(0, stored());

        // Clearing lastDownload lifts the 20-second hold-off so this request is sent; asking for
        // messages newer than now gets an empty answer.
        MsgController.instance().lastDownload = 0;
        MsgController.instance().downloadMessages("S-1001", System.currentTimeMillis(), false);
        settle();
        assertEquals(0, stored());
        // The latest time stays 0 because the empty answer moves nothing.
        assertEquals(0, PreferenceUtil.getLatestMessageTime(latestKey));
        assertFalse(arrived());
    }
}
