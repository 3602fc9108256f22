/*
 * Keeps the user's notifications in a map keyed by id and mirrors the whole map, as JSON, to an
 * internal-storage file named after the auth key. The single manager is loaded from that file on
 * first access, or starts empty, and every add or delete rewrites the file. Reads return
 * notifications filtered by MdtId, newest first.
 */
package com.calvirix.parentapp.controllers;

import android.content.Context;

import com.calvirix.parentapp.model.WliNotification;
import com.calvirix.parentapp.utils.InternalStorageUtils;
import com.calvirix.parentapp.utils.JsonUtils;
import com.calvirix.parentapp.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class WliNotificationManager {
    public HashMap<Integer,WliNotification> notifications;
    /**
     * Transient, so serializers that honour the modifier leave the context out of the saved JSON.
     */
    private transient Context context ;
    private static transient WliNotificationManager manager;
    static String authKey = "";
    public static synchronized WliNotificationManager instance(Context context,String authKey) {
        // The key is stored even when empty, and save() writes under the key from the most recent
        // call, while the map stays the one loaded on the first successful call.
        WliNotificationManager.authKey = authKey;
        if(Utils.isNullOrEmpty(authKey)){
            return null;
        }
        InternalStorageUtils.init(context);
        if (manager == null) {
            String fromFile = InternalStorageUtils.readFromFile("WliNotification_" + WliNotificationManager.authKey);
            if (fromFile == null) {
                manager = new WliNotificationManager();
                manager.notifications = new HashMap<>();
            } else {
                manager = JsonUtils.fromJson(fromFile, WliNotificationManager.class);
            }
            // Content that fails to parse into a manager falls back to an empty one.
            if (manager == null) {
                manager = new WliNotificationManager();
                manager.notifications = new HashMap<>();
            }
            manager.context = context;
            if (manager.notifications == null) {
                manager.notifications = new HashMap<>();
            }
        }
        return manager;
    }

    public synchronized void save() {
        InternalStorageUtils.writeToFile("WliNotification_" + WliNotificationManager.authKey, JsonUtils.toJson(this));
    }

    public synchronized ArrayList<WliNotification> getSortedList(long mdtId){
        ArrayList<WliNotification> notificationlist = new ArrayList<>(notifications.values());
        // compareTo orders by CreatedOn descending, so times 100, 300, 200 come out as 300, 200,
        // 100 before the MdtId filter.
        Collections.sort(notificationlist);
        ArrayList<WliNotification> result = new ArrayList<>();
        for (WliNotification notification :notificationlist) {
            if(notification.MdtId == mdtId){
                result.add(notification);
            }
        }
        return result;
    }

    public synchronized void add(WliNotification notification){
        notifications.put(notification.Id,notification);
        save();
    }

    public synchronized WliNotification get(int id){
        return notifications.get(id);
    }

    public synchronized void delete(int id) {
        notifications.remove(id);
        save();
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
