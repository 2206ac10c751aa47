/*
 * Connects a game server to vote rewards, taking settings from a properties file that config
 * creates with a random token on first start. With an API key, rewards come through VoteRewards,
 * and Votifier votes go into a VoteQueue. Without a key, Votifier votes are stored in a VoteBox
 * and paid by fromBox from the reward settings. A daemon thread calls look every few seconds to
 * pay online players, and chat commands call claim or code for one player. Game callbacks run
 * through Game.run, and paused players are kept in a shared map that both paths check.
 */
package net.mirelin.votescript;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.mirelin.votescript.bridge.VoteBox;
import net.mirelin.votescript.bridge.VoteQueue;
import net.mirelin.votescript.bridge.VotifierServer;

/**
 * Runs VoteScript inside a game server: reads votescript.properties in its folder, writing a new one
 * if needed, pays votes while players are online, and answers ::claimvote and ::auth from chat.
 * Close it when the server stops.
 */
public final class VoteServer implements Closeable {

    /** Run your game's code on the game thread, and list who is online. */
    public interface Game {

        /** Run it on the game's main thread. */
        void run(Runnable code);

        /** Names of everyone online. */
        Collection<String> online();

        /** Give the rewards to this player and return true. False keeps them waiting and pauses the player for a minute. */
        boolean give(String player, VoteScript.Claim claim);

        /** One line to one player. */
        void message(String player, String text);
    }

    private final Game game;
    private final Properties props;
    private final File dir;
    /**
     * From automatic; false leaves only chat commands to pay votes.
     */
    private final boolean auto;
    /**
     * Milliseconds between looks, never under 3000.
     */
    private final long every;

    /**
     * Null when key is empty, and rewards stays null with it.
     */
    private VoteScript api;
    private VoteRewards rewards;
    private VoteQueue queue;
    /**
     * Set only when Votifier is on and there is no key; queue and box are never both set.
     */
    private VoteBox box;
    private VotifierServer votifier;
    /** By player key: when a player whose rewards could not be given may be paid again. */
    private final Map<String, Long> later = new ConcurrentHashMap<>();

    /**
     * Volatile because the vote thread reads it while close sets it from another thread.
     */
    private volatile boolean open = true;
    private final Thread thread;

    /**
     * Start with the settings in votescript.properties. Null if that fails: the reason goes to the console.
     *
     * @param dir   folder of votescript.properties, made if missing. Changes need a restart.
     * @param game  the game's code and players
     */
    public static VoteServer start(File dir, Game game) {
        return start(dir, game, null);
    }

    /**
     * Start with the settings in votescript.properties, and describe custom reward types.
     *
     * @param dir    folder of votescript.properties, made if missing
     * @param game   the game's code and players
     * @param types  the custom reward types
     */
    public static VoteServer start(File dir, Game game, VoteActions<?> types) {
        try {
            // Any failure, such as a bad number in a setting or a port that cannot be opened, ends
            // here and becomes null.
            return new VoteServer(dir, game, types);
        } catch (Exception e) {
            System.err.println("[VoteScript] could not start: " + e);
            return null;
        }
    }

    public VoteServer(File dir, Game game) throws Exception {
        this(dir, game, null);
    }

