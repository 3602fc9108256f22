/*
 * Builds a WebView in code, titles the screen with the pupil's name, and loads the history page
 * that UrlBuilder makes for the pupil saved in PreferenceUtil.
 */
package com.calvirix.parentapp;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.calvirix.parentapp.model.Student;
import com.calvirix.parentapp.model.Students;
import com.calvirix.parentapp.utils.PreferenceUtil;
import com.calvirix.parentapp.webservice.UrlBuilder;

/**
 * Shows the selected student's history report page.
 */
public class StudentHistoryActivity extends AppCompatActivity {

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Student student = Students.getStudent(PreferenceUtil.getSelectedStudent());
        // If no kept pupil matches the saved card ID, the activity closes at once without building
        // any view.
        if (student == null) {
            finish();
            return;
        }
        setTitle(student.LoginResult.Name + "'s History");
        webView = new WebView(this);
        // JavaScript is turned on and a plain WebViewClient is set, so the report page can run its
        // script and its links open in this view.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(UrlBuilder.GetHistoryPageUrl(student));
    }
}
