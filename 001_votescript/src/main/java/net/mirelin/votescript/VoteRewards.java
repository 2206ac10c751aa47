package net.mirelin.votescript;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Gives votes when a player asks for them. All rewards are given or none are.*/
public final class VoteRewards {

    /** Talks with the player and changes things in the game. Its methods are called on the server's game thread. */
    public interface Handler {
        /** Gives out every reward from that claim, or none. Gives false when there is no room, or a fight has to be avoided, for example. */
        boolean give(VoteScript.Claim claim);
        /** Tells the player. */
        void message(String text);
    }

    private final VoteScript api;
    private final Executor gameThread;
    private final File file;
    // Claims that were sent but not finished, with the ref used, so a retry after a crash sends the same ref again.
    private final Properties pending = new Properties();
    // Players whose claim is running, so one player cannot claim twice at once.
    private final Set<String> busy = ConcurrentHashMap.newKeySet();
    // The network calls happen here, so the game stays free while they run.
    private final ExecutorService workers = Executors.newFixedThreadPool(2, r -> {
        Thread thread = new Thread(r, "VoteScript");
        thread.setDaemon(true);
        return thread;
    });

    public VoteRewards(VoteScript api, Executor gameThread, File file) throws IOException {
        this.api = api;
        this.gameThread = gameThread;
        this.file = file;
        // getAbsoluteFile gives a bare file name a parent directory, so mkdirs has something to
        // create.
        if (file.getAbsoluteFile().getParentFile() != null) file.getAbsoluteFile().getParentFile().mkdirs();
        // Refs left from an earlier run are loaded, so those claims are sent again with the same
        // ref.
        if (file.isFile()) try (InputStream in = new FileInputStream(file)) { pending.load(in); }
    }

    /** Tells VoteScript which reward types this server handles; they are sent with every claim. */
    public void can(VoteActions<?> actions) { api.types(VoteActions.list(actions)); }

    /** Claims votes for someone and hands out their rewards. */
    public void claim(String player, Handler handler) { start(player, null, handler); }

    /** Claims votes with the code the website gave out, and hands out the rewards. */
    public void claimCode(String player, String code, Handler handler) { start(player, code, handler); }

    private void start(String player, String code, Handler handler) {
        // Lower-cased, so "Steve" and "steve" share one busy slot and one pending entry.
        String who = player.toLowerCase(Locale.ROOT);
        // Only one claim per player at a time.
        if (!busy.add(who)) { handler.message("Your votes are already being checked."); return; }
        workers.execute(() -> run(who, player, code, handler));
    }

    private void run(String key, String player, String code, Handler handler) {
        // Each code gets its own pending entry.
        String id = code == null ? key : key + "|" + code.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");

        try {                       // The network part, off the game thread.
            String ref;
            boolean again;
            // Both workers share pending. The ref is stored and saved before the network call, so
            // a crash during the call leaves the same ref for the next try.
            synchronized (pending) {
                String old = pending.getProperty(id);
                again = old != null;
                ref = again ? old : UUID.randomUUID().toString();
                if (!again) { pending.setProperty(id, ref); save(); }
            }
            // The name is sent as typed; only the local key is lower-cased.
            VoteScript.Claim claim = code == null ? api.claim(player, ref) : api.claimCode(player, code, ref);

            gameThread.execute(() -> {  // Back on the game thread to change the running game.
                boolean retry = false;
                try {
                    if (!claim.ok) { forget(id); handler.message(claim.error); }
                    else if (claim.votes == 0 && claim.items.isEmpty()) {
                        // An empty answer to a reused ref means the earlier attempt was settled. A
                        // fresh claim with a new ref follows, but only for claims without a code.
                        forget(id); retry = again && code == null;
                        if (!retry) handler.message(claim.held > 0
                            ? "Your vote reward cannot be given on this server yet. It stays waiting."
                            : "You have no votes to claim.");
                    } else if (give(handler, claim, player, id)) {
                        handler.message("Thank you for voting! Rewards received for " + claim.votes + (claim.votes == 1 ? " vote." : " votes."));
                        // After a success on an old ref, a new claim picks up any votes that
                        // arrived since.
                        retry = again && code == null;
                    } else {
                        // The ref stays pending, so the next try sends it again.
                        handler.message("Your rewards are waiting. Make room, leave any fight and try again.");
                    }
                } catch (Failed failed) {
                    // Returning here skips the retry, while finally still frees the player.
                    return;              // The player has already been told.
                } finally {
                    // Freed before the retry below, or start() would find the player busy.
                    busy.remove(key);
                }
                if (retry) start(player, null, handler);
            });
        } catch (IOException | RuntimeException e) {
            busy.remove(key);
            gameThread.execute(() -> handler.message("Votes cannot be checked right now. Try again in a minute."));
            System.err.println("[VoteScript] " + e.getMessage());
        }
    }

    private boolean give(Handler handler, VoteScript.Claim claim, String player, String key) {
        try {
            if (!handler.give(claim)) return false;   // Refused: keep the ref so the player can try again.
        } catch (RuntimeException | Error e) {
            forget(key); // Half-given, and we do not know which half.
            StringBuilder items = new StringBuilder();
            for (VoteScript.Item item : claim.items) items.append(' ').append(item.amount).append("x").append(item.key);
            System.err.println("[VoteScript] The reward code failed for " + player + ". Check what they got of:" + items);
            e.printStackTrace();
            handler.message("Something went wrong with your vote reward. Please tell the staff.");
            // Signals the game-thread task that the player has already been told.
            throw new Failed();
        }

        forget(key);              // Only a finished claim is forgotten.
        return true;
    }

    /** Thrown after the player has been told about a failure. */
    private static final class Failed extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }

    /** Drops a finished claim and saves. */
    private void forget(String key) { synchronized (pending) { pending.remove(key); save(); } }

    private void save() {
        // First into a temporary file, then moved in one piece, so a crash cannot leave the file half-written.
        File temp = new File(file.getPath() + ".tmp");
        try {
            try (OutputStream out = new FileOutputStream(temp)) { pending.store(out, "VoteScript: unfinished claims"); }
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // A failed save is only logged. The entry stays in memory for this run.
            System.err.println("[VoteScript] could not save " + file + ": " + e.getMessage());
        }
    }

    /** Stop accepting new claims. */
    public void close() { workers.shutdown(); }
}
