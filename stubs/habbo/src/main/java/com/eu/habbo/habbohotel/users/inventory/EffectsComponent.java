// Stand-in for the hotel emulator's API, written from what the VoteScript plug-in calls (see README.md).
package com.eu.habbo.habbohotel.users.inventory;

import com.eu.habbo.habbohotel.users.Habbo;

public class EffectsComponent {
    private final Habbo habbo;

    public EffectsComponent(Habbo habbo) {
        this.habbo = habbo;
    }

    public void createEffect(int effect, int duration) {
        habbo.tell("effect " + effect + " for " + duration);
    }
}
