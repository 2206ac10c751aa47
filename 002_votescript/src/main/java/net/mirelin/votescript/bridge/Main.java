/*
 * Starts the Votifier bridge from votescript.properties in the folder named by the first argument,
 * or the working folder. On a first run it writes a template and stops. Later runs read the API
 * key and build a VoteScript client and a disk-backed VoteQueue that feeds it. They also start a
 * VotifierServer whose Listener is the queue's add method, so every vote the listener accepts is
 * stored on disk and then sent on.
 */
package net.mirelin.votescript.bridge;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Properties;

import net.mirelin.votescript.VoteScript;

public final class Main {

    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : ".").getAbsoluteFile();
        dir.mkdirs();
        File config = new File(dir, "votescript.properties");
        if (!config.isFile()) {
            // 20 random bytes become a 40-character lower-case hex token, one %02x pair per byte.
            byte[] bytes = new byte[20];
            new SecureRandom().nextBytes(bytes);
            StringBuilder token = new StringBuilder();
            for (byte b : bytes) token.append(String.format("%02x", b));
            Files.write(config.toPath(), ("# VoteScript Votifier bridge\n" +
                    "url=https://api.example\n" +
                    "# API key from Game server in your dashboard\n" +
                    "key=\n" +
                    "host=0.0.0.0\nport=8192\n" +
                    "# NuVotifier v2 token. Give it to lists that support tokens.\n" +
                    "token=" + token + "\n").getBytes(StandardCharsets.UTF_8));
            System.out.println("Created " + config + ". Fill in the key and start again.");
            return;
        }

        Properties p = new Properties();
        try (InputStream in = new FileInputStream(config)) {
            p.load(in);
        }
        String key = p.getProperty("key", "").trim();
        if (key.isEmpty()) {
            System.out.println("Fill in the key in " + config);
            // Exits with status 1, so neither the queue thread nor the listener starts without a
            // key.
            System.exit(1);
        }

        VoteScript api = new VoteScript(p.getProperty("url").trim(), key);
        VoteQueue queue = new VoteQueue(api, new File(dir, "queue"), System.out::println);

        VotifierServer server = new VotifierServer(p.getProperty("host", "").trim(),
                Integer.parseInt(p.getProperty("port", "8192").trim()),
                new File(dir, "rsa"), p.getProperty("token", "").trim(), queue::add);

        System.out.println("Listening on port " + server.port());
        System.out.println("Public key (Votifier v1): " + server.publicKey());
        System.out.println("Token (NuVotifier v2): " + p.getProperty("token", "").trim());
        // The queue and listener threads are daemons, so this endless join is what keeps the JVM
        // running.
        Thread.currentThread().join();
    }
}
