package com.calvirix.parentapp.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Now, in the same text form as the server's start_route, e.g. "2026-12-17 07:30:00".
     */
    public static String CurrentDateTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * Decodes the file with the largest power-of-two sample size that keeps its larger side at
     * size or more, e.g. a 2000x1000 image with size 500 is decoded at 500x250.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int larger = Math.max(options.outWidth, options.outHeight);
        int sampleSize = 1;
        while (larger / (sampleSize * 2) >= size) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
