/*
 * Fetches a PNG image on a background thread, caches it in the app's private files directory under
 * the last path segment of its URL, and shows it in the given ImageView. downloadFile streams the
 * body into a ".tmp" file and gives it the final name only after the stream has been fully read,
 * so an existing file under that name is reused without a request. onPostExecute runs on the UI
 * thread with the returned name and falls back to the bundled logo when no name comes back or
 * decoding fails.
 */
package com.calvirix.parentapp.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.ImageView;

import com.calvirix.parentapp.ParentLinkApplication;
import com.calvirix.parentapp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class DownloadImageTask extends AsyncTask<String, String, String> {

    ImageView imageView;
    Activity activity;
    int downloadedSize = 0 ;
    int totalSize = 0;

    public DownloadImageTask(Activity activity,ImageView bmImage) {
        this.imageView = bmImage;
        this.activity = activity;
    }

    /**
     * Only the first URL is used; further arguments are ignored.
     */
    protected String doInBackground(String... urls) {
        return downloadFile(urls[0]);
    }



    /**
     * Returns the cached file name, or null for an empty URL, a name not ending in ".png", or any
     * failure. Example: a URL ending in /img/logo.png yields "logo.png", and a later call with the
     * same URL returns it at once from the cache.
     */
    synchronized String downloadFile(String url_string) {
        try {
            if(url_string == null || url_string.length() == 0 )
                return null;
            File tmp_file;
            File fName;
            URL inUrl = new URL(url_string);
            String[] splitted = url_string.split("/");
            // Everything after the last slash is the name, including any query string, so a URL
            // ending in "logo.png?v=2" fails the ".png" test.
            String thumbName = splitted[splitted.length - 1];
            if (!thumbName.endsWith(".png"))
                return null;

            File baseLocation = activity.getFilesDir();
            fName = new File(baseLocation, thumbName);
            if (fName.exists()) {
                Log.v("Download File","File exists:" + fName.getName());
                return thumbName;
            }
            String tmp_fileName = thumbName  +".tmp";
            tmp_file = new File(baseLocation, tmp_fileName);
            if (fName.exists())
                if (!tmp_file.delete())
                    Log.v("Download File","Failed to delete:" + tmp_file.getName());

            HttpURLConnection connection = (HttpURLConnection) inUrl.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoInput(true);

            // On SDK 23 and below, HTTPS URLs containing "vendor" use HttpClient's trust manager
            // built from the bundled certificates instead of the system default.
            if (url_string.startsWith("https") && url_string.contains("vendor") && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
                ((HttpsURLConnection)connection).setSSLSocketFactory(HttpClient.getSSLContext(HttpClient.generateTrustManager(ParentLinkApplication.getApp())).getSocketFactory());

            connection.connect();
            InputStream is = connection.getInputStream();
            // getContentLength is -1 when the server sends no length; totalSize and downloadedSize
            // are only recorded, not read in this class.
            totalSize = connection.getContentLength();

            byte[] buff = new byte[1024];
            // Both streams are closed and the connection disconnected before the rename below.
            try (is; FileOutputStream outTmp = activity.openFileOutput(tmp_fileName, Context.MODE_PRIVATE)) {
                int len;
                while ((len = is.read(buff)) > 0) {
                    outTmp.write(buff, 0, len);
                    downloadedSize += len;
                }
            } finally {
                connection.disconnect();
            }
            // On a failed rename the .tmp file remains and null is returned, so the view shows the
            // logo.
            if (!tmp_file.renameTo(fName)) {
                Log.e("Download File", "Failed to rename:" + tmp_file.getName() + " to:" + fName.getName());
                return null;
            }
            return thumbName;
        }
        catch (Exception ex){
            Log.e("Download File","Load file error",ex);
            return null;
        }
    }

    /**
     * A null or empty name, or any exception while decoding, shows R.drawable.logo.
     */
    protected void onPostExecute(String fileName) {
        Log.i("Download File","onPostExecute Load Logo Called: " + fileName);
        try {
            if (fileName == null  ||  fileName.length() <= 0)
                imageView.setImageResource(R.drawable.logo);
            else {

                File baseLocation = activity.getFilesDir();
                File fName = new File(baseLocation, fileName);

                Bitmap b = Utils.decodeSampledBitmapFromFile(fName.getAbsolutePath(), 500);
                BitmapDrawable d = new BitmapDrawable(activity.getResources(), b);
                imageView.setImageDrawable(d);
            }
        }
        catch (Exception ex){
            imageView.setImageResource(R.drawable.logo);
        }
    }
}
