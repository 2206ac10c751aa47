// Stand-in for the hotel emulator's API, written from what the VoteScript plug-in calls (see README.md).
package com.eu.habbo.habbohotel.users;

public class HabboStats {
    private final Habbo habbo;

    HabboStats(Habbo habbo) {
        this.habbo = habbo;
    }

    public void createSubscription(String type, int seconds) {
        habbo.tell("subscription " + type + " for " + seconds + " seconds");
    }
}
