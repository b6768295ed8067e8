/*
 * Checks that an active drop booster multiplies every vanilla drop kind of its owner, that event
 * toggles, disabled worlds and the amount cap limit it, and that FoDrops rewards and FoLevels XP
 * are boosted by their event type. Each case reads item amounts from the output of run.
 */
package me.norrerio.foDropBooster;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DropBoostTest {

    @TempDir
    Path folder;

    @Test
    void everyVanillaDropOfTheBoostedPlayerIsMultiplied() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            server.run("join Steve op", "join Alex", "/fodropboosteradmin give Steve preset basic", "use Steve");
            assertTrue(server.run("break Steve STONE").contains("drops: [2x STONE]"));
            // Two flesh times 2 gives 4.
            assertTrue(server.run("kill Steve ZOMBIE ROTTEN_FLESH 2").contains("drops: [4x ROTTEN_FLESH]"));
            assertTrue(server.run("fish Steve").contains("caught: 2x COD"));
            assertTrue(server.run("shear Steve").contains("drops: [2x WHITE_WOOL]"));
            assertTrue(server.run("tnt Steve STONE 1").contains("[world] dropped 2x STONE"));
            assertTrue(server.run("craft Steve BREAD").contains("crafted: 1x BREAD"), "crafting is off by default");
            // Alex has no booster, so his TNT drop stays at one.
            assertTrue(server.run("tnt Alex STONE 1").contains("[world] dropped 1x STONE"));
        }
    }

    @Test
    void eventTogglesBoosterEventsDisabledWorldsAndTheCap() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            server.run("join Steve op", "/fodropboosteradmin give Steve preset basic", "use Steve");
            // All four edits are applied together by the single reload below.
            server.edit("config.yml", "events.block-break", false);
            server.edit("config.yml", "events.crafting", true);
            server.edit("config.yml", "settings.max-multiplied-amount", 5);
            server.edit("config.yml", "disabled-worlds", List.of("world_nether"));
            server.run("/fodropboosteradmin reload");
            assertTrue(server.run("break Steve STONE").contains("drops: [1x STONE]"));
            assertTrue(server.run("craft Steve BREAD").contains("crafted: 1x BREAD"), "the preset's own events leave crafting out");
            // 10 times 2 gives 20, cut to the cap of 5.
            assertTrue(server.run("kill Steve ZOMBIE ROTTEN_FLESH 10").contains("drops: [5x ROTTEN_FLESH]"));
            // world_nether is a disabled world, so fishing there stays at one.
            assertTrue(server.run("world Steve world_nether", "fish Steve").contains("caught: 1x COD"));
        }
    }

    @Test
    void foDropsRewardsAreBoostedByTheirEventType() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            server.run("join Steve op", "/fodropboosteradmin give Steve preset basic", "use Steve");
            // BLOCK_BREAK and PLAYER_FISH rewards are doubled from 3 to 6, while PLAYER_CRAFT and
            // an unknown type stay at 3.
            assertTrue(server.run("fodrops Steve BLOCK_BREAK DIAMOND 3").contains("FoDrops reward: 6x DIAMOND"));
            assertTrue(server.run("fodrops Steve PLAYER_FISH DIAMOND 3").contains("FoDrops reward: 6x DIAMOND"));
            assertTrue(server.run("fodrops Steve PLAYER_CRAFT DIAMOND 3").contains("FoDrops reward: 3x DIAMOND"));
            assertTrue(server.run("fodrops Steve SOMETHING DIAMOND 3").contains("FoDrops reward: 3x DIAMOND"));
        }
    }

    @Test
    void foLevelsXpIsMultipliedByTheActiveXpBoost() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            server.run("join Steve op");
            assertTrue(server.run("xp Steve 100").contains("FoLevels XP gained: 100.0"));
            server.run("/fodropboosteradmin give Steve preset xp-basic", "use Steve");
            assertTrue(server.run("xp Steve 100").contains("FoLevels XP gained: 200.0"));
            // The level XP booster doubles XP from 100 to 200 but leaves block drops alone.
            assertTrue(server.run("break Steve STONE").contains("drops: [1x STONE]"));
        }
    }
}
