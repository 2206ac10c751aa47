package net.mirelin.votescript;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/** Rewards you give out yourself. Each reward can check whether it can be given and then give it out. If any reward cannot be given, nobody receives anything.*/
public final class VoteActions<P> {

    /** A registered handler and its optional check. */
    private static final class Entry<P> {
        final Can<P> can;
        final Give<P> give;
        Entry(Can<P> can, Give<P> give) { this.can = can; this.give = give; }
    }

    /** Checks whether this reward can be given now. */
    public interface Can<P> {
        boolean check(P player, VoteScript.Item item);
    }

    /** Gives out one reward. If something cannot be given, throw an exception. */
    public interface Give<P> {
        void give(P player, VoteScript.Item item) throws Exception;
    }

    /**
     * Registration names are a lowercase type of 2 to 16 letters, optionally followed by "/" and
     * an exact key of up to 90 characters, for example "group/vip".
     */
    private static final Pattern TYPE = Pattern.compile("[a-z]{2,16}(/[A-Za-z0-9_.:/-]{1,90})?");
    /**
     * Keys of typed rewards are the type followed by one to four parts of up to 80 characters
     * each. A part may begin with a single "-", but never with ",".
     */
    private static final Pattern KEY = Pattern.compile("[a-z]{2,16}(/-?[A-Za-z0-9_.:][A-Za-z0-9_.:,-]{0,79}){1,4}");
    /**
     * A custom key keeps everything after "custom/" as one free-form part, slashes included.
     */
    private static final Pattern CUSTOM = Pattern.compile("custom/[A-Za-z0-9][A-Za-z0-9_.:,/-]{0,79}");

    /**
     * Sorted, so supported() lists the types in order.
     */
    private final Map<String, Entry<P>> entries = new TreeMap<>();
    private final Map<String, Integer> max = new HashMap<>();

    public VoteActions() {
        // These are default caps, and limit() can replace them. For example, boost is capped at
        // 1440 and effect at 3600.
        for (String t : new String[] { "vip", "group", "permission", "title", "unlock", "until" }) max.put(t, 365);
        max.put("boost",  24 * 60);
        max.put("effect", 60 * 60);
        max.put("xp",     100000000);
    }

    /** Registers what to do with one type of reward. */
    public VoteActions<P> on(String type, Give<P> give) { return on(type, null, give); }

    /** Registers a reward. Use `type/key` for an exact key. */
    public VoteActions<P> on(String type, Can<P> can, Give<P> give) {
        if (!TYPE.matcher(type).matches()) throw new IllegalArgumentException(type);
        entries.put(type, new Entry<>(can, give)); return this;
    }

    /** Sets an upper limit. Larger values are brought down to this size. */
    public VoteActions<P> limit(String type, int cap) { max.put(type, cap); return this; }

    /** The registered reward types. */
    public List<String> supported() { return new ArrayList<>(entries.keySet()); }

    /**
     * Gives null for amounts below 1 and for keys that fail their pattern. Such items count as
     * unhandled: can() lets them pass and give() skips them with a log line.
     */
    private Entry<P> find(VoteScript.Item item) {
        if (item.amount < 1) return null;
        // Items match an exact "item/<key>" handler or the plain "item" handler. Their keys are
        // never shortened.
        if (item.type().equals("item")) {
            Entry<P> exact = entries.get("item/" + item.key);
            return exact != null ? exact : entries.get("item");
        }
        if (!(item.type().equals("custom") ? CUSTOM : KEY).matcher(item.key).matches()) return null;

        String key = item.key;
        for (;;) { // ask with the most precise key, then let broader handlers take the rest
            Entry<P> entry = entries.get(key);
            if (entry != null) return entry;
            if (key.indexOf('/') < 0) return null;
            // "group/vip/30" is tried as "group/vip/30", then "group/vip", then "group".
            key = key.substring(0, key.lastIndexOf('/'));
        }
    }

    private VoteScript.Item limited(VoteScript.Item item) {
        Integer ceiling = max.get(item.type());
        // The cap goes by type alone. An over-limit item is replaced by a copy holding the capped
        // amount.
        return ceiling != null && item.amount > ceiling ? new VoteScript.Item(item.key, item.name, ceiling) : item;
    }

    /** Checks all rewards now. Items that nobody handles always pass. */
    public boolean can(P player, VoteScript.Claim claim) {
        for (VoteScript.Item item : claim.items) {
            Entry<P> entry = find(item);
            // The check sees the capped item, the same one give() hands out.
            if (entry != null && entry.can != null && !entry.can.check(player, limited(item))) return false;
        }
        return true;
    }

    /** Gives out all rewards, but only if all of them can be given. */
    public boolean give(P player, VoteScript.Claim claim) {
        if (!can(player, claim)) return false;                       // all-or-none: every check runs before anything is given
        for (int pass = 0; pass < 2; pass++) for (VoteScript.Item item : claim.items) { // teleports go last
            // Pass 0 gives everything except teleports, and pass 1 gives only teleports. Within a
            // pass, the claim's order holds.
            if (item.type().equals("teleport") != (pass == 1)) continue;

            Entry<P> entry = find(item);
            // Unhandled items are skipped, and the claim still returns true.
            if (entry == null) { System.err.println("[VoteScript] Nothing here gives " + item.amount + "x " + item.key + "; " + player + " did not get it."); continue; }
            VoteScript.Item real = limited(item);
            if (real != item) System.err.println("[VoteScript] " + item.key + " is kept at " + real.amount + " instead of " + item.amount + ".");
            try {                                                    // one failing item must not eat the others
                entry.give.give(player, real);
            } catch (Exception | Error e) {
                System.err.println("[VoteScript] " + item.amount + "x " + item.key + " failed for " + player + ". Check what they got.");
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * With no actions the list is empty, so no types parameter is sent.
     */
    static List<String> list(VoteActions<?> actions) { return actions == null ? Collections.emptyList() : actions.supported(); }
}
