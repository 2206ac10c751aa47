/*
 * Checks that VoteBox refuses repeated votes, and that a new VoteBox on the same folder still
 * knows the votes it stored. List names ignore case, and a player name matches across case, space
 * and underscore, as LISTA with bob smith shows.
 */
package net.mirelin.votescript.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VoteBoxTest {
    @TempDir
    File dir;

    @Test
    void duplicatesAndTooSoonVotesAreIgnoredAcrossRestarts() throws Exception {
        VoteBox box = new VoteBox(dir, 0, 60);
        assertTrue(box.put("listA", "Bob_Smith", "100"));
        assertFalse(box.put("LISTA", "bob smith", "100"));
        assertTrue(box.put("listA", "bob-smith", "200"));
        box.done(box.of("BOB SMITH").subList(0, 1));
        VoteBox again = new VoteBox(dir, 1, 60);
        assertEquals(1, again.of("bob smith").size());
        // The vote from time 100 was marked done before the restart and is still refused, so done
        // votes stay remembered.
        assertFalse(again.put("listA", "Bob Smith", "100"));
        assertFalse(again.put("listA", "Bob Smith", "300"));
        // A later listA vote is refused, while listB's vote at the same time is taken.
        assertTrue(again.put("listB", "Bob Smith", "300"));
    }
}