    public VoteServer(File dir, Game game, VoteActions<?> types) throws Exception {
        this.game = game;
        this.dir = dir;
        props = config(dir);
        // Only the exact word false, in any case, turns this off; a missing or misspelt value
        // keeps it on.
        auto = !no("automatic");
        // Seconds become milliseconds after the floor: every=1 gives 3000, every=10 gives 10000. A
        // value that is not a whole number throws, and start returns null.
        every = Math.max(3, Integer.parseInt(get("every", "10"))) * 1000L;
        String apiKey = get("key", "");
        if (!apiKey.isEmpty()) {
            api = new VoteScript(get("url", "https://votescript.example"), apiKey);
            api.types(VoteActions.list(types));
            rewards = new VoteRewards(api, game::run, new File(dir, "pending.properties"));
        }
        if (get("votifier", "false").equalsIgnoreCase("true")) {
            VotifierServer.Listener listener;
            if (api != null) {
                queue = new VoteQueue(api, new File(dir, "queue"), VoteServer::log);
                listener = queue::add;
            } else {
                box = new VoteBox(new File(dir, "votes"), Integer.parseInt(get("hours-between", "1")), Integer.parseInt(get("keep-days", "60")));
                listener = this::received;
            }
            Map<String, String> tokens = new HashMap<>();
            // Each token.SERVICE setting becomes a token for that one service name.
            for (String name : props.stringPropertyNames()) {
                if (name.startsWith("token.")) {
                    tokens.put(name.substring("token.".length()), props.getProperty(name).trim());
                }
            }
            // Put after the loop, so the plain token setting wins over any token.default line.
            tokens.put("default", get("token", ""));
            try {
                votifier = new VotifierServer(get("host", "0.0.0.0"), Integer.parseInt(get("port", "8192")),
                        new File(dir, "rsa"), tokens, !no("v1"), listener);
            } catch (Exception e) {
                // start returns null, so nothing else can close the queue and rewards made above.
                if (queue != null) {
                    queue.close();
                }
                if (rewards != null) {
                    rewards.close();
                }
                throw e;
            }
            log("Votifier listens on port " + votifier.port() + ". Public key and token are in "
                    + new File(dir, "rsa/public.key") + " and votescript.properties.");
        }
        if (api == null && votifier == null) {
            log("Set key=, or votifier=true, in " + new File(dir, "votescript.properties") + " and restart.");
        }
        // Started last, after every field the loop reads is set.
        thread = new Thread(this::loop, "VoteScript votes");
        // Daemon, so it does not keep the JVM alive if close is never called.
        thread.setDaemon(true);
        thread.start();
    }

    /** Handles ::auth CODE, ::claimvote and ::claimvotes from chat. True if the message was one of them. */
    public boolean command(String player, String message) {
        // Trims, drops one leading ::, / or ;;, and splits on spaces: " ::Auth  AB12 " gives Auth
        // and AB12. An empty message gives one empty word and matches nothing.
        String[] part = message.trim().replaceFirst("^(::|/|;;)", "").split("\\s+");
        String first = part[0].toLowerCase(Locale.ROOT);
        // && binds first, so auth always lands here, and claimvote lands here only with a second
        // word; "claimvote AB12" is spent as a code.
        if (first.equals("auth") || first.equals("claimvote") && part.length > 1) {
            if (part.length < 2) {
                game.run(() -> game.message(player, "Type ::auth and the code from the vote page."));
            } else {
                code(player, part[1]);
            }
            return true;
        }
        if (first.equals("claimvote") || first.equals("claimvotes")) {
            claim(player);
            return true;
        }
        return false;
    }

    /** Ask for a player's pending rewards, as ::claimvote does. */
    public void claim(String player) {
        if (rewards != null) {
            // talk is true, so every message reaches the player who asked.
            rewards.claim(player, new Pay(player, true));
        } else if (box != null) {
            // Box votes are read and paid on the game thread, as look does.
            game.run(() -> fromBox(player, true));
        } else {
            game.run(() -> game.message(player, "Votes are not set up yet."));
        }
    }

    /** Spend the code from the vote page, like ::auth. You need a key for it. */
    public void code(String player, String code) {
        if (rewards != null) {
            rewards.claimCode(player, code, new Pay(player, true));
        } else {
            game.run(() -> game.message(player, "Codes are not used on this server. Type ::claimvote."));
        }
    }

    /** The Votifier public key, or empty without Votifier. */
    public String publicKey() {
        return votifier == null ? "" : votifier.publicKey();
    }

    /** The port Votifier listens on, or 0 without Votifier. */
    public int port() {
        return votifier == null ? 0 : votifier.port();
    }

    private void received(String service, String player, String time) {
        // The put result decides the text: false, as for a repeat inside hours-between, adds
        // already counted.
        log("Vote from " + service + " for " + player + (box.put(service, player, time) ? "" : ": already counted"));
    }

    /**
     * Ties reward callbacks to one player. A failed give pauses that player, and talk chooses
     * which messages are shown.
     */
    private final class Pay implements VoteRewards.Handler {

        private final String player;
        private final boolean talk;

        Pay(String player, boolean talk) {
            this.player = player;
            this.talk = talk;
        }

        @Override
        public boolean give(VoteScript.Claim claim) {
            boolean done = game.give(player, claim);
            if (!done) {
                pause(player);
            }
            return done;
        }

        @Override
        public void message(String text) {
            // Automatic payouts stay quiet but still pass on thanks, errors and the waiting
            // notice.
            if (talk || text.startsWith("Thank") || text.startsWith("Something")
                    || text.startsWith("Your rewards are waiting")) {
                game.message(player, text);
            }
        }
    }

