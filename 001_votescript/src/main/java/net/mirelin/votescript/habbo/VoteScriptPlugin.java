/*
 * Connects a vote-reward service to the emulator as a plugin that adds a claimvote chat command.
 * Once the emulator has loaded, the plugin registers its config keys and fills the shared action
 * table from the emulator API and the config lists. It then builds one VoteRewards for the service
 * URL and key, runs that work on the emulator's threads, and routes each command call through it.
 * Rewards reach the player through ACTIONS, and messages come back as whispers.
 */
package net.mirelin.votescript.habbo;

import com.eu.habbo.Emulator;
import com.eu.habbo.habbohotel.commands.Command;
import com.eu.habbo.habbohotel.commands.CommandHandler;
import com.eu.habbo.habbohotel.gameclients.GameClient;
import com.eu.habbo.habbohotel.users.Habbo;
import com.eu.habbo.plugin.EventHandler;
import com.eu.habbo.plugin.EventListener;
import com.eu.habbo.plugin.HabboPlugin;
import com.eu.habbo.plugin.events.emulator.EmulatorLoadedEvent;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.mirelin.votescript.VoteActions;
import net.mirelin.votescript.VoteRewards;
import net.mirelin.votescript.VoteScript;

public class VoteScriptPlugin extends HabboPlugin implements EventListener {
    /**
     * Shared by every command call; defaults() fills it once the emulator has loaded, and the
     * handlers look up reward keys in it.
     */
    public static final VoteActions<Habbo> ACTIONS = new VoteActions<>();

    @Override
    public void onEnable() throws Exception {
        // Without this registration onLoaded never runs, so neither the command nor any reward
        // action would exist.
        Emulator.getPluginManager().registerEvents(this, this);
    }

    @Override
    public void onDisable() throws Exception {
    }

    @Override
    public boolean hasPermission(Habbo habbo, String s) {
        // Grants no permission through the plugin.
        return false;
    }

    @EventHandler
    public void onLoaded(EmulatorLoadedEvent event) throws Exception {
        // The keys are registered before they are read below, so the getValue calls and list() see
        // either the stored values or these defaults.
        Emulator.getConfig().register("votescript.url", "https://votescript.mirelin.net");
        Emulator.getConfig().register("votescript.key", "");
        Emulator.getConfig().register("votescript.badges", "");
        Emulator.getConfig().register("votescript.effects", "");
        Emulator.getConfig().register("votescript.rooms", "");
        // Must run after the registrations above, because list() reads the badge, effect and room
        // keys.
        defaults();

        VoteRewards rewards = new VoteRewards(new VoteScript(
                Emulator.getConfig().getValue("votescript.url", ""),
                Emulator.getConfig().getValue("votescript.key", "")),
                command -> Emulator.getThreading().run(command),
                new File("votescript-pending.properties"));

        // Registered with a null permission; the name array holds the single alias "claimvote".
        CommandHandler.addCommand(new Command(null, new String[]{"claimvote"}) {
            @Override
            public boolean handle(GameClient client, String[] params) {
                final Habbo habbo = client.getHabbo();
                rewards.can(ACTIONS);

                VoteRewards.Handler handler = new VoteRewards.Handler() {
                    @Override
                    public boolean give(VoteScript.Claim claim) {
                        // Returns false without giving anything if the player's client is gone by
                        // the time the reward arrives.
                        return habbo.getClient() != null && ACTIONS.give(habbo, claim);
                    }

                    @Override
                    public void message(String message) {
                        habbo.whisper(message);
                    }
                };

                String player = habbo.getHabboInfo().getUsername();
                // params[0] is the command word itself, so a second token is taken as a code and
                // sent to claimCode.
                if (params.length > 1)
                    rewards.claimCode(player, params[1], handler);
                else
                    rewards.claim(player, handler);
                return true;
            }
        });
    }

    // Registers the built-in reward actions; badges, effects and rooms are only enabled through the config lists.
    private static void defaults() {
        ACTIONS.on("item/credits", (habbo, item) -> habbo.giveCredits(item.amount));
        ACTIONS.on("item/duckets", (habbo, item) -> habbo.givePixels(item.amount));
        ACTIONS.on("item", (habbo, item) -> {
            // Accepts a key such as "points:5"; substring(7) skips the seven characters of
            // "points:" and leaves 5 as the points type.
            if (item.key.matches("points:\\d{1,4}"))
                habbo.givePoints(Integer.parseInt(item.key.substring(7)), item.amount);
            else System.err.println("[VoteScript] no handler for reward key " + item.key);
        });

        Method createSubscription = method("com.eu.habbo.habbohotel.users.HabboStats", "createSubscription",
                String.class, int.class);
        Method getHabboStats = method("com.eu.habbo.habbohotel.users.Habbo", "getHabboStats");
        if (createSubscription != null && getHabboStats != null)
            ACTIONS.on("vip/hc", (habbo, item) -> createSubscription.invoke(getHabboStats.invoke(habbo),
                    "HABBO_CLUB", item.amount * 86400));

        Method addBadge = method("com.eu.habbo.habbohotel.users.Habbo", "addBadge", String.class);
        if (addBadge != null)
            for (String badge : list("votescript.badges"))
                ACTIONS.on(badge.equals("*") ? "badge" : "badge/" + badge,
                        (habbo, item) -> {
                            // The badge code from the claim is checked against this pattern, and a
                            // code that fails it is silently skipped.
                            if (item.arg(0).matches("[A-Za-z0-9_]{1,32}"))
                                addBadge.invoke(habbo, item.arg(0));
                        });

        Method getInventory = method("com.eu.habbo.habbohotel.users.Habbo", "getInventory");
        Method getEffectsComponent = method("com.eu.habbo.habbohotel.users.HabboInventory", "getEffectsComponent");
        Method createEffect = method("com.eu.habbo.habbohotel.users.inventory.EffectsComponent",
                "createEffect", int.class, int.class);
        if (getInventory != null && getEffectsComponent != null && createEffect != null)
            for (String effect : list("votescript.effects"))
                if (effect.matches("\\d{1,4}"))
                    ACTIONS.on("effect/" + effect, (habbo, item) -> createEffect.invoke(
                            getEffectsComponent.invoke(getInventory.invoke(habbo)),
                            item.number(0, 1, 9999), item.amount));

        Method goToRoom = method("com.eu.habbo.habbohotel.users.Habbo", "goToRoom", int.class);
        if (goToRoom != null)
            for (String room : list("votescript.rooms")) {
                String[] parts = room.split("=");
                // An entry such as "lobby=12" registers "teleport/lobby" and sends the player to
                // room 12. At most nine digits are allowed, so parseInt cannot overflow.
                if (parts.length == 2 && parts[1].matches("\\d{1,9}"))
                    ACTIONS.on("teleport/" + parts[0], (habbo, item) -> goToRoom.invoke(habbo, Integer.parseInt(parts[1])));
            }
    }

    private static Method method(String owner, String name, Class<?>... args) {
        try {
            // Loads the class through the emulator's class loader. A missing class or method
            // yields null, and the caller then leaves that action unregistered.
            return Class.forName(owner, true, Emulator.class.getClassLoader()).getMethod(name, args);
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }

    private static List<String> list(String key) {
        List<String> values = new ArrayList<>();
        // An empty setting splits to one empty string, which fails the pattern and gives an empty
        // list. The "=" in the pattern lets room entries through.
        for (String part : Emulator.getConfig().getValue(key, "").split(","))
            if (part.trim().matches("\\*|[A-Za-z0-9][A-Za-z0-9_=-]{0,60}"))
                values.add(part.trim());
        return values;
    }
}
