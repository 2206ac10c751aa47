// Stand-in for the Bukkit server API, written from what the VoteScript plug-in calls (see README.md).
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    String getName();
}
