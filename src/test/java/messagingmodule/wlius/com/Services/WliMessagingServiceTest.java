/*
 * Runs the messaging module's sync service against the stub school server. Four unsynced messages
 * are put into the module database, and the service that started when the module came up is
 * rebuilt from its recorded intent. The test waits for the uploads and the first download to
 * settle. It then checks what the server holds, that picture and document bytes survive the round
 * trip, the stored latest message time, the upload and arrival broadcasts, and that the send-now
 * broadcast triggers another pass.
 */
package messagingmodule.wlius.com.Services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.calvirix.parentapp.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import messagingmodule.wlius.com.Utils.PreferenceUtil;
import messagingmodule.wlius.com.WliMessagingApplication;
import messagingmodule.wlius.com.db.DatabaseHandler;
import messagingmodule.wlius.com.model.MessageData;
import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class WliMessagingServiceTest {
    SchoolServer server;
    WliMessagingApplication app;
    DatabaseHandler db;
    String group;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.freshStart();
        TestSupport.openPupil("1001", "Rivera");
        app = WliMessagingApplication.getApp();
        db = app.getDatabaseHandler();
        group = PreferenceUtil.getGroupId();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Writes the bytes to a real file and returns its URI from the app's file provider. That URI
     * is what a picture or file message stores as its Data.
     */
    Uri file(File dir, String name, byte[] content) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), content);
        return FileProvider.getUriForFile(app, "com.calvirix.parentapp.fileprovider", file);
    }

    boolean broadcast(String action) {
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(intent -> action.equals(intent.getAction()));
    }

    @Test
    public void eachPassUploadsUnsyncedMessagesAndDownloadsNewOnes() throws Exception {
        byte[] picture = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        byte[] document = "%PDF-1.4 permission slip".getBytes();
        long now = System.currentTimeMillis();
        // Times now to now + 3 fix the upload order and make the later latest-time check exact.
        db.AddMessage(new MessageData(group, "S-1001", 1, "See you at 3", now, 1));
        db.AddMessage(new MessageData(group, "S-1001", 2, file(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "JPEG_1.jpg", picture).toString(), now + 1, 1));
        db.AddMessage(new MessageData(group, "S-1001", 6, file(app.getCacheDir(), "FILE_1.pdf", document).toString(), now + 2, 1));
        // The server refuses a message for a pupil it does not know: it stays unsynced.
        db.AddMessage(new MessageData(group, "S-9999", 1, "to nobody", now + 3, 1));

        // Reaching the messaging module's store (getDatabaseHandler) started the module and this service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WliMessagingService.class.getName(), started.getComponent().getClassName());
        ServiceController<WliMessagingService> sync = Robolectric.buildService(WliMessagingService.class, started).create().startCommand(0, 1);
        // Waits until only the unknown pupil's message stays unsynced and S-1001 holds four
        // messages: the three uploaded plus the server's welcome message from the first download.
        TestSupport.await(() -> db.getUnSyncedMessages(group).size() == 1 && db.getCountMessages(group, "S-1001") == 4);
        assertEquals("to nobody", db.getUnSyncedMessages(group).get(0).Data);
        List<SchoolServer.Message> atSchool = server.messages("S-1001");
        // Index 0 at the school is the welcome message, so the uploads sit at 1 to 3 in the order
        // they were added.
        assertEquals("See you at 3", atSchool.get(1).Data);
        // An uploaded picture's Data becomes a server URL that keeps the file name. Fetching it
        // must return the original bytes, and the same holds for the document.
        assertTrue(atSchool.get(2).Data.endsWith("/JPEG_1.jpg"));
        assertArrayEquals(picture, download(atSchool.get(2).Data));
        assertArrayEquals(document, download(atSchool.get(3).Data));
        // The first download took the whole conversation, the sent messages only once.
        assertEquals("Welcome to Maple Grove bus messaging.", db.getMessages(group, "S-1001").get(0).Data);
        // The pupil's latest message time is now + 2, the newest of its uploads. The message at
        // now + 3 belongs to the other, refused pupil.
        assertEquals(now + 2, PreferenceUtil.getLatestMessageTime(PreferenceUtil.getGroupDriverId("S-1001")));
        TestSupport.await(() -> broadcast(WliMessagingApplication.ACTION_MESSAGE_UPLOADED) && broadcast(WliMessagingApplication.ACTION_MESSAGE_ARRIVED));

        // The send-now broadcast wakes the worker before its 20 seconds are up.
        db.AddMessage(new MessageData(group, "S-1001", 1, "One more", System.currentTimeMillis(), 1));
        app.sendBroadcast(new Intent(WliMessagingApplication.ACTION_SEND_NOW));
        // Five messages: the welcome, the three earlier uploads and the new one.
        TestSupport.await(() -> server.messages("S-1001").size() == 5);
        TestSupport.stopSync(sync);
    }

    /**
     * Fetches a URL with plain java.net and returns the whole body, so byte comparisons bypass the
     * app's own client.
     */
    static byte[] download(String url) throws Exception {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
