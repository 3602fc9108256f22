/*
 * Shows the selected student's stop and the bus on a map, follows the bus while a route is in
 * progress, and can also draw the planned and travelled route lines. onCreate reads the selection
 * from the application object and closes the screen if there is none. onMapReady places the stop
 * and bus markers and, when route display is enabled, starts both route fetches. Fetches run one
 * at a time on a single background thread and hand their drawing back to the UI thread. Each
 * ACTION_UPDATE_MAP broadcast received while the screen is resumed rereads the selection, moves
 * the bus marker and camera, and redraws the travelled line.
 */
package com.calvirix.parentapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.calvirix.parentapp.model.actual_route.DataPoint;
import com.calvirix.parentapp.model.actual_route.RouteResponse;
import com.calvirix.parentapp.model.plannedRoute.PlanRouteItem;
import com.calvirix.parentapp.model.plannedRoute.PlanRouteResult;
import com.calvirix.parentapp.model.studentroutes.StudentRouteInfo;
import com.calvirix.parentapp.utils.JsonUtils;
import com.calvirix.parentapp.utils.PreferenceUtil;
import com.calvirix.parentapp.utils.Utils;
import com.calvirix.parentapp.webservice.UrlBuilder;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MapViewActivity extends AppCompatActivity implements OnMapReadyCallback {

    private MapView mapView;
    /**
     * Action of the broadcast that tells this screen the selection has changed; the receiver for
     * it is registered in onResume and, on Android 13 and later, is not exported.
     */
    public static final String ACTION_UPDATE_MAP = "parentlink.action.UPDATE_MAP";
    private GoogleMap googleMap;
    /**
     * Created in onMapReady at the same point googleMap is set, so code that checks googleMap for
     * null can then use this marker.
     */
    private Marker busMarker;
    private TextView tvDescription;
    private StudentRouteInfo studentRouteInfo;
    /**
     * Last parsed travelled route; written on the background thread and read in the UI-thread task
     * that the same request posts.
     */
    private RouteResponse actualRoute;
    /**
     * A single thread, so the planned and actual route requests run in the order they are
     * submitted and never overlap; shut down in onDestroy.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    private static final String TAG = "MapViewActivity";
    /**
     * Travelled-route line now on the map, kept so the next fetch can remove it before drawing a
     * new one; the planned line is not kept here.
     */
    Polyline polyline;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_view);
        EdgeToEdge.enable(this);
        // Pads the content view by the system bar insets so views clear the status and navigation
        // bars under edge-to-edge drawing. It fills that padding with the dark primary colour and
        // asks for light status bar icons on it.
        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView().findViewById(android.R.id.content), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            v.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
            if (windowInsetsController != null) {
                windowInsetsController.setAppearanceLightStatusBars(false);
            }
            return insets;
        });
        mapView = findViewById(R.id.mapView);
        tvDescription = findViewById(R.id.tvDescription);
        studentRouteInfo = ParentLinkApplication.getApp().getSelectedStudentRouteInfo();
        // Without a selection there is nothing to show, so the screen closes before any view or
        // map setup that reads it.
        if (studentRouteInfo == null) {
            finish();
            return;
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            TextView centerTitleView = new TextView(this);
            ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            centerTitleView.setLayoutParams(layoutParams);
            centerTitleView.setGravity(Gravity.CENTER);
            centerTitleView.setTextColor(getResources().getColor(android.R.color.white));
            centerTitleView.setTypeface(Typeface.DEFAULT_BOLD);
            centerTitleView.setText(String.format("Live Tracking Route (%s)", studentRouteInfo.route.name));
            String title = centerTitleView.getText().toString();
            if (title.length() < 10) {
                centerTitleView.setTextSize(24);
            } else if (title.length() < 20) {
                centerTitleView.setTextSize(20);
            } else {
                centerTitleView.setTextSize(18);
            }
            // Tapping the title recentres on the bus's last known position, the same as the
            // floating button.
            centerTitleView.setClickable(true);
            centerTitleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (googleMap != null && studentRouteInfo != null) {
                        var latLng = new LatLng(studentRouteInfo.bus.lat, studentRouteInfo.bus.lng);
                        updateCameraPosition(latLng);
                    }
                }
            });
            actionBar.setCustomView(centerTitleView);
        }
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (googleMap != null && studentRouteInfo != null) {
                    var latLng = new LatLng(studentRouteInfo.bus.lat, studentRouteInfo.bus.lng);
                    updateCameraPosition(latLng);
                }
            }
        });
        tvDescription.setText(studentRouteInfo.student_description);
        // Tapping the description recentres on the student's stop instead of the bus.
        tvDescription.setOnClickListener(view -> {
            if (googleMap != null) {
                var latLng = new LatLng(studentRouteInfo.stop.lat, studentRouteInfo.stop.lng);
                updateCameraPosition(latLng);
            }
        });
        // The map view reads its own state from a nested bundle under this key; with no saved
        // state it receives null.
        Bundle mapViewBundle = null;
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle("MAPVIEW_BUNDLE_KEY");
        }
        mapView.onCreate(mapViewBundle);
        // The map arrives asynchronously in onMapReady; until then googleMap is null and the click
        // handlers and updateMap do nothing.
        mapView.getMapAsync(this);
    }
    /**
     * Requests the planned route once on the background thread, then on the UI thread draws it in
     * the primary colour with markers at its first and last point. A failed request or missing
     * body is only logged, and an empty or unparsed result draws nothing. It is called only from
     * onMapReady, so googleMap is set when the drawing runs.
     */
    private void fetchingPlannedRoute() {
        // The URL is built on the calling thread from the stored server address, auth token and
        // route id before the task is queued.
        String url = UrlBuilder.GetPlannedRouteUrl(PreferenceUtil.getServerAddress(), PreferenceUtil.getAuthToken(), studentRouteInfo.route.route_id);
        executorService.execute(() -> {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    Log.d(TAG, "Request failed: " + response);
                } else {
                    if (response.body() != null) {
                        // string() consumes the body and can be called only once, so the text is
                        // kept for both parsing and logging.
                        String responseBody = response.body().string();
                        PlanRouteResult planRouteResult = JsonUtils.fromJson(responseBody, PlanRouteResult.class);
                        Log.d(TAG, "Response received: " + responseBody);
                        // Map objects may be changed only on the UI thread.
                        runOnUiThread(() -> {
                            if (planRouteResult != null && !planRouteResult.plannedRoute.isEmpty()) {
                                PolylineOptions polylineOptions = new PolylineOptions()
                                        .clickable(true)
                                        .color(ContextCompat.getColor(this, R.color.colorPrimary));
                                for (PlanRouteItem point : planRouteResult.plannedRoute) {
                                    polylineOptions.add(new LatLng(point.latitude, point.longitude));
                                }
                                googleMap.addPolyline(polylineOptions);
                                // The first point is treated as the route start and the last as
                                // its end; a route with a single point puts both markers in the
                                // same place.
                                LatLng startLatLng = new LatLng(planRouteResult.plannedRoute.get(0).latitude, planRouteResult.plannedRoute.get(0).longitude);
                                LatLng stopLatLng = new LatLng(planRouteResult.plannedRoute.get(planRouteResult.plannedRoute.size() - 1).latitude,
                                        planRouteResult.plannedRoute.get(planRouteResult.plannedRoute.size() - 1).longitude);
                                googleMap.addMarker(new MarkerOptions()
                                        .position(startLatLng)
                                        .title("Start route")
                                        .icon(getBitmapDescriptorFromVector(this, R.drawable.markerstart_16x16))
                                        .anchor(0.5f, 0.5f));
                                googleMap.addMarker(new MarkerOptions()
                                        .position(stopLatLng)
                                        .title("End route")
                                        .icon(getBitmapDescriptorFromVector(this, R.drawable.markerend_16x16))
                                        .anchor(0.5f, 0.5f));
                            }
                        });
                    } else {
                        Log.d(TAG, "Request failed: " + response);
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "Request error: " + e.getMessage());
            }
        });
    }
    /**
     * Renders a drawable at its intrinsic size into an ARGB bitmap, since the marker icon takes a
     * bitmap descriptor rather than a drawable.
     */
    public BitmapDescriptor getBitmapDescriptorFromVector(Context context, int vectorResId) {
        Drawable vectorDrawable = ContextCompat.getDrawable(context, vectorResId);
        vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }
    /**
     * Requests the bus's travelled track, keyed by its mdt_id, from the route start up to the
     * current time, and replaces the green line drawn by the previous call. Called from onMapReady
     * and again on each update broadcast once the map is ready.
     */
    private void fetchingActualRoute() {
        String url = UrlBuilder.GetActualRouteUrl(PreferenceUtil.getServerAddress(), PreferenceUtil.getAuthToken(), studentRouteInfo.bus.mdt_id,
                studentRouteInfo.route.start_route, Utils.CurrentDateTime());
        executorService.execute(() -> {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    Log.d(TAG, "Request failed: " + response);
                } else {
                    if (response.body() != null) {
                        String responseBody = response.body().string();
                        actualRoute = JsonUtils.fromJson(responseBody, RouteResponse.class);
                        Log.d(TAG, "Response received: " + responseBody);
                        runOnUiThread(() -> {
                            // The old line is removed before the result is checked, so an unparsed
                            // or empty result leaves no green line at all.
                            if(polyline != null) {
                                polyline.remove();
                            }
                            if (actualRoute != null && !actualRoute.getData().isEmpty()) {
                                PolylineOptions polylineOptions = new PolylineOptions()
                                        .clickable(true)
                                        .color(Color.GREEN);
                                for (DataPoint point : actualRoute.getData()) {
                                    polylineOptions.add(new LatLng(point.getLatitude(), point.getLongitude()));
                                }
                                // Stored so the next call can remove this line.
                                polyline = googleMap.addPolyline(polylineOptions);
                            }
                        });
                    } else {
                        Log.d(TAG, "Request failed: " + response);
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "Request error: " + e.getMessage());
            }
        });
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered only between onResume and onPause, so updates sent while the
        // screen is in the background are not received.
        mapView.onResume();
        // From Android 13 a receiver registered for non-system broadcasts must state its exported
        // flag; this one takes only the app's own. Earlier versions take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, new IntentFilter(ACTION_UPDATE_MAP), RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, new IntentFilter(ACTION_UPDATE_MAP));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        // Paired with the registration in onResume.
        unregisterReceiver(receiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Wrapped so a failure here does not stop the rest of the teardown.
        try {
            mapView.onDestroy();
        } catch (Exception ignored) {
        }
        // Unregistering a receiver that is not registered throws IllegalArgumentException;
        // catching it lets teardown continue whether or not onPause has already unregistered it.
        try {
            unregisterReceiver(receiver);
        } catch (Exception ignored) {
        }
        // shutdown lets an already queued request finish but rejects new tasks.
        executorService.shutdown();
        // Clearing the selection when the screen is left means it closes straight away if it is
        // opened again without a new selection. A screen recreated on a configuration change
        // keeps it.
        if (isFinishing()) {
            ParentLinkApplication.getApp().setSelectedStudentRouteInfo(null);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        // Stored first, because other methods test this field for null to tell whether the map is
        // ready.
        this.googleMap = googleMap;

        LatLng studentMarker = new LatLng(studentRouteInfo.stop.lat, studentRouteInfo.stop.lng);
        LatLng busMarkerLatLng = new LatLng(studentRouteInfo.bus.lat, studentRouteInfo.bus.lng);
        this.googleMap.addMarker(new MarkerOptions().position(studentMarker).title("Stop Location").snippet(studentRouteInfo.stop.address));
        // The bus icon is tinted with the bus's colour and rotated by its course; see
        // getVectorDrawableAsBitmapDescriptor.
        busMarker = this.googleMap.addMarker(new MarkerOptions()
                .position(busMarkerLatLng)
                .title("Bus Location").snippet(studentRouteInfo.bus.address)
                .icon(getVectorDrawableAsBitmapDescriptor())
                .anchor(0.5f, 0.5f)); // Anchor at the center of the marker

        // Schedule the refresh after 5 seconds
        mapView.postDelayed(this::updateMarkerIcon, 5000);

        // Jumps to the bus without animation at zoom 15; later recentring animates to zoom 17.
        this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(busMarkerLatLng, 15f));

        // The route lines are drawn on this map, so they are fetched once it is ready.
        if (PreferenceUtil.isShowRoute()) {
            fetchingPlannedRoute();
            fetchingActualRoute();
        }
    }
    /**
     * Registered in onResume for ACTION_UPDATE_MAP only.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_UPDATE_MAP)) {
                // The new state is read from the application object, not from the intent's extras.
                studentRouteInfo = ParentLinkApplication.getApp().getSelectedStudentRouteInfo();
                if (studentRouteInfo == null) {
                    finish();
                    return;
                }
                // Any route_status other than InProgress closes the screen. Only InProgress keeps
                // tracking.
                if (studentRouteInfo.route_status != StudentRoutesActivity.RouteStatus.InProgress) {
                    finish();
                    return;
                }
                updateMap();
                // Before the map is ready, onMapReady fetches the actual route itself.
                if (PreferenceUtil.isShowRoute() && googleMap != null) {
                    fetchingActualRoute();
                }
            }
        }
    };

    /**
     * Moves the bus marker to the bus's current position, animates the camera there, refreshes the
     * description and rebuilds the bus icon from the current moving state, colour and course.
     * Returns at once until the map is ready.
     */
    void updateMap() {
        if (googleMap == null) {
            return;
        }
        LatLng busLatLng = new LatLng(studentRouteInfo.bus.lat, studentRouteInfo.bus.lng);
        busMarker.setPosition(busLatLng);
        updateCameraPosition(busLatLng);
        tvDescription.setText(studentRouteInfo.student_description);
        updateMarkerIcon();
    }

    private void updateCameraPosition(LatLng latLng) {
        // Zoom 17 is closer than the initial 15, so any recentre also zooms in.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17f));
    }

    /**
     * Also run once by the delayed task posted in onMapReady; besides the icon it refreshes the
     * snippet so the marker shows the latest address.
     */
    private void updateMarkerIcon() {
        if (busMarker != null) {
            busMarker.setIcon(getVectorDrawableAsBitmapDescriptor());
            busMarker.setSnippet(studentRouteInfo.bus.address);
        }
    }

    /**
     * Picks the moving or stopped drawable by is_moving, tints it with the bus's colour string and
     * draws it rotated by course_number degrees about its centre into a bitmap the size of the
     * drawable. For example a course_number of 90 turns the icon a quarter turn clockwise.
     * Color.parseColor throws IllegalArgumentException for a colour string it cannot parse.
     */
    private BitmapDescriptor getVectorDrawableAsBitmapDescriptor() {
        Drawable vectorDrawable = ContextCompat.getDrawable(this, studentRouteInfo.bus.is_moving ? R.drawable.move : R.drawable.stop);
        // The tint is applied only when the drawable is a platform VectorDrawable; other drawable
        // types are drawn in their own colours.
        if (vectorDrawable instanceof VectorDrawable) {
            ((VectorDrawable) vectorDrawable).setTint(Color.parseColor(studentRouteInfo.bus.color));
        }
        int rotationAngle = studentRouteInfo.bus.course_number;
        Bitmap bitmap = Bitmap.createBitmap(
                vectorDrawable.getIntrinsicWidth(),
                vectorDrawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        // The rotation is wrapped in save and restore so it applies only to drawing this drawable.
        canvas.save();
        canvas.rotate(rotationAngle, (float) canvas.getWidth() / 2, (float) canvas.getHeight() / 2);
        vectorDrawable.draw(canvas);
        canvas.restore();
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }
}
