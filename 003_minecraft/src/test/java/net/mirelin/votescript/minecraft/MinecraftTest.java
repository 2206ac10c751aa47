/*
 * Runs the plug-in inside the Bukkit class from the stubs, against a VoteApi server, and drives it
 * with console lines read back from the shared Console. start writes config.yml with the api's url
 * and key, starts the server and waits for enabling. After each test the server is stopped and the
 * api closed. The tests cover setup without a key, each kind of reward, teleport refusals and both
 * ways votes come in.
 */
package net.mirelin.votescript.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;

import net.mirelin.votescript.Console;
import net.mirelin.votescript.Settings;
import net.mirelin.votescript.bridge.Senders;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import voteapi.VoteApi;

/** The plug-in in the Bukkit server stand-in, against the vote API stand-in. */
class MinecraftTest {
    @TempDir
    File root;
    private final Console console = new Console();
    private VoteApi api;

    /** Starts the server with the plug-in, and gives what it printed while enabling. */
    private String start(String settings, String config) throws Exception {
        // The api is made only when none exists, so a test that restarts with other votes must
        // close it and set it to null first.
        if (api == null) api = new VoteApi(Settings.of("port=0\nkey=k\n" + settings), console);
        File file = new File(root, "plugins/VoteScript/config.yml");
        file.getParentFile().mkdirs();
        // With a null config no file is written, and the plug-in starts with whatever the folder
        // holds.
        if (config != null) Files.writeString(file.toPath(), "url: http://127.0.0.1:" + api.port() + "\nkey: k\n" + config);
        Bukkit.start(root, console);
        return console.await("Enabled VoteScript.");
    }

    @AfterEach
    void stop() throws Exception {
        Bukkit.command("stop");
        console.await("Stopped.");
        if (api != null) api.close();
    }

    @Test
    void withoutAKeyTheDefaultConfigIsWrittenAndNothingElse() throws Exception {
        // Without a config the plug-in warns, writes its bundled config.yml unchanged, and answers
        // claims with a not-set-up message.
        assertTrue(start("", null).contains("[VoteScript] WARNING: Set url and key in plugins/VoteScript/config.yml, then restart."));
        assertEquals(new String(getClass().getResourceAsStream("/config.yml").readAllBytes()),
                Files.readString(new File(root, "plugins/VoteScript/config.yml").toPath()));
        Bukkit.command("join bob");
        Bukkit.command("bob /claimvote");
        console.await("bob: message: Vote rewards are not set up yet.");
    }

    @Test
    void claimsGiveEveryKindOfReward() throws Exception {
        start("reward=diamond:5,gold:2,vip/gold:30,vip/gold/forever:1,storage/chest/big:1,run/kit:1,xp/experience:100,"
                + "xp/levels:3,effect/haste:30,teleport/spawn:1,teleport/10,64,10:1\nvotes.bob=1\ncode.GOLD7=2",
                "claim-on-join: true\nrewards: {gold: ['eco give {player} {amount}']}\nrun: {kit: ['kit starter {player}']}\n"
                + "actions:\n  vip: {allow: [gold], commands: ['lp {player} addtemp {arg} {amount}d'], forever: ['lp {player} add {arg}']}\n"
                + "  storage: {allow: ['*'], commands: ['store {player} {arg}'], set: ['store {player} {arg} {arg2}']}\n"
                + "  effect: {allow: [haste]}\n  teleport: {any-coordinates: true, places: {spawn: {x: 1, y: 64, z: 2}}}\n");
        Bukkit.command("console /claimvote");
        console.await("[console] Only players can claim votes.");
        // claim-on-join makes the join itself claim. gold goes through the rewards command;
        // vip/gold fills {arg} with gold and {amount} with 30; the forever key uses the forever
        // list; storage/chest/big fills {arg} and {arg2}; effect haste 30 becomes 30×20=600 ticks.
        Bukkit.command("join bob");
        console.await("[console ran] give bob diamond 5\n[console ran] eco give bob 2\n[console ran] lp bob addtemp gold 30d\n"
                + "[console ran] lp bob add gold\n[console ran] store bob chest big\n[console ran] kit starter bob\n"
                + "bob: xp +100\nbob: levels +3\nbob: effect FAST_DIGGING for 600 ticks, amplifier 0\n"
                + "bob: teleported to 1.0,64.0,2.0 in world\nbob: teleported to 10.0,64.0,10.0 in world\n"
                + "bob: message: \u00a7dThank you for voting! Rewards received for 1 vote.");
        // The code is worth two votes, so diamond:5 is given as 10.
        Bukkit.command("bob /claimvote GOLD7");
        console.await("[console ran] give bob diamond 10");
        console.await("bob: message: \u00a7dThank you for voting! Rewards received for 2 votes.");
    }

    @Test
    void noTeleportDuringAFightOrToAnUnsafeSpot() throws Exception {
        start("reward=teleport/spawn:1\nvotes.bob=1\nvotes.ann=1\nvotes.cid=1",
                "actions:\n  teleport: {places: {spawn: {x: 0, y: 64, z: 0}}}\n");
        // ann shoots bob with a projectile, so both are in a fight: both claims are refused and no
        // one is teleported. cid, outside the fight, is then teleported to the spawn place.
        for (String line : new String[] {"join bob", "join ann", "join cid", "shoot ann bob", "bob /claimvote", "ann /claimvote"})
            Bukkit.command(line);
        String refused = "message: \u00a7dYour rewards are waiting. Make room, leave any fight and try again.";
        String given = console.await("ann: " + refused);
        assertFalse(given.contains("teleported"), given);
        Bukkit.command("cid /claimvote");
        console.await("cid: teleported to 0.0,64.0,0.0 in world");
        Bukkit.command("stop");
        console.await("Stopped.");
        // Closing the api and clearing the field lets the next start build one with new votes.
        api.close();
        api = null;
        // Even with any coordinates allowed, 5,10,5 is refused as an unsafe spot.
        start("reward=teleport/5,10,5:1\nvotes.bob=1", "actions:\n  teleport: {any-coordinates: true}\n");
        Bukkit.command("join bob");
        Bukkit.command("bob /claimvote");
        assertFalse(console.await("bob: " + refused).contains("teleported"));
    }

    @Test
    void votesReachTheApiFromVotifierOrTheBuiltInListener() throws Exception {
        start("", "");
        // A Votifier plug-in vote event is forwarded to the api, which prints its service.
        Bukkit.command("vote listA bob");
        console.await("service=listA");
        Bukkit.command("stop");
        console.await("Stopped.");
        // Here Votifier events are not forwarded, and the built-in listener opens on a free port
        // whose number is read from the enabling text.
        String started = start("", "forward-votifier: false\nvotifier: {enabled: true, host: 127.0.0.1, port: 0, token: secret}\n");
        int port = Integer.parseInt(started.replaceAll("(?s).*Votifier listens on port ([0-9]+).*", "$1"));
        // The v1 vote uses the public key the listener saved under the plug-in folder.
        Senders.v1(port, Files.readString(new File(root, "plugins/VoteScript/rsa/public.key").toPath()), "listB", "ann");
        console.await("service=listB");
        Senders.v2(port, "secret", "listC", "cid", null);
        console.await("service=listC");
        Bukkit.command("stop");
        console.await("Stopped.");
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port).close());
        // A last start gives the after-each stop a running server. Once stopped, the stub's main
        // thread has ended, so a queued stop line would never run and the await for Stopped would
        // fail.
        start("", null);
    }
}
