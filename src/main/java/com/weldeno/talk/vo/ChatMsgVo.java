/*
 * Plain mutable holder for one 1:1 message row: eight string fields and a byte type, read and
 * written through getters and setters that do no checks or conversion. Nothing is set by
 * construction, so every string reads null until its setter runs. Type reads 0 until set, which
 * the field comment counts as someone else's message, so a row built without setType shows as the
 * partner's.
 */
package com.weldeno.talk.vo;

/**
 * One 1:1 chat message as stored in the local database and shown by ChatAdapter.
 */
public class ChatMsgVo {

    private String message_key;
    private String memo;
    private String from_user_id;
    private String to_user_id;
    private String reg_date;
    private String read_yn;
    private String top_day;
    private String file_name;
    // 0 = someone else's message, 1 = mine
    private byte type;

    public String getMessage_key() {
        return message_key;
    }

    public void setMessage_key(String message_key) {
        this.message_key = message_key;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getFrom_user_id() {
        return from_user_id;
    }

    public void setFrom_user_id(String from_user_id) {
        this.from_user_id = from_user_id;
    }

    public String getTo_user_id() {
        return to_user_id;
    }

    public void setTo_user_id(String to_user_id) {
        this.to_user_id = to_user_id;
    }

    public String getReg_date() {
        return reg_date;
    }

    public void setReg_date(String reg_date) {
        this.reg_date = reg_date;
    }

    public String getRead_yn() {
        return read_yn;
    }

    public void setRead_yn(String read_yn) {
        this.read_yn = read_yn;
    }

    public String getTop_day() {
        return top_day;
    }

    public void setTop_day(String top_day) {
        this.top_day = top_day;
    }

    public String getFile_name() {
        return file_name;
    }

    public void setFile_name(String file_name) {
        this.file_name = file_name;
    }

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Concatenates every field in declaration order; a field never set prints as the word null
        // rather than failing.
        return "ChatMsgVo{"
                + "message_key=" + message_key
                + ", memo=" + memo
                + ", from_user_id=" + from_user_id
                + ", to_user_id=" + to_user_id
                + ", reg_date=" + reg_date
                + ", read_yn=" + read_yn
                + ", top_day=" + top_day
                + ", file_name=" + file_name
                + ", type=" + type
                + "}";
    }
}
