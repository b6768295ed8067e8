/*
 * Checks duration text handling in FormatUtil and the booster data that BoosterItemService writes
 * onto an item and reads back. The item test starts a StandIn server in a temporary folder and
 * takes the plug-in from its plugin manager. It then loads a ConfigManager before building the
 * service, because the expected data takes its default events and boss bar title from that loaded
 * config.
 */
package me.norrerio.foDropBooster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import me.norrerio.foDropBooster.booster.BoosterItemData;
import me.norrerio.foDropBooster.booster.BoosterItemService;
import me.norrerio.foDropBooster.booster.BoosterTarget;
import me.norrerio.foDropBooster.booster.BoosterType;
import me.norrerio.foDropBooster.booster.EventFamily;
import me.norrerio.foDropBooster.config.ConfigManager;
import me.norrerio.foDropBooster.util.FormatUtil;

import org.bukkit.Material;
import org.bukkit.boss.BarColor;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FormatAndItemDataTest {

    @TempDir
    Path folder;

    @Test
    void durationsParseFromSecondsAndUnits() {
        assertEquals(45L, FormatUtil.parseDurationSeconds("45"));
        assertEquals(900L, FormatUtil.parseDurationSeconds("15m"));
        // Units are case-insensitive and add up: 1H30m is 3600 + 1800 = 5400 seconds.
        assertEquals(5400L, FormatUtil.parseDurationSeconds("1H30m"));
        // Spaces between parts are allowed: 86400 + 3600 + 60 + 1 = 90061.
        assertEquals(90061L, FormatUtil.parseDurationSeconds("1d 1h 1m 1s"));
        // Zero, negatives, unknown units, a bare unit, empty text and decimals must give null. So
        // must values past a long: the 20-digit number exceeds Long.MAX_VALUE, and
        // 9999999999999999 days times 86400 overflows.
        for (String bad : new String[] {"0", "0m", "-5", "10x", "m", "", "1.5h", "99999999999999999999", "9999999999999999d"}) {
            assertNull(FormatUtil.parseDurationSeconds(bad), bad);
        }
        // Zero units are left out, so 5400 prints as 1h 30m without 0s, while a zero duration
        // still prints 0s rather than empty text.
        assertEquals("1h 30m", FormatUtil.duration(5400L));
        assertEquals("0s", FormatUtil.duration(0L));
    }

    @Test
    void boosterItemDataSurvivesTheItem() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            JavaPlugin plugin = (JavaPlugin) server.console.getServer().getPluginManager().getPlugin("FoDropBooster");
            ConfigManager configManager = new ConfigManager(plugin);
            configManager.load();
            BoosterItemService items = new BoosterItemService(plugin, configManager);
            // Round trip: a custom FOLEVELS_XP world booster of 2.5x for 5400 seconds in
            // world_nether is written onto a new item and read back.
            BoosterItemData data = items.read(items.createCustom(BoosterTarget.FOLEVELS_XP, BoosterType.WORLD, 2.5D, 5400L, "world_nether")).orElseThrow();
            // Custom items carry the config's default events, its level-XP boss bar title and
            // GREEN; the style is copied from what was read, so it is the one field not pinned.
            assertEquals(new BoosterItemData("custom", BoosterTarget.FOLEVELS_XP, BoosterType.WORLD, 2.5D, 5400L, "world_nether",
                    configManager.defaultBoosterEvents(), configManager.levelXpBossbarTitle(), BarColor.GREEN, data.bossbarStyle()), data);
            assertTrue(items.read(items.createBooster("strong")).orElseThrow().enabledEvents().contains(EventFamily.EXPLOSIONS));
            ItemStack renamed = new ItemStack(Material.CLOCK);
            ItemMeta meta = renamed.getItemMeta();
            // The clock gets a name like a basic booster's but no stored booster data.
            meta.setDisplayName("basic ᴅʀᴏᴘ ʙᴏᴏsᴛᴇʀ");
            renamed.setItemMeta(meta);
            assertTrue(items.read(renamed).isEmpty(), "only the stored data makes a booster");
        }
    }
}
