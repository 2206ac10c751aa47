/*
 * Runs the console game with VoteServer in a temporary folder, feeding it console lines and
 * Votifier votes, and calls await on the shared Console, which is also the game's output, with the
 * text expected next. Each start picks a free port, writes votescript.properties and restarts the
 * game, first stopping the game that is already running.
 */
package game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import net.mirelin.votescript.Console;
import net.mirelin.votescript.Settings;
import net.mirelin.votescript.VoteScript;
import net.mirelin.votescript.bridge.Senders;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import voteapi.VoteApi;

/** VoteServer embedded in the game stand-in, with the vote API stand-in where a key is set. */
class VoteServerTest {
    @TempDir
    File dir;
    private final Console console = new Console();
    private volatile boolean refuse;
    private GameServer game;
    private VoteApi api;
    private int port;

    /** Writes votescript.properties with Votifier on a free port, and starts the game. */
    private void start(String settings) throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Files.writeString(new File(dir, "votescript.properties").toPath(),
                "votifier=true\nhost=127.0.0.1\nport=" + port + "\ntoken=secret\nevery=3\n" + settings);
        restart(dir);
    }

    /** A new game process, with VoteServer started in the folder. */
    private void restart(File folder) throws Exception {
        if (game != null) {
            game.command("stop");
            console.await("Stopped.");
        }
        game = new GameServer(console) {
            @Override
            public boolean give(String player, VoteScript.Claim claim) {
                // super.give still prints the items, so a refused player shows the gift lines even
                // though the claim is reported as not given.
                return super.give(player, claim) && !refuse;
            }
        };
        game.start(folder);
        console.await("Type login NAME");
    }

    private void lines(String... lines) {
        for (String line : lines) game.command(line);
    }

    @AfterEach
    void stop() throws Exception {
        game.command("stop");
        console.await("Stopped.");
        if (api != null) api.close();
    }

    @Test
    void theFirstStartWritesTheSettings() throws Exception {
        restart(new File(dir, "new"));
        String written = Files.readString(new File(dir, "new/votescript.properties").toPath());
        assertTrue(written.contains("\nkey=\n") && written.matches("(?s).*\ntoken=[0-9a-f]{40}\n.*"), written);
    }

    @Test
    void withAKeyChatCommandsClaimAndVotesArePaidAutomatically() throws Exception {
        api = new VoteApi(Settings.of("port=0\nkey=k\nreward=gold:5\nvotes.bob=1\ncode.GOLD7=2\ncode.RED=1"), console);
        start("key=k\nurl=http://127.0.0.1:" + api.port() + "\nautomatic=false\n");
        lines("bob: ::claimvote");
        console.await("bob gets 5x gold\nto bob: Thank you for voting! Rewards received for 1 vote.");
        lines("bob: ::claimvotes");
        console.await("to bob: You have no votes to claim.");
        lines("bob: ::auth GOLD7");
        console.await("bob gets 10x gold\nto bob: Thank you for voting! Rewards received for 2 votes.");
        lines("bob: hello", "bob: ::auth");
        console.await("bob: hello\nto bob: Type ::auth and the code from the vote page.");
        lines("bob: ::claimvote RED");
        console.await("bob gets 5x gold");
        start("key=k\nurl=http://127.0.0.1:" + api.port() + "\n");
        lines("login ann");
        Senders.v2(port, "secret", "listA", "ann", null);
        console.await("[vote api] votifier");
        console.await("ann gets 5x gold\nto ann: Thank you for voting! Rewards received for 1 vote.");
    }

    @Test
    void withoutAKeyVotesWaitInTheBoxAcrossRestarts() throws Exception {
        start("reward=995:100000\nreward.listB=gold:1\nhours-between=1\n");
        Senders.v2(port, "secret", "listA", "ann", null);
        Senders.v2(port, "secret", "listA", "ann", null);
        Senders.v2(port, "secret", "listB", "ann", null);
        start("reward=995:100000\nreward.listB=gold:1\nautomatic=false\n");
        lines("ann: ::claimvote", "ann: ::claimvote", "ann: ::auth CODE");
        String given = console.await("to ann: Thank you for voting! Rewards received for 2 votes.");
        assertTrue(given.contains("ann gets 100000x 995\n") && given.contains("ann gets 1x gold\n"), given);
        console.await("to ann: You have no votes to claim.\nto ann: Codes are not used on this server. Type ::claimvote.");
    }

    @Test
    void automaticPayAddsUpVotesAndARefusedPlayerWaits() throws Exception {
        start("reward=995:100000\nhours-between=0\n");
        refuse = true;
        lines("login bob");
        Senders.v1(port, Files.readString(new File(dir, "rsa/public.key").toPath()), "listA", "bob");
        Senders.v2(port, "secret", "listA", "bob", null);
        console.await("bob gets 200000x 995\nto bob: Your rewards are waiting. Make room, leave any fight and try again.");
        Thread.sleep(4000);
        assertEquals(2, console.text().split("bob gets").length, "paid again within the minute");
    }
}
