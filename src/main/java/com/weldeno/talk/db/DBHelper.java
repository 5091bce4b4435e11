/*
 * Creates and upgrades the local SQLite file that keeps one-to-one messages in one table and group
 * messages in another, using the names from DBScheme. onCreate runs only when the file is first
 * made. A higher VERSION makes onUpgrade drop both tables and rebuild them empty, which loses
 * every stored message.
 */
package com.weldeno.talk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
    /**
     * Raising this number is what makes onUpgrade run on an existing database file.
     */
    private static final int VERSION = 1;
    private static final String DB_NAME = "chat_app_db";

    public DBHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String query = null;

        query = "DROP TABLE IF EXISTS " + DBScheme.Message.TABLE_NAME;
        db.execSQL(query);
        query = "DROP TABLE IF EXISTS " + DBScheme.Message.GROUP_TABLE_NAME;
        db.execSQL(query);
        createTable(db);
    }

    /**
     * Every column except _id is TEXT, so dates and the read flag are stored as strings. The group
     * table reuses FILE_NAME, MEMO, REG_DATE and READ_YN, and replaces the sender and recipient
     * pair with USER_ID and TALK_CODE.
     */
    private void createTable(SQLiteDatabase db) {
        String query = null;

        query = "CREATE TABLE "
                + DBScheme.Message.TABLE_NAME
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + DBScheme.Message.MESSAGE_KEY + " TEXT, "
                + DBScheme.Message.FILE_NAME + " TEXT, "
                + DBScheme.Message.FROM_USER_ID + " TEXT, "
                + DBScheme.Message.MEMO + " TEXT, "
                + DBScheme.Message.REG_DATE + " TEXT, "
                + DBScheme.Message.TO_USER_ID + " TEXT, "
                + DBScheme.Message.READ_YN + " TEXT)";
        db.execSQL(query);

        query = "CREATE TABLE "
                + DBScheme.Message.GROUP_TABLE_NAME
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + DBScheme.Message.TALK_CODE + " TEXT, "
                + DBScheme.Message.FILE_NAME + " TEXT, "
                + DBScheme.Message.USER_ID + " TEXT, "
                + DBScheme.Message.MEMO + " TEXT, "
                + DBScheme.Message.REG_DATE + " TEXT, "
                + DBScheme.Message.READ_YN + " TEXT)";
        db.execSQL(query);
    }
}
