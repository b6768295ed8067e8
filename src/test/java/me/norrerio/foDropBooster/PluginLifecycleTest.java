package me.norrerio.foDropBooster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginLifecycleTest {

    @TempDir
    Path folder;

    @Test
    void enablingWritesFilesRegistersEverythingAndStoppingKeepsActiveBoosters() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            for (String file : List.of("config.yml", "messages.yml", "gui.yml", "boosters/basic.yml", "boosters/strong.yml",
                    "boosters/xp-basic.yml", "boosters/xp-strong.yml", "dialogs/editor-text-input.yml",
                    "dialogs/editor-number-input.yml", "dialogs/editor-duration-input.yml", "dialogs/editor-confirm-input.yml")) {
                assertTrue(server.data(file).isFile(), file);
            }
            assertNotNull(server.console.getServer().getPluginCommand("fodropboosteradmin").getExecutor());
            assertNotNull(server.console.getServer().getPluginCommand("dropboosterbossbar").getTabCompleter());
            String log = String.join("\n", server.output);
            for (String hook : List.of("FoDrops reward events", "FoLevels XP events", "FoAutoCollect", "FoTeams teams")) {
                assertTrue(log.contains("Hooked into " + hook), hook);
            }
            assertTrue(server.run("api FoAutoCollect probe global drops - 0.5").contains("FoDropBoosterApi answered true"));
            server.run("join Steve op", "/fodropboosteradmin give Steve preset basic", "use Steve");
        }
        assertTrue(new String(java.nio.file.Files.readAllBytes(folder.resolve("FoDropBooster/active.yml"))).contains("booster-id: basic"));
        try (StandIn again = new StandIn(folder)) {
            assertTrue(again.run("join Steve op", "break Steve STONE").contains("drops: [2x STONE]"));
        }
    }

    @Test
    void startsWithoutAnyCompanion() throws Exception {
        try (StandIn server = new StandIn(folder, "PlaceholderAPI", "FoTeams", "FoDrops", "FoLevels", "FoAutoCollect")) {
            String log = String.join("\n", server.output);
            assertTrue(log.contains("Enabled FoDropBooster."));
            assertFalse(log.contains("Hooked into"), log);
            assertTrue(server.run("join Steve", "break Steve STONE").contains("drops: [1x STONE]"));
        }
    }
}
