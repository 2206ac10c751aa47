/*
 * Tests the bridge's first start and its vote queue. The queue test sends votes to a port where
 * nothing listens, then starts a VoteApi there and checks that the queued votes arrive in order.
 */
package net.mirelin.votescript.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

import net.mirelin.votescript.Console;
import net.mirelin.votescript.Settings;
import net.mirelin.votescript.VoteScript;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import voteapi.VoteApi;

class BridgeTest {
    @TempDir
    File dir;

    @Test
    void theFirstStartWritesTheTemplateAndStops() throws Exception {
        // Given an empty folder, main writes a settings template with an empty key and a
        // 40-character lowercase hex token, and creates no rsa folder.
        Main.main(new String[] {dir.getPath()});
        Properties written = Settings.of(Files.readString(new File(dir, "votescript.properties").toPath()));
        assertEquals("", written.getProperty("key"));
        assertTrue(written.getProperty("token").matches("[0-9a-f]{40}"));
        assertFalse(new File(dir, "rsa").exists());
    }

    @Test
    void theQueueKeepsVotesWhileTheApiIsDownThenForwardsThemInOrder() throws Exception {
        int port;
        // Opening and closing a server socket on port 0 picks a free port that nothing listens on
        // until the VoteApi takes it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Console log = new Console();
        Console api = new Console();
        File queued = new File(dir, "queue");
        try (VoteQueue queue = new VoteQueue(new VoteScript("http://127.0.0.1:" + port, "k"), queued, log::println)) {
            // The empty player is queued like the others; the API later refuses it with 422, and
            // the queue drops it.
            for (String player : new String[] {"ann", "", "bob", "cid"}) {
                queue.add("list", player, "1700000000");
                Thread.sleep(30);
            }
            log.await("VoteScript cannot be reached, will retry");
            // Each unsent vote waits as one file in the queue folder.
            assertEquals(4, queued.list().length);
            try (VoteApi ignored = new VoteApi(Settings.of("key=k\nport=" + port), api)) {
                api.await("player=ann");
                log.await("Dropped a vote VoteScript cannot read: VoteScript: The vote has no player (422)");
                api.await("player=bob");
                api.await("player=cid");
                log.await("Vote from list for cid: counted");
                assertEquals(0, queued.list().length);
            }
        }
    }
}
