/*
 * A bean describing the game's role as passed to the SDK, also embedded in CustomPayParam. Most
 * fields have a getter and a setter, but ddm and onlineTime can only be set from outside.
 */
package com.zenrotor.gamesdk.model;

/** The game's role; event 1 = enter, 2 = create, 3 = level up. */
public class RoleInfo {
    private String server_id;
    private String server_name;
    private String role_id;
    private String role_name;
    /**
     * Stored unchecked, so 0 or a negative level is kept as given.
     */
    private int role_level;
    /**
     * Not checked: any int is stored, including values outside 1 to 3.
     */
    private int event;
    private String ddm;
    private long onlineTime;

    public String getServer_id() {
        return server_id;
    }

    public void setServer_id(String server_id) {
        this.server_id = server_id;
    }

    public String getServer_name() {
        return server_name;
    }

    public void setServer_name(String server_name) {
        this.server_name = server_name;
    }

    public String getRole_id() {
        return role_id;
    }

    public void setRole_id(String role_id) {
        this.role_id = role_id;
    }

    public String getRole_name() {
        return role_name;
    }

    public void setRole_name(String role_name) {
        this.role_name = role_name;
    }

    public int getRole_level() {
        return role_level;
    }

    public void setRole_level(int role_level) {
        this.role_level = role_level;
    }

    public int getEvent() {
        return event;
    }

    public void setEvent(int event) {
        this.event = event;
    }

    public void setDdm(String ddm) {
        this.ddm = ddm;
    }

    public void setOnlineTime(long onlineTime) {
        this.onlineTime = onlineTime;
    }
}
