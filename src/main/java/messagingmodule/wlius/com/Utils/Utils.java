package messagingmodule.wlius.com.Utils;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utils {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * The image behind the Uri as it is stored (the conversation has already scaled and
     * re-encoded it), Base64-encoded.
     */
    public static String convertImageToBase64(Context context, Uri uri) {
        return convertFileToBase64(context, uri);
    }

    /**
     * The bytes behind the Uri, Base64-encoded without line breaks; "" when they cannot be read.
     */
    public static String convertFileToBase64(Context context, Uri uri) {
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                bytes.write(buffer, 0, length);
            }
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (IOException | RuntimeException e) {
            return "";
        }
    }
}
