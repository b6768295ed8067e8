// Stand-in (stubs/) for Bukkit's YamlConfiguration, read and written with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.isFile()) {
            try (Reader reader = Files.newBufferedReader(file.toPath())) {
                config.load(reader);
            } catch (IOException | RuntimeException exception) {
                System.err.println("Cannot load " + file + ": " + exception.getMessage());
            }
        }
        return config;
    }

    /**
     * Malformed YAML escapes here as SnakeYAML's runtime exception; Bukkit's version logs the
     * error and returns an empty configuration.
     */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        config.load(reader);
        return config;
    }

    private void load(Reader reader) {
        values.clear();
        if (new Yaml().load(reader) instanceof Map<?, ?> map) {
            map.forEach((key, value) -> set(String.valueOf(key), value));
        }
    }

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return values.isEmpty() ? "" : new Yaml(options).dump(toMap());
    }
}
