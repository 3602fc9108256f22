/*
 * Checks the routes screen a parent reaches after signing a pupil in. It covers how today's routes
 * are listed and what the server's settings and unread messages do to the menu. It also covers how
 * back and a left swipe act, and which report page history loads. Each test starts from
 * TestSupport.freshStart and signs in through the launcher screen with openPupil. open then waits
 * until the list or the empty view shows, and row lays the list out so a view holder exists for a
 * position.
 */
package com.calvirix.parentapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.calvirix.parentapp.model.Students;
import com.calvirix.parentapp.utils.HttpClient;
import com.calvirix.parentapp.utils.PreferenceUtil;
import com.calvirix.parentapp.webservice.UrlBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import messagingmodule.wlius.com.WliMessagingApplication;
import messagingmodule.wlius.com.model.MessageData;
import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class StudentRoutesActivityTest {
    SchoolServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.freshStart();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    StudentRoutesActivity open(String cardId, String lastName) {
        StudentRoutesActivity activity = TestSupport.openPupil(cardId, lastName).setup().get();
        // Either view ends the loading state, so waiting on both covers a pupil with routes and
        // one without.
        TestSupport.await(() -> activity.findViewById(R.id.list_empty).getVisibility() == View.VISIBLE
                || activity.recyclerView.getVisibility() == View.VISIBLE);
        return activity;
    }

    RecyclerView.ViewHolder row(StudentRoutesActivity activity, int position) {
        // View holders exist only after a layout pass, so each call measures and lays out the list
        // before looking one up; a position that was not laid out gives null.
        activity.recyclerView.measure(0, 0);
        activity.recyclerView.layout(0, 0, 1080, 1920);
        return activity.recyclerView.findViewHolderForAdapterPosition(position);
    }

    String text(RecyclerView.ViewHolder holder, int id) {
        return ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void todaysRoutesAreListedAfterTheLoadingView() {
        // Only create runs first, so the loading view and the title can be checked before the
        // screen is started and resumed.
        ActivityController<StudentRoutesActivity> controller = TestSupport.openPupil("1001", "Rivera").create();
        StudentRoutesActivity activity = controller.get();
        assertEquals("Emma Rivera's Routes", activity.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.list_loading).getVisibility());
        controller.start().resume().visible();
        // Waits for both the three routes and the list being shown, since the loading view is only
        // checked as gone after that.
        TestSupport.await(() -> activity.routes.size() == 3 && activity.recyclerView.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.list_loading).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.list_empty).getVisibility());

        // Row 0 is the route in progress and shows the arrow; row 1 hides it and row 2 takes no
        // clicks.
        RecyclerView.ViewHolder inProgress = row(activity, 0);
        assertEquals("AM North", text(inProgress, R.id.text_view_name));
        assertEquals("In progress", text(inProgress, R.id.text_view_status));
        assertEquals("Stop 12 Oak St, planned 07:45", text(inProgress, R.id.text_view_description));
        assertEquals(View.VISIBLE, inProgress.itemView.findViewById(R.id.imageViewArrow).getVisibility());
        assertEquals(View.GONE, row(activity, 1).itemView.findViewById(R.id.imageViewArrow).getVisibility());
        assertFalse(row(activity, 2).itemView.hasOnClickListeners());
    }

    @Test
    public void aPupilWithoutRoutesGetsTheEmptyView() {
        // Card 1003 has no routes, so loading ends in the empty view with the list hidden.
        StudentRoutesActivity activity = open("1003", "Novak");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.list_empty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.list_loading).getVisibility());
        assertEquals(View.GONE, activity.recyclerView.getVisibility());
    }

    @Test
    public void serverSettingsSwitchThePreferencesAndTheMenu() {
        ActivityController<StudentRoutesActivity> controller = TestSupport.openPupil("1001", "Rivera");
        // All three switches are turned off after sign-in but before the screen is set up; the
        // server's answer sets them back on, which the asserts below read from the preferences.
        PreferenceUtil.setAllowMessaging(false);
        PreferenceUtil.setStudentWithCard(false);
        PreferenceUtil.setShowRoute(false);
        StudentRoutesActivity activity = controller.setup().get();
        // The menu items stay null until the options menu is built, so the wait checks for null
        // before reading isVisible.
        TestSupport.await(() -> activity.historyButton != null && !activity.routes.isEmpty());
        TestSupport.await(() -> activity.historyButton.isVisible());
        assertTrue(PreferenceUtil.IsAllowMessaging());
        assertTrue(PreferenceUtil.IsStudentWithCard());
        assertTrue(PreferenceUtil.isShowRoute());
        assertTrue(activity.conversationButton.isVisible());
        // The white icon stands for no unread messages, in contrast with the red one in the next
        // test.
        assertEquals(R.drawable.baseline_message_white, shadowOf(activity.conversationButton.getIcon()).getCreatedFromResId());

        // onOptionsItemSelected gets a bare RoboMenuItem carrying only the id, and the component
        // of the intent it started shows which screen was opened.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_history_only));
        Intent history = shadowOf(activity).getNextStartedActivity();
        assertEquals(StudentHistoryActivity.class.getName(), history.getComponent().getClassName());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_messages));
        assertEquals(ConversationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void messagesItemIsRedWhileThePupilHasUnreadMessages() {
        ActivityController<StudentRoutesActivity> controller = TestSupport.openPupil("1001", "Rivera");
        // The message is stored in the messaging database before setup, for the current group and
        // conversation S-1001, so it is already there when the menu is built.
        WliMessagingApplication.getApp().getDatabaseHandler().AddMessage(
                new MessageData(PreferenceUtil.getGroupId(), "S-1001", 1, "Bus is late", System.currentTimeMillis(), 2));
        StudentRoutesActivity activity = controller.setup().get();
        TestSupport.await(() -> activity.conversationButton != null);
        assertTrue(activity.conversationButton.isVisible());
        assertEquals(R.drawable.baseline_message_red, shadowOf(activity.conversationButton.getIcon()).getCreatedFromResId());
    }

    @Test
    public void backClearsTheSelectedPupilAndDriver() {
        StudentRoutesActivity activity = open("1001", "Rivera");
        // Back goes through the dispatcher as a real back press would; afterwards the selected
        // pupil and driver both read back as empty strings.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals("", PreferenceUtil.getSelectedStudent());
        assertEquals("", PreferenceUtil.getDriverId());
    }

    @Test
    public void swipingAScheduledRowLeftCancelsItsPickUpOnceConfirmed() {
        StudentRoutesActivity activity = open("1001", "Rivera");

        // onSwiped is called directly on the callback, without a drag; row 1 is the scheduled
        // route, and each swipe of it asks for confirmation in an AlertDialog.
        activity.simpleCallback.onSwiped(row(activity, 1), ItemTouchHelper.LEFT);
        AlertDialog declined = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button leaves the route as it was.
        declined.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(activity.routes.get(1).canceled);

        activity.simpleCallback.onSwiped(row(activity, 1), ItemTouchHelper.LEFT);
        AlertDialog confirmed = (AlertDialog) ShadowDialog.getLatestDialog();
        confirmed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming, the row's description only changes once the cancellation has gone
        // through, so the test waits for the text before reading the flag.
        TestSupport.await(() -> "Pick-up canceled for today".equals(text(row(activity, 1), R.id.text_view_description)));
        assertTrue(activity.routes.get(1).canceled);
        // A canceled or not scheduled row may not be swiped.
        assertFalse(activity.routesAdapter.isSwipeable(1));
        assertFalse(activity.routesAdapter.isSwipeable(0));
        // A swipe threshold of 1 asks for a drag across the row's whole width before the
        // in-progress row counts as swiped.
        assertEquals(1f, activity.simpleCallback.getSwipeThreshold(row(activity, 0)), 0f);
        activity.simpleCallback.onSwiped(row(activity, 0), ItemTouchHelper.LEFT);
        // onSwiped on a row that is not swipeable opens no dialog, so the latest one is still the
        // confirmed one.
        assertTrue(ShadowDialog.getLatestDialog() == confirmed);
    }

    @Test
    public void historyShowsThePupilsReportPage() throws Exception {
        StudentRoutesActivity routes = open("1001", "Rivera");
        routes.onOptionsItemSelected(new RoboMenuItem(R.id.action_history_only));
        StudentHistoryActivity history = Robolectric.buildActivity(StudentHistoryActivity.class,
                shadowOf(routes).getNextStartedActivity()).setup().get();
        // The web view's last loaded URL must be the pupil's history page as UrlBuilder builds it,
        // and fetching that page from the server must succeed and name the pupil.
        String url = shadowOf(history.webView).getLastLoadedUrl();
        assertEquals(UrlBuilder.GetHistoryPageUrl(Students.getStudent("1001")), url);
        HttpClient.SyncResponse page = HttpClient.getSync(url);
        // The response body doubles as the failure message.
        assertTrue(page.response, page.success);
        assertTrue(page.response.contains("Emma Rivera"));
    }
}
