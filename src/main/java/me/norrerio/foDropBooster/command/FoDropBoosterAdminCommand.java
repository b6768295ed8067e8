/*
 * Runs the plugin's admin command: it checks the admin permission, picks a handler from the first
 * argument (version, reload, editor, give, removeactive) and falls back to the help text. The give
 * path builds one booster item, either from a configured preset or from custom tokens parsed by
 * parseCustom, then adds clones of it to the target player's inventory and drops whatever does not
 * fit. Tab completion follows the same argument layout, where an optional target token in custom
 * mode moves every later argument one place to the right. The class holds only the injected
 * services and keeps no state between calls.
 */
package me.norrerio.foDropBooster.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.norrerio.foDropBooster.FoDropBooster;
import me.norrerio.foDropBooster.booster.ActiveBooster;
import me.norrerio.foDropBooster.booster.ActiveBoosterService;
import me.norrerio.foDropBooster.booster.BoosterItemService;
import me.norrerio.foDropBooster.booster.BoosterTarget;
import me.norrerio.foDropBooster.booster.BoosterType;
import me.norrerio.foDropBooster.config.ConfigManager;
import me.norrerio.foDropBooster.gui.EditorManager;
import me.norrerio.foDropBooster.hook.UpdateChecker;
import me.norrerio.foDropBooster.message.MessageService;
import me.norrerio.foDropBooster.util.FormatUtil;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class FoDropBoosterAdminCommand implements CommandExecutor, TabCompleter {
    private final FoDropBooster plugin;
    private final ConfigManager configManager;
    private final MessageService messages;
    private final BoosterItemService boosterItemService;
    private final ActiveBoosterService activeBoosterService;
    private final EditorManager editorManager;
    private final UpdateChecker updateChecker;

    public FoDropBoosterAdminCommand(FoDropBooster plugin, ConfigManager configManager, MessageService messages, BoosterItemService boosterItemService, ActiveBoosterService activeBoosterService, EditorManager editorManager, UpdateChecker updateChecker) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.messages = messages;
        this.boosterItemService = boosterItemService;
        this.activeBoosterService = activeBoosterService;
        this.editorManager = editorManager;
        this.updateChecker = updateChecker;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The permission check comes before everything else, so players without it never see the
        // help either; returning true stops Bukkit from printing the plugin.yml usage text.
        if (!sender.hasPermission("fodropbooster.admin")) {
            messages.send(sender, "no-permission");
            return true;
        }
        if (args.length == 0) {
            help(sender);
            return true;
        }
        // Subcommands match case-insensitively with Locale.ROOT, so "GIVE" behaves like "give" on
        // any server locale; an unknown word shows help instead of an error.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "version" -> version(sender);
            case "reload" -> reload(sender);
            case "editor" -> editor(sender);
            case "give" -> give(sender, args);
            case "removeactive" -> removeActive(sender, args);
            default -> help(sender);
        }
        return true;
    }

    private void version(CommandSender sender) {
        // The reply is built inside the callback from the status it receives: an unchecked status
        // gives version-unknown, an available update gives version-update with the latest version,
        // and anything else gives version-current.
        updateChecker.refreshAsync(true, status -> {
            String current = plugin.getDescription().getVersion();
            if (!status.checked()) {
                messages.send(sender, "version-unknown", Map.of("version", current));
            } else if (status.updateAvailable()) {
                messages.send(sender, "version-update", Map.of("version", current, "latest", status.latestVersion()));
            } else {
                messages.send(sender, "version-current", Map.of("version", current));
            }
        });
    }

    private void reload(CommandSender sender) {
        // The confirmation is sent only after reloadFiles returns.
        plugin.reloadFiles();
        messages.send(sender, "reload");
    }

    private void editor(CommandSender sender) {
        // The editor opens a GUI for a player, so the console and command blocks get the
        // player-only message instead.
        if (!(sender instanceof Player player)) {
            messages.send(sender, "player-only");
            return;
        }
        editorManager.openMain(player);
    }

    private void give(CommandSender sender, String[] args) {
        // At minimum the command is "give <player> <preset|custom> <id or first custom token>";
        // custom mode checks its own longer minimum in parseCustom.
        if (args.length < 4) {
            messages.send(sender, "usage");
            return;
        }
        // Only an online player whose name matches exactly is found; offline names give
        // invalid-player.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            messages.send(sender, "invalid-player");
            return;
        }
        String mode = args[2].toLowerCase(Locale.ROOT);
        ItemStack item;
        int amount;

        if (mode.equals("preset")) {
            String id = configManager.normalizeId(args[3]);
            if (!configManager.hasBooster(id)) {
                messages.send(sender, "booster-missing");
                return;
            }
            // A preset whose target is a FoLevels target is refused while the FoLevels plugin is
            // not enabled, before any item is created.
            if (configManager.profile(id).target().isFoLevels() && !foLevelsAvailable()) {
                messages.send(sender, "folevels-required");
                return;
            }
            // The amount comes from args[4]: if it is missing the amount is 1, and if it is not an
            // integer it is -1, which the check below turns into invalid-number.
            amount = parseAmount(args, 4);
            if (amount < 1) {
                messages.send(sender, "invalid-number");
                return;
            }
            item = boosterItemService.createBooster(id);
        } else if (mode.equals("custom")) {
            CustomGive customGive = parseCustom(sender, args);
            if (customGive == null) {
                return;
            }
            amount = customGive.amount();
            item = boosterItemService.createCustom(customGive.target(), customGive.type(), customGive.multiplier(), customGive.durationSeconds(), customGive.worldName());
        } else {
            messages.send(sender, "usage");
            return;
        }

        // This bound applies to both modes and caps how many loop iterations one command can run;
        // for example "give Bob preset vip 3000" is rejected here after parsing succeeds.
        if (amount < 1 || amount > 2304) {
            messages.send(sender, "invalid-number");
            return;
        }

        // Each pass adds a fresh clone so no two inventory slots share one ItemStack instance;
        // anything returned in the leftover map did not fit and is dropped at the player's
        // location, so a full inventory loses nothing.
        for (int i = 0; i < amount; i++) {
            Map<Integer, ItemStack> leftover = target.getInventory().addItem(item.clone());
            leftover.values().forEach(stack -> target.getWorld().dropItemNaturally(target.getLocation(), stack));
        }
        messages.send(sender, "give", Map.of("amount", Integer.toString(amount), "player", target.getName()));
        // When a player gives to themselves, only the "give" message is sent, not a second
        // "received" one.
        if (!sender.equals(target)) {
            messages.send(target, "received", Map.of("amount", Integer.toString(amount)));
        }
    }

    /**
     * Parses "custom [target] <type> <multiplier> <duration> [world] [amount]" starting at
     * args[3]. For example "give Bob custom personal 2 30m" gives typeIndex 3, multiplier "2",
     * duration "30m", and an amount of 1 because args[6] is missing; with "xp" inserted after
     * custom, every later index moves up by one.
     */
    private CustomGive parseCustom(CommandSender sender, String[] args) {
        // Six arguments is the shortest form, the one without a target token; the check after the
        // target is read repeats this with the shifted index.
        if (args.length < 6) {
            messages.send(sender, "usage");
            return null;
        }
        // When args[3] is not a target token it is read as the type, and the target stays DROPS.
        BoosterTarget target = BoosterTarget.DROPS;
        int typeIndex = 3;
        if (isTargetToken(args[3])) {
            target = BoosterTarget.from(args[3]);
            typeIndex = 4;
        }
        if (args.length <= typeIndex + 2) {
            messages.send(sender, "usage");
            return null;
        }
        if (target.isFoLevels() && !foLevelsAvailable()) {
            messages.send(sender, "folevels-required");
            return null;
        }
        // Several spellings map to each type, such as "foteams" for TEAM and "perworld" for WORLD;
        // any other word gives invalid-type.
        BoosterType type = switch (args[typeIndex].toLowerCase(Locale.ROOT)) {
            case "personal" -> BoosterType.PERSONAL;
            case "team", "foteam", "foteams" -> BoosterType.TEAM;
            case "global" -> BoosterType.GLOBAL;
            case "world", "per-world", "perworld" -> BoosterType.WORLD;
            default -> null;
        };
        if (type == null) {
            messages.send(sender, "invalid-type");
            return null;
        }
        Double multiplier = parseDouble(args[typeIndex + 1]);
        // The multiplier must be strictly above 1.0, so "1" and "0.5" are rejected and "1.5" is
        // accepted.
        if (multiplier == null || multiplier <= 1.0) {
            messages.send(sender, "invalid-number");
            return null;
        }
        // FormatUtil returns null for any text it cannot read as a duration, which becomes
        // invalid-duration.
        Long seconds = FormatUtil.parseDurationSeconds(args[typeIndex + 2]);
        if (seconds == null) {
            messages.send(sender, "invalid-duration");
            return null;
        }
        String worldName = "";
        int amountIndex = typeIndex + 3;
        // For WORLD boosters the token after the duration counts as a world selector only when it
        // is not an integer. So "world 2 30m 16" reads 16 as the amount, while "world 2 30m
        // world_nether 16" reads a world and then the amount.
        if (type == BoosterType.WORLD && args.length > amountIndex && parseInteger(args[amountIndex]) == null) {
            if (args[amountIndex].equalsIgnoreCase("current")) {
                // "current" leaves worldName the same as when no world token is given at all.
                worldName = "";
            } else {
                World world = Bukkit.getWorld(args[amountIndex]);
                if (world == null) {
                    messages.send(sender, "invalid-world");
                    return null;
                }
                worldName = world.getName();
            }
            // The amount is then read from the argument after the world token.
            amountIndex++;
        }
        int amount = parseAmount(args, amountIndex);
        if (amount < 1) {
            messages.send(sender, "invalid-number");
            return null;
        }
        return new CustomGive(target, type, multiplier, seconds, worldName, amount);
    }

    /**
     * Usage is "removeactive <scope> <value...>"; the value is every word from args[2] on, joined
     * with spaces, so names that contain spaces can be matched.
     */
    private void removeActive(CommandSender sender, String[] args) {
        if (args.length < 3) {
            messages.send(sender, "usage");
            return;
        }
        String scope = args[1].toLowerCase(Locale.ROOT);
        String value = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        // -1 marks an unknown scope and is kept apart from 0, which means the scope was valid but
        // nothing matched.
        int removed = switch (scope) {
            case "personal" -> activeBoosterService.removePersonal(value);
            case "global" -> activeBoosterService.removeGlobal(value);
            case "team" -> activeBoosterService.removeTeam(value);
            case "world" -> activeBoosterService.removeWorld(value);
            case "id" -> activeBoosterService.removeById(value);
            default -> -1;
        };

        if (removed < 0) {
            messages.send(sender, "usage");
            return;
        }

        if (removed == 0) {
            messages.send(sender, "no-active");
            return;
        }

        messages.send(sender, "removed-active", Map.of("amount", Integer.toString(removed)));
    }

    private void help(CommandSender sender) {
        // The help text is a list of lines from the messages config at messages.help, and each
        // line is rendered and sent on its own; an empty or missing list falls back to the usage
        // message.
        List<String> help = configManager.messages().getStringList("messages.help");
        if (help.isEmpty()) {
            messages.send(sender, "usage");
            return;
        }
        for (String line : help) {
            sender.sendMessage(messages.render(line));
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission("fodropbooster.admin")) {
            return List.of();
        }
        // Bukkit includes the partly typed word as the last element, so args.length == n means the
        // argument at index n-1 is being completed.
        if (args.length == 1) {
            return filter(List.of("version", "reload", "editor", "give", "removeactive"), args[0]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("give")) {
            return filter(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList(), args[1]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("give")) {
            return filter(List.of("preset", "custom"), args[2]);
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("give") && args[2].equalsIgnoreCase("preset")) {
            return filter(new ArrayList<>(configManager.boosterIds()), args[3]);
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("give") && args[2].equalsIgnoreCase("custom")) {
            // The target token is optional, so this slot offers both the short target spellings
            // and the types.
            return filter(List.of("drop", "xp", "personal", "team", "global", "world"), args[3]);
        }
        // With a target token present, the type moves to args[4]; this check must stay before the
        // multiplier check at length 5, or the type slot would be offered multipliers.
        if (args.length == 5 && args[0].equalsIgnoreCase("give") && args[2].equalsIgnoreCase("custom") && isTargetToken(args[3])) {
            return filter(List.of("personal", "team", "global", "world"), args[4]);
        }
        // Without a target the multiplier is args[4] and the duration args[5]; with one they are
        // args[5] and args[6]. For example, length 6 with no target fails the length-6 multiplier
        // check and reaches the duration check.
        if (isCustomMultiplierArg(args, 5)) {
            return filter(List.of("<multiplier>", "1.5", "2", "3"), args[4]);
        }
        if (isCustomMultiplierArg(args, 6)) {
            return filter(List.of("<multiplier>", "1.5", "2", "3"), args[5]);
        }
        if (isCustomDurationArg(args, 6)) {
            return filter(List.of("<duration>", "10m", "15m", "30m", "1h"), args[5]);
        }
        if (isCustomDurationArg(args, 7)) {
            return filter(List.of("<duration>", "10m", "15m", "30m", "1h"), args[6]);
        }

        // When the type is world, args[6] can be a world name, "current" or an amount, so all of
        // these are offered; this must come before the plain length-7 amount check below, which
        // would otherwise catch it.
        if (args.length == 7 && args[0].equalsIgnoreCase("give") && args[2].equalsIgnoreCase("custom") && args[3].equalsIgnoreCase("world")) {
            List<String> worldOptions = new ArrayList<>(List.of("<world|current|amount>", "current"));
            worldOptions.addAll(Bukkit.getWorlds().stream().map(World::getName).toList());
            worldOptions.addAll(List.of("<amount>", "1", "8", "16", "32"));
            return filter(worldOptions, args[6]);
        }
        // This is the same mixed world-or-amount slot, moved to args[7] by a target token.
        if (args.length == 8 && args[0].equalsIgnoreCase("give") && args[2].equalsIgnoreCase("custom") && isTargetToken(args[3]) && args[4].equalsIgnoreCase("world")) {
            List<String> worldOptions = new ArrayList<>(List.of("<world|current|amount>", "current"));
            worldOptions.addAll(Bukkit.getWorlds().stream().map(World::getName).toList());
            worldOptions.addAll(List.of("<amount>", "1", "8", "16", "32"));
            return filter(worldOptions, args[7]);
        }
        if (args.length == 7 && args[0].equalsIgnoreCase("give") && args[2].equalsIgnoreCase("custom")) {
            return filter(List.of("<amount>", "1", "8", "16", "32"), args[6]);
        }
        // After a world token, args[7] holds the amount.
        if (args.length == 8 && args[0].equalsIgnoreCase("give") && args[2].equalsIgnoreCase("custom") && args[3].equalsIgnoreCase("world")) {
            return filter(List.of("<amount>", "1", "8", "16", "32"), args[7]);
        }
        // A target token with a non-world type puts the amount at args[7]; the world case with a
        // target was already handled above.
        if (args.length == 8 && args[0].equalsIgnoreCase("give") && args[2].equalsIgnoreCase("custom") && isTargetToken(args[3])) {
            return filter(List.of("<amount>", "1", "8", "16", "32"), args[7]);
        }
        if (args.length == 9 && args[0].equalsIgnoreCase("give") && args[2].equalsIgnoreCase("custom") && isTargetToken(args[3]) && args[4].equalsIgnoreCase("world")) {
            return filter(List.of("<amount>", "1", "8", "16", "32"), args[8]);
        }
        if (args.length == 5 && args[0].equalsIgnoreCase("give") && args[2].equalsIgnoreCase("preset")) {
            return filter(List.of("<amount>", "1", "8", "16", "32"), args[4]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("removeactive")) {
            return filter(List.of("personal", "team", "world", "global", "id"), args[1]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("removeactive")) {
            return filter(removeTargets(args[1]), args[2]);
        }
        return List.of();
    }

    /**
     * "all" is always offered first. Personal lists owner names, or the first 8 characters of the
     * id when the owner is blank, with duplicates removed; team adds the name, team id and short
     * booster id of each team booster without removing duplicates; global and id both list short
     * ids of all active boosters of every type.
     */
    private List<String> removeTargets(String scope) {
        List<String> options = new ArrayList<>();
        options.add("all");
        switch (scope.toLowerCase(Locale.ROOT)) {
            case "personal" -> options.addAll(activeBoosterService.activeBoosters().stream().filter(booster -> booster.type() == BoosterType.PERSONAL).map(booster -> booster.ownerName().isBlank() ? booster.id().substring(0, 8) : booster.ownerName()).distinct().toList());
            case "team" -> {
                for (ActiveBooster booster : activeBoosterService.activeBoosters()) {
                    if (booster.type() != BoosterType.TEAM) {
                        continue;
                    }
                    if (!booster.teamName().isBlank()) {
                        options.add(booster.teamName());
                    }
                    if (!booster.teamId().isBlank()) {
                        options.add(booster.teamId());
                    }
                    options.add(booster.id().substring(0, Math.min(8, booster.id().length())));
                }
            }
            case "world" -> options.addAll(Bukkit.getWorlds().stream().map(World::getName).toList());
            case "global", "id" -> options.addAll(activeBoosterService.activeBoosters().stream().map(booster -> booster.id().substring(0, Math.min(8, booster.id().length()))).toList());
            default -> {
            }
        }
        return options;
    }

    /**
     * Returns 1 when the argument is missing and -1 when it is not an integer; zero and negative
     * numbers pass through unchanged and are rejected by the callers' check for values below 1.
     */
    private int parseAmount(String[] args, int index) {
        if (args.length <= index) {
            return 1;
        }
        Integer parsed = parseInteger(args[index]);
        return parsed == null ? -1 : parsed;
    }

    /**
     * Returns null instead of throwing, so callers can tell non-numbers apart from valid values.
     */
    private Integer parseInteger(String input) {
        try {
            return Integer.parseInt(input);
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    private Double parseDouble(String input) {
        try {
            return Double.parseDouble(input);
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    /**
     * Keeps the options whose lowercase form starts with the lowercase input, in their original
     * order and casing; an empty input keeps every option.
     */
    private List<String> filter(List<String> options, String input) {
        String lower = input.toLowerCase(Locale.ROOT);
        List<String> result = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(lower)) {
                result.add(option);
            }
        }
        return result;
    }

    /**
     * These are the spellings that count as a target in custom mode; BoosterTarget.from decides
     * which target each one maps to.
     */
    private boolean isTargetToken(String input) {
        if (input == null) {
            return false;
        }
        return switch (input.toLowerCase(Locale.ROOT)) {
            case "drop", "drops", "xp", "level", "levels", "level-xp", "levelxp", "folevels", "folevels-xp", "folevels_xp" -> true;
            default -> false;
        };
    }

    /**
     * Slot 5 is the multiplier only in the no-target layout, and slot 6 is the multiplier only
     * when args[3] is a target token; the length-5 case with a target is answered earlier by the
     * type completion.
     */
    private boolean isCustomMultiplierArg(String[] args, int multiplierIndex) {
        if (args.length != multiplierIndex || !args[0].equalsIgnoreCase("give") || !args[2].equalsIgnoreCase("custom")) {
            return false;
        }
        return multiplierIndex == 5 || isTargetToken(args[3]);
    }

    /**
     * Uses the same rule as the multiplier check, one slot further on: 6 without a target and 7
     * with one.
     */
    private boolean isCustomDurationArg(String[] args, int durationIndex) {
        if (args.length != durationIndex || !args[0].equalsIgnoreCase("give") || !args[2].equalsIgnoreCase("custom")) {
            return false;
        }
        return durationIndex == 6 || isTargetToken(args[3]);
    }

    /**
     * This is checked on every call, so enabling or disabling FoLevels at runtime takes effect
     * without a reload.
     */
    private boolean foLevelsAvailable() {
        return plugin.getServer().getPluginManager().isPluginEnabled("FoLevels");
    }

    /**
     * Carries the parsed custom values from parseCustom to give; worldName is empty unless a named
     * world was given.
     */
    private record CustomGive(BoosterTarget target, BoosterType type, double multiplier, long durationSeconds, String worldName, int amount) {
    }
}
