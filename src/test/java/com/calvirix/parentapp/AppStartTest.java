/*
 * Checks under Robolectric that the application is a ParentLinkApplication and that both the app
 * and the messaging module report that same instance. It then resolves the launcher intent to
 * MainActivity and starts that activity from the intent.
 */
package com.calvirix.parentapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.content.pm.ResolveInfo;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import messagingmodule.wlius.com.WliMessagingApplication;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherFromManifestStartsUnderTheApplication() throws Exception {
        ParentLinkApplication app = (ParentLinkApplication) RuntimeEnvironment.getApplication();
        assertSame(app, ParentLinkApplication.getApp());
        assertSame(app, WliMessagingApplication.getApp());

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launch, 0);
        // The manifest's launcher entry must name MainActivity.
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);

        // The activity is built from the resolved class name and driven through setup. It must not
        // be finishing and must run under the same application object.
        ActivityController<?> controller = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(android.app.Activity.class), launch).setup();
        assertFalse(controller.get().isFinishing());
        assertSame(app, controller.get().getApplication());
    }
}
