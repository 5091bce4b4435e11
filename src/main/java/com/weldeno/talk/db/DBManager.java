/*
 * Reads and writes the two message tables made by DBHelper: inserts, list queries that turn rows
 * into ChatMsgVo or GroupChatMsgVo, unread counts, marking as read, and deletes. Each method first
 * fetches the writable database from the helper into mSqLiteDatabase, so the field holds only the
 * handle from the latest call. One-to-one rows are keyed by message_key and group rows by
 * talk_code. read_yn is 'N' for unread and 'Y' once marked. The list queries also flag each
 * message as starting a new day or not, and as sent or received by the current user.
 */
package com.weldeno.talk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weldeno.talk.SuperApplication;
import com.weldeno.talk.vo.ChatMsgVo;
import com.weldeno.talk.vo.GroupChatMsgVo;

import java.util.ArrayList;
import java.util.HashMap;

public class DBManager {

    private Context mContext;
    private DBHelper mDbHelper;
    private SQLiteDatabase mSqLiteDatabase;
    private SuperApplication superApp = null;

    public DBManager(Context context) {
        this.mContext = context.getApplicationContext();
        // The application must be a SuperApplication. The list methods compare each sender with
        // its myUserId.
        superApp = (SuperApplication)context.getApplicationContext();
        init();
    }

    public void init() {
        mDbHelper = new DBHelper(this.mContext);
    }

    /**
     * SQLiteOpenHelper opens the file on the first call, running onCreate or onUpgrade as needed,
     * and returns the same open database on later calls.
     */
    public SQLiteDatabase getSQLiteDatabase() {
        return mDbHelper.getWritableDatabase();
    }

    /**
     * 메시지 저장
     */
    public void setMessage(ChatMsgVo vo) {
        // Values are stored as the vo gives them, so the caller decides whether the message starts
        // as unread.
        mSqLiteDatabase = getSQLiteDatabase();
        ContentValues data = new ContentValues();
        data.put(DBScheme.Message.MESSAGE_KEY, vo.getMessage_key());
        data.put(DBScheme.Message.FILE_NAME, vo.getFile_name());
        data.put(DBScheme.Message.FROM_USER_ID, vo.getFrom_user_id());
        data.put(DBScheme.Message.MEMO, vo.getMemo());
        data.put(DBScheme.Message.REG_DATE, vo.getReg_date());
        data.put(DBScheme.Message.TO_USER_ID, vo.getTo_user_id());
        data.put(DBScheme.Message.READ_YN, vo.getRead_yn());
        mSqLiteDatabase.insert(DBScheme.Message.TABLE_NAME, null, data);
    }

    /**
     * 메시지 가지고오기
     */
    public ArrayList<ChatMsgVo> getMessageList(HashMap hm) {
        ArrayList<ChatMsgVo> temp = new ArrayList();

        // A value under message_key that is not a String throws ClassCastException here.
        String seq = (String)hm.get("message_key");

        String query = "SELECT * FROM " + DBScheme.Message.TABLE_NAME + " WHERE "+DBScheme.Message.MESSAGE_KEY+" = ?";
        String[] queryArr = {seq};

        mSqLiteDatabase = getSQLiteDatabase();
        Cursor cursor = mSqLiteDatabase.rawQuery(query + ";", queryArr);

        // Starts empty, so the first row always counts as a new day and gets top_day "Y".
        String now_day = "";

        if (cursor != null) {
            while (cursor.moveToNext()) {
                ChatMsgVo info = new ChatMsgVo();
                String file_name	= cursor.getString(cursor.getColumnIndex(DBScheme.Message.FILE_NAME));
                String from_user_id	= cursor.getString(cursor.getColumnIndex(DBScheme.Message.FROM_USER_ID));
                String memo	= cursor.getString(cursor.getColumnIndex(DBScheme.Message.MEMO));
                String reg_date	= cursor.getString(cursor.getColumnIndex(DBScheme.Message.REG_DATE));
                String to_user_id = cursor.getString(cursor.getColumnIndex(DBScheme.Message.TO_USER_ID));
                String read_yn = cursor.getString(cursor.getColumnIndex(DBScheme.Message.READ_YN));

                // The day key is the first ten characters of reg_date, so each stored reg_date
                // must be at least that long or substring throws. Rows whose keys run A, A, B get
                // top_day Y, N, Y. This relies on the order rows come back in, and the query
                // leaves that order to SQLite.
                String day = reg_date.substring(0,10);

                if(!now_day.equals(day)){
                    info.setTop_day("Y");
                }else{
                    info.setTop_day("N");
                }

                // Type 1 marks a message the current user sent and type 0 one they received. A
                // null from_user_id throws here.
                if(from_user_id.equals(superApp.myUserId)){
                    info.setType((byte)1);
                }else{
                    info.setType((byte)0);
                }

                info.setFile_name(file_name);
                info.setFrom_user_id(from_user_id);
                info.setMemo(memo);
                info.setReg_date(reg_date);
                info.setTo_user_id(to_user_id);
                info.setRead_yn(read_yn);
                temp.add(info);

                now_day = day;
            }
        }

        cursor.close();
        return temp;
    }

