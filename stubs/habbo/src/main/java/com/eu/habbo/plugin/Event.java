// Stand-in for the hotel emulator's API, written from what the VoteScript plug-in calls (see README.md).
package com.eu.habbo.plugin;

public abstract class Event {
}