    private void pause(String player) {
        // Keyed by VoteBox.key, the key ready checks, so look skips this player for 60 seconds.
        later.put(VoteBox.key(player), System.currentTimeMillis() + 60_000L);
    }

    private void fromBox(String player, boolean ask) {
        // ask is true only for ::claimvote; automatic runs say nothing when there is nothing to
        // pay.
        List<VoteBox.Vote> due = box.of(player);
        if (due.isEmpty()) {
            if (ask) {
                game.message(player, "You have no votes to claim.");
            }
            return;
        }
        Map<String, Long> totals = new LinkedHashMap<>();
        for (VoteBox.Vote vote : due) {
            // Each vote uses reward.SERVICE if set, else reward. With 995:1000,vip/gold:1 and two
            // votes, totals become 995=2000 and vip/gold=2.
            for (String next : get("reward." + vote.service, get("reward", "")).split(",")) {
                String[] pair = next.trim().split(":");
                try {
                    if (!pair[0].isEmpty()) {
                        // A pair with no amount counts 1, a negative amount counts 0, and an empty
                        // key, as from an empty setting, is skipped.
                        totals.merge(pair[0], pair.length > 1 ? Math.max(0, Long.parseLong(pair[1].trim())) : 1L, Long::sum);
                    }
                } catch (NumberFormatException bad) {
                    // Other pairs in the same setting are still counted.
                    log("This reward is not KEY:AMOUNT: " + next);
                }
            }
        }
        List<VoteScript.Item> items = new ArrayList<>();
        // The key serves as both code and name, and a total over the int range is capped at
        // Integer.MAX_VALUE.
        totals.forEach((code, amount) -> items.add(new VoteScript.Item(code, code,
                (int) Math.min(amount, Integer.MAX_VALUE))));
        try {
            if (!game.give(player, new VoteScript.Claim(true, null, due.size(), Collections.unmodifiableList(items)))) {
                // The votes are not marked done, so they are paid in full after the pause.
                pause(player);
                game.message(player, "Your rewards are waiting. Make room, leave any fight and try again.");
                return;
            }
        } catch (RuntimeException | Error bad) {
            // Marked done even though the reward code threw, so the same votes are not paid again
            // on the next look. Staff check the console line below.
            box.done(due);
            System.err.println("[VoteScript] The reward code failed for " + player + ". Check what they got of: " + totals);
            bad.printStackTrace();
            game.message(player, "Something went wrong with your vote reward. Please tell the staff.");
            return;
        }
        box.done(due);
        game.message(player, "Thank you for voting! Rewards received for " + due.size()
                + (due.size() == 1 ? " vote." : " votes."));
    }

    private void loop() {
        boolean slow = false;
        while (open) {
            try {
                // After a failure it waits at least 30 seconds, or every if that is longer, until
                // one pass succeeds.
                Thread.sleep(slow ? Math.max(30_000, every) : every);
                if (auto && (rewards != null || box != null)) {
                    look();
                }
                slow = false;
            } catch (InterruptedException done) {
                // Interrupt comes from close, so it ends the thread.
                return;
            } catch (IOException | RuntimeException down) {
                // Logs only the first failure in a row, not one line per retry.
                if (!slow) {
                    log("Votes cannot be checked right now: " + down.getMessage());
                }
                slow = true;
            }
        }
    }

