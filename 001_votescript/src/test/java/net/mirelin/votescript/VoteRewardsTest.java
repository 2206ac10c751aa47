/*
 * Runs VoteRewards against a VoteApi server on a free local port. The handler prints each given
 * item and each message to a Console, and the tests await those lines in order, so a step that
 * prints out of order or not at all fails. The api is made once per test, and the after-each step
 * closes it together with the rewards.
 */
package net.mirelin.votescript;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import voteapi.VoteApi;

/** The claim flow against the vote API stand-in. */
class VoteRewardsTest {
    @TempDir
    File dir;
    private final Console console = new Console();
    private VoteApi api;
    private VoteRewards rewards;
    /**
     * Volatile so that a change made by the test is seen by whichever thread calls the handler.
     */
    private volatile boolean accept = true;

    private final VoteRewards.Handler handler = new VoteRewards.Handler() {
        @Override
        public boolean give(VoteScript.Claim claim) {
            if (accept) for (VoteScript.Item item : claim.items) console.println("give " + item.key + " " + item.amount);
            return accept;
        }

        @Override
        public void message(String text) {
            console.println("message " + text);
        }
    };

    private VoteRewards start(String settings, String key) throws IOException {
        // The api is built on the first call only, so a second start in the same test reuses it
        // with the same votes. Each key gets its own pending file under the temp folder.
        if (api == null) api = new VoteApi(Settings.of("port=0\nkey=k\n" + settings), console);
        // Runnable::run as the second argument runs each task it is handed at once, on the calling
        // thread.
        return new VoteRewards(new VoteScript("http://127.0.0.1:" + api.port() + "//", key), Runnable::run,
                new File(dir, key + "/pending.properties"));
    }

    @AfterEach
    void stop() {
        api.close();
        rewards.close();
    }

    @Test
    void votesAreGivenOnce() throws Exception {
        rewards = start("votes.Bob_Smith=2\nreward=gold:5,points:5:3\n", "k");
        rewards.claim("bob smith", handler);
        // With reward gold:5,points:5:3 and two votes, the last colon splits key from amount: gold
        // gives 5×2=10 and points:5 gives 3×2=6. The name bob smith matches Bob_Smith.
        console.await("give gold 10\ngive points:5 6\nmessage Thank you for voting! Rewards received for 2 votes.");
        rewards.claim("bob smith", handler);
        console.await("message You have no votes to claim.");
    }

    @Test
    void aRefusedGiveKeepsTheRefForTheNextClaim() throws Exception {
        rewards = start("votes.ann=1\nreward=gold:5\n", "k");
        accept = false;
        rewards.claim("ann", handler);
        console.await("message Your rewards are waiting. Make room, leave any fight and try again.");
        // The refused claim leaves a ref for ann in the pending file. The retry sends that ref:
        // the text the API prints on the shared console before the give carries it.
        String ref = Settings.of(Files.readString(new File(dir, "k/pending.properties").toPath())).getProperty("ann");
        assertNotNull(ref);
        accept = true;
        rewards.claim("ann", handler);
        assertTrue(console.await("give gold 5").contains("ref=" + ref));
        console.await("message Thank you for voting! Rewards received for 1 vote.");
        console.await("message You have no votes to claim.");
    }

    @Test
    void codesAreSpentOnce() throws Exception {
        rewards = start("code.GOLD7=3\nreward=gold:5\n", "k");
        rewards.claimCode("bob", "GOLD7", handler);
        console.await("give gold 15\nmessage Thank you for voting! Rewards received for 3 votes.");
        rewards.claimCode("bob", "GOLD7", handler);
        console.await("message This code is unknown or was used already.");
    }

    @Test
    void votesForTypesThisServerLacksAreHeld() throws Exception {
        rewards = start("votes.bob=1\nreward=gold:5,vip/gold:30\n", "k");
        // Only item is registered, so the vip/gold part of the reward cannot be given and the vote
        // is held.
        rewards.can(new VoteActions<String>().on("item", (player, item) -> { }));
        rewards.claim("bob", handler);
        console.await("message Your vote reward cannot be given on this server yet. It stays waiting.");
    }

    @Test
    void onePlayerClaimsOnceAtATimeAndErrorsAreTold() throws Exception {
        rewards = start("votes.bob=1\nreward=gold:5\n", "k");
        // While the test holds the api object's lock, the first claim cannot finish, so a second
        // claim for the same name in another case is turned away.
        synchronized (api) {
            rewards.claim("bob", handler);
            rewards.claim("Bob", handler);
            console.await("message Your votes are already being checked.");
        }
        console.await("message Thank you for voting!");
        // A VoteScript with a key the API does not know gets the try-again message.
        VoteRewards wrongKey = start("", "wrong");
        wrongKey.claim("bob", handler);
        console.await("message Votes cannot be checked right now. Try again in a minute.");
        wrongKey.close();
    }
}
