/*
 * Uses the download helper from a real activity to fetch a stub server file. It then checks that
 * the helper starts a view intent with the file's MIME type and a file-provider URI under
 * downloads, and that the saved bytes equal the source file. A second request whose name carries
 * an encoded "../" must start nothing and leave no file outside the app's external files
 * directory.
 */
package messagingmodule.wlius.com.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.calvirix.parentapp.MainActivity;
import com.calvirix.parentapp.ParentLinkApplication;
import com.calvirix.parentapp.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class FileDownloadHelperTest {

    @Test
    public void downloadsIntoTheAppsFilesAndOpensItButKeepsNamesInside() throws Exception {
        SchoolServer server = TestSupport.freshStart();
        Application app = ParentLinkApplication.getApp();
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        try {
            FileDownloadHelper.downloadFile(screen, server.baseUrl() + "/files/school-logo.png");
            // The download runs in the background and the view intent appears only when it
            // finishes. Peek is used so the intent stays queued for the next line to take.
            TestSupport.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
            Intent view = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("image/png", view.getType());
            assertEquals("content://com.calvirix.parentapp.fileprovider/downloads/school-logo.png", view.getData().toString());
            assertArrayEquals(Files.readAllBytes(new File("stubs/files/school-logo.png").toPath()),
                    Files.readAllBytes(new File(app.getExternalFilesDir(null), "school-logo.png").toPath()));

            // %2F decodes to a slash, so a name used as given would land in the parent of the
            // files directory.
            FileDownloadHelper.downloadFile(screen, server.baseUrl() + "/files/..%2Fescape.png");
            // With nothing to wait for, the test sleeps and then drains the main looper, so any
            // late activity start would be recorded before it asserts none happened.
            Thread.sleep(700);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(screen).getNextStartedActivity());
            assertFalse(new File(app.getExternalFilesDir(null).getParentFile(), "escape.png").exists());
        } finally {
            server.stop();
        }
    }
}
