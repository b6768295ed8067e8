/*
 * Loads the YAML files that customise the text and layout of native input dialogs, one per fixed
 * dialog id, copying the bundled default into the dialogs folder when a file is missing. text()
 * looks up a prompt's dialogId among the loaded files and builds a DialogText. Keys that are
 * absent fall back to the prompt's own values, and widths and maximum length are clamped into
 * fixed ranges. Until load() has run, every prompt gets the fallback.
 */
package me.norrerio.foDropBooster.input;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class DialogConfigService {

    /**
     * Only these ids are loaded, so a prompt whose dialogId is not listed always gets the fallback
     * text.
     */
    private static final List<String> DIALOG_IDS = List.of(
            "editor-text-input",
            "editor-number-input",
            "editor-duration-input",
            "editor-confirm-input"
    );

    private final JavaPlugin plugin;
    private final Map<String, FileConfiguration> configs = new HashMap<>();

    public DialogConfigService(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        File folder = new File(plugin.getDataFolder(), "dialogs");
        // A failed mkdirs is only logged, and loading carries on.
        if (!folder.exists() && !folder.mkdirs()) {
            plugin.getLogger().warning("Could not create dialogs folder.");
        }
        // Cleared before reading, so every entry reflects the files as they are now.
        configs.clear();
        for (String id : DIALOG_IDS) {
            String resourcePath = "dialogs/" + id + ".yml";
            File file = new File(plugin.getDataFolder(), resourcePath);
            if (!file.exists()) {
                // With replace set to false, files already on disk are never overwritten; only
                // missing ones are restored from the jar.
                plugin.saveResource(resourcePath, false);
            }
            configs.put(id, YamlConfiguration.loadConfiguration(file));
        }
    }

    public void reload() {
        load();
    }

    public DialogText text(InputPrompt prompt) {
        FileConfiguration config = configs.get(prompt.dialogId());
        if (config == null) {
            return fallback(prompt);
        }
        return new DialogText(
                config.getString("title", prompt.title()),
                body(config, prompt.body()),
                config.getString("field-label", prompt.fieldLabel()),
                config.getString("initial-value", prompt.currentValue()),
                config.getString("confirm-button", "{good}Save"),
                config.getString("cancel-button", "{bad}Cancel"),
                clamp(config.getInt("body-width", 300), 150, 400),
                clamp(config.getInt("input-width", 300), 150, 400),
                clamp(config.getInt("button-width", 100), 80, 200),
                clamp(config.getInt("max-length", prompt.maxLength()), 1, 512)
        );
    }

    /**
     * Unlike the configured path, the fallback does not clamp maxLength, so the prompt's value
     * passes through as it is.
     */
    private DialogText fallback(InputPrompt prompt) {
        return new DialogText(
                prompt.title(),
                prompt.body(),
                prompt.fieldLabel(),
                prompt.currentValue(),
                "{good}Save",
                "{bad}Cancel",
                300,
                300,
                100,
                prompt.maxLength()
        );
    }

    private String body(FileConfiguration config, String fallback) {
        // body may be a YAML list, joined with newlines, or a single string; for example, a list
        // with lines a and b becomes a, newline, b.
        if (config.isList("body")) {
            return String.join("\n", config.getStringList("body"));
        }
        return config.getString("body", fallback);
    }

    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public record DialogText(
            String title,
            String body,
            String fieldLabel,
            String initialValue,
            String confirm,
            String cancel,
            int bodyWidth,
            int inputWidth,
            int buttonWidth,
            int maxLength
    ) {
    }
}
