/*
 * Takes votes from the listener, stores each as a three-line file named by a random UUID, and
 * forwards them to the VoteScript API from one daemon thread. add writes the file and wakes the
 * thread through the added flag and notifyAll on this object. run reads the folder oldest first
 * and deletes each file once the API call returns. While the API fails, run backs off. close ends
 * the loop by clearing open and interrupting the thread.
 */
package net.mirelin.votescript.bridge;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.Consumer;

import net.mirelin.votescript.VoteScript;

/**
 * Keeps votes from the listener in a folder and sends them to VoteScript in
 * order. A vote is deleted once VoteScript has taken it or cannot read it.
 * If it cannot reach VoteScript, it waits and tries again, doubling the pause
 * up to sixty seconds, so a short problem does not lose any votes.
 */
public final class VoteQueue implements AutoCloseable {

    private final VoteScript api;
    private final File dir;
    private final Consumer<String> log;
    private final Thread thread;
    private volatile boolean open = true;
    /**
     * Set by add and cleared by run, both under synchronized(this), so a vote stored during a send
     * pass does not wait for the five-second poll.
     */
    private boolean added;

    public VoteQueue(VoteScript api, File dir, Consumer<String> log) {
        this.api = api;
        this.dir = dir;
        this.log = log;
        dir.mkdirs();
        thread = new Thread(this::run, "VoteScript queue");
        thread.setDaemon(true);
        thread.start();
    }

    /** Remembers the vote on disk before the listener sends a reply. */
    public void add(String service, String player, String time) {
        String name = UUID.randomUUID().toString();
        try {
            File tmp = new File(dir, name + ".tmp");
            // Written as .tmp and then atomically renamed, so run, which lists only .vote names,
            // never reads a half-written vote.
            Files.write(tmp.toPath(), String.join("\n", line(service), line(player), line(time)).getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), new File(dir, name + ".vote").toPath(),
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            log.accept("Could not store a vote: " + e.getMessage());
            // Rethrown so the listener's caller sees the failure instead of going on as if the
            // vote were stored.
            throw new UncheckedIOException("Could not store the vote", e);
        }
        synchronized (this) {
            added = true;
            notifyAll();
        }
    }

    private static String line(String value) {
        return value.replaceAll("[\\r\\n]", " ");
    }

    private void run() {
        long wait = 1000;
        while (open) {
            boolean stopped = false;
            File[] files = dir.listFiles((folder, name) -> name.endsWith(".vote"));

            if (files != null) {
                Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
                for (File file : files) {
                    try {
                        String[] lines = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\n", -1);
                        // The UUID file name is the fourth argument, so a vote sent again after a
                        // failed delete carries the same value.
                        String reply = api.votifier(lines[0], lines[1], lines[2], file.getName().replace(".vote", ""));
                        log.accept("Vote from " + lines[0] + " for " + lines[1] + ": " + reply);
                        Files.delete(file.toPath());
                    } catch (IOException | RuntimeException e) {
                        String reason = String.valueOf(e.getMessage());
                        // A message containing (422), or a file with fewer than three lines,
                        // counts as a vote that can never succeed, so it is deleted and the pass
                        // goes on.
                        if (reason.contains("(422)") || e instanceof ArrayIndexOutOfBoundsException) {
                            // A bad vote must not block the votes behind it.
                            log.accept("Dropped a vote VoteScript cannot read: " + reason);
                            file.delete();
                            continue;
                        }
                        log.accept("VoteScript cannot be reached, will retry: " + reason);
                        stopped = true;
                        break;
                    }
                }
            }

            // Failed passes double the pause from its last value: 2, 4, 8, 16, 32 seconds, then 60
            // for every later failure. A pass without a failure resets it to 1 second.
            wait = stopped ? Math.min(wait * 2, 60_000) : 1000;
            synchronized (this) {
                try {
                    // If a vote arrived during a clean pass, the folder is read again at once.
                    if (!stopped && added) {
                        added = false;
                        continue;
                    }
                    // Without a notify, an idle loop still rescans the folder every five seconds.
                    wait(stopped ? wait : 5000);
                    added = false;
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    @Override
    public void close() {
        open = false;
        thread.interrupt();
    }
}
