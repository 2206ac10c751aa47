/*
 * Runs the plug-in inside the Emulator class against a VoteApi server, where bob and ann each have
 * one vote worth 100 credits and a VOTE1 badge. The tests type lines through Emulator.command and
 * await the printed results on the shared Console.
 */
package net.mirelin.votescript.habbo;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.eu.habbo.Emulator;

import java.io.File;

import net.mirelin.votescript.Console;
import net.mirelin.votescript.Settings;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import voteapi.VoteApi;

/** The plug-in in the hotel emulator stand-in, against the vote API stand-in. */
class HabboTest {
    private final Console console = new Console();
    private VoteApi api;

    @BeforeEach
    void start() throws Exception {
        api = new VoteApi(Settings.of("port=0\nkey=k\nreward=credits:100,badge/VOTE1:1\nvotes.bob=1\nvotes.ann=1"), console);
        Emulator.start(Settings.of("votescript.url=http://127.0.0.1:" + api.port() + "\nvotescript.key=k\n"
                + "votescript.badges=VOTE1"), console);
    }

    @AfterEach
    void stop() throws Exception {
        Emulator.command("stop");
        api.close();
        // Deleted after each test, so nothing written there carries over into the next test.
        new File("votescript-pending.properties").delete();
    }

    @Test
    void claimvoteGivesCreditsAndABadge() throws Exception {
        Emulator.command("bob :claimvote");
        console.await("bob: credits +100\nbob: badge VOTE1\nbob: whisper: Thank you for voting! Rewards received for 1 vote.");
    }

    @Test
    void aUserWhoLeftGetsNothingAndTheVotesWait() throws Exception {
        // Holding the api object's lock keeps ann's claim waiting until she has left. So no
        // credits are given, and her vote stays for the next claim.
        synchronized (api) {
            Emulator.command("ann :claimvote");
            Emulator.command("leave ann");
        }
        assertFalse(console.await("ann: whisper: Your rewards are waiting").contains("ann: credits"));
        Emulator.command("ann :claimvote");
        console.await("ann: credits +100");
    }
}