    /** Pays online players who have votes waiting and are not paused. */
    private void look() throws IOException, InterruptedException {
        // Filled on the game thread. It is read here only when await returns true, and the latch
        // makes those writes visible.
        List<String> seen = new ArrayList<>();
        CountDownLatch ran = new CountDownLatch(1);
        game.run(() -> {
            try {
                for (String player : game.online()) {
                    if (player == null || player.isEmpty()) {
                        continue;
                    }
                    if (box != null) {
                        // Box payouts happen right here on the game thread. With a key, names are
                        // gathered for one API call made off that thread.
                        if (ready(player) && !box.of(player).isEmpty()) {
                            fromBox(player, false);
                        }
                    } else if (ready(player)) {
                        seen.add(player);
                    }
                }
            } finally {
                // In finally, so a throwing online() or fromBox cannot make the await hang for its
                // full time.
                ran.countDown();
            }
        });
        // If the game thread has not run the task in 10 seconds, this pass is skipped and the next
        // one tries again.
        if (!ran.await(10, TimeUnit.SECONDS) || box != null || seen.isEmpty()) {
            return;
        }
        // Maps each key back to a display name. Players with the same key collapse to one entry,
        // and the last name wins.
        Map<String, String> names = new HashMap<>();
        for (String name : seen) {
            names.put(VoteBox.key(name), name);
        }
        List<String> ids = new ArrayList<>(names.keySet());
        // Asks in batches of 200: 450 ids make calls for 0 to 199, 200 to 399 and 400 to 449. It
        // stops between batches once close clears open.
        for (int i = 0; i < ids.size() && open; i += 200) {
            for (String id : api.waiting(ids.subList(i, Math.min(ids.size(), i + 200)))) {
                // Returned ids are mapped back through the same key function, so an id not asked
                // for is ignored.
                String player = names.get(VoteBox.key(id));
                if (player != null) {
                    // talk is false, so Pay shows only the messages it lets through for automatic
                    // payouts.
                    rewards.claim(player, new Pay(player, false));
                }
            }
        }
    }

    private boolean ready(String player) {
        Long wait = later.get(VoteBox.key(player));
        if (wait == null) {
            return true;
        }
        if (System.currentTimeMillis() < wait) {
            return false;
        }
        // An expired pause is removed on first check, so the map only holds players paused in the
        // last minute.
        later.remove(VoteBox.key(player));
        return true;
    }

    private String get(String key, String fallback) {
        // Trims values, so trailing spaces in the file do not reach numbers, keys or tokens.
        return props.getProperty(key, fallback).trim();
    }

    private boolean no(String key) {
        return get(key, "true").equalsIgnoreCase("false");
    }

    /** Keep server console messages from turning into newline log injection. */
    private static void log(String text) {
        // Control characters, newlines included, become spaces, so a player or service name cannot
        // add fake console lines.
        System.out.println("[VoteScript] " + text.replaceAll("[\\p{Cntrl}]", " "));
    }

    private static Properties config(File dir) throws IOException {
        // Also makes the folder on first start and does nothing if it exists; an existing file is
        // never rewritten.
        Files.createDirectories(dir.toPath());
        File file = new File(dir, "votescript.properties");
        if (!file.isFile()) {
            // 20 random bytes become a 40-character hex token, so each new install gets its own
            // default token.
            byte[] secret = new byte[20];
            new SecureRandom().nextBytes(secret);
            StringBuilder token = new StringBuilder();
            for (byte one : secret) {
                token.append(String.format("%02x", one));
            }
            Files.write(file.toPath(), String.join("\n",
                    "# VoteScript. Restart the server after a change.",
                    "url=https://votescript.example",
                    "# API key from Game server in your dashboard. Empty: no VoteScript account, only Votifier below.",
                    "key=",
                    "# Pay players while they play, not only when they type ::claimvote.",
                    "automatic=true",
                    "# Seconds between looks",
                    "every=10",
                    "",
                    "# Receive votes from lists that send Votifier or NuVotifier. Open the port in your firewall.",
                    "votifier=false",
                    "host=0.0.0.0",
                    "port=8192",
                    "# Token for NuVotifier (v2). token.SERVICE=... gives one list its own.",
                    "token=" + token,
                    "# The old protocol proves nothing about the sender. Set false if all your lists use the token.",
                    "v1=true",
                    "",
                    "# Only without a key: what a vote pays, as KEY:AMOUNT,KEY:AMOUNT, such as 995:1000,vip/gold:1. reward.SERVICE=... for one list.",
                    "reward=995:100000",
                    "# A second vote from the same list for the same player within this many hours is ignored (0 to 48).",
                    "hours-between=1",
                    "keep-days=60",
                    "").getBytes(StandardCharsets.UTF_8));
            // Clears read access for everyone, then gives it back to the owner alone, because the
            // file holds the key and tokens.
            file.setReadable(false, false);
            file.setReadable(true, true);
        }
        Properties out = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            out.load(in);
        }
        return out;
    }

    @Override
    public void close() {
        // Cleared before the interrupt, so the loop also stops if it is between sleeps when the
        // interrupt arrives.
        open = false;
        thread.interrupt();
        if (votifier != null) {
            // Closed before the queue that its listener feeds.
            votifier.close();
        }
        if (queue != null) {
            queue.close();
        }
        if (rewards != null) {
            rewards.close();
        }
    }
}
