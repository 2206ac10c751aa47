/*
 * Listens for server-list votes over TCP in both NuVotifier v2 form (HMAC-signed JSON) and
 * Votifier v1 form (an RSA-encrypted block). An accept thread hands each socket to a bounded pool.
 * There serve sends a random challenge, reads two bytes to pick the protocol, and passes a decoded
 * vote to the Listener before the connection is closed. The RSA pair is loaded from the key
 * folder, or generated there, during construction. The token map picks the HMAC key per service,
 * with a default fallback.
 */
package net.mirelin.votescript.bridge;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads votes sent by the server list. A vote must never kill the
 * listener, so a bad packet only ends its own connection and every TCP
 * connection has a hard time limit.
 */
public final class VotifierServer implements Closeable {

    /**
     * Largest v2 body accepted; the two-byte length could otherwise ask for up to 65535 bytes.
     */
    private static final int PACKET = 4096;
    /**
     * Ten seconds in nanoseconds: the total reading time for one connection, on top of the
     * five-second limit on each read.
     */
    private static final long PATIENCE = 10_000_000_000L;

    public interface Listener {
        void vote(String service, String player, String timestamp);
    }

    private final ServerSocket socket = new ServerSocket();
    private final KeyPair keys;
    private final Map<String, String> tokens;
    private final boolean allowV1;
    private final Listener listener;
    private final SecureRandom random = new SecureRandom();
    /**
     * Two to sixteen workers and at most 64 queued connections; beyond that AbortPolicy throws,
     * and accept closes the rejected socket.
     */
    private final ThreadPoolExecutor pool = new ThreadPoolExecutor(2, 16,
            30, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(64), runnable -> {
                Thread thread = new Thread(runnable, "Votifier");
                thread.setDaemon(true);
                return thread;
            }, new ThreadPoolExecutor.AbortPolicy());

    public VotifierServer(String host, int port, File keyDir, String token, Listener listener) throws Exception {
        // Every service shares one token under the default key, and v1 packets are accepted.
        this(host, port, keyDir, Collections.singletonMap("default", token), true, listener);
    }

