/*
 * Downloads a URL on an AsyncTask into the app's external files directory, naming the file by the
 * URL's last path segment. doInBackground fetches and writes the file, then returns it, or null on
 * any failure. onPostExecute turns a downloaded file into a FileProvider content URI and hands it
 * to openFile. openFile launches a view intent with a MIME type guessed from the extension. File
 * names that resolve outside the target directory are rejected before the response body is read.
 */
package messagingmodule.wlius.com.Utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloadHelper {

    public static void downloadFile(Context context, String url) {
        Uri uri = Uri.parse(url);
        // When the URL has no path segment, the name is null. Creating the File then throws inside
        // doInBackground, the exception is caught and nothing is opened.
        new DownloadFileTask(context, url, uri.getLastPathSegment()).execute();
    }

    public static void openFile(Context context, Uri file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(file, getMimeType(file));
        // Grants the receiving app read access to the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // If no app can view this type, the resulting exception is only printed.
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static class DownloadFileTask extends AsyncTask<Void, Void, File> {
        private Context context;
        private String fileUrl;
        private String fileName;

        public DownloadFileTask(Context context, String fileUrl, String fileName) {
            this.context = context;
            this.fileUrl = fileUrl;
            this.fileName = fileName;
        }

        @Override
        protected File doInBackground(Void... voids) {
            HttpURLConnection c = null;
            InputStream is = null;
            OutputStream output = null;
            try {
                URL url = new URL(fileUrl);
                c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("GET");
                c.connect();

                // getExternalFilesDir can return null when storage is unavailable;
                // isInsideDirectory then compares against the current directory instead.
                File dir = context.getExternalFilesDir(null);
                File file = new File(dir, fileName);
                // Runs after the connection is open but before the body is read, so a bad name
                // stops the task before anything is written.
                if (!isInsideDirectory(dir, file)) {
                    throw new IOException("Invalid file name: " + fileName);
                }
                is = c.getInputStream();
                output = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                int length;
                // Copies the response in 1024-byte chunks until read returns -1 at end of stream.
                while ((length = is.read(buffer)) != -1) {
                    output.write(buffer, 0, length);
                }
                return file;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                try {
                    if (is != null)
                        is.close();
                    if (output != null)
                        output.close();
                    if (c != null)
                        c.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPostExecute(File file) {
            // A null file means the download failed; no message is shown.
            if (file != null)
                openFile(context, FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file));
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links. The added separator stops sibling prefixes
     * from matching: with base /a/files, the name "../x" resolves to /a/x and fails, and
     * /a/files2/x also fails because it does not start with "/a/files/".
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = (dir != null ? dir : new File("")).getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.startsWith(prefix);
    }

    private static String getMimeType(Uri uri) {
        String mimeType = "*/*";
        String extension = null;
        String uriString = uri.getPath();
        if (uriString != null) {
            extension = uriString.substring(uriString.lastIndexOf(".") + 1);
        }
        if (extension != null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }
        return mimeType != null ? mimeType : "*/*";
    }
}
