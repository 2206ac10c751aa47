package net.mirelin.votescript;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/** Output of a program under test, read in order: each await starts where the last one matched. */
public final class Console extends PrintStream {
    private int read;

    public Console() {
        super(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8);
    }

    public synchronized String text() {
        return ((ByteArrayOutputStream) out).toString(StandardCharsets.UTF_8);
    }

    /** Waits up to 20 seconds for the text after what was read so far, and gives what stood before it. */
    public String await(String part) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; ; Thread.sleep(20)) {
            String all = text();
            int at = all.indexOf(part, read);
            if (at >= 0) {
                String before = all.substring(read, at);
                read = at + part.length();
                return before;
            }
            if (System.currentTimeMillis() > end) fail("No \"" + part + "\" after:\n" + all.substring(read));
        }
    }
}
