/*
 * Puts a ConversationFragment into the activity's content area, so the fragment fills the whole
 * screen.
 */
package com.calvirix.parentapp;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import messagingmodule.wlius.com.ui.ConversationFragment;

/**
 * Hosts the messaging module's conversation with the school for the selected student.
 */
public class ConversationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation: after a restart the fragment manager restores the fragment
        // itself, and adding another would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new ConversationFragment())
                    .commit();
        }
    }
}
