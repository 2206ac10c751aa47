package net.mirelin.votescript.bridge;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** A vote list that sends Votifier votes, as the tests' outside party. */
public final class Senders {
    private Senders() {
    }

    /** Sends a v1 vote, encrypted with the listener's public key. */
    public static void v1(int port, String publicKey, String service, String player) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // The MIME decoder skips line breaks, so a public key written over several lines still
        // decodes.
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(publicKey))));
        // Newlines join the fields, and the empty last field ends the block with a newline. PKCS#1
        // padding caps the text at the key's byte length minus 11.
        byte[] block = cipher.doFinal(String.join("\n", "VOTE", service, player, "127.0.0.1",
                String.valueOf(System.currentTimeMillis()), "").getBytes(StandardCharsets.UTF_8));
        try (Socket socket = new Socket("127.0.0.1", port)) {
            new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            socket.getOutputStream().write(block);
            // Reading one byte waits until the listener answers or closes before the socket is
            // closed.
            socket.getInputStream().read();
        }
    }

    /** Sends a v2 vote signed with the token; a null challenge echoes the listener's. Gives its answer. */
    public static String v2(int port, String token, String service, String player, String challenge) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String greeting = in.readLine();
            // The third space-separated word of the greeting is the listener's challenge. Service
            // and player go in without escaping, so they must not hold quotes or backslashes.
            String payload = "{\"serviceName\":\"" + service + "\",\"username\":\"" + player
                    + "\",\"address\":\"127.0.0.1\",\"timestamp\":" + System.currentTimeMillis()
                    + ",\"challenge\":\"" + (challenge != null ? challenge : greeting.split(" ")[2]) + "\"}";
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(token.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String signature = Base64.getEncoder().encodeToString(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
            // The signature covers the raw payload; only after signing are its quotes escaped, to
            // embed it as a JSON string.
            byte[] message = ("{\"signature\":\"" + signature + "\",\"payload\":\"" + payload.replace("\"", "\\\"") + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // A fixed 16-bit value comes first, then the message length as a big-endian short, so
            // the message must stay under 65536 bytes.
            out.writeShort(0x733A);
            out.writeShort(message.length);
            out.write(message);
            return in.readLine();
        }
    }
}
