/*
 * Answers from the float_hidden table of the shared database: a row for the member id means
 * hidden, and a null id is not hidden, with no query made.
 */
package com.game.sdk.db.impl;

import android.content.Context;
import android.database.Cursor;

/** Whether a member has hidden the float ball. */
public class FloatHiddenLookup {
    private final AccountDbHelper db;

    public FloatHiddenLookup(Context context) {
        db = AccountDbHelper.getInstance(context);
    }

    public boolean isFloatHidden(String memId) {
        if (memId == null) return false;
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT 1 FROM float_hidden WHERE mem_id = ?", new String[]{memId})) {
            return c.moveToFirst();
        }
    }
}
