/*
 * Tests the messaging module's conversation screen against the stub school server. Native graphics
 * are on so bitmaps can be created and compressed. Helpers download the pupil's conversation and
 * wait on the database count, open the activity and take the fragment hosted in
 * android.R.id.content, and force a layout so list rows exist. Others read which drawable resource
 * an ImageView was built from and answer a pending content pick. The tests cover reading and
 * sending with sync ticks, picking photos and files under a size limit, a camera result after
 * recreation, opening received files and images, and the reload button.
 */
package messagingmodule.wlius.com.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.calvirix.parentapp.ConversationActivity;
import com.calvirix.parentapp.R;
import com.calvirix.parentapp.TestSupport;
import com.calvirix.parentapp.controllers.MsgController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import messagingmodule.wlius.com.Services.WliMessagingService;
import messagingmodule.wlius.com.Utils.PreferenceUtil;
import messagingmodule.wlius.com.WliMessagingApplication;
import messagingmodule.wlius.com.db.DatabaseHandler;
import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConversationFragmentTest {
    SchoolServer server;
    DatabaseHandler db;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.freshStart();
        TestSupport.openPupil("1001", "Rivera");
        db = WliMessagingApplication.getApp().getDatabaseHandler();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Downloads the pupil's whole conversation, as the sync service's first pass does. */
    void download(int expected) throws Exception {
        TestSupport.dropSingletons();
        MsgController.instance().downloadMessages("S-1001", 0, true);
        // The download completes in the background, so the helper polls the count. The expected
        // figure includes the server's welcome message.
        TestSupport.await(() -> db.getCountMessages(PreferenceUtil.getGroupId(), "S-1001") == expected);
    }

    static ConversationFragment open() {
        ConversationActivity activity = Robolectric.buildActivity(ConversationActivity.class).setup().get();
        return (ConversationFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    static View row(ConversationFragment fragment, int position) {
        // Rows exist only after measure and layout. A fixed 1080 by 1600 size lets
        // findViewHolderForAdapterPosition return bound holders, and it returns null for rows laid
        // out beyond that area.
        fragment.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        fragment.recyclerView.layout(0, 0, 1080, 1600);
        return fragment.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    static int image(View row, int id) {
        // getCreatedFromResId yields the resource the drawable came from, so callers compare it
        // with R.drawable constants.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static void pick(Activity activity, Uri uri) {
        // Takes the latest launch-for-result, checks it is a GET_CONTENT picker and replies
        // RESULT_OK with the picked URI as data.
        ShadowActivity.IntentForResult launched = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, launched.intent.getAction());
        shadowOf(activity).receiveResult(launched.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void conversationIsReadAndASentTextIsSyncedInTheBackground() throws Exception {
        download(1);
        // The only message so far is the welcome, and it starts unread.
        assertEquals(1, db.getCountUnread(PreferenceUtil.getGroupId(), "S-1001"));
        ConversationFragment fragment = open();
        assertEquals("Welcome to Maple Grove bus messaging.", fragment.messages.get(0).Data);
        long newest = fragment.messages.get(0).CreateTime;
        // Opening the conversation reports the newest message time to the server as read and
        // clears the local unread count.
        TestSupport.await(() -> Long.valueOf(newest).equals(server.readTime("S-1001")));
        assertEquals(0, db.getCountUnread(PreferenceUtil.getGroupId(), "S-1001"));

        // The send button stays disabled until the text field has content.
        assertFalse(fragment.btnSendText.isEnabled());
        fragment.editTextMessage.setText("Thanks");
        assertTrue(fragment.btnSendText.isEnabled());
        fragment.btnSendText.performClick();
        assertEquals("", fragment.editTextMessage.getText().toString());
        // Right after sending, the new row at position 1 shows the white check, before any sync
        // has run.
        assertEquals(R.drawable.baseline_check_white, image(row(fragment, 1), R.id.imageViewSynced));
        assertTrue(shadowOf(fragment.getActivity().getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> WliMessagingApplication.ACTION_SEND_NOW.equals(intent.getAction())));

        // Built by hand because the test needs the sync pass to run. The white check turns green
        // once the message's IsSynced flips.
        ServiceController<WliMessagingService> sync = Robolectric.buildService(WliMessagingService.class).create().startCommand(0, 1);
        TestSupport.await(() -> fragment.messages.get(1).IsSynced);
        TestSupport.stopSync(sync);
        assertEquals(R.drawable.baseline_check_green, image(row(fragment, 1), R.id.imageViewSynced));
        assertEquals("Thanks", server.messages("S-1001").get(1).Data);
        assertEquals(1, server.messages("S-1001").get(1).Direction);
        // Opened again, what was sent before the last read shows as read.
        assertEquals(R.drawable.baseline_check_double_green, image(row(open(), 1), R.id.imageViewSynced));
    }

    @Test
    public void photoAndFileArePickedCopiedAndStoredAndBigFilesRefused() throws Exception {
        ConversationFragment fragment = open();
        Activity activity = fragment.getActivity();
        File photo = new File(activity.getCacheDir(), "camera-roll.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The image button opens a chooser. Item 1 picks from storage, while item 0, used in a
        // later test, starts the camera.
        fragment.btnSendImage.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        pick(activity, Uri.fromFile(photo));
        // The photo becomes a type 2 message whose Data is a file-provider URI under pictures, not
        // the original file path, which shows it was copied in.
        assertEquals(1, fragment.messages.size());
        assertEquals(2, fragment.messages.get(0).DataTypeId);
        assertTrue(fragment.messages.get(0).Data.startsWith("content://com.calvirix.parentapp.fileprovider/pictures/"));

        byte[] timetable = "%PDF-1.4 timetable".getBytes();
        File pdf = new File(activity.getCacheDir(), "timetable.pdf");
        Files.write(pdf.toPath(), timetable);
        fragment.btnSendFile.performClick();
        pick(activity, FileProvider.getUriForFile(activity, "com.calvirix.parentapp.fileprovider", pdf));
        // A type 6 file message that stays unsynced, since no sync service runs in this test.
        assertEquals(6, fragment.messages.get(1).DataTypeId);
        assertFalse(fragment.messages.get(1).IsSynced);

        // A local file opens by being copied to Downloads.
        row(fragment, 1).findViewById(R.id.imageButtonOpenFile).performClick();
        // The copy in Downloads is named after the last path segment of the message's URI.
        File copied = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                Uri.parse(fragment.messages.get(1).Data).getLastPathSegment());
        assertArrayEquals(timetable, Files.readAllBytes(copied.toPath()));

        File big = new File(activity.getCacheDir(), "big.pdf");
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            // One byte over 100 MiB, created with setLength and no written data. The pick is
            // refused with a toast and adds no message.
            file.setLength(100 * 1024 * 1024 + 1);
        }
        fragment.btnSendFile.performClick();
        pick(activity, FileProvider.getUriForFile(activity, "com.calvirix.parentapp.fileprovider", big));
        assertEquals("File size exceeds the limit", ShadowToast.getTextOfLatestToast());
        assertEquals(2, fragment.messages.size());
        // A picked file that cannot be read is reported, not sent.
        fragment.btnSendFile.performClick();
        // The URI points at a file that was never written, so reading it fails.
        pick(activity, FileProvider.getUriForFile(activity, "com.calvirix.parentapp.fileprovider", new File(activity.getCacheDir(), "gone.pdf")));
        assertEquals("Failed to process file", ShadowToast.getTextOfLatestToast());
        assertEquals(2, fragment.messages.size());
        for (File file : activity.getCacheDir().listFiles()) file.delete();
    }

    @Test
    public void photoTakenWhileTheScreenWasRecreatedIsSent() throws Exception {
        ActivityController<ConversationActivity> controller = Robolectric.buildActivity(ConversationActivity.class).setup();
        Activity activity = controller.get();
        // The camera permission is granted and an activity is registered for the capture intent,
        // so chooser item 0 can launch a camera.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        ((ConversationFragment) ((ConversationActivity) activity).getSupportFragmentManager().findFragmentById(android.R.id.content)).btnSendImage.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult launched = shadowOf(activity).getNextStartedActivityForResult();
        // The fragment set this output URI on the capture intent. The test writes a PNG there, as
        // a camera would.
        Uri photo = launched.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = activity.getContentResolver().openOutputStream(photo)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // Recreation replaces both activity and fragment. The result arrives at the new one with
        // an empty intent, so the message can only come from the output URI kept across
        // recreation.
        controller.recreate();
        shadowOf(controller.get()).callOnActivityResult(launched.requestCode, Activity.RESULT_OK, new Intent());
        ConversationFragment fragment = (ConversationFragment) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals(photo.toString(), fragment.messages.get(0).Data);
    }

    @Test
    public void receivedFileDownloadsAndImageOpensFullScreen() throws Exception {
        byte[] timetable = "%PDF-1.4 received".getBytes();
        // With the welcome message, these type 6 and type 2 messages make the three that
        // download(3) waits for.
        server.sendMessage("S-1001", 6, "term-dates.pdf", timetable);
        server.sendMessage("S-1001", 2, "bus.png", new byte[]{1, 2, 3});
        download(3);
        ConversationFragment fragment = open();

        View fileRow = row(fragment, 1);
        fileRow.findViewById(R.id.imageButtonOpenFile).performClick();
        // While the file downloads its button shows the spinner, and the download icon returns
        // afterwards.
        assertEquals(R.drawable.spinner_animation, image(fileRow, R.id.imageButtonOpenFile));
        File downloaded = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "term-dates.pdf");
        TestSupport.await(() -> "File downloaded to Downloads folder".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(timetable, Files.readAllBytes(downloaded.toPath()));
        assertEquals(R.drawable.baseline_download_24, image(fileRow, R.id.imageButtonOpenFile));

        // Tapping the image row starts the full-screen activity with the message Data as
        // IMAGE_URL. Tapping the full image finishes it.
        row(fragment, 2).findViewById(R.id.imageViewImage).performClick();
        Intent fullscreen = shadowOf(fragment.getActivity()).getNextStartedActivity();
        assertEquals(fragment.messages.get(2).Data, fullscreen.getStringExtra("IMAGE_URL"));
        FullscreenImageActivity image = Robolectric.buildActivity(FullscreenImageActivity.class, fullscreen).setup().get();
        image.findViewById(R.id.imageFullscreen).performClick();
        assertTrue(image.isFinishing());
    }

    @Test
    public void messageArrivingWhileScrolledUpShowsTheReloadButton() throws Exception {
        // Thirty notices plus the welcome make 31 rows, more than the 1600-pixel list shows.
        // Scrolling to the top therefore leaves the bottom unreached.
        for (int i = 0; i < 30; i++) {
            server.sendMessage("S-1001", 1, "Notice " + i, null);
        }
        download(31);
        ConversationFragment fragment = open();
        fragment.recyclerView.scrollToPosition(0);
        row(fragment, 0);
        assertFalse(fragment.isBottomReached);

        server.sendMessage("S-1001", 1, "Late pick-up today", null);
        download(32);
        TestSupport.await(() -> fragment.btnReload.getVisibility() == View.VISIBLE);
        // A message that arrives while the list is scrolled up is not added yet. The reload button
        // appears, and tapping it loads the 32nd message and hides the button.
        assertEquals(31, fragment.messages.size());
        fragment.btnReload.performClick();
        assertEquals(32, fragment.messages.size());
        assertEquals(View.GONE, fragment.btnReload.getVisibility());
    }
}
