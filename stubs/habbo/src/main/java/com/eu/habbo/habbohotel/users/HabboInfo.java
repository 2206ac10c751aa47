// Stand-in for the hotel emulator's API, written from what the VoteScript plug-in calls (see README.md).
package com.eu.habbo.habbohotel.users;

public class HabboInfo {
    private final String username;

    public HabboInfo(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
