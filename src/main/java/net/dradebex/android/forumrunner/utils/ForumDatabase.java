/*
 * An SQLite helper for forumrunner.db at schema version 1, holding one credentials table keyed by
 * forum URL, so at most one login row is stored per forum.
 */
package net.dradebex.android.forumrunner.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: the logins stored for each forum.
 */
public class ForumDatabase extends SQLiteOpenHelper {
    public static final String CREDENTIALS = "forum_credentials";

    public ForumDatabase(Context context) {
        super(context, "forumrunner.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + CREDENTIALS + " (forum_url TEXT PRIMARY KEY, username TEXT, password TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Deletes every stored forum login */
    public void clearAllForumCredentials() {
        // A null where clause deletes every row; the table itself stays.
        getWritableDatabase().delete(CREDENTIALS, null, null);
    }
}