    /**
     * 전체 메시지 개수 가져오기, 안 읽은 메시지만
     */
    public String getMessageAllCnt() {

        // COUNT(*) always returns one row, so moveToFirst and getInt(0) read the number of unread
        // rows across every message_key, or 0 when there are none. The count is returned as a
        // string.
        String query = "SELECT COUNT(*) AS cnt FROM " + DBScheme.Message.TABLE_NAME + " WHERE read_yn = 'N'";
        mSqLiteDatabase = getSQLiteDatabase();
        Cursor cursor = mSqLiteDatabase.rawQuery(query + ";", null);

        String cnt = "0";

        if (cursor != null) {
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cnt = "" + count;
            cursor.close();
        }
        return cnt;
    }

    /**
     * 메시지 개수 가져오기, 안 읽은 메시지만
     */
    public String getMessageCnt(String seq) {

        // Same count, limited to one message_key. String.valueOf turns a null key into the text
        // "null", which is then bound as the key.
        String query = "SELECT COUNT(*) AS cnt FROM " + DBScheme.Message.TABLE_NAME + " WHERE message_key = ? AND read_yn = 'N'";
        mSqLiteDatabase = getSQLiteDatabase();
        Cursor cursor = mSqLiteDatabase.rawQuery(query + ";", new String[]{String.valueOf(seq)});

        String cnt = "0";

        if (cursor != null) {
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cnt = "" + count;
            cursor.close();
        }

        return cnt;
    }

    /**
     * 메시지 읽음 처리
     */
    public void updateMsg(String seq) {
        mSqLiteDatabase = getSQLiteDatabase();
        // Marks every row with this message_key as read, whoever sent it.
        mSqLiteDatabase.execSQL("UPDATE " + DBScheme.Message.TABLE_NAME + " SET read_yn = 'Y' WHERE message_key = ?",
                new Object[]{String.valueOf(seq)});
    }

    /**
     * 메시지 삭제
     */
    public void deleteMsg(String seq) {
        mSqLiteDatabase = getSQLiteDatabase();
        mSqLiteDatabase.execSQL("DELETE FROM " + DBScheme.Message.TABLE_NAME + " WHERE message_key = ?",
                new Object[]{String.valueOf(seq)});
    }

    /**
     * 상대방, 나 2명간 대화내역 삭제1
     */
    public void deleteMsgUser1(String user_id1, String user_id2) {
        mSqLiteDatabase = getSQLiteDatabase();
        // Deletes only messages sent from user_id1 to user_id2. deleteMsgUser2 deletes the other
        // direction, so calling both with ("a", "b") clears a→b and b→a rows.
        mSqLiteDatabase.execSQL("DELETE FROM " + DBScheme.Message.TABLE_NAME + " WHERE from_user_id = ?" +
                " AND to_user_id = ?",
                new Object[]{String.valueOf(user_id1), String.valueOf(user_id2)}
        );
    }

    /**
     * 나, 상대방 2명간 대화내역 삭제2
     */
    public void deleteMsgUser2(String user_id1, String user_id2) {
        mSqLiteDatabase = getSQLiteDatabase();
        // The bind arguments are swapped here compared with deleteMsgUser1.
        mSqLiteDatabase.execSQL("DELETE FROM " + DBScheme.Message.TABLE_NAME + " WHERE from_user_id = ?" +
                " AND to_user_id = ?",
                new Object[]{String.valueOf(user_id2), String.valueOf(user_id1)}
        );
    }

    /**
     * 전체 메시지 삭제
     */
    public void deleteAllMsg() {
        mSqLiteDatabase = getSQLiteDatabase();
        // Clears the one-to-one table only; group messages stay.
        mSqLiteDatabase.execSQL("DELETE FROM " + DBScheme.Message.TABLE_NAME);
    }

    /**
     * 전체 메시지 읽음 처리
     */
    public void updateAllMsg() {
        mSqLiteDatabase = getSQLiteDatabase();
        mSqLiteDatabase.execSQL("UPDATE " + DBScheme.Message.TABLE_NAME + " SET read_yn = 'Y'");
    }

    /**
     * 메시지 저장
     */
    public void setGroupMessage(GroupChatMsgVo vo) {
        // Same as setMessage but for the group table: user_id holds the sender and talk_code
        // groups the messages.
        mSqLiteDatabase = getSQLiteDatabase();
        ContentValues data = new ContentValues();
        data.put(DBScheme.Message.TALK_CODE, vo.getTalk_code());
        data.put(DBScheme.Message.FILE_NAME, vo.getFile_name());
        data.put(DBScheme.Message.USER_ID, vo.getUser_id());
        data.put(DBScheme.Message.MEMO, vo.getMemo());
        data.put(DBScheme.Message.REG_DATE, vo.getReg_date());
        data.put(DBScheme.Message.READ_YN, vo.getRead_yn());
        mSqLiteDatabase.insert(DBScheme.Message.GROUP_TABLE_NAME, null, data);
    }

