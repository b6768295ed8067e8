/*
 * Handles the player command that shows or hides the booster boss bar: no argument toggles, while
 * on or off set the state explicitly. The resulting state picks the confirmation message sent
 * through MessageService, and tab completion offers on and off.
 */
package me.norrerio.foDropBooster.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.norrerio.foDropBooster.bossbar.BossbarService;
import me.norrerio.foDropBooster.message.MessageService;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class DropBoosterBossbarCommand implements CommandExecutor, TabCompleter {
    private final MessageService messages;
    private final BossbarService bossbarService;

    public DropBoosterBossbarCommand(MessageService messages, BossbarService bossbarService) {
        this.messages = messages;
        this.bossbarService = bossbarService;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Permission is checked before the player check, so a console sender without the
        // permission gets no-permission rather than player-only.
        if (!sender.hasPermission("fodropbooster.togglebossbar")) {
            messages.send(sender, "no-permission");
            return true;
        }
        if (!(sender instanceof Player player)) {
            messages.send(sender, "player-only");
            return true;
        }

        // More than one argument is rejected before any state changes.
        if (args.length > 1) {
            messages.send(sender, "bossbar-usage");
            return true;
        }

        boolean enabled;
        // Each branch takes the resulting state from the service; on and off match regardless of
        // case, e.g. ON.
        if (args.length == 0) {
            enabled = bossbarService.toggle(player);
        } else if (args[0].equalsIgnoreCase("on")) {
            enabled = bossbarService.setEnabled(player, true);
        } else if (args[0].equalsIgnoreCase("off")) {
            enabled = bossbarService.setEnabled(player, false);
        } else {
            messages.send(sender, "bossbar-usage");
            return true;
        }

        messages.send(sender, enabled ? "bossbar-enabled" : "bossbar-disabled");
        // Returning true on every path stops Bukkit from printing the command's usage text.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Mirrors the command's permission, so senders without it get no suggestions; only the
        // first argument is completed.
        if (!sender.hasPermission("fodropbooster.togglebossbar")) {
            return List.of();
        }
        if (args.length != 1) {
            return List.of();
        }
        return filter(List.of("on", "off"), args[0]);
    }

    private List<String> filter(List<String> options, String prefix) {
        // Case-insensitive prefix match: "O" yields on and off, "of" only off, and an empty prefix
        // both.
        String normalized = prefix.toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(normalized)) {
                matches.add(option);
            }
        }
        return matches;
    }
}
