/*
 * Renders configured chat messages. reload copies the "tokens" section of the messages
 * configuration into a map. render replaces each {key} with token values and then with per-call
 * replacements, and colours the result through ColorUtil. send looks up "messages.<path>", falls
 * back to the path text itself when it is absent, then renders and sends it. The constructor calls
 * reload, so tokens exist before first use.
 */
package me.norrerio.foDropBooster.message;

import java.util.HashMap;
import java.util.Map;

import me.norrerio.foDropBooster.config.ConfigManager;
import me.norrerio.foDropBooster.util.ColorUtil;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;

public final class MessageService {

    private final ConfigManager configManager;
    private Map<String, String> tokens = new HashMap<>();

    public MessageService(ConfigManager configManager) {
        this.configManager = configManager;
        reload();
    }

    public void reload() {
        FileConfiguration config = configManager.messages();
        Map<String, String> loaded = new HashMap<>();
        if (config.isConfigurationSection("tokens")) {
            for (String key : config.getConfigurationSection("tokens").getKeys(false)) {
                loaded.put(key, config.getString("tokens." + key, ""));
            }
        }
        // The map is built completely and then swapped in whole, so keys removed from the file
        // disappear instead of lingering.
        this.tokens = loaded;
    }

    public void send(CommandSender sender, String path) {
        send(sender, path, Map.of());
    }

    public void send(CommandSender sender, String path, Map<String, String> replacements) {
        sender.sendMessage(render(configManager.messages().getString("messages." + path, path), replacements));
    }

    public String render(String raw) {
        return render(raw, Map.of());
    }

    public String render(String raw, Map<String, String> replacements) {
        // A null input renders as an empty string rather than failing.
        String output = raw == null ? "" : raw;
        for (Map.Entry<String, String> entry : tokens.entrySet()) {
            // Tokens are applied before replacements, so a token value containing {player} can
            // still be filled by a replacement for player. HashMap order is unspecified, so a
            // token whose value names another token may or may not be expanded.
            output = output.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            output = output.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return ColorUtil.color(output);
    }
}