    /**
     * 메시지 가지고오기
     */
    public ArrayList<GroupChatMsgVo> getGroupMessageList(HashMap hm) {
        ArrayList<GroupChatMsgVo> temp = new ArrayList();

        String talk_code = (String) hm.get("talk_code");

        // Built the same way as getMessageList, with talk_code as the key and user_id as the
        // sender. The same ten-character reg_date rule and row-order dependence apply.
        String query = "SELECT * FROM " + DBScheme.Message.GROUP_TABLE_NAME + " WHERE "+DBScheme.Message.TALK_CODE+" = ?";
        String[] queryArr = {talk_code};

        mSqLiteDatabase = getSQLiteDatabase();
        Cursor cursor = mSqLiteDatabase.rawQuery(query + ";", queryArr);

        String now_day = "";

        if (cursor != null) {
            while (cursor.moveToNext()) {
                GroupChatMsgVo info = new GroupChatMsgVo();
                String file_name	= cursor.getString(cursor.getColumnIndex(DBScheme.Message.FILE_NAME));
                String user_id	= cursor.getString(cursor.getColumnIndex(DBScheme.Message.USER_ID));
                String memo	= cursor.getString(cursor.getColumnIndex(DBScheme.Message.MEMO));
                String reg_date	= cursor.getString(cursor.getColumnIndex(DBScheme.Message.REG_DATE));
                String read_yn = cursor.getString(cursor.getColumnIndex(DBScheme.Message.READ_YN));

                String day = reg_date.substring(0,10);

                if(!now_day.equals(day)){
                    info.setTop_day("Y");
                }else{
                    info.setTop_day("N");
                }

                if(user_id.equals(superApp.myUserId)){
                    info.setType((byte)1);
                }else{
                    info.setType((byte)0);
                }

                info.setFile_name(file_name);
                info.setUser_id(user_id);
                info.setMemo(memo);
                info.setReg_date(reg_date);
                info.setRead_yn(read_yn);
                temp.add(info);

                now_day = day;
            }
        }

        cursor.close();
        return temp;
    }

    /**
     * 전체 메시지 개수 가져오기, 안 읽은 메시지만
     */
    public String getGroupMessageAllCnt() {

        // Counts unread rows across every talk_code and returns the count as a string.
        String query = "SELECT COUNT(*) AS cnt FROM " + DBScheme.Message.GROUP_TABLE_NAME + " WHERE read_yn = 'N'";
        mSqLiteDatabase = getSQLiteDatabase();
        Cursor cursor = mSqLiteDatabase.rawQuery(query + ";", null);

        String cnt = "0";

        if (cursor != null) {
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cnt = "" + count;
            cursor.close();
        }
        return cnt;
    }

    /**
     * 메시지 개수 가져오기, 안 읽은 메시지만
     */
    public String geGroupMessageCnt(String talk_code) {

        // Unread count for one talk_code; a null code is bound as the text "null".
        String query = "SELECT COUNT(*) AS cnt FROM " + DBScheme.Message.GROUP_TABLE_NAME + " WHERE talk_code =  ? AND read_yn = 'N'";
        mSqLiteDatabase = getSQLiteDatabase();
        Cursor cursor = mSqLiteDatabase.rawQuery(query + ";", new String[]{String.valueOf(talk_code)});

        String cnt = "0";

        if (cursor != null) {
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cnt = "" + count;
            cursor.close();
        }

        return cnt;
    }

    /**
     * 메시지 읽음 처리
     */
    public void updateGroupMsg(String talk_code) {
        mSqLiteDatabase = getSQLiteDatabase();
        // Marks all rows of the talk_code as read.
        mSqLiteDatabase.execSQL("UPDATE " + DBScheme.Message.GROUP_TABLE_NAME + " SET read_yn = 'Y' WHERE talk_code = ?",
                new Object[]{String.valueOf(talk_code)});
    }

    /**
     * 메시지 삭제
     */
    public void deleteGroupMsg(String talk_code) {
        mSqLiteDatabase = getSQLiteDatabase();
        mSqLiteDatabase.execSQL("DELETE FROM " + DBScheme.Message.GROUP_TABLE_NAME + " WHERE talk_code = ?",
                new Object[]{String.valueOf(talk_code)});
    }

    /**
     * 전체 메시지 삭제
     */
    public void deleteAllGroupMsg() {
        mSqLiteDatabase = getSQLiteDatabase();
        // Clears the group table only; one-to-one messages stay.
        mSqLiteDatabase.execSQL("DELETE FROM " + DBScheme.Message.GROUP_TABLE_NAME);
    }

    /**
     * 전체 메시지 읽음 처리
     */
    public void updateAllGroupMsg() {
        mSqLiteDatabase = getSQLiteDatabase();
        mSqLiteDatabase.execSQL("UPDATE " + DBScheme.Message.GROUP_TABLE_NAME + " SET read_yn = 'Y'");
    }
}
