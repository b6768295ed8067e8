/*
 * Runs the whole plug-in inside a StandIn server and drives it with console lines, checking the
 * printed output and files on disk. Each test gets a fresh temporary folder. The first test closes
 * one server and opens a second on the same folder, to show that a booster started in one run is
 * saved to active.yml and still doubles drops after the restart. The version test serves its own
 * release list from a local HttpServer and points the JVM-wide fodropbooster.update-url property
 * at it. Afterwards it resets that property to a closed port, because StandIn only sets the
 * property when it is absent.
 */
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
            // Enabling must copy out every default file, including the four booster presets and
            // the four dialog layouts.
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
            // The api lines give an id, a scope, a target, a subject or -, and an amount; here a
            // global drops boost of 0.5 registered for FoAutoCollect must be accepted.
            assertTrue(server.run("api FoAutoCollect probe global drops - 0.5").contains("FoDropBoosterApi answered true"));
            // An op is given the basic preset and uses it, so a booster is active when the server
            // stops.
            server.run("join Steve op", "/fodropboosteradmin give Steve preset basic", "use Steve");
        }
        // After stop, the active booster must have been written to active.yml.
        assertTrue(new String(java.nio.file.Files.readAllBytes(folder.resolve("FoDropBooster/active.yml"))).contains("booster-id: basic"));
        try (StandIn again = new StandIn(folder)) {
            // The restarted server must restore it: one broken stone drops 2, where
            // startsWithoutAnyCompanion, with no booster, gets 1.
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

    @Test
    void reloadRereadsAPresetEditedOnDisk() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            // Only the file on disk changes; the reload command must pick up the edit, which shows
            // as 5x in the name of a newly given basic item.
            server.edit("boosters/basic.yml", "multiplier", 5.0);
            assertTrue(server.run("/fodropboosteradmin reload").contains("Reloaded every file."));
            assertTrue(server.run("join Steve op", "/fodropboosteradmin give Steve preset basic", "inv Steve").contains("\"basic ᴅʀᴏᴘ ʙᴏᴏsᴛᴇʀ (5x)\""));
        }
    }

    @Test
    void versionCheckAsksTheReleaseList() throws Exception {
        // This value is what the fake release list answers, so changing it stands for a new
        // release without restarting the server.
        AtomicReference<String> latest = new AtomicReference<>("1.0.0");
        // Port 0 lets the system pick a free port, which is read back through getAddress to build
        // the property.
        HttpServer releases = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        releases.createContext("/version", exchange -> {
            byte[] body = ("[{\"version_number\":\"" + latest.get() + "\"}]").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        releases.start();
        System.setProperty("fodropbooster.update-url", "http://127.0.0.1:" + releases.getAddress().getPort() + "/version");
        try (StandIn server = new StandIn(folder)) {
            // run collects only what is printed while its lines execute, so wait 1 gives the
            // answer time to arrive within the same call.
            assertTrue(server.run("/fodropboosteradmin version", "wait 1").contains("You run the latest version, 1.0.0."));
            latest.set("9.9.9");
            assertTrue(server.run("/fodropboosteradmin version", "wait 1").contains("Version 9.9.9 is out; you run 1.0.0."));
            // An op who joins after the newer version was seen is told about it.
            assertTrue(server.run("join Steve op", "wait 1").contains("[to Steve] ᴅʀᴏᴘ ʙᴏᴏsᴛᴇʀ » An update is available: 9.9.9."));
            // Alex is not an op, so nothing is printed after the echoed wait line.
            assertTrue(server.run("join Alex", "wait 1").endsWith("> wait 1"), "only admins are told");
            // With the list server stopped, the next check fails, and that failure must be
            // reported as a message.
            releases.stop(0);
            assertTrue(server.run("/fodropboosteradmin version", "wait 1").contains("You run 1.0.0; the latest version could not be checked."));
        } finally {
            // Stopping again covers a failure before the first stop; the property then goes back
            // to closed port 1 so later servers in this JVM don't ask a stopped list.
            releases.stop(0);
            System.setProperty("fodropbooster.update-url", "http://127.0.0.1:1/version");
        }
    }

    @Test
    void apiBoostsAddToTheMultiplierAndGoWithTheirPlugin() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            // A personal drops boost of 1 for Steve and a global FoLevels XP boost of 1 add to the
            // base 1x. Ten rotten flesh become 20 and 100 XP become 200.
            server.run("join Steve op", "api FoAutoCollect vip personal drops Steve 1", "api FoAutoCollect event global folevels_xp - 1");
            assertTrue(server.run("kill Steve ZOMBIE ROTTEN_FLESH 10").contains("drops: [20x ROTTEN_FLESH]"));
            assertTrue(server.run("xp Steve 100").contains("FoLevels XP gained: 200.0"));
            // Both boosts target team red under ids red and blue, so red's team bonus is 0.5 +
            // 0.25 = 0.75.
            server.run("api FoAutoCollect red team drops red 0.5", "api FoAutoCollect blue team drops red 0.25");
            assertTrue(server.run("api FoAutoCollect teambonus red drops").contains("answered 0.75"));
            // Removing the vip boost takes Steve's drops back to 10.
            assertTrue(server.run("api FoAutoCollect remove vip").contains("answered true"));
            assertTrue(server.run("kill Steve ZOMBIE ROTTEN_FLESH 10").contains("drops: [10x ROTTEN_FLESH]"));
            // Disabling FoAutoCollect must take its remaining global XP boost with it, so 100 XP
            // gives 100 again.
            server.run("disable FoAutoCollect");
            assertTrue(server.run("xp Steve 100").contains("FoLevels XP gained: 100.0"));
        }
    }

    @Test
    void placeholdersShowTheActiveMultipliers() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            server.run("join Steve op", "/fodropboosteradmin give Steve preset basic", "use Steve");
            // After using basic, the general and drop placeholders read 2x while XP and team read
            // 1x; the _raw forms print the bare numbers.
            assertTrue(server.run("papi Steve %fodropbooster_active% %fodropbooster_dropactive% %fodropbooster_xpactive% %fodropbooster_teammultiplier%")
                    .endsWith("\n2x 2x 1x 1x"));
            assertTrue(server.run("papi Steve %fodropbooster_active_raw% %fodropbooster_dropactive_raw% %fodropbooster_xpactive_raw% %fodropbooster_teammultiplier_raw%")
                    .endsWith("\n2 2 1 1"));
        }
    }
}
