/*
 * Drives the live map screen the way a parent reaches it. setUp signs a pupil in against a new
 * school server and waits for the routes list. mapScreen taps the first row and builds the map
 * activity from the intent that tap started, and map waits for the GoogleMap behind the MapView.
 * The tests check the markers, the camera moves that taps cause, and the route lines as the routes
 * screen, still polling behind the map, refreshes. They also check that the map closes once the
 * server changes the route's status.
 */
package com.calvirix.parentapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvirix.parentapp.utils.PreferenceUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.atomic.AtomicReference;

import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapViewActivityTest {
    /**
     * A new server is started by setUp for each test and stopped in tearDown; tests also change
     * the bus position and the route status on it.
     */
    SchoolServer server;
    /**
     * Kept so mapScreen can pause and stop the routes screen once the map is started, and so tests
     * can trigger its refresh directly.
     */
    ActivityController<StudentRoutesActivity> routesController;
    StudentRoutesActivity routes;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.freshStart();
        routesController = TestSupport.openPupil("1001", "Rivera").setup();
        routes = routesController.get();
        // The map is only reachable from a loaded list, so setUp waits until the loading view is
        // gone before any test taps a row.
        TestSupport.await(() -> routes.findViewById(R.id.list_loading).getVisibility() == View.GONE);
    }

    @After
    public void tearDown() {
        // Both are undone here because every test builds its own routes screen and server in
        // setUp.
        routes.finish();
        server.stop();
    }

    /** Taps the in-progress row, as a parent would, and builds the map screen it starts. */
    ActivityController<MapViewActivity> mapScreen() {
        // A RecyclerView creates view holders only during layout, so without this measure and
        // layout pass findViewHolderForAdapterPosition returns null and the click below fails.
        routes.recyclerView.measure(0, 0);
        routes.recyclerView.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder row = routes.recyclerView.findViewHolderForAdapterPosition(0);
        row.itemView.performClick();
        // Pausing and stopping the routes screen mirrors it going behind the map;
        // getNextStartedActivity then takes, and removes, the intent the row tap queued.
        routesController.pause().stop();
        return Robolectric.buildActivity(MapViewActivity.class, shadowOf(routes).getNextStartedActivity());
    }

    MapViewActivity openMap() {
        // setup takes the map screen through create, start and resume and makes it visible.
        return mapScreen().setup().get();
    }

    static GoogleMap map(MapViewActivity activity) {
        // getMapAsync hands the map to a callback on the main looper, so the reference is filled
        // there while await idles that looper.
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((MapView) activity.findViewById(R.id.mapView)).getMapAsync(map::set);
        TestSupport.await(() -> map.get() != null);
        return map.get();
    }

    /**
     * Returns the first marker whose title matches; the AssertionError fails the test and names
     * the missing title instead of returning null.
     */
    static Marker marker(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers()) {
            if (title.equals(marker.getTitle())) return marker;
        }
        throw new AssertionError("no marker " + title);
    }

    static void assertCamera(GoogleMap map, double lat, double lng, float zoom) {
        CameraPosition camera = map.getCameraPosition();
        // Coordinates allow 1e-9 of rounding, while the zoom must match exactly.
        assertEquals(lat, camera.target.latitude, 1e-9);
        assertEquals(lng, camera.target.longitude, 1e-9);
        assertEquals(zoom, camera.zoom, 0f);
    }

    @Test
    public void liveMapShowsTheStopAndTheBusAndRecentres() {
        MapViewActivity activity = openMap();
        GoogleMap map = map(activity);
        Marker bus = marker(map, "Bus Location");
        assertEquals(40.7410, marker(map, "Stop Location").getPosition().latitude, 1e-9);
        assertEquals("5th Ave & 18th St", bus.getSnippet());
        // The camera opens on the bus position at zoom 15, not on the stop at latitude 40.7410.
        assertCamera(map, 40.7380, -73.9920, 15f);

        // A moving bus is an arrow in the bus's colour, turned by its course (45 degrees).
        Bitmap icon = bus.getIcon().bitmap;
        // The centre (16,16) and the point (21,10), up and to the right of it, are painted, while
        // (16,8), straight above the centre, is fully transparent; that is how the test tells the
        // 45-degree turn from an upright arrow.
        assertEquals(Color.parseColor("#E53935"), icon.getPixel(16, 16));
        assertEquals(Color.parseColor("#E53935"), icon.getPixel(21, 10));
        assertEquals(0, Color.alpha(icon.getPixel(16, 8)));

        // Tapping the description centres on the stop at zoom 17, while the action bar title and
        // the fab each return to the bus; the zoom stays at 17 from then on.
        activity.findViewById(R.id.tvDescription).performClick();
        assertCamera(map, 40.7410, -73.9890, 17f);
        activity.getSupportActionBar().getCustomView().performClick();
        assertCamera(map, 40.7380, -73.9920, 17f);
        // The action bar's custom view is a TextView carrying the route name.
        assertEquals("Live Tracking Route (AM North)", ((TextView) activity.getSupportActionBar().getCustomView()).getText().toString());
        activity.findViewById(R.id.tvDescription).performClick();
        activity.findViewById(R.id.fab).performClick();
        assertCamera(map, 40.7380, -73.9920, 17f);
    }

    @Test
    public void tapsBeforeTheMapIsReadyAreIgnoredAndARecreatedScreenKeepsItsRoute() {
        // Only create runs here, so the three taps below land before the map exists; the camera
        // still at zoom 15 afterwards shows that none of them moved it.
        ActivityController<MapViewActivity> controller = mapScreen().create();
        MapViewActivity activity = controller.get();
        activity.findViewById(R.id.fab).performClick();
        activity.findViewById(R.id.tvDescription).performClick();
        activity.getSupportActionBar().getCustomView().performClick();
        controller.start().resume().visible();
        assertCamera(map(activity), 40.7380, -73.9920, 15f);

        // recreate rebuilds the screen from the same intent; since it is not finishing and shows
        // the bus marker again, it still has its route.
        controller.recreate();
        assertFalse(controller.get().isFinishing());
        marker(map(controller.get()), "Bus Location");
    }

    @Test
    public void routeLinesFollowEachRefreshUntilTheRouteEnds() {
        MapViewActivity activity = openMap();
        GoogleMap map = map(activity);
        // The lines arrive after the map, so the test waits for both: the planned route first,
        // then the green line of where the bus has been.
        TestSupport.await(() -> map.getPolylines().size() == 2);
        Polyline planned = map.getPolylines().get(0);
        assertEquals(5, planned.getPoints().size());
        assertEquals(40.7300, marker(map, "Start route").getPosition().latitude, 1e-9);
        assertEquals(40.7480, marker(map, "End route").getPosition().latitude, 1e-9);
        assertEquals(Color.GREEN, map.getPolylines().get(1).getColor());
        assertEquals(3, map.getPolylines().get(1).getPoints().size());

        // The routes screen keeps polling behind the map; a refresh moves the bus.
        assertTrue(routes.downloaderThread.isAlive());
        // Downloader is called directly so the refresh happens now rather than at the polling
        // thread's next round.
        server.reportBusPosition(9001, 40.7395, -73.9905, 0, false);
        routes.Downloader();
        Marker bus = marker(map, "Bus Location");
        // After the refresh the bus marker moves, the travelled line gains a fourth point and the
        // camera follows the bus at zoom 17, while the planned line stays the same object.
        TestSupport.await(() -> bus.getPosition().latitude == 40.7395
                && map.getPolylines().size() == 2 && map.getPolylines().get(1).getPoints().size() == 4);
        assertCamera(map, 40.7395, -73.9905, 17f);
        // A stopped bus is a square.
        assertEquals(Color.parseColor("#E53935"), bus.getIcon().bitmap.getPixel(6, 6));
        assertEquals(planned, map.getPolylines().get(0));

        // Once the server reports this route with the new status, the next refresh closes the map
        // screen.
        server.setRouteStatus(11, 2);
        routes.Downloader();
        TestSupport.await(activity::isFinishing);
    }

    @Test
    public void noRouteLinesWhenTheSchoolShowsNoRoutes() throws Exception {
        // Turned off here, after setUp's routes list has loaded and before the map screen is
        // built.
        PreferenceUtil.setShowRoute(false);
        MapViewActivity activity = openMap();
        GoogleMap map = map(activity);
        // There is no line to wait for, so the test sleeps to give any background request time to
        // answer and then runs what it posted to the main looper.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(map.getPolylines().isEmpty());
        // Only the bus and stop markers remain; the start and end markers go together with the
        // lines.
        assertEquals(2, map.getMarkers().size());
    }
}
