/*
 * Public fields for the game to read. The constructor sets only the member id, uid and token; the
 * rest stay null until assigned.
 */
package com.zenrotor.gamesdk.model;

/** The member handed to the game on login. */
public class LogincallBack {
    public String mem_id;
    public String uid;
    public String cp_user_token;
    public String ddm;
    public String uuid;
    public String open_id;
    public String union_id;
    public String nickName;
    public String avatarUrl;
    /**
     * Final and created with the object, so it is never null; its fields start false or null until
     * filled.
     */
    public final AuthInfo authInfo = new AuthInfo();

    public LogincallBack(String mem_id, String uid, String cp_user_token) {
        this.mem_id = mem_id;
        this.uid = uid;
        this.cp_user_token = cp_user_token;
    }

    /** The member's real-name state. */
    public static class AuthInfo {
        public boolean isAuthentication;
        public String realname;
        public String idNumber;
        public String birthday;
    }
}
