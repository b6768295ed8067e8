package me.norrerio.foDropBooster;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import standin.Console;

/**
 * Test helper: the stand-in server started as the README starts it, with the plug-in from
 * target/classes, driven by console lines. Without a test's own release list, the update check
 * asks a closed local port.
 */
final class StandIn implements AutoCloseable {
    final List<String> output = Collections.synchronizedList(new ArrayList<>());
    final File folder;
    final Console console;

    StandIn(Path folder, String... without) throws Exception {
        this.folder = folder.toFile();
        if (System.getProperty("fodropbooster.update-url") == null) {
            System.setProperty("fodropbooster.update-url", "http://127.0.0.1:1/version");
        }
        console = Console.start(this.folder, Set.of(without), List.of(new File("target/classes")), output::add);
    }

    /** Runs console lines and returns what they printed. */
    String run(String... lines) {
        int from = output.size();
        for (String line : lines) {
            console.execute(line);
        }
        synchronized (output) {
            return String.join("\n", output.subList(from, output.size()));
        }
    }

    File data(String path) {
        return new File(folder, "FoDropBooster/" + path);
    }

    /** Sets a value in one of the plug-in's files on disk, as an owner editing it would. */
    void edit(String file, String path, Object value) throws Exception {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(data(file));
        yaml.set(path, value);
        yaml.save(data(file));
    }

    Player player(String name) {
        return console.getServer().getPlayerExact(name);
    }

    @Override
    public void close() {
        console.execute("stop");
    }
}
