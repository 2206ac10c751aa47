package net.mirelin.votescript.bridge;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Remembers votes waiting for the player to join. A file is written before
 * the vote is acknowledged and renamed to .done once the votes are handed
 * over, so they are not paid twice after a restart. A folder that cannot be
 * read makes this fail instead of losing votes quietly.
 */
public final class VoteBox {

    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Records with no waiting .vote file, such as handed-over votes, are forgotten two days after
     * they were seen.
     */
    private static final long UNCLAIMED = 2 * DAY;
    private static final int MOST = 50_000;

    /** One vote waiting for a player. */
    public static final class Vote {
        /** The voting list's key. */
        public final String service;
        /** The name sent with the vote. */
        public final String player;
        /** When the vote happened, as sent by the voting list. */
        public final String time;
        private final File file;

        private Vote(String service, String player, String time, File file) {
            this.service = service;
            this.player = player;
            this.time = time;
            this.file = file;
        }
    }

    private final File dir;
    private final long between;
    private final long keep;
    private final Map<String, List<Vote>> waiting = new HashMap<>();
    private final Map<String, Long> seen = new HashMap<>();
    private long swept;

    /**
     * {@code betweenHours} is the least time between two votes of one player
     * on one list, at most 48 hours; 0 or less turns the check off.
     * {@code keepDays} is how long a vote waits for its player, at least one day.
     */
    public VoteBox(File directory, int betweenHours, int keepDays) throws IOException {
        dir = directory;
        // Hours to milliseconds: 12 gives 43,200,000. A negative value stays negative and turns
        // the check off.
        between = Math.min(betweenHours, 48) * DAY / 24;
        keep = Math.max(1, keepDays) * DAY;
        Files.createDirectories(dir.toPath());
        File[] files = dir.listFiles();
        if (files == null) throw new IOException("Cannot read " + dir);
        for (File f : files) {
            // A .tmp is left by a crash before the rename; put had not returned true for it.
            if (f.getName().endsWith(".tmp")) f.delete();
            if (f.getName().endsWith(".vote") || f.getName().endsWith(".done")) {
                // Both kinds seed the duplicate and too-soon checks, using the file's time, so the
                // checks survive a restart.
                seen.put(base(f), f.lastModified());
                if (f.getName().endsWith(".done")) continue;
                String[] lines = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).split("\n", -1);
                // A file without exactly three lines still blocks duplicates but is never handed
                // out.
                if (lines.length == 3) add(new Vote(lines[0], lines[1], lines[2], f));
            }
        }
        sweep(System.currentTimeMillis());
    }

    /** Stores a vote. Returns false when it is a duplicate or arrives too soon. */
    public synchronized boolean put(String service, String player, String time) {
        long now = System.currentTimeMillis();
        if (now - swept > 3600_000) sweep(now);
        if (time.trim().isEmpty()) time = String.valueOf(now);

        // Names are 24 hex digits for list and player, a hyphen, and 24 for the time; the shared
        // prefix lets the too-soon check find one player's votes on one list.
        String base = hash(service.toLowerCase(Locale.ROOT) + "\n" + key(player)) + "-";
        String timeKey = hash(time);
        if (seen.containsKey(base + timeKey)) return false;
        if (between > 0) {
            for (Map.Entry<String, Long> entry : seen.entrySet()) {
                if (entry.getKey().startsWith(base) && now - entry.getValue() < between) return false;
            }
        }
        // Beyond 50,000 remembered votes new ones are refused rather than letting memory and the
        // folder grow.
        if (seen.size() >= MOST) throw new IllegalStateException("Too many votes are waiting");

        Vote vote = new Vote(line(service), line(player), line(time), new File(dir, base + timeKey + ".vote"));
        try {
            // Written under .tmp and renamed atomically, so a crash never leaves a half-written
            // .vote.
            File tmp = new File(dir, base + timeKey + ".tmp");
            Files.write(tmp.toPath(), (vote.service + "\n" + vote.player + "\n" + vote.time).getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), vote.file.toPath(), StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not store the vote", e);
        }
        seen.put(base + timeKey, now);
        add(vote);
        return true;
    }

    public synchronized List<Vote> of(String player) {
        // A copy, so the caller can pass it to done() while this list changes.
        return new ArrayList<Vote>(waiting.getOrDefault(key(player), new ArrayList<Vote>()));
    }

    /**
     * Votes are removed by identity, so pass the objects returned by of(). Memory is cleared even
     * when the rename fails.
     */
    public synchronized void done(List<Vote> votes) {
        for (Vote vote : votes) {
            File done = new File(dir, base(vote.file) + ".done");
            try {
                Files.move(vote.file.toPath(), done.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                System.err.println("[VoteScript] " + vote.file + " could not be closed and would be paid again after a restart: " + e.getMessage());
            }
            List<Vote> list = waiting.get(key(vote.player));
            if (list == null) continue;
            list.remove(vote);
            if (list.isEmpty()) waiting.remove(key(vote.player));
        }
    }

    /** Lower case, with underscores and hyphens as spaces and runs of whitespace made one space. */
    public static String key(String player) {
        return player.trim().toLowerCase(Locale.ROOT).replace('_', ' ').replace('-', ' ').replaceAll("\\s+", " ");
    }

    private void add(Vote vote) {
        waiting.computeIfAbsent(key(vote.player), k -> new ArrayList<Vote>()).add(vote);
    }

    /**
     * Ages count from the time kept in seen. Waiting votes last keepDays, other records two days;
     * an expired entry loses both its files.
     */
    private void sweep(long now) {
        swept = now;
        seen.entrySet().removeIf(entry -> {
            File vote = new File(dir, entry.getKey() + ".vote");
            boolean waiting = vote.isFile();
            if (now - entry.getValue() < (waiting ? keep : UNCLAIMED)) return false;
            if (waiting) this.waiting.values().forEach(list -> list.removeIf(v -> v.file.equals(vote)));
            vote.delete();
            new File(dir, entry.getKey() + ".done").delete();
            return true;
        });
        waiting.values().removeIf(List::isEmpty);
    }

    private static String base(File file) {
        return file.getName().replaceAll("\\.[a-z]+$", "");
    }

    private static String line(String value) {
        return value.replaceAll("[\\r\\n]", " ");
    }

    private static String hash(String text) {
        try {
            StringBuilder out = new StringBuilder();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            for (byte b : digest) {
                if (out.length() >= 24) break;
                out.append(String.format("%02x", b));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
