/*
 * Exercises the admin command end to end on a StandIn server: help and permission replies, giving
 * preset and custom boosters with each of their error replies, removing active boosters by scope,
 * and tab completion. Commands go in as text through run, and each assertion searches the output
 * it returns, so message texts, item names and lore lines are what these tests pin down.
 */
package me.norrerio.foDropBooster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminCommandTest {

    /**
     * JUnit fills this with a new temporary folder for each test, so files written in one test are
     * not seen by the next.
     */
    @TempDir
    Path folder;

    @Test
    void helpForNoOrUnknownArgumentAndRefusalWithoutPermission() throws Exception {
        // Try-with-resources closes the server even when an assertion fails.
        try (StandIn server = new StandIn(folder)) {
            server.run("join Steve op", "join Alex");
            String help = server.run("as Steve /fodropboosteradmin");
            assertTrue(help.contains("/fodropboosteradmin give <player> preset <id> [amount]"), help);
            String unknown = server.run("as Steve /fodropboosteradmin nonsense");
            // Only the first line may differ between no argument and an unknown one; everything
            // after it must be the same help text.
            assertEquals(help.substring(help.indexOf('\n')), unknown.substring(unknown.indexOf('\n')));
            // Alex joined without op, so the give is refused.
            assertTrue(server.run("as Alex /fodropboosteradmin give Alex preset basic").contains("You do not have permission"));
        }
    }

    @Test
    void givePresetFillsTheInventoryThenDropsTheRest() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            server.run("join Steve op");
            assertTrue(server.run("/fodropboosteradmin give Steve preset basic 2").contains("[to Steve] ᴅʀᴏᴘ ʙᴏᴏsᴛᴇʀ » You received 2 booster(s)."));
            String inventory = server.run("inv Steve");
            assertTrue(inventory.contains("[0] 2x CLOCK \"basic ᴅʀᴏᴘ ʙᴏᴏsᴛᴇʀ (2x)\" (held) (glowing)"), inventory);
            assertTrue(inventory.contains("Multiplier: 2x |  ❙ Duration: 15m"), inventory);
            String overflow = server.run("/fodropboosteradmin give Steve preset basic 2304");
            // Two clocks already sit in slot 0, so 2304 more exceed 36 slots of 64 by two, and
            // exactly two single clocks should be dropped; split with limit -1 counts matches as
            // pieces minus one.
            assertEquals(2, overflow.split("\\[world] dropped 1x CLOCK", -1).length - 1, overflow);
        }
    }

    @Test
    void givePresetErrors() throws Exception {
        // With FoLevels passed to the constructor, the xp-basic preset is refused as needing
        // FoLevels.
        try (StandIn server = new StandIn(folder, "FoLevels")) {
            server.run("join Steve op");
            assertTrue(server.run("/fodropboosteradmin give Nobody preset basic").contains("That player is not online."));
            assertTrue(server.run("/fodropboosteradmin give Steve preset missing").contains("No booster preset has that id."));
            assertTrue(server.run("/fodropboosteradmin give Steve preset basic 0").contains("That number is not valid."));
            assertTrue(server.run("/fodropboosteradmin give Steve preset basic many").contains("That number is not valid."));
            assertTrue(server.run("/fodropboosteradmin give Steve preset xp-basic").contains("Level XP boosters need FoLevels."));
            // The output ending right at the inventory header shows that none of the failed gives
            // left an item.
            assertTrue(server.run("inv Steve").endsWith("Steve's inventory:"));
        }
    }

    @Test
    void giveCustomBoosterAndItsErrors() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            // The arguments run kind, type, multiplier, duration, scope and amount; the typed
            // 1h30m comes back in the lore as 1h 30m.
            server.run("join Steve op", "/fodropboosteradmin give Steve custom xp world 2.5 1h30m world_nether 3");
            String inventory = server.run("inv Steve");
            assertTrue(inventory.contains("3x CLOCK \"ᴄᴜsᴛᴏᴍ FoLevels XP ʙᴏᴏsᴛᴇʀ (2.5x)\""), inventory);
            assertTrue(inventory.contains("Type: world |  ❙ Scope: world_nether |  ❙ Multiplier: 2.5x |  ❙ Duration: 1h 30m"), inventory);
            assertTrue(server.run("/fodropboosteradmin give Steve custom drop galaxy 2 10m").contains("The type must be personal, team, global or world."));
            // A multiplier of 1 is rejected with the same reply as a number that cannot be read.
            assertTrue(server.run("/fodropboosteradmin give Steve custom global 1 10m").contains("That number is not valid."));
            assertTrue(server.run("/fodropboosteradmin give Steve custom global 2 soon").contains("That duration is not valid."));
            assertTrue(server.run("/fodropboosteradmin give Steve custom world 2 10m mars").contains("No world has that name."));
        }
    }

    @Test
    void removeActiveByScope() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            server.run("join Steve op", "team red Red Steve",
                    "/fodropboosteradmin give Steve custom team 2 10m", "use Steve",
                    "/fodropboosteradmin give Steve custom global 2 10m", "use Steve");
            // Only a team and a global booster are active, so a world scope matches nothing.
            assertTrue(server.run("/fodropboosteradmin removeactive world all").contains("No active booster matched."));
            assertTrue(server.run("/fodropboosteradmin removeactive team Red").contains("Removed 1 active booster(s)."));
            assertTrue(server.run("/fodropboosteradmin removeactive global all").contains("Removed 1 active booster(s)."));
            // With both boosters removed only the passive team bonus is left: 20 times 1.05 gives
            // 21.
            assertTrue(server.run("kill Steve ZOMBIE ROTTEN_FLESH 20").contains("drops: [21x ROTTEN_FLESH]"), "only the passive 1.05x team bonus is left");
            assertTrue(server.run("/fodropboosteradmin removeactive planet all").contains("Wrong arguments."));
        }
    }

    @Test
    void tabCompletion() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            server.run("join Steve op", "join Alex");
            // Steve is op and is offered the subcommands; Alex, without op, gets an empty list
            // below.
            assertTrue(server.run("tab Steve /fodropboosteradmin ").contains("[version, reload, editor, give, removeactive]"));
            assertTrue(server.run("tab Steve /fodropboosteradmin give A").contains("[Alex]"));
            assertTrue(server.run("tab Steve /fodropboosteradmin give Alex preset ").contains("basic"));
            // After the duration of a world booster, completions offer a placeholder, current and
            // the world names.
            assertTrue(server.run("tab Steve /fodropboosteradmin give Alex custom xp world 2 10m ").contains("[<world|current|amount>, current, world, world_nether"));
            assertTrue(server.run("tab Alex /fodropboosteradmin ").contains("completions: []"));
        }
    }
}
