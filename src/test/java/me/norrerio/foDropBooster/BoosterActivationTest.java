/*
 * Tests what using a booster item does: which players get the activation message, who gets the
 * boost and the boss bar, refusals that keep the item, team multipliers, stacking settings, expiry
 * and boss bar settings. Config changes are written with edit and applied with a reload command
 * before their effect is checked.
 */
package me.norrerio.foDropBooster;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BoosterActivationTest {

    @TempDir
    Path folder;

    @Test
    void rightClickActivatesOneItemAndShowsTheBossBar() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            server.run("join Steve op", "join Alex", "/fodropboosteradmin give Steve preset basic 2");
            // Using the held stack activates one of the two clocks and leaves the other.
            assertTrue(server.run("use Steve").contains("[to Steve] ᴅʀᴏᴘ ʙᴏᴏsᴛᴇʀ » You activated a 2x Drops personal booster for 15m."));
            assertTrue(server.run("inv Steve").contains("[0] 1x CLOCK"));
            assertTrue(server.run("bossbars Steve").contains("boss bar \"2x ᴅʀᴏᴘ ʙᴏᴏsᴛᴇʀ - 1"));
            // A personal booster shows its boss bar only to its owner.
            assertTrue(server.run("bossbars Alex").contains("no boss bars"));
        }
    }

    @Test
    void globalBoostersAreBroadcastAndWorldBoostersToTheirWorldOnly() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            // Bob is moved to world_nether before the booster for that world is used, so of the
            // other players only he is told and boosted.
            server.run("join Steve op", "join Alex", "join Bob", "world Bob world_nether",
                    "/fodropboosteradmin give Steve custom world 2 10m world_nether");
            String world = server.run("use Steve");
            assertTrue(world.contains("[to Bob] ᴅʀᴏᴘ ʙᴏᴏsᴛᴇʀ » Steve activated a 2x Drops booster in world_nether for 10m!"), world);
            assertFalse(world.contains("[to Alex]"), world);
            assertTrue(server.run("break Bob STONE").contains("drops: [2x STONE]"));
            // Alex stays in the overworld, so his stone drop is not doubled.
            assertTrue(server.run("break Alex STONE").contains("drops: [1x STONE]"));
            server.run("/fodropboosteradmin removeactive world all", "/fodropboosteradmin give Steve custom global 3 10m");
            assertTrue(server.run("use Steve").contains("[to Alex] ᴅʀᴏᴘ ʙᴏᴏsᴛᴇʀ » Steve activated a 3x Drops booster for the whole server for 10m!"));
        }
    }

    @Test
    void refusedActivationsKeepTheItem() throws Exception {
        // Each server gets its own subfolder, so the two runs in this test do not share data.
        try (StandIn server = new StandIn(folder.resolve("all"))) {
            server.run("join Steve op", "/fodropboosteradmin give Steve preset basic 2", "use Steve");
            // Using the second basic booster is refused while the first one is running.
            assertTrue(server.run("use Steve").contains("A booster of that kind is already active."));
            server.edit("config.yml", "disabled-worlds", List.of("world_nether"));
            // Slot 0 still holds a basic booster, so hold selects slot 1, where the new world
            // booster went; the later holds pick slots 2 and 3 the same way.
            server.run("/fodropboosteradmin reload", "/fodropboosteradmin give Steve custom world 2 10m world_nether", "hold Steve 1");
            assertTrue(server.run("use Steve").contains("Boosters are disabled in this world."));
            server.run("/fodropboosteradmin give Steve custom team 2 10m", "hold Steve 2");
            assertTrue(server.run("use Steve").contains("You are not in a team."));
            // FoLevels is disabled only after the xp booster was given, so the refusal comes at
            // use time.
            server.run("/fodropboosteradmin give Steve preset xp-basic", "disable FoLevels", "hold Steve 3");
            assertTrue(server.run("use Steve").contains("Level XP boosters need FoLevels."));
            String inventory = server.run("inv Steve");
            // Slots 0 to 3 each still holding one item shows that every refused use kept its item.
            for (int slot = 0; slot < 4; slot++) {
                assertTrue(inventory.contains("[" + slot + "] 1x"), inventory);
            }
        }
        try (StandIn server = new StandIn(folder.resolve("without-teams"), "FoTeams")) {
            server.run("join Steve op", "/fodropboosteradmin give Steve custom team 2 10m");
            // With FoTeams passed to the constructor, a team booster is refused when used.
            assertTrue(server.run("use Steve").contains("Team boosters need FoTeams."));
        }
    }

    @Test
    void teamBoostersReachEveryMemberAndThePassiveMultiplierGrowsToItsCap() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            server.run("join Steve op", "join Alex", "team red Red Steve Alex", "/fodropboosteradmin give Steve custom team 2 10m", "use Steve");
            // 10 drops times 2 times 1.1 gives 22, where 1.1 is the passive bonus of 0.05 for each
            // of the two online members.
            assertTrue(server.run("kill Alex ZOMBIE ROTTEN_FLESH 10").contains("drops: [22x ROTTEN_FLESH]"), "2x booster times 1.1x for two online members");
            assertTrue(server.run("bossbars Alex").contains(" Red\""), "the team name shows in the boss bar");
            server.edit("config.yml", "settings.team-multiplier.per-online-member", 0.75);
            server.run("/fodropboosteradmin reload", "/fodropboosteradmin removeactive team Red");
            // With 0.75 per member, two online members give 1 + 1.5 = 2.5, capped at 2; after
            // Steve quits, one member gives 1.75.
            assertTrue(server.run("papi Alex %fodropbooster_teammultiplier%").endsWith("\n2x"), "1 + 2 x 0.75 capped at 2");
            server.run("quit Steve");
            assertTrue(server.run("papi Alex %fodropbooster_teammultiplier%").endsWith("\n1.75x"));
        }
    }

    @Test
    void stackingAndTeamStackingSettings() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            // The passive team bonus is turned off so the counts below show booster multipliers
            // only.
            server.edit("config.yml", "settings.team-multiplier.enabled", false);
            server.run("/fodropboosteradmin reload", "join Steve op", "team red Red Steve",
                    "/fodropboosteradmin give Steve custom personal 2 10m", "use Steve",
                    "/fodropboosteradmin give Steve custom team 3 10m", "use Steve");
            // Personal 2 times team 3 gives 6 from a single flesh.
            assertTrue(server.run("kill Steve ZOMBIE ROTTEN_FLESH 1").contains("[6x ROTTEN_FLESH]"), "the best booster and the team booster");
            server.edit("config.yml", "settings.team-boosters.stack-with-other-boosters", false);
            server.run("/fodropboosteradmin reload");
            assertTrue(server.run("kill Steve ZOMBIE ROTTEN_FLESH 1").contains("[2x ROTTEN_FLESH]"), "the best non-team booster alone");
            server.edit("config.yml", "settings.stack-boosters", true);
            server.run("/fodropboosteradmin reload", "/fodropboosteradmin give Steve custom global 5 10m", "use Steve");
            // With stack-boosters on, personal 2 times global 5 gives 10, and the team booster
            // still does not stack.
            assertTrue(server.run("kill Steve ZOMBIE ROTTEN_FLESH 1").contains("[10x ROTTEN_FLESH]"), "every non-team booster multiplied");
        }
    }

    @Test
    void boostersExpireWithTheirBossBar() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            server.run("join Steve op", "/fodropboosteradmin give Steve custom personal 2 1s", "use Steve");
            assertTrue(server.run("bossbars Steve").contains("boss bar"));
            // Waiting 2.2 seconds outlasts the 1s duration; the expiry message, the removed bar
            // and the unboosted stone below all follow from it.
            assertTrue(server.run("wait 2.2").contains("[to Steve] ᴅʀᴏᴘ ʙᴏᴏsᴛᴇʀ » Your booster has expired."));
            assertTrue(server.run("bossbars Steve").contains("no boss bars"));
            assertTrue(server.run("break Steve STONE").contains("drops: [1x STONE]"));
        }
    }

    @Test
    void bossBarTogglesAlternatesAndCanBeTurnedOff() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            server.run("join Steve", "join Admin op", "as Admin /fodropboosteradmin give Steve preset basic", "use Steve");
            assertTrue(server.run("as Steve /dropboosterbossbar off").contains("Your booster boss bar is off."));
            assertTrue(server.run("bossbars Steve").contains("no boss bars"));
            // Running the command with no argument turns the bar back on after off.
            assertTrue(server.run("as Steve /dropboosterbossbar").contains("Your booster boss bar is on."));
            assertTrue(server.run("tab Steve /dropboosterbossbar o").contains("[on, off]"));
            server.run("as Admin /fodropboosteradmin give Steve preset xp-basic", "use Steve");
            assertTrue(server.run("bossbars Steve").contains("ᴅʀᴏᴘ ʙᴏᴏsᴛᴇʀ"));
            // With a drop booster and a level XP booster both active, the bar first shows the drop
            // booster and after 4.2 seconds the XP one.
            assertTrue(server.run("wait 4.2", "bossbars Steve").contains("ʟᴇᴠᴇʟ xᴘ ʙᴏᴏsᴛᴇʀ"));
            server.edit("config.yml", "bossbar.enabled", false);
            // Turning bossbar.enabled off and reloading removes bars that were already shown.
            assertTrue(server.run("/fodropboosteradmin reload", "bossbars Steve").contains("no boss bars"));
        }
    }
}
