// Stand-in for the hotel emulator's API, written from what the VoteScript plug-in calls (see README.md).
// A user prints what happens to them as "NAME: ...".
package com.eu.habbo.habbohotel.users;

import com.eu.habbo.habbohotel.gameclients.GameClient;

import java.io.PrintStream;

public class Habbo {
    private final HabboInfo info;
    private final HabboStats stats = new HabboStats(this);
    private final HabboInventory inventory = new HabboInventory(this);
    private final PrintStream out;
    private volatile GameClient client = new GameClient(this);

    public Habbo(String username, PrintStream out) {
        info = new HabboInfo(username);
        this.out = out;
    }

    public void tell(String what) {
        out.println(info.getUsername() + ": " + what);
    }

    public GameClient getClient() {
        return client;
    }

    /** Drops the user's client, as when they leave; connect() gives them a new one. */
    public void disconnect() {
        client = null;
    }

    public GameClient connect() {
        if (client == null) client = new GameClient(this);
        return client;
    }

    public HabboInfo getHabboInfo() {
        return info;
    }

    public HabboStats getHabboStats() {
        return stats;
    }

    public HabboInventory getInventory() {
        return inventory;
    }

    public void whisper(String message) {
        tell("whisper: " + message);
    }

    public void giveCredits(int amount) {
        tell("credits +" + amount);
    }

    public void givePixels(int amount) {
        tell("duckets +" + amount);
    }

    public void givePoints(int type, int amount) {
        tell("points type " + type + " +" + amount);
    }

    public void addBadge(String code) {
        tell("badge " + code);
    }

    public void goToRoom(int room) {
        tell("sent to room " + room);
    }
}
