/*
 * Boots the app from its launcher entry, as Android would, against a local school server, then
 * writes out what its first screen shows. start resolves the launcher activity and sets it up. It
 * then lays out and draws its window at 1080 by 1920. print walks the view tree depth first and
 * writes one line for each visible view that has text or a content description.
 */
package com.calvirix.parentapp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calvirix.parentapp.utils.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import schoolserver.SchoolServer;

/**
 * The start, as the README runs it (not part of the default test run): starts the school server
 * stand-in, points the login-server setting at it, and opens the launcher activity as Android's
 * launcher would. Prints what the first screen shows and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The port comes from the school.port system property, or is 0 when that property is unset
        // or not a number.
        SchoolServer server = SchoolServer.start(Integer.getInteger("school.port", 0));
        try {
            ParentLinkApplication app = ParentLinkApplication.getApp();
            PreferenceUtil.setLoginServerAddress(server.baseUrl());
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The activity is found through the launcher intent restricted to this package rather
            // than named, so whichever activity carries the launcher filter is the one started.
            ResolveInfo info = app.getPackageManager().resolveActivity(launch, 0);
            Activity activity = Robolectric.buildActivity(
                    Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup().get();

            View decor = activity.getWindow().getDecorView();
            // An exact 1080 by 1920 measure and layout give every view a size; without them the
            // draw below would paint an empty window.
            decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 1080, 1920);
            System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
            print(decor);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality of 100 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screen written to " + png.getPath());
        } finally {
            // Stopped in finally so the server stops even when the launch or the file write
            // throws.
            server.stop();
        }
    }

    static void print(View view) {
        // A view that is INVISIBLE or GONE is skipped together with all its children, since the
        // return comes before the recursion.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText is tested before TextView because it is one. A TextView with empty text falls
        // through to its content description, and a clickable one is marked as a button.
        if (view instanceof EditText) {
            System.out.println("[field] " + ((EditText) view).getHint() + ": " + ((EditText) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println((view.isClickable() ? "[button] " : "") + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println("[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
