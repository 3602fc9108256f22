package com.calvirix.parentapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;

import com.calvirix.parentapp.model.Routes;
import com.calvirix.parentapp.model.Students;
import com.calvirix.parentapp.utils.PreferenceUtil;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

import schoolserver.SchoolServer;

/** What the tests share: a fresh start against a new school server, and waiting for its answers. */
public final class TestSupport {

    /**
     * Starts a school server and points the app at it. The app's static stores and singletons
     * outlive one test's application, so they are bound to this one, emptied or dropped.
     */
    public static SchoolServer freshStart() throws Exception {
        SchoolServer server = SchoolServer.start(0);
        ParentLinkApplication app = ParentLinkApplication.getApp();
        PreferenceUtil.init(app);
        messagingmodule.wlius.com.Utils.PreferenceUtil.init(app);
        dropSingletons();
        for (String key : new ArrayList<>(Students.getAllKeys())) Students.delete(key);
        for (String key : new ArrayList<>(Routes.getAllKeys())) Routes.delete(key);
        // FileProvider keeps the folders of the first application it served.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        PreferenceUtil.setLoginServerAddress(server.baseUrl());
        PreferenceUtil.setDeviceId("device-1");
        return server;
    }

    /**
     * Drops the message controller and the alert store, as a restart of the app would.
     */
    public static void dropSingletons() throws Exception {
        for (String[] singleton : new String[][]{{"com.calvirix.parentapp.controllers.MsgController", "_controller"},
                {"com.calvirix.parentapp.controllers.WliNotificationManager", "manager"}}) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * Signs the pupil in on the launcher screen, as a parent would, and builds the routes screen
     * it opens.
     */
    public static ActivityController<StudentRoutesActivity> openPupil(String cardId, String lastName) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.editCardId.setText(cardId);
        main.editLastName.setText(lastName);
        main.findViewById(R.id.button_sign_in).performClick();
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(StudentRoutesActivity.class, shadowOf(main).getNextStartedActivity());
    }

    /** Stops the sync service and waits until its worker has ended with it. */
    public static void stopSync(ServiceController<?> sync) throws Exception {
        Field workerThread = sync.get().getClass().getDeclaredField("workerThread");
        workerThread.setAccessible(true);
        Thread worker = (Thread) workerThread.get(sync.get());
        sync.destroy();
        await(() -> !worker.isAlive());
    }

    /** Runs the main looper until the condition holds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
