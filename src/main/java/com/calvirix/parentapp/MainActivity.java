package com.calvirix.parentapp;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The start of the app.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * True between onResume and onPause.
     */
    public static boolean isInForeground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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

    public void showNewAlertIcon(boolean hasNew) {
    }

    public void showUnreadMessagesCount(int count) {
    }
}
