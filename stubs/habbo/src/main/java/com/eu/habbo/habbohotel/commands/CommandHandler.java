// Stand-in for the hotel emulator's API, written from what the VoteScript plug-in calls (see README.md).
package com.eu.habbo.habbohotel.commands;

import com.eu.habbo.habbohotel.gameclients.GameClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CommandHandler {
    private static final List<Command> COMMANDS = new CopyOnWriteArrayList<>();

    public static void addCommand(Command command) {
        COMMANDS.add(command);
    }

    /** Runs the command that ":WORD ..." names; params[0] is WORD. False when no command takes it. */
    public static boolean handleCommand(GameClient client, String text) throws Exception {
        if (!text.startsWith(":")) return false;
        String[] params = text.substring(1).trim().split("\\s+");
        for (Command command : COMMANDS)
            for (String key : command.keys)
                if (key.equalsIgnoreCase(params[0])) return command.handle(client, params);
        return false;
    }

    public static void clear() {
        COMMANDS.clear();
    }
}
