// Stand-in for the Bukkit server API, written from what the VoteScript plug-in calls (see README.md).
package org.bukkit.event;

public enum EventPriority {
    NORMAL, MONITOR
}
