/*
 * Holds the table and column names that DBHelper uses to build tables and DBManager uses to read
 * and write them. Both tables share this one Message class, and the group table reuses FILE_NAME,
 * MEMO, REG_DATE and READ_YN.
 */
package com.weldeno.talk.db;

public class DBScheme {
    public static class Message {
        public static final String TABLE_NAME = "chat_msg";
        public static final String MESSAGE_KEY = "message_key";
        public static final String FILE_NAME = "file_name";
        public static final String FROM_USER_ID = "from_user_id";
        public static final String MEMO = "memo";
        public static final String REG_DATE = "reg_date";
        public static final String TO_USER_ID = "to_user_id";
        public static final String READ_YN = "read_yn";

        public static final String GROUP_TABLE_NAME = "group_chat_msg";
        public static final String TALK_CODE = "talk_code";
        public static final String USER_ID = "user_id";
    }
}
