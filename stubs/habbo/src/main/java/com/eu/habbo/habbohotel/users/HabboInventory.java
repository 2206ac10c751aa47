// Stand-in for the hotel emulator's API, written from what the VoteScript plug-in calls (see README.md).
package com.eu.habbo.habbohotel.users;

import com.eu.habbo.habbohotel.users.inventory.EffectsComponent;

public class HabboInventory {
    private final EffectsComponent effects;

    HabboInventory(Habbo habbo) {
        effects = new EffectsComponent(habbo);
    }

    public EffectsComponent getEffectsComponent() {
        return effects;
    }
}
