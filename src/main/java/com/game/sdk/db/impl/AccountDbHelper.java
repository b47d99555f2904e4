/*
 * Opens one SQLite database at version 1 with two tables, account rows keyed by username and
 * member ids in float_hidden, and hands out a shared helper per application context. Account rows
 * are added, checked and deleted by username, and listed newest first by the time written at
 * insert.
 */
package com.game.sdk.db.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/** The accounts logged in on this device (username, member id, ddm), and the members who hid the float ball. */
public class AccountDbHelper extends SQLiteOpenHelper {
    private static AccountDbHelper instance;
    private final Context app;

    private AccountDbHelper(Context app) {
        super(app, "zenrotor_sdk.db", null, 1);
        this.app = app;
    }

    public static synchronized AccountDbHelper getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A different application context, compared by identity, replaces the helper, so each
        // application gets its own.
        if (instance == null || instance.app != app) instance = new AccountDbHelper(app);
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE account (username TEXT PRIMARY KEY, mem_id TEXT, ddm TEXT, time INTEGER)");
        db.execSQL("CREATE TABLE float_hidden (mem_id TEXT PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean hasAccount(String username) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM account WHERE username = ?", new String[]{username})) {
            return c.moveToFirst();
        }
    }

    public void deleteAccount(String username) {
        getWritableDatabase().delete("account", "username = ?", new String[]{username});
    }

    /** The saved usernames, the latest login first. */
    public List<String> getUsernames() {
        List<String> names = new ArrayList<>();
        // Sorted by insert time in milliseconds, largest first.
        try (Cursor c = getReadableDatabase().query("account", new String[]{"username"}, null, null, null, null, "time DESC")) {
            while (c.moveToNext()) names.add(c.getString(0));
        }
        return names;
    }

    public void addAccount(String username, String memId, String ddm) {
        ContentValues v = new ContentValues();
        v.put("username", username);
        v.put("mem_id", memId);
        v.put("ddm", ddm);
        v.put("time", System.currentTimeMillis());
        // insert does not replace: for a username already saved it fails on the primary key and
        // SQLiteDatabase.insert returns -1, so the old row and its time stay.
        getWritableDatabase().insert("account", null, v);
    }
}
