/*
 * Drives the admin editor by clicking slot numbers and reads what it saved back from config.yml
 * and the booster files, then checks text input through native dialogs, through chat when dialogs
 * are off, and the notice given when the server lacks dialogs. The clicked slot numbers follow the
 * menus' layout, so moving a button means changing these numbers.
 */
package me.norrerio.foDropBooster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EditorTest {

    @TempDir
    Path folder;

    /**
     * Finds the slot of the menu item shown with the given name, in the form [12] CLOCK "basic";
     * Pattern.quote matches the name literally, and a miss fails with the whole menu text.
     */
    private static String slotOf(String menu, String name) {
        Matcher matcher = Pattern.compile("\\[(\\d+)] \\w+ \"" + Pattern.quote(name) + "\"").matcher(menu);
        assertTrue(matcher.find(), menu);
        return matcher.group(1);
    }

    @Test
    void editorChangesSettingsPresetsAndActiveBoosters() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            // A console sender is refused before any menu opens.
            assertTrue(server.run("/fodropboosteradmin editor").contains("Only players can do that."));
            // Alex's booster lasts 2 seconds so it ends during the test, while Steve's strong
            // booster stays active.
            server.run("join Steve op", "join Alex", "/fodropboosteradmin give Alex custom personal 2 2s", "use Alex",
                    "/fodropboosteradmin give Steve preset strong", "use Steve", "as Steve /fodropboosteradmin editor");
            assertTrue(server.run("click Steve 11").contains("sees menu \"ғᴏᴅʀᴏᴘʙᴏᴏsᴛᴇʀ\""));
            assertTrue(server.run("click Steve 14").contains("Saved stack-boosters."));
            server.run("click Steve 28", "click Steve 23", "click Steve 16", "click Steve 10", "click Steve 45");
            // The values are read from the saved file, so they pass only if the clicks were
            // written to disk.
            YamlConfiguration config = YamlConfiguration.loadConfiguration(server.data("config.yml"));
            assertTrue(config.getBoolean("settings.stack-boosters", false));
            assertFalse(config.getBoolean("events.block-break", true));
            assertFalse(config.getBoolean("settings.team-boosters.stack-with-other-boosters", true));
            assertEquals(List.of("world"), config.getStringList("disabled-worlds"));

            // The basic preset is found by its name rather than by a fixed slot.
            String presets = server.run("click Steve 10", "menu Steve");
            server.run("click Steve " + slotOf(presets, "basic"), "click Steve 13", "click Steve 11", "click Steve 24", "click Steve 14", "click Steve 27");
            // The 1h typed into the duration prompt is saved as 3600 seconds.
            assertTrue(server.run("click Steve 15", "submit Steve 1h").contains("Saved basic.duration."));
            YamlConfiguration basic = YamlConfiguration.loadConfiguration(server.data("boosters/basic.yml"));
            assertEquals("TEAM", basic.getString("type"));
            assertFalse(basic.getBoolean("glow", true));
            assertTrue(basic.getStringList("enabled-events").contains("crafting"));
            assertEquals(3600, basic.getInt("duration-seconds", 0));

            // The 3-second wait lets Alex's 2-second booster end after the active list was shown.
            String active = server.run("click Steve 36", "click Steve 45", "click Steve 12", "menu Steve", "wait 3");
            assertTrue(active.contains("[10] BEACON") && active.contains("Scope: Alex") && active.contains("Scope: Steve"), active);
            // Clicking the slot of a booster that has already ended removes nothing; only the next
            // click at slot 10 removes one.
            assertFalse(server.run("click Steve 10").contains("Removed"), "Alex's ended booster was shown there, not Steve's");
            assertTrue(server.run("click Steve 10").contains("Removed 1 active booster(s)."));
            assertTrue(server.run("click Steve 45", "click Steve 45", "click Steve 15").contains("sees menu"), "the level XP menu opens with FoLevels");
        }
        // With FoLevels passed to the constructor, the level XP button is refused instead of
        // opening a menu.
        try (StandIn server = new StandIn(folder.resolve("without-folevels"), "FoLevels")) {
            server.run("join Steve op", "as Steve /fodropboosteradmin editor");
            assertTrue(server.run("click Steve 15").contains("Level XP boosters need FoLevels."));
        }
    }

    @Test
    void textInputComesFromNativeDialogsOrChat() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            server.run("join Steve op", "join Alex", "as Steve /fodropboosteradmin editor", "click Steve 11", "click Steve 10", "click Steve 49");
            String dialog = server.run("dialog Steve");
            assertTrue(dialog.contains("dialog \"New Booster ID\"") && dialog.contains("buttons: [Save] [Cancel]"), dialog);
            // Submitting the dialog with weekend creates that preset.
            assertTrue(server.run("submit Steve weekend").contains("Created booster weekend."));
            // Cancelling a dialog leaves the weekend editor open, as the menu check below shows.
            String cancelled = server.run("click Steve 14", "cancel Steve");
            assertTrue(cancelled.contains("Cancelled."), cancelled);
            assertTrue(server.run("menu Steve").contains("menu \"weekend ᴇᴅɪᴛᴏʀ\""));
            // Typing delete into the prompt confirms deleting the preset.
            assertTrue(server.run("click Steve 31", "submit Steve delete").contains("Deleted booster weekend."));
            String presets = server.run("click Steve 11", "click Steve 10", "menu Steve");
            server.run("click Steve " + slotOf(presets, "strong"), "click Steve 31", "submit Steve delete");

            // With native dialogs off, the same prompts are asked in chat.
            server.edit("config.yml", "native-dialogs.enabled", false);
            server.run("/fodropboosteradmin reload", "as Steve /fodropboosteradmin editor", "click Steve 11", "click Steve 10");
            assertTrue(server.run("click Steve 49").contains("Type the new booster id, example weekend in chat, or cancel."));
            String typedCancel = server.run("chat Steve CANCEL");
            // Upper-case CANCEL still cancels, and the typed answer is not shown to Alex.
            assertTrue(typedCancel.contains("Cancelled.") && !typedCancel.contains("[to Alex]"), typedCancel);
            server.run("click Steve 49");
            assertTrue(server.run("chat Steve party").contains("Created booster party."));
            // The strong preset deleted earlier is still gone after the reload.
            assertTrue(server.run("/fodropboosteradmin give Steve preset strong").contains("No booster preset has that id."), "a deleted preset stays deleted");
            // A prompt opened before quitting does not capture chat after rejoining, so hello
            // reaches Alex as normal chat.
            server.run("click Steve 20", "quit Steve", "join Steve op");
            assertTrue(server.run("chat Steve hello").contains("[to Alex] <Steve> hello"));
        }
    }

    @Test
    void adminsAreToldOnceWhenTheServerHasNoDialogs() throws Exception {
        try (StandIn server = new StandIn(folder, "Dialogs")) {
            // The startup output warns that dialogs are enabled but unsupported.
            assertTrue(String.join("\n", server.output).contains("Native dialogs are enabled but unsupported (missing io.papermc.paper.dialog.Dialog)"));
            server.run("join Steve op", "as Steve /fodropboosteradmin editor", "click Steve 11", "click Steve 10");
            String first = server.run("click Steve 49", "chat Steve cancel", "click Steve 49");
            // The player notice comes once across two prompts, while the chat prompt itself comes
            // twice.
            assertEquals(1, first.split("Native dialogs are not supported on this server", -1).length - 1, first);
            assertEquals(2, first.split("Type the new booster id, example weekend in chat, or cancel.", -1).length - 1, first);
        }
    }
}
