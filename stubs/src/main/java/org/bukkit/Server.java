// Stand-in (stubs/) for the Bukkit server: an in-memory server with worlds, online players, commands,
// boss bars, a scheduler that runs when tick() is called, and one output where everything a person
// would see is printed. standin.Console drives it from typed lines.
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final File pluginsFolder;
    private final Consumer<String> output;
    private final PluginManager pluginManager;
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler;
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final List<BossBar> bossBars = new ArrayList<>();

    public Server(File pluginsFolder, Set<String> hiddenPackages, Consumer<String> output) {
        this.pluginsFolder = pluginsFolder;
        this.output = output;
        this.pluginManager = new PluginManager(this, hiddenPackages);
        this.scheduler = new BukkitScheduler(message -> print("[SEVERE] " + message));
        for (String name : List.of("world", "world_nether", "world_the_end")) {
            worlds.put(name, new World(this, name));
        }
        Bukkit.setServer(this);
    }

    /** Removes colour codes (the section sign and the character after it). */
    public static String plain(String text) {
        return text == null ? "" : text.replaceAll("\u00a7.", "");
    }

    public void print(String line) {
        output.accept(line);
    }

    public File getPluginsFolder() {
        return pluginsFolder;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public Collection<Player> getOnlinePlayers() {
        return new ArrayList<>(players.values());
    }

    public Player getPlayer(UUID id) {
        return players.get(id);
    }

    public Player getPlayerExact(String name) {
        return players.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public BossBar createBossBar(String title, BarColor color, BarStyle style) {
        BossBar bar = new BossBar(title, color, style);
        bossBars.add(bar);
        return bar;
    }

    /** The boss bars this player sees now (stand-in only). */
    public List<BossBar> getBossBars(Player player) {
        bossBars.removeIf(bar -> bar.getPlayers().isEmpty());
        return bossBars.stream().filter(bar -> bar.getPlayers().contains(player)).toList();
    }

    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        return new Inventory(holder, size, title);
    }

    /**
     * Every online player gets the message here; Bukkit's broadcastMessage sends it only to
     * senders holding the user broadcast permission.
     */
    public int broadcastMessage(String message) {
        getOnlinePlayers().forEach(player -> player.sendMessage(message));
        console.sendMessage(message);
        return players.size();
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Only the bare name and aliases are stored. Bukkit also registers each command under its
     * plugin-name prefix, so a prefixed lookup gives null here.
     */
    public void registerCommand(PluginCommand command) {
        commands.put(command.getName().toLowerCase(Locale.ROOT), command);
        command.getAliases().forEach(alias -> commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command));
    }

    /** A player joins (stand-in only). */
    public Player join(String name, boolean op) {
        Player player = new Player(this, worlds.get("world"), name, op);
        players.put(player.getUniqueId(), player);
        print(name + " joined the game" + (op ? " (op)" : ""));
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** A player leaves (stand-in only). */
    public void quit(Player player) {
        player.closeInventory();
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player.getUniqueId());
        player.setOnline(false);
        print(player.getName() + " left the game");
    }

    /** Runs a command line (without the slash) as the sender; false when no plug-in owns it. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.trim().split(" +");
        PluginCommand command = getPluginCommand(parts[0]);
        // A disabled owner counts as an unknown command here. The executor also runs with no
        // permission test, and a false result is ignored. Bukkit's PluginCommand throws for a
        // disabled plugin, tests the permission first and sends the usage text when the executor
        // returns false.
        if (command == null || !command.getPlugin().isEnabled() || command.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        command.getExecutor().onCommand(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return true;
    }

    /** The completions offered for a partly typed command line (without the slash). */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        PluginCommand command = getPluginCommand(parts[0]);
        // With no completer this gives an empty list; Bukkit's PluginCommand instead falls back to
        // online player names matching the last argument.
        if (parts.length < 2 || command == null || command.getTabCompleter() == null || !command.getPlugin().isEnabled()) {
            return List.of();
        }
        return command.getTabCompleter().onTabComplete(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** Disables every plug-in, last loaded first. */
    public void shutdown() {
        List<Plugin> loaded = new ArrayList<>(List.of(pluginManager.getPlugins()));
        java.util.Collections.reverse(loaded);
        loaded.forEach(pluginManager::disablePlugin);
    }
}
