/*
 * Lists the routes of the student picked in preferences and keeps them current by polling the
 * routes URL every 30 seconds from a background thread, which hands each fetch to a single-thread
 * executor. Each reply replaces the shared routes list on the UI thread, copies the messaging,
 * card and show-route settings of the first route into preferences, and refreshes the matching
 * menu items. Tapping an in-progress, uncanceled route stores it in the application object and
 * opens the map screen; each later refresh swaps in that route's fresh copy, or clears it, and
 * broadcasts a map update. Swiping left on a scheduled, uncanceled route asks for confirmation and
 * then sends the pickup toggle request through the same download path. Polling starts in onResume,
 * stops in onPause unless a map route is selected, and ends in onDestroy.
 */
package com.calvirix.parentapp;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;
import com.calvirix.parentapp.model.Student;
import com.calvirix.parentapp.model.Students;
import com.calvirix.parentapp.model.studentroutes.StudentRouteInfo;
import com.calvirix.parentapp.utils.JsonUtils;
import com.calvirix.parentapp.utils.PreferenceUtil;
import com.calvirix.parentapp.utils.RecyclerViewEmptySupport;
import com.calvirix.parentapp.utils.Utils;
import com.calvirix.parentapp.webservice.UrlBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import messagingmodule.wlius.com.WliMessagingApplication;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class StudentRoutesActivity extends AppCompatActivity {

    private static final String TAG = "StudentRoutesActivity";
    /**
     * Milliseconds between download submissions, passed to Thread.sleep: 30 * 1000 = 30000 ms.
     */
    private static final int INTERVAL = 30 * 1000;
    /**
     * The polling thread; null means none is running, which onResume checks before starting one
     * and onPause sets after interrupting it.
     */
    Thread downloaderThread;
    RecyclerViewEmptySupport recyclerView;
    /**
     * Overwritten in onCreate with the selected student's id, and Downloader reads it only from
     * onResume, after that.
     */
    private String studentId = "110";
    RoutesAdapter routesAdapter;
    MenuItem historyButton;
    MenuItem conversationButton;
    Student student;
    /**
     * Runs every download, both the periodic polls and the pickup toggle, one at a time in
     * submission order; shut down in onDestroy.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    private boolean isPaused;

    /**
     * Read directly by the adapter; each download reassigns it on the UI thread rather than
     * editing it in place, so notifyDataSetChanged must follow each reassignment.
     */
    List<StudentRouteInfo> routes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_routes);

        // Enable edge-to-edge for dynamic insets
        EdgeToEdge.enable(this);
        // The content view is padded below, because edge-to-edge drawing otherwise puts it behind
        // the system bars.
        View mainView = getWindow().getDecorView().findViewById(android.R.id.content);
        // Handle window insets for proper padding
        ViewCompat.setOnApplyWindowInsetsListener(mainView, (v, windowInsets) -> {
            Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            v.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            WindowInsetsControllerCompat windowInsetsController =
                    WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
            if (windowInsetsController != null) {
                windowInsetsController.setAppearanceLightStatusBars(false); // light text
            }
            return windowInsets;
        });
        // With no stored student, the screen closes before the list or the polling URL is set up.
        student = Students.getStudent(PreferenceUtil.getSelectedStudent());
        if (student == null) {
            finish();
            return;
        }

        studentId = student.LoginResult.StudentId;
        setTitle(student.LoginResult.Name + "'s Routes");

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        // The loading view serves as the empty view until the first reply arrives, when
        // performDownload swaps in list_empty, so an empty list reads as "loading" first and as
        // "empty" afterwards.
        recyclerView.setEmptyView(findViewById(R.id.list_loading));
        // The adapter constructor attaches the swipe helper to recyclerView, so recyclerView must
        // already be assigned here.
        routesAdapter = new RoutesAdapter();
        recyclerView.setAdapter(routesAdapter);
        PreferenceUtil.setRouteSelected(false);
        PreferenceUtil.setOpenReportOnly(false);
        // Back clears the selected student and driver id in preferences before closing.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                PreferenceUtil.setSelectedStudent("");
                PreferenceUtil.setDriverId("");
                finish();
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
        // The thread can outlive onPause while a map route is selected, so this check keeps a
        // second polling thread from starting.
        if (downloaderThread == null) {
            Downloader();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
        // The map screen is fed by this screen's refreshes (UPDATE_MAP), so polling goes on while
        // a route is selected for it.
        if (downloaderThread != null && ParentLinkApplication.getApp().getSelectedStudentRouteInfo() == null) {
            downloaderThread.interrupt();
            // Clearing the reference lets the next onResume start a new thread.
            downloaderThread = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.student_routes_menu, menu);
        historyButton = menu.findItem(R.id.action_history_only);
        if (historyButton != null) {
            historyButton.setVisible(PreferenceUtil.IsStudentWithCard());
        }
        conversationButton = menu.findItem(R.id.action_messages);
        // When messaging is off, no student is selected or the item is missing, the item keeps the
        // visibility from the menu resource until setConversationButtonIcon runs.
        if (!PreferenceUtil.IsAllowMessaging() || Utils.isNullOrEmpty(PreferenceUtil.getSelectedStudent()) || conversationButton == null)
            return true;
        if (PreferenceUtil.IsAllowMessaging()) {
            conversationButton.setVisible(true);
            setConversationButtonIcon();
        } else {
            conversationButton.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_messages) {
            Intent intent = new Intent(StudentRoutesActivity.this, ConversationActivity.class);
            startActivity(intent);
        } else if (id == R.id.action_history_only) {
            Intent intent = new Intent(StudentRoutesActivity.this, StudentHistoryActivity.class);
            startActivity(intent);
        }

        // Both handled items still fall through to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the red icon when the messaging database reports unread messages for the stored group
     * and driver ids, the white icon otherwise, and hides the item when messaging is disallowed;
     * called from menu creation and whenever a download changes the messaging flag.
     */
    void setConversationButtonIcon() {

        if (conversationButton == null)
            return;
        if (PreferenceUtil.IsAllowMessaging()) {
            conversationButton.setVisible(true);
            long count = WliMessagingApplication.getApp().getDatabaseHandler().getCountUnread(PreferenceUtil.getGroupId(), PreferenceUtil.getDriverId());
            if (count > 0) {
                conversationButton.setIcon(R.drawable.baseline_message_red);
            } else {
                conversationButton.setIcon(R.drawable.baseline_message_white);
            }
        } else {
            conversationButton.setVisible(false);
        }
    }

    /**
     * Mirrors the card flag in the history item's visibility; called when a download changes that
     * flag.
     */
    void setHistoryButtonIcon() {
        if (historyButton == null)
            return;
        if (PreferenceUtil.IsStudentWithCard()) {
            historyButton.setVisible(true);
        } else {
            historyButton.setVisible(false);
        }
    }

    /**
     * Builds the URL once, from the server address, auth token and studentId, then submits a
     * download straight away and again after each 30 s sleep until the activity finishes. For
     * example, resuming at 0 s submits at 0, 30 and 60 s; submission does not wait for the
     * previous download, so slow replies queue up in the executor.
     */
    void Downloader() {
        String downloadURL = UrlBuilder.GetRoutesUrl(PreferenceUtil.getServerAddress(), PreferenceUtil.getAuthToken(), studentId);
        downloaderThread = new Thread(() -> {
            while (!isFinishing()) {
                executorService.execute(() -> performDownload(downloadURL));
                try {
                    Thread.sleep(INTERVAL);
                } catch (InterruptedException e) {
                    // Interrupted from onPause: stop polling, onResume starts a new thread
                    return;
                }
            }
        });
        downloaderThread.start();
    }

    private void performDownload(String downloadURL) {
        if (downloadURL == null || downloadURL.trim().isEmpty()) {
            Log.e(TAG, "Download URL missing or empty");
            return;
        }

        if (!downloadURL.startsWith("http")) {
            downloadURL = "https://" + downloadURL;
        }

        try {
            // A new client is built for each call, so no connection state carries over between
            // polls.
            OkHttpClient client = new OkHttpClient();

            Request request = new Request.Builder()
                    .url(downloadURL)
                    .build();

            // try-with-resources closes the response on every path; a non-2xx reply returns early
            // and leaves the current list untouched.
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    Log.e(TAG, "Request failed");
                    return;
                }

                // The body is read and parsed here on the background thread, so only the
                // assignment and view updates go to the UI thread.
                String str = response.body().string();
                // Every reply, including the one from the pickup toggle URL, is parsed as a route
                // list and replaces the whole list that the adapter reads, on the UI thread.
                List<StudentRouteInfo> result = JsonUtils.fromJson(str, new TypeToken<List<StudentRouteInfo>>() {
                }.getType());
                Log.d(TAG, "Response received: " + str);
                runOnUiThread(() -> {
                    routes = result;
                    // Settings come only from the first route, so an empty reply leaves the
                    // preferences unchanged; each flag is written, and its menu item refreshed,
                    // only when it differs from the stored value.
                    if (routes.size() > 0) {
                        if (PreferenceUtil.IsAllowMessaging() != routes.get(0).settings.allowMessaging) {
                            PreferenceUtil.setAllowMessaging(routes.get(0).settings.allowMessaging);
                            setConversationButtonIcon();
                        }
                        if (PreferenceUtil.IsStudentWithCard() != routes.get(0).settings.studentsWithCards) {
                            PreferenceUtil.setStudentWithCard(routes.get(0).settings.studentsWithCards);
                            setHistoryButtonIcon();
                        }
                        if (PreferenceUtil.isShowRoute() != routes.get(0).settings.showRoute) {
                            PreferenceUtil.setShowRoute(routes.get(0).settings.showRoute);
                        }
                    }
                    // From this point an empty list shows the empty message instead of the loading
                    // view.
                    recyclerView.setEmptyView(findViewById(R.id.list_empty));
                    routesAdapter.notifyDataSetChanged();
                    // The selected route is matched by route_id. The first match replaces it with
                    // the fresh copy, broadcasts a map update and returns early; if no route
                    // matches, the selection is cleared and the broadcast still goes out. Without
                    // a selection, no broadcast is sent.
                    StudentRouteInfo routeInfo = ParentLinkApplication.getApp().getSelectedStudentRouteInfo();
                    if (routeInfo != null) {
                        for (int i = 0; i < routes.size(); i++) {
                            if (routes.get(i).route.route_id == routeInfo.route.route_id) {
                                ParentLinkApplication.getApp().setSelectedStudentRouteInfo(routes.get(i));
                                Intent intent = new Intent(MapViewActivity.ACTION_UPDATE_MAP);
                                StudentRoutesActivity.this.sendBroadcast(intent);
                                return;
                            }
                        }
                        ParentLinkApplication.getApp().setSelectedStudentRouteInfo(null);
                        Intent intent = new Intent(MapViewActivity.ACTION_UPDATE_MAP);
                        StudentRoutesActivity.this.sendBroadcast(intent);
                    }
                });
            } catch (IOException e) {
                // Network or body-read failures are logged, and the list stays as it was until the
                // next poll.
                Log.e(TAG, "Request error: " + e.getMessage());
            }

        } catch (IllegalArgumentException e) {
            // The URL carries the auth token, so it is not logged
            Log.e("Downloader", "Invalid URL", e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupting ends the thread's sleep, so it exits; shutdown stops the executor taking
        // new tasks, while tasks already queued still run.
        if (downloaderThread != null) {
            downloaderThread.interrupt();
        }
        executorService.shutdown();
    }

    /**
     * Reads the outer routes field for every count and bind, so it always shows the latest
     * assigned list.
     */
    public class RoutesAdapter extends RecyclerView.Adapter<RoutesAdapter.ViewHolder> {
        public RoutesAdapter() {
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
            itemTouchHelper.attachToRecyclerView(recyclerView);
        }

        @Override
        public RoutesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.student_route_item, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RoutesAdapter.ViewHolder holder, int position) {
            final StudentRouteInfo studentRouteInfo = routes.get(position);

            holder.textViewName.setText(studentRouteInfo.route.name);
            holder.textViewStatus.setText(studentRouteInfo.route_description);
            holder.textViewDescription.setText(studentRouteInfo.student_description);
            // Only in-progress, uncanceled rows get a click listener and the arrow. The else
            // branch removes both, because holders are recycled and would otherwise keep a
            // previous row's listener.
            if (studentRouteInfo.route_status == RouteStatus.InProgress && !studentRouteInfo.canceled) {
                holder.textViewStatus.setTextColor(Color.parseColor("#02d902"));
                holder.itemView.setOnClickListener(view -> {
                    // The stored route is what onPause checks to keep polling and what each
                    // download refreshes or clears.
                    ParentLinkApplication.getApp().setSelectedStudentRouteInfo(studentRouteInfo);
                    Intent intent = new Intent(StudentRoutesActivity.this, MapViewActivity.class);
                    startActivity(intent);
                });
                holder.imageViewArrow.setVisibility(View.VISIBLE);
            } else {
                // Resets the status to the name's default colour so a recycled holder does not
                // stay green.
                holder.textViewStatus.setTextColor(holder.textViewName.getTextColors().getDefaultColor());// the original color
                holder.itemView.setOnClickListener(null);
                holder.imageViewArrow.setVisibility(View.GONE);
            }
        }

        /**
         * Only scheduled, uncanceled routes can be swiped to cancel the pickup.
         */
        public boolean isSwipeable(int position) {
            StudentRouteInfo item = routes.get(position);
            return (item.route_status == RouteStatus.Scheduled
                    && !item.canceled);

        }

        @Override
        public int getItemCount() {
            return routes.size();
        }

        /**
         * On swipe, only the foreground view is moved, so the background view shows beneath it.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View viewBackground;
            public final View viewForeground;
            private final TextView textViewName;
            private final TextView textViewStatus;
            private final TextView textViewDescription;
            public final ImageView imageViewArrow;

            public ViewHolder(View itemView) {
                super(itemView);
                // Fetch your UI elements here
                textViewName = itemView.findViewById(R.id.text_view_name);
                textViewStatus = itemView.findViewById(R.id.text_view_status);
                textViewDescription = itemView.findViewById(R.id.text_view_description);
                viewBackground = itemView.findViewById(R.id.view_background);
                viewForeground = itemView.findViewById(R.id.view_foreground);
                imageViewArrow = itemView.findViewById(R.id.imageViewArrow);
            }
        }
    }

    /**
     * Values compared with route_status; only InProgress (clickable) and Scheduled (swipeable)
     * change how a row behaves here, and other values render as plain rows.
     */
    public static class RouteStatus {
        public static final int InProgress = 0;
        public static final int Scheduled = 1;
        public static final int Complete = 2;
        public static final int Missed = 3;
    }

    /**
     * Allows left swipes only, with no drag directions. As a field initializer it is set when the
     * activity object is constructed, before onCreate builds the adapter that attaches it.
     */
    ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
            // Returning false means rows are never reordered.
            return false;
        }

        @Override
        public void onChildDrawOver(@NonNull Canvas c, @NonNull RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // Draws only the foreground, so the background view stays fixed under it.
            View foregroundView = ((RoutesAdapter.ViewHolder) viewHolder).viewForeground;
            getDefaultUIUtil().onDrawOver(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            View foregroundView = ((RoutesAdapter.ViewHolder) viewHolder).viewForeground;
            getDefaultUIUtil().clearView(foregroundView);
        }

        // A swipeable row keeps the default threshold of half the row width; any other row returns
        // 1, which needs a drag across the full width.
        @Override
        public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
            int position = viewHolder.getAbsoluteAdapterPosition();
            if (routesAdapter.isSwipeable(position)) {
                return super.getSwipeThreshold(viewHolder);
            }
            return 1;
        }

        @Override
        public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            int position = viewHolder.getAbsoluteAdapterPosition();
            if (routesAdapter.isSwipeable(position)) {
                View foregroundView = ((RoutesAdapter.ViewHolder) viewHolder).viewForeground;
                getDefaultUIUtil().onDraw(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
            } else {
                // Passing 0 for dX keeps a non-swipeable row drawn in place while it is dragged.
                super.onChildDraw(c, recyclerView, viewHolder, 0F, dY, actionState, isCurrentlyActive);
            }
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            // After a swipe the row stays drawn off-screen, so every outcome redraws it. Yes sends
            // the toggle request, whose reply is handled as a route list; No, or dismissing the
            // dialog, redraws all rows; a non-swipeable row is redrawn at its position.
            int position = viewHolder.getAbsoluteAdapterPosition();
            final StudentRouteInfo studentRouteInfo = routes.get(position);
            if (routesAdapter.isSwipeable(position)) {
                new AlertDialog.Builder(StudentRoutesActivity.this)
                        .setTitle("Confirm Cancel")
                        .setMessage("Are you sure you want to cancel pick up for today? This cannot be undone.")
                        .setPositiveButton(android.R.string.yes, (dialog, whichButton) -> {
                            // User clicked Yes
                            String toggleCancelUrl = UrlBuilder.GetToggleStudentPickupURL(PreferenceUtil.getServerAddress(), PreferenceUtil.getAuthToken(), studentId, studentRouteInfo.route.route_id);
                            executorService.execute(() -> performDownload(toggleCancelUrl));
                        })
                        .setNegativeButton(android.R.string.no, (dialog, whichButton) -> {
                            routesAdapter.notifyDataSetChanged();
                        })
                        .setOnCancelListener(dialog -> routesAdapter.notifyDataSetChanged())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            } else {
                routesAdapter.notifyItemChanged(position);
            }
        }
    };

}
