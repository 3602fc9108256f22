/*
 * Keeps every message of the messaging module in one SQLite table, keyed by ClientId (the group
 * id) and DriverId. Messages come in through AddMessage and go out as time-ordered lists through
 * getMessages and getUnSyncedMessages. setAsSynced marks a message as sent using the LocalId that
 * AddMessage or query set on it. All public methods are synchronized on the handler, so callers
 * sharing one instance do not interleave.
 */
package messagingmodule.wlius.com.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import messagingmodule.wlius.com.Utils.PreferenceUtil;
import messagingmodule.wlius.com.model.MessageData;

/**
 * The local store of conversations. A message is kept once, so downloading it again adds nothing.
 */
public class DatabaseHandler extends SQLiteOpenHelper {
    static final String DATABASE_NAME = "wli_messages.db";
    /**
     * Raising this version runs onUpgrade, which drops every stored message.
     */
    static final int DATABASE_VERSION = 1;
    static final String TABLE_MESSAGES = "messages";

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE constraint covers every message column except Id and IsSynced, which lets
        // AddMessage skip an exact duplicate without failing.
        db.execSQL("CREATE TABLE " + TABLE_MESSAGES + " ("
                + "Id INTEGER PRIMARY KEY AUTOINCREMENT, ClientId TEXT, DriverId TEXT, DataTypeId INTEGER, "
                + "Data TEXT, CreateTime INTEGER, Direction INTEGER, IsSynced INTEGER, "
                + "UNIQUE (ClientId, DriverId, Direction, CreateTime, DataTypeId, Data))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES);
        onCreate(db);
    }

    /**
     * A message sent from here comes back on a full download with its file at the server's
     * address; the copy already kept stands for it.
     */
    public synchronized void AddMessage(MessageData message) {
        // For outgoing messages the match leaves out Data. A copy from the server whose file
        // address differs therefore still counts as the same message when group, driver, time and
        // type agree.
        if (message.Direction == 1 && DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_MESSAGES,
                "ClientId = ? AND DriverId = ? AND Direction = 1 AND CreateTime = ? AND DataTypeId = ?",
                new String[]{message.ClientId, message.DriverId, String.valueOf(message.CreateTime), String.valueOf(message.DataTypeId)}) > 0) {
            // Returning here leaves LocalId on the passed message unchanged.
            return;
        }
        ContentValues values = new ContentValues();
        values.put("ClientId", message.ClientId);
        values.put("DriverId", message.DriverId);
        values.put("DataTypeId", message.DataTypeId);
        values.put("Data", message.Data);
        values.put("CreateTime", message.CreateTime);
        values.put("Direction", message.Direction);
        // Stored as 1 or 0, since SQLite has no boolean type.
        values.put("IsSynced", message.IsSynced ? 1 : 0);
        // CONFLICT_IGNORE skips a row that breaks the UNIQUE constraint without throwing.
        message.LocalId = getWritableDatabase().insertWithOnConflict(TABLE_MESSAGES, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * The conversation of one group and driver, oldest first.
     */
    public synchronized List<MessageData> getMessages(String groupId, String driverId) {
        return query("ClientId = ? AND DriverId = ?", new String[]{groupId, driverId});
    }

    public synchronized long getCountMessages(String groupId, String driverId) {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_MESSAGES,
                "ClientId = ? AND DriverId = ?", new String[]{groupId, driverId});
    }

    public synchronized List<MessageData> getUnSyncedMessages(String groupId) {
        // Covers every driver of the group, oldest first.
        return query("ClientId = ? AND IsSynced = 0", new String[]{groupId});
    }

    public synchronized void setAsSynced(MessageData message) {
        ContentValues values = new ContentValues();
        values.put("IsSynced", 1);
        // Matches on LocalId, so the message must have come from AddMessage or query. The
        // in-memory flag is set too, so the caller's object agrees with the row.
        getWritableDatabase().update(TABLE_MESSAGES, values, "Id = ?", new String[]{String.valueOf(message.LocalId)});
        message.IsSynced = true;
    }

    /**
     * Messages from the school (Direction other than 1) newer than the last-read time the
     * conversation stored for this group and driver.
     */
    public synchronized long getCountUnread(String groupId, String driverId) {
        // The last-read key is built from driverId alone. A message must be strictly newer to
        // count: with a stored time of 1000, a message at 1000 is not counted and one at 1001 is.
        long lastRead = PreferenceUtil.getLastReadMessageTime(PreferenceUtil.getGroupDriverId(driverId));
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_MESSAGES,
                "ClientId = ? AND DriverId = ? AND Direction <> 1 AND CreateTime > ?",
                new String[]{groupId, driverId, String.valueOf(lastRead)});
    }

    private List<MessageData> query(String selection, String[] args) {
        List<MessageData> messages = new ArrayList<>();
        // Sorting by Id after CreateTime keeps messages with the same time in insertion order.
        try (Cursor cursor = getReadableDatabase().query(TABLE_MESSAGES, null, selection, args, null, null, "CreateTime ASC, Id ASC")) {
            while (cursor.moveToNext()) {
                MessageData message = new MessageData(
                        cursor.getString(cursor.getColumnIndexOrThrow("ClientId")),
                        cursor.getString(cursor.getColumnIndexOrThrow("DriverId")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("DataTypeId")),
                        cursor.getString(cursor.getColumnIndexOrThrow("Data")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("CreateTime")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("Direction")));
                message.LocalId = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
                message.IsSynced = cursor.getInt(cursor.getColumnIndexOrThrow("IsSynced")) == 1;
                messages.add(message);
            }
        }
        return messages;
    }
}
