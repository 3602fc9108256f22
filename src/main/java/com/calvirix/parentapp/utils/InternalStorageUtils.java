/*
 * Stores and reads text files in the app's private storage, optionally one subdirectory deep.
 * Writers replace any existing file in full; the string readers return the whole content, or null
 * when the directory or file is absent or reading fails.
 */
package com.calvirix.parentapp.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

/**
 * Every name is resolved under context.getFilesDir(). init must run first, or each method throws
 * NullPointerException.
 */
public class InternalStorageUtils {
    static Context context;

    /**
     * Only stores the Context; a later call replaces it.
     */
    public synchronized static void init(Context context){
        InternalStorageUtils.context = context;
    }

    /**
     * Overwrites any existing file; if it cannot be opened, the error is printed and nothing is
     * written.
     */
    public static void writeToFile(String filename, String data){
        File fd = new File(context.getFilesDir(), filename);
        try {
            PrintWriter writer = new PrintWriter(fd);
            writer.print(data);
            writer.flush();
            writer.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void writeToFile(String dir, String filename, String data){
        File fdDir = new File(context.getFilesDir(), dir);
        // mkdir creates one level only, so a dir such as "a/b" with a missing parent stays absent
        // and the write then fails with a printed error.
        if (!fdDir.exists())
            fdDir.mkdir();

        File fd = new File(fdDir, filename);
        try {
            PrintWriter writer = new PrintWriter(fd);
            writer.print(data);
            writer.flush();
            writer.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The caller must close the returned stream; null is returned when the file cannot be opened.
     */
    public static InputStream getInputStreamForFile(String filename){
        try {
            File fd = new File(context.getFilesDir(), filename);
            return new FileInputStream(fd);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String readFromFile(String filename) {
        File fd = new File(context.getFilesDir(), filename);
        if (!fd.exists())
            return null;
        return readAllText(fd);
    }

    public static String readFromFile(String dir,String filename) {
        File fdDir = new File(context.getFilesDir(), dir);
        if (!fdDir.exists())
            return null;

        File fd = new File(fdDir, filename);
        if (!fd.exists())
            return null;

        return readAllText(fd);
    }

    public static String readFromFile(File fd) {
        if (fd == null)
            return null;
        if (!fd.exists())
            return null;

        return readAllText(fd);
    }

    /**
     * A missing directory gives an empty array, but listFiles returns null when dir names a
     * regular file.
     */
    public static File [] getFiles(String dir) {
        File fdDir = new File(context.getFilesDir(), dir);
        if (!fdDir.exists())
            return new File[0];
        else
            return fdDir.listFiles();
    }

    private static String readAllText(File fd) {
        try {
            // The bytes are decoded once at the end, so a character split between two reads stays
            // whole.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buff = new byte[1024];
            FileInputStream fIn = new FileInputStream (fd);
            int len ;
            // read returns -1 at end of file, which ends the loop.
            while ((len = fIn.read(buff, 0, buff.length)) > 0) {
                bytes.write(buff, 0, len);
            }

            fIn.close();
            // toString decodes with the platform default charset, which is UTF-8 on Android.
            return bytes.toString();
        }
        catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
