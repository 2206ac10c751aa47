package net.mirelin.votescript;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

/** Settings written as the lines of a properties file. */
public final class Settings {
    private Settings() {
    }

    public static Properties of(String text) throws IOException {
        Properties out = new Properties();
        out.load(new StringReader(text));
        return out;
    }
}
