/*
 * Runs the app's home screen. Two forms add pupils (by card ID and last name, with an optional
 * code step) or routes (by ID), and one list shows both kinds. Picking a pupil writes its login
 * details into PreferenceUtil and starts StudentRoutesActivity. Picking a route loads its page
 * into the in-screen WebView, and that page can light the alerts item and set the unread count on
 * the messages item of the options menu. The chosen screen type and ids are also saved in
 * PreferenceUtil, and onCreate reads them to reopen the same pupil or route. Server replies come
 * back through HttpClient callbacks and are turned into objects by parse, which gives null for bad
 * JSON.
 */
package com.calvirix.parentapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvirix.parentapp.controllers.AndroidBridge;
import com.calvirix.parentapp.model.LoginResult;
import com.calvirix.parentapp.model.ResendResult;
import com.calvirix.parentapp.model.Route;
import com.calvirix.parentapp.model.Routes;
import com.calvirix.parentapp.model.ScreenTypes;
import com.calvirix.parentapp.model.Student;
import com.calvirix.parentapp.model.Students;
import com.calvirix.parentapp.model.VerifyResult;
import com.calvirix.parentapp.utils.DownloadImageTask;
import com.calvirix.parentapp.utils.HttpClient;
import com.calvirix.parentapp.utils.JsonUtils;
import com.calvirix.parentapp.utils.PreferenceUtil;
import com.calvirix.parentapp.utils.Utils;
import com.calvirix.parentapp.webservice.DataClient;
import com.calvirix.parentapp.webservice.UrlBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * The start of the app: signs pupils in, lists the kept pupils and routes, opens a pupil's routes
 * or a route's page, and reopens at launch what was open last.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * True between onResume and onPause.
     */
    public static boolean isInForeground;

    /**
     * Form fields for pupil sign-in and for adding a route; keepAndOpen and addRoute clear them
     * after a success.
     */
    EditText editCardId;
    EditText editLastName;
    EditText editRouteId;
    ImageView imageLogo;
    WebView webView;
    /**
     * Both items are null until onCreateOptionsMenu runs, so every update checks for null first.
     * The two fields below hold the state to apply once the menu exists.
     */
    MenuItem alertsButton;
    MenuItem messagesButton;
    boolean hasNewAlerts;
    int unreadMessagesCount;
    /**
     * Shows items. loadItems must refill items and then notify this adapter, because the adapter
     * reads the list directly.
     */
    ItemsAdapter itemsAdapter;
    /**
     * The kept pupils, then the kept routes.
     */
    final List<Object> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        editCardId = findViewById(R.id.edit_card_id);
        editLastName = findViewById(R.id.edit_last_name);
        editRouteId = findViewById(R.id.edit_route_id);
        imageLogo = findViewById(R.id.image_logo);
        findViewById(R.id.button_sign_in).setOnClickListener(view -> signIn());
        findViewById(R.id.button_add_route).setOnClickListener(view -> addRoute());

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        itemsAdapter = new ItemsAdapter();
        recyclerView.setAdapter(itemsAdapter);
        // Needs itemsAdapter set first, since loadItems calls notifyDataSetChanged on it.
        loadItems();

        webView = findViewById(R.id.web_view);
        // The route page depends on its script, including its calls into the bridge added below.
        webView.getSettings().setJavaScriptEnabled(true);
        // With a WebViewClient set, links the route page follows open inside this WebView and are
        // not handed to a browser.
        webView.setWebViewClient(new WebViewClient());
        // The route page's script calls window.AndroidBridge to set the alerts and messages items.
        webView.addJavascriptInterface(new AndroidBridge(this), "AndroidBridge");

        // Back first closes an open route page and returns to the list; only from the list does it
        // finish the activity.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (webView.getVisibility() == View.VISIBLE) {
                    closeRoute();
                } else {
                    finish();
                }
            }
        });

        // The last selected pupil's logo is shown on every creation, whether restored or not.
        Student student = Students.getStudent(PreferenceUtil.getSelectedStudent());
        if (student != null) {
            showLogo(student);
        }
        // Skipped when the activity is recreated with saved state, so a restore does not start
        // StudentRoutesActivity a second time.
        if (savedInstanceState == null) {
            // Reopens what was open last.
            Route route = Routes.getRoute(PreferenceUtil.getSelectedRoute());
            // A pupil screen is reopened only if that pupil is still kept, and a route only if
            // Routes still has it; otherwise the list stays on screen.
            if (PreferenceUtil.getSelectedScreenType() == ScreenTypes.STUDENT && student != null) {
                openStudent(student);
            } else if (PreferenceUtil.getSelectedScreenType() == ScreenTypes.ROUTE && route != null) {
                openRoute(route);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isInForeground = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isInForeground = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        alertsButton = menu.findItem(R.id.action_alerts);
        messagesButton = menu.findItem(R.id.action_messages);
        // Applies state the bridge may have set before the menu was built. For example,
        // showUnreadMessagesCount(2) arriving first still gives the title Messages (2) here.
        alertsButton.setVisible(hasNewAlerts);
        setMessagesButton();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the messages item is handled here; the alerts item and every other item go to the
        // default handling below.
        if (item.getItemId() == R.id.action_messages) {
            startActivity(new Intent(this, ConversationActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by the route page's script off the UI thread.
     */
    public void showNewAlertIcon(boolean hasNew) {
        runOnUiThread(() -> {
            // The value is stored as well as applied, so a menu built later still shows it.
            hasNewAlerts = hasNew;
            if (alertsButton != null) {
                alertsButton.setVisible(hasNew);
            }
        });
    }

    /**
     * Called by the route page's script off the UI thread.
     */
    public void showUnreadMessagesCount(int count) {
        runOnUiThread(() -> {
            unreadMessagesCount = count;
            setMessagesButton();
        });
    }

    /**
     * Any count above zero gives the red icon and puts the count in the title: 3 gives "Messages
     * (3)". A count of 0 or a negative count gives the white icon and plain "Messages".
     */
    void setMessagesButton() {
        if (messagesButton == null) {
            return;
        }
        messagesButton.setIcon(unreadMessagesCount > 0 ? R.drawable.baseline_message_red : R.drawable.baseline_message_white);
        messagesButton.setTitle(unreadMessagesCount > 0 ? "Messages (" + unreadMessagesCount + ")" : "Messages");
    }

    void signIn() {
        // Both values are trimmed, so input made only of spaces counts as empty and no request is
        // sent.
        String cardId = editCardId.getText().toString().trim();
        String lastName = editLastName.getText().toString().trim();
        if (Utils.isNullOrEmpty(cardId) || Utils.isNullOrEmpty(lastName)) {
            toast("Enter the card ID and the last name");
            return;
        }
        HttpClient.get(UrlBuilder.Login(cardId, lastName), (success, respString) -> {
            // A failed request and an unparsable reply both leave null. The toast then uses
            // success to tell an unreachable server apart from a refused login.
            LoginResult loginResult = success ? parse(respString, LoginResult.class) : null;
            if (loginResult == null || loginResult.Status != 1) {
                toast(success ? "Wrong card ID or last name" : "Could not reach the server");
                return;
            }
            // The trimmed card ID and last name are kept together with the reply, so the pupil can
            // later be listed, signed out and reopened from its stored login reply.
            Student student = new Student();
            student.CardId = cardId;
            student.LastName = lastName;
            student.LoginResult = loginResult;
            // When the reply asks for a second step, nothing is kept until the code is verified.
            if (loginResult.UseTwoFactorAuthentication) {
                askForCode(student);
            } else {
                keepAndOpen(student);
            }
        });
    }

    /**
     * The dialog stays open on a wrong code and on Resend.
     */
    void askForCode(Student student) {
        LoginResult loginResult = student.LoginResult;
        EditText editCode = new EditText(this);
        editCode.setHint("Code");
        editCode.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The buttons get null listeners here and real ones after show(), because getButton
        // returns them only once the dialog is shown. A listener set on the button itself replaces
        // the dialog's own click handling, which would close the dialog.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Verification code")
                .setMessage("Enter the code the school sent you.")
                .setView(editCode)
                .setPositiveButton("Verify", null)
                .setNeutralButton("Resend", null)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
            // The code is sent with the Domain, APIKey and CardKey from the login reply.
            String url = UrlBuilder.VerifyTFA(loginResult.Domain, loginResult.APIKey, loginResult.CardKey, editCode.getText().toString().trim());
            HttpClient.get(url, (success, respString) -> {
                VerifyResult verifyResult = success ? parse(respString, VerifyResult.class) : null;
                // Only status 1 accepts the code. A rejection shows the server's own description,
                // for example the test server's "The code is not valid".
                if (verifyResult != null && verifyResult.status == 1) {
                    dialog.dismiss();
                    keepAndOpen(student);
                } else {
                    toast(verifyResult != null ? verifyResult.description : "Could not reach the server");
                }
            });
        });
        // Resend requests a new code with the same three login values; only status 1 counts as
        // sent.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(view ->
                HttpClient.get(UrlBuilder.ResendTFA(loginResult.Domain, loginResult.APIKey, loginResult.CardKey), (success, respString) -> {
                    ResendResult resendResult = success ? parse(respString, ResendResult.class) : null;
                    toast(resendResult != null && resendResult.status == 1 ? "A new code was sent" : "Could not send a new code");
                }));
    }

    /**
     * Stores the pupil, clears the sign-in form and refreshes the list before opening, so the list
     * already shows the pupil when the user returns.
     */
    void keepAndOpen(Student student) {
        Students.setStudent(student);
        editCardId.setText("");
        editLastName.setText("");
        loadItems();
        openStudent(student);
    }

    /**
     * Makes the student current for the routes screen and the messaging module, then opens its
     * routes.
     */
    void openStudent(Student student) {
        LoginResult loginResult = student.LoginResult;
        // These writes replace whatever the previously opened pupil left; for example, the server
        // address becomes this pupil's Domain.
        PreferenceUtil.setSelectedStudent(student.CardId);
        PreferenceUtil.setServerAddress(loginResult.Domain);
        PreferenceUtil.setAuthToken(loginResult.APIKey);
        // The group id takes the same APIKey as the auth token.
        PreferenceUtil.setGroupId(loginResult.APIKey);
        PreferenceUtil.setDriverId(loginResult.StudentId);
        PreferenceUtil.setAllowMessaging(loginResult.AllowMessaging);
        PreferenceUtil.setStudentWithCard(loginResult.StudentWithCard);
        PreferenceUtil.setShowRoute(loginResult.ShowRoute);
        // Recorded so the next launch reopens this pupil's routes.
        PreferenceUtil.setSelectedScreenType(ScreenTypes.STUDENT);
        showLogo(student);
        startActivity(new Intent(this, StudentRoutesActivity.class));
    }

    void removeStudent(Student student) {
        // The pupil is removed locally only after the server confirms the logout with SUCCESS. On
        // any other status the pupil stays listed and a toast names it.
        DataClient.init(this).logoutStudent(student, status -> {
            if (DataClient.LogoutStatus.SUCCESS.equals(status.status)) {
                Students.delete(student.CardId);
                loadItems();
            } else {
                toast("Could not sign out " + student.LoginResult.Name);
            }
        });
    }

    void showLogo(Student student) {
        // Loads the pupil's Logo address into the header image through DownloadImageTask.
        new DownloadImageTask(this, imageLogo).execute(student.LoginResult.Logo);
    }

    void addRoute() {
        String id = editRouteId.getText().toString().trim();
        if (Utils.isNullOrEmpty(id)) {
            toast("Enter the route ID");
            return;
        }
        // Follows the same pattern as signIn: a reply counts only with Status 1, and the failure
        // message depends on whether the request got through.
        HttpClient.get(UrlBuilder.LoginRoute(id), (success, respString) -> {
            Route route = success ? parse(respString, Route.class) : null;
            if (route == null || route.Status != 1) {
                toast(success ? "No route with this ID" : "Could not reach the server");
                return;
            }
            // The route is kept through Routes and listed, but not opened.
            Routes.setRoute(route);
            editRouteId.setText("");
            loadItems();
        });
    }

    void openRoute(Route route) {
        // The DirectLinkID, the route flag and the screen type let onCreate reopen this page at
        // the next launch.
        PreferenceUtil.setSelectedRoute(route.DirectLinkID);
        PreferenceUtil.setRouteSelected(true);
        PreferenceUtil.setSelectedScreenType(ScreenTypes.ROUTE);
        // The title shows the route name until closeRoute puts the app name back.
        setTitle(route.RouteName);
        webView.setVisibility(View.VISIBLE);
        webView.loadUrl(route.DirectLink);
    }

    void closeRoute() {
        // Clears the saved route id, so this route is no longer named as the one to reopen.
        PreferenceUtil.setSelectedRoute("");
        PreferenceUtil.setRouteSelected(false);
        setTitle(R.string.app_name);
        webView.setVisibility(View.GONE);
        // Loading a blank page replaces the route page, so its script stops running while the view
        // is hidden.
        webView.loadUrl("about:blank");
    }

    void loadItems() {
        // Rebuilds the list from storage in full, pupils before routes, then rebinds every row.
        items.clear();
        items.addAll(Students.getAllStudents());
        items.addAll(Routes.getAllRoutes());
        itemsAdapter.notifyDataSetChanged();
    }

    /**
     * Any exception from parsing, including one from a malformed reply, becomes null, and callers
     * treat null as a refusal.
     */
    static <T> T parse(String json, Class<T> classOfT) {
        try {
            return JsonUtils.fromJson(json, classOfT);
        } catch (Exception e) {
            return null;
        }
    }

    void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Binds the mixed items list; each row shows a name and a remove button.
     */
    class ItemsAdapter extends RecyclerView.Adapter<ItemsAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.main_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Anything that is not a Student is cast to Route, so items must hold only these two
            // types.
            Object item = items.get(position);
            if (item instanceof Student) {
                Student student = (Student) item;
                holder.textViewName.setText(student.LoginResult.Name + " (" + student.LoginResult.SchoolName + ")");
                // Listeners are set on every bind because a recycled holder would otherwise keep
                // the previous item's actions.
                holder.textViewName.setOnClickListener(view -> openStudent(student));
                holder.buttonRemove.setOnClickListener(view -> removeStudent(student));
            } else {
                Route route = (Route) item;
                holder.textViewName.setText(route.RouteName + " (" + route.VehicleName + ")");
                holder.textViewName.setOnClickListener(view -> openRoute(route));
                holder.buttonRemove.setOnClickListener(view -> {
                    // Unlike a pupil, a route is removed only locally, with no server call.
                    Routes.delete(route.DirectLinkID);
                    loadItems();
                });
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView textViewName;
            final Button buttonRemove;

            ViewHolder(View itemView) {
                super(itemView);
                textViewName = itemView.findViewById(R.id.text_view_name);
                buttonRemove = itemView.findViewById(R.id.button_remove);
            }
        }
    }
}
