// Stand-in for the hotel emulator's API, written from what the VoteScript plug-in calls (see README.md).
package com.eu.habbo.plugin.events.emulator;

import com.eu.habbo.plugin.Event;

public class EmulatorLoadedEvent extends Event {
}
