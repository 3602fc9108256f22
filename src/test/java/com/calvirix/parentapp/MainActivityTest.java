/*
 * Drives MainActivity under Robolectric against a SchoolServer from TestSupport.freshStart, which
 * tearDown stops after each test. Tests type into the real form fields, click buttons, and use
 * TestSupport.await to wait for server results. They then check the stored pupils and routes, the
 * PreferenceUtil values, the started activities and the toasts. The cases cover sign-in with and
 * without the code step, pupil removal, route storage, bridge updates to the menu, and reopening
 * at launch.
 */
package com.calvirix.parentapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.calvirix.parentapp.controllers.AndroidBridge;
import com.calvirix.parentapp.model.Route;
import com.calvirix.parentapp.model.Routes;
import com.calvirix.parentapp.model.ScreenTypes;
import com.calvirix.parentapp.model.Students;
import com.calvirix.parentapp.utils.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    SchoolServer server;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.freshStart();
        // setup runs the activity through create, start and resume, so it is in the foreground.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Fills both fields and clicks the real sign-in button, so the validation in signIn runs.
     */
    void signIn(String cardId, String lastName) {
        activity.editCardId.setText(cardId);
        activity.editLastName.setText(lastName);
        activity.findViewById(R.id.button_sign_in).performClick();
    }

    /**
     * Depth-first search for the first EditText; it reaches the dialog's code field, which has no
     * id.
     */
    static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void acceptedSignInKeepsThePupilAndOpensItsRoutes() {
        // True because setup resumed the activity.
        assertTrue(MainActivity.isInForeground);
        // The test expects the lowercase last name to be accepted.
        signIn("1001", "rivera");
        TestSupport.await(() -> Students.getStudent("1001") != null);

        assertEquals("Emma Rivera", Students.getStudent("1001").LoginResult.Name);
        // A count of 1 shows the list was refreshed with the new pupil.
        assertEquals(1, activity.items.size());
        assertEquals("1001", PreferenceUtil.getSelectedStudent());
        assertEquals(server.baseUrl(), PreferenceUtil.getServerAddress());
        assertEquals(server.apiKey(), PreferenceUtil.getAuthToken());
        // The group id is expected to equal the API key, as openStudent writes it.
        assertEquals(server.apiKey(), PreferenceUtil.getGroupId());
        assertEquals("S-1001", PreferenceUtil.getDriverId());
        assertTrue(PreferenceUtil.IsAllowMessaging());
        assertTrue(PreferenceUtil.IsStudentWithCard());
        assertTrue(PreferenceUtil.isShowRoute());
        assertEquals(ScreenTypes.STUDENT, PreferenceUtil.getSelectedScreenType());
        // Robolectric records the intent instead of starting StudentRoutesActivity.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(StudentRoutesActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void wrongDetailsAndEmptyFieldsAreRefused() {
        // An empty last name is refused before any request, so the toast is set at once without
        // waiting.
        signIn("1001", "");
        assertEquals("Enter the card ID and the last name", ShadowToast.getTextOfLatestToast());
        signIn("1001", "Chen");
        TestSupport.await(() -> "Wrong card ID or last name".equals(ShadowToast.getTextOfLatestToast()));
        // A refused login keeps nothing and starts no activity.
        assertEquals(0, Students.count());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void twoFactorCodeIsAskedForResentAndChecked() {
        signIn("1002", "Chen");
        TestSupport.await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The server reports each code it sends, so the test can type it in.
        String firstCode = server.lastCodeSent("1002");

        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestSupport.await(() -> "A new code was sent".equals(ShadowToast.getTextOfLatestToast()));
        String secondCode = server.lastCodeSent("1002");
        // Resend must produce a different code.
        assertNotEquals(firstCode, secondCode);

        EditText code = findEditText(dialog.getWindow().getDecorView());
        // After the resend the first code no longer works; the dialog stays open and no pupil is
        // kept.
        code.setText(firstCode);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.await(() -> "The code is not valid".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());
        assertNull(Students.getStudent("1002"));

        code.setText(secondCode);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.await(() -> Students.getStudent("1002") != null);
        // The right code closes the dialog and stores the pupil with the driver id from its login
        // reply.
        assertFalse(dialog.isShowing());
        assertEquals("S-1002", PreferenceUtil.getDriverId());
    }

    @Test
    public void removingAPupilLogsOutAtTheServerFirst() {
        signIn("1001", "Rivera");
        TestSupport.await(() -> activity.items.size() == 1);
        // Called directly rather than through a row's remove button; the list empties only after
        // the server's logout reply.
        activity.removeStudent(Students.getStudent("1001"));
        TestSupport.await(() -> activity.items.isEmpty());
        assertNull(Students.getStudent("1001"));
    }

    @Test
    public void routeByIdIsKeptAndItsPageGetsTheBridge() throws Exception {
        // An unknown ID must be refused before the real one is added.
        activity.editRouteId.setText("NO-SUCH");
        activity.findViewById(R.id.button_add_route).performClick();
        TestSupport.await(() -> "No route with this ID".equals(ShadowToast.getTextOfLatestToast()));
        activity.editRouteId.setText("MG-AM-NORTH");
        activity.findViewById(R.id.button_add_route).performClick();
        TestSupport.await(() -> Routes.count() == 1);
        Route route = Routes.getRoute("MG-AM-NORTH");
        assertEquals("AM North", route.RouteName);

        activity.openRoute(route);
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertEquals(route.DirectLink, shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(ScreenTypes.ROUTE, PreferenceUtil.getSelectedScreenType());
        // The same bridge object the activity registered, fetched from Robolectric's WebView
        // shadow.
        AndroidBridge bridge = (AndroidBridge) shadowOf(activity.webView).getJavascriptInterface("AndroidBridge");
        assertNotNull(bridge);

        // Rebuilding the menu makes onCreateOptionsMenu set the two menu fields.
        activity.invalidateOptionsMenu();
        TestSupport.await(() -> activity.alertsButton != null);
        assertFalse(activity.alertsButton.isVisible());
        // Calls the bridge from a separate thread, as page script would; the menu changes are
        // awaited after the thread ends.
        Thread script = new Thread(() -> {
            try {
                bridge.showNewAlerts(true);
                bridge.unreadMessagesCount(3);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        script.start();
        script.join();
        TestSupport.await(() -> activity.unreadMessagesCount == 3);
        assertTrue(activity.alertsButton.isVisible());
        assertEquals("Messages (3)", activity.messagesButton.getTitle().toString());

        // Back with the page showing closes the route and clears the saved route id instead of
        // finishing.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.GONE, activity.webView.getVisibility());
        assertEquals("", PreferenceUtil.getSelectedRoute());
    }

    @Test
    public void launchReopensTheLastOpenedPupil() {
        signIn("1001", "Rivera");
        TestSupport.await(() -> Students.getStudent("1001") != null);
        // A second activity with no saved state reads the saved screen type and reopens the
        // pupil's routes.
        MainActivity relaunched = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(relaunched).getNextStartedActivity();
        assertEquals(StudentRoutesActivity.class.getName(), started.getComponent().getClassName());
    }
}
