/*
 * Runs a VotifierServer on a free port with a temporary key folder and sends it votes through
 * Senders. Each accepted vote goes onto a queue as "service player", and the tests poll it with a
 * timeout, so a vote that never arrives shows up as null.
 */
package net.mirelin.votescript.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VotifierServerTest {
    @TempDir
    File dir;
    private final BlockingQueue<String> votes = new LinkedBlockingQueue<>();

    @Test
    void v1AndV2VotesReachTheListener() throws Exception {
        try (VotifierServer server = new VotifierServer("127.0.0.1", 0, dir, "secret", (s, p, t) -> votes.add(s + " " + p))) {
            Senders.v1(server.port(), server.publicKey(), "listA", "bob");
            assertEquals("listA bob", votes.poll(10, TimeUnit.SECONDS));
            // A v2 vote is answered with a JSON status line.
            assertEquals("{\"status\":\"ok\"}", Senders.v2(server.port(), "secret", "listB", "ann", null));
            assertEquals("listB ann", votes.poll(10, TimeUnit.SECONDS));
        }
        // The keys are kept, so lists that hold the public key go on working after a restart.
        String publicKey;
        try (VotifierServer first = new VotifierServer("127.0.0.1", 0, dir, "secret", (s, p, t) -> { })) {
            publicKey = first.publicKey();
        }
        try (VotifierServer again = new VotifierServer("127.0.0.1", 0, dir, "secret", (s, p, t) -> { })) {
            assertEquals(publicKey, again.publicKey());
        }
    }

    @Test
    void v2NeedsTheRightSignatureAndChallenge() throws Exception {
        // The map gives listC its own token and every other service the default one. The flag is
        // true here, which lets v1 votes in; v1CanBeTurnedOff sets it to false.
        try (VotifierServer server = new VotifierServer("127.0.0.1", 0, dir,
                Map.of("default", "secret", "listC", "own"), true, (s, p, t) -> votes.add(s + " " + p))) {
            assertTrue(Senders.v2(server.port(), "wrong", "listB", "ann", null).contains("Signature is not valid"));
            // The default secret is refused for listC, because listC has its own token.
            assertTrue(Senders.v2(server.port(), "secret", "listC", "ann", null).contains("Signature is not valid"));
            // A correct signature with a challenge other than the greeting's is still refused.
            assertTrue(Senders.v2(server.port(), "secret", "listB", "ann", "0000").contains("Challenge is not valid"));
            assertTrue(Senders.v2(server.port(), "own", "listC", "ann", null).contains("ok"));
            assertEquals("listC ann", votes.poll(10, TimeUnit.SECONDS));
        }
    }

    @Test
    void v1CanBeTurnedOff() throws Exception {
        try (VotifierServer server = new VotifierServer("127.0.0.1", 0, dir,
                Map.of("default", "secret"), false, (s, p, t) -> votes.add(s + " " + p))) {
            Senders.v1(server.port(), server.publicKey(), "listA", "bob");
            // With v1 off the vote never arrives, so the one-second poll gives null.
            assertNull(votes.poll(1, TimeUnit.SECONDS));
        }
    }
}
