// Stand-in for the Bukkit server API, written from what the VoteScript plug-in calls (see README.md).
package org.bukkit.configuration.file;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

/** A config.yml, read through SnakeYAML. */
public class FileConfiguration extends ConfigurationSection {
    private FileConfiguration(Map<?, ?> values) {
        super(values);
    }

    public static FileConfiguration load(InputStream in) throws IOException {
        try (InputStream yaml = in) {
            Object values = new Yaml().load(yaml);
            return new FileConfiguration(values instanceof Map ? (Map<?, ?>) values : null);
        }
    }
}
