/*
 * Checks how VoteActions sends each claimed item to a registered handler, and how VoteScript.Item
 * parses its key. Handlers made by log append "handler key amount" to a shared list, so each test
 * compares that list, or one parsed part, with the expected value.
 */
package net.mirelin.votescript;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class VoteActionsTest {

    static VoteScript.Claim claim(VoteScript.Item... items) {
        return new VoteScript.Claim(true, null, 1, Arrays.asList(items));
    }

    static VoteScript.Item item(String key, int amount) {
        return new VoteScript.Item(key, key, amount);
    }

    /**
     * JUnit makes a new test instance for each test, so this log starts empty and keeps the order
     * of the give calls.
     */
    private final List<String> given = new ArrayList<>();

    private VoteActions.Give<String> log(String handler) {
        return (player, item) -> given.add(handler + " " + item.key + " " + item.amount);
    }

    @Test
    void exactKeysGoFirstThenBroaderOnes() {
        VoteActions<String> actions = new VoteActions<String>()
                .on("group", log("group")).on("group/vip", log("vip")).on("item", log("item")).on("item/gold", log("gold"));
        // The longest matching registration wins. group/vip/30 reaches the group/vip handler,
        // group/mod falls back to group, the bare key gold counts as type item and so reaches
        // item/gold, and dirt gets item.
        assertTrue(actions.give("bob", claim(item("group/vip/30", 3), item("group/mod", 2), item("gold", 1), item("dirt", 4))));
        assertEquals(List.of("vip group/vip/30 3", "group group/mod 2", "gold gold 1", "item dirt 4"), given);
    }

    @Test
    void amountsAreCappedByType() {
        VoteActions<String> actions = new VoteActions<String>().on("vip", log("vip")).on("boost", log("boost")).limit("boost", 60);
        // vip has no limit call, yet 1000 comes out as 365, so that cap is built in; boost's 90 is
        // cut to the 60 given to limit.
        actions.give("bob", claim(item("vip/gold", 1000), item("boost/speed", 90)));
        assertEquals(List.of("vip vip/gold 365", "boost boost/speed 60"), given);
    }

    @Test
    void oneRefusedCheckGivesNothing() {
        VoteActions<String> actions = new VoteActions<String>().on("item", log("item"))
                .on("teleport", (player, item) -> false, log("teleport"));
        // gold comes before the refused teleport and is still not given, so every check runs
        // before any give.
        assertFalse(actions.give("bob", claim(item("gold", 1), item("teleport/1,2,3", 1))));
        assertTrue(given.isEmpty());
    }

    @Test
    void teleportsGoLastAndUnhandledItemsAreSkipped() {
        VoteActions<String> actions = new VoteActions<String>().on("teleport", log("teleport")).on("title", log("title"));
        // Teleports go last whatever their place in the claim. gold has no handler here, and the
        // key with a space and a bang and the zero amount are dropped, yet give still returns
        // true.
        assertTrue(actions.give("bob", claim(item("teleport/spawn", 1), item("gold", 5), item("title/hero", 1),
                item("title/bad key!", 1), item("title/zero", 0))));
        assertEquals(List.of("title title/hero 1", "teleport teleport/spawn 1"), given);
        assertEquals(List.of("teleport", "title"), actions.supported());
    }

    @Test
    void registrationNamesAreChecked() {
        assertThrows(IllegalArgumentException.class, () -> new VoteActions<String>().on("Group", log("x")));
    }

    @Test
    void itemsReadTheirKeys() {
        // A key with no slash is type item, colon or not, and an unknown prefix also counts as
        // item, which keeps the whole key as argument 0.
        assertEquals("item", item("diamond_sword", 1).type());
        assertEquals("item", item("minecraft:diamond", 1).type());
        assertEquals("item", item("unknown/thing", 1).type());
        assertEquals("unknown/thing", item("unknown/thing", 1).arg(0));
        assertEquals("", item("diamond", 1).arg(1));
        VoteScript.Item group = item("group/vip/30", 1);
        assertEquals("group", group.type());
        assertEquals("vip", group.arg(0));
        assertEquals("30", group.arg(1));
        assertEquals("", group.arg(2));
        assertEquals("a/b/c", item("custom/a/b/c", 1).arg(0));
        assertEquals("FIREWORK CHEST", item("unlock/FIREWORK_CHEST", 1).words());
        assertTrue(item("vip/gold/forever", 1).forever());
    }

    @Test
    void numbersMustBeInRange() {
        assertEquals(30, item("group/vip/30", 1).number(1, 1, 365));
        assertEquals(-5, item("xp/-5", 1).number(0, -10, 10));
        // A number above max, one written as 1e3, and one past the int range all throw.
        assertThrows(IllegalArgumentException.class, () -> item("group/vip/400", 1).number(1, 1, 365));
        assertThrows(IllegalArgumentException.class, () -> item("group/vip/1e3", 1).number(1, 1, 365));
        assertThrows(IllegalArgumentException.class, () -> item("group/vip/9999999999", 1).number(1, 1, Integer.MAX_VALUE));
    }

    @Test
    void positionsAreOnlyReadFromTeleports() {
        // A position needs exactly three numbers on a teleport key; 64.5 passes but 1.234 does
        // not.
        assertArrayEquals(new double[] {10, 64.5, -20}, item("teleport/10,64.5,-20", 1).position());
        assertNull(item("teleport/10,64", 1).position());
        assertNull(item("teleport/1.234,2,3", 1).position());
        assertNull(item("teleport/spawn", 1).position());
        assertNull(item("title/1,2,3", 1).position());
    }
}
