// Stand-in for the Bukkit server API, written from what the VoteScript plug-in calls (see README.md).
package org.bukkit.command;

public class Command {
    private final String name;

    public Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
