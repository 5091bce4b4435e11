/*
 * Plain mutable holder for one group message row: seven string fields and a byte type, with
 * getters and setters that store values unchecked. Unlike the 1:1 holder it has a single user_id
 * in place of the from/to pair. The tests fill read_yn with "Y" or "N" and memo with either text
 * or "[FILE]" followed by a URL. Type defaults to 0, the someone-else side, until set.
 */
package com.weldeno.talk.vo;

/**
 * One group chat message as stored in the local database and shown by GroupChatAdapter.
 */
public class GroupChatMsgVo {

    private String talk_code;
    private String memo;
    private String user_id;
    private String reg_date;
    private String read_yn;
    private String top_day;
    private String file_name;
    // 0 = someone else's message, 1 = mine
    private byte type;

    public String getTalk_code() {
        return talk_code;
    }

    public void setTalk_code(String talk_code) {
        this.talk_code = talk_code;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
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
        // Null fields print as null; the order follows the field declarations.
        return "GroupChatMsgVo{"
                + "talk_code=" + talk_code
                + ", memo=" + memo
                + ", user_id=" + user_id
                + ", reg_date=" + reg_date
                + ", read_yn=" + read_yn
                + ", top_day=" + top_day
                + ", file_name=" + file_name
                + ", type=" + type
                + "}";
    }
}