    public VotifierServer(String host, int port, File keyDir, Map<String, String> tokens,
                          boolean allowV1, Listener listener) throws Exception {
        this.keys = loadKeys(keyDir);
        this.tokens = tokens;
        this.allowV1 = allowV1;
        this.listener = listener;
        socket.setReuseAddress(true);
        try {
            socket.bind(new InetSocketAddress(host.isEmpty() ? InetAddress.getByName("0.0.0.0")
                    : InetAddress.getByName(host), port), 64);
        } catch (IOException e) {
            // The caller gets no server to close, so the socket is closed here.
            close(socket);
            throw e;
        }
        Thread thread = new Thread(this::accept, "Votifier accept");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    public String publicKey() {
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    private void accept() {
        // After close, accept throws while client is still null, and the isClosed check then ends
        // the loop.
        while (!socket.isClosed()) {
            Socket client = null;
            try {
                client = socket.accept();
                final Socket connection = client;
                pool.execute(() -> serve(connection));
            } catch (IOException | RuntimeException e) {
                close(client);
            }
        }
    }

    private void serve(Socket client) {
        try {
            client.setSoTimeout(5000);
            byte[] nonce = new byte[16];
            random.nextBytes(nonce);
            StringBuilder challenge = new StringBuilder();
            // 16 random bytes give the 32-character hex challenge that a v2 vote must repeat.
            for (byte b : nonce) challenge.append(String.format("%02x", b));

            OutputStream out = client.getOutputStream();
            out.write(("VOTIFIER 2 " + challenge + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();

            InputStream in = client.getInputStream();
            byte[] head = new byte[2];
            long deadline = System.nanoTime() + PATIENCE;
            if (!fill(in, head, 0, deadline)) return;

            // A v2 packet starts with the bytes s and colon; anything else is taken as the start
            // of a v1 RSA block.
            if (head[0] == 's' && head[1] == ':') {
                String answer;
                try {
                    // The ok answer is written only after handleV2, and with it listener.vote,
                    // returns without throwing; any exception becomes an error answer.
                    handleV2(in, challenge.toString(), deadline);
                    answer = "{\"status\":\"ok\"}\r\n";
                } catch (Exception e) {
                    answer = "{\"status\":\"error\",\"cause\":\"" + e.getClass().getSimpleName() +
                            "\",\"error\":\"" + String.valueOf(e.getMessage()).replaceAll("[^A-Za-z0-9 .]", "") + "\"}\r\n";
                }
                out.write(answer.getBytes(StandardCharsets.UTF_8));
                out.flush();
            } else if (allowV1) {
                // A v1 block is as long as the RSA modulus: 2048 bits gives 256 bytes, of which
                // the first two are already in head.
                int length = ((RSAPublicKey) keys.getPublic()).getModulus().bitLength() / 8;
                byte[] packet = new byte[length];
                packet[0] = head[0];
                packet[1] = head[1];
                if (fill(in, packet, 2, deadline)) handleV1(packet);
            }
        } catch (Exception e) {
            // A bad connection is closed without an answer.
        } finally {
            close(client);
        }
    }

    private void handleV1(byte[] packet) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        String[] fields = new String(cipher.doFinal(packet), StandardCharsets.UTF_8).split("\n", -1);
        // VOTE, service, player, an unused field, timestamp.
        if (fields.length < 5 || !fields[0].equals("VOTE") || fields[1].trim().isEmpty() || fields[2].trim().isEmpty()) return;
        listener.vote(fields[1].trim(), fields[2].trim(), fields[4].replace("\0", "").trim());
    }

    private void handleV2(InputStream in, String challenge, long deadline) throws Exception {
        byte[] length = new byte[2];
        if (!fill(in, length, 0, deadline)) throw new IOException("No length");
        // Big-endian: bytes 0x01 0x2C give 300.
        int size = ((length[0] & 0xff) << 8) | (length[1] & 0xff);
        if (size > PACKET) throw new IOException("Too long");
        byte[] data = new byte[size];
        if (!fill(in, data, 0, deadline)) throw new IOException("Too short");

        Map<String, Object> envelope = MiniJson.object(new String(data, StandardCharsets.UTF_8));
        String payload = String.valueOf(envelope.get("payload"));
        // The signed payload is a JSON string inside the envelope and is parsed a second time.
        // serviceName and username must be present before any token is looked up.
        Map<String, Object> vote = MiniJson.object(payload);
        String service = text(vote, "serviceName");
        String player = text(vote, "username");

        String token = tokens.get(service);
        if (token == null || token.isEmpty()) token = tokens.get("default");
        if (token == null || token.isEmpty()) throw new SecurityException("No token is set");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(token.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] expected = mac.doFinal(payload.getBytes(StandardCharsets.UTF_8));
        byte[] given = Base64.getDecoder().decode(String.valueOf(envelope.get("signature")));
        // MessageDigest.isEqual takes the same time wherever the arrays differ.
        if (!MessageDigest.isEqual(expected, given)) throw new SecurityException("Signature is not valid");
        if (!challenge.equals(vote.get("challenge"))) throw new SecurityException("Challenge is not valid");

        Object time = vote.get("timestamp");
        // MiniJson returns numbers as Double, so 1.7E12 is sent as 1700000000000; a string
        // timestamp passes unchanged, and a missing one becomes the text null.
        listener.vote(service, player, time instanceof Double ? String.valueOf(((Double) time).longValue()) : String.valueOf(time));
    }

    private static String text(Map<String, Object> values, String key) {
        Object value = values.get(key);
        if (!(value instanceof String) || ((String) value).trim().isEmpty()) {
            throw new IllegalArgumentException("No " + key);
        }
        return ((String) value).trim();
    }

    private static boolean fill(InputStream in, byte[] buffer, int from, long deadline) throws IOException {
        int offset = from;
        while (offset < buffer.length) {
            // Subtracting first keeps the comparison correct if nanoTime wraps. The deadline is
            // checked only between reads, so a read started just before it can still block for up
            // to the five-second socket timeout.
            if (System.nanoTime() - deadline > 0) return false;
            int read = in.read(buffer, offset, buffer.length - offset);
            if (read < 0) return false;
            offset += read;
        }
        return true;
    }

    private static KeyPair loadKeys(File dir) throws Exception {
        File publicKey = new File(dir, "public.key");
        File privateKey = new File(dir, "private.key");
        // A pair is reused only when both files exist; otherwise a new 2048-bit pair overwrites
        // whichever file was there.
        if (publicKey.isFile() && privateKey.isFile()) {
            KeyFactory factory = KeyFactory.getInstance("RSA");
            return new KeyPair(factory.generatePublic(new X509EncodedKeySpec(decode(publicKey))),
                    factory.generatePrivate(new PKCS8EncodedKeySpec(decode(privateKey))));
        }
        dir.mkdirs();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        Files.write(privateKey.toPath(), Base64.getEncoder().encode(pair.getPrivate().getEncoded()));
        // Clears read access for everyone, then grants it back to the owner only.
        privateKey.setReadable(false, false);
        privateKey.setReadable(true, true);
        Files.write(publicKey.toPath(), Base64.getEncoder().encode(pair.getPublic().getEncoded()));
        return pair;
    }

    private static byte[] decode(File path) throws IOException {
        // The MIME decoder accepts line breaks inside the stored Base64.
        return Base64.getMimeDecoder().decode(Files.readAllBytes(path.toPath()));
    }

    private static void close(Closeable value) {
        if (value == null) return;
        try {
            value.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void close() {
        close(socket);
        // shutdownNow interrupts connections being served and drops the queued ones.
        pool.shutdownNow();
    }
}
