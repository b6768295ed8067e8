// Stand-in (stubs/) for a Paper server's console and its players: loads the plug-in jars, ticks 20
// times a second, and turns each typed line into what a player or the console would do, printing what
// results. README.md lists the lines.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.input.DialogInput;

import me.clip.placeholderapi.PlaceholderAPI;
import me.norrerio.foDrops.api.FoDropRewardEvent;
import me.norrerio.foLevels.api.event.FoLevelsXpGainEvent;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerShearEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Besides ticking on its 50-millisecond clock, the console ticks once more after every typed line,
 * so typed lines advance time faster than a real server's fixed 20 ticks a second.
 */
public final class Console {
    /** The companion plug-ins the stand-in offers; "--without" leaves any of them, or Dialogs, out. */
    public static final List<String> COMPANIONS = List.of("PlaceholderAPI", "FoTeams", "FoDrops", "FoLevels", "FoAutoCollect");
    private static final Map<String, List<String>> HIDDEN_WITHOUT = Map.of(
            "FoDrops", List.of("me.norrerio.foDrops."),
            "FoLevels", List.of("me.norrerio.foLevels."),
            "Dialogs", List.of("io.papermc.paper.dialog.", "io.papermc.paper.registry.data.dialog."));

    private final Server server;
    private final PluginManager plugins;

    private Console(Server server) {
        this.server = server;
        this.plugins = server.getPluginManager();
    }

    public static void main(String[] args) throws Exception {
        Set<String> without = new HashSet<>();
        File pluginsFolder = new File("plugins");
        List<File> jars = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--without" -> without.addAll(Arrays.asList(args[++i].split(",")));
                case "--plugins" -> pluginsFolder = new File(args[++i]);
                default -> jars.add(new File(args[i]));
            }
        }
        Console console = start(pluginsFolder, without, jars, System.out::println);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = input.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
                // standard input closed
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        long nextTick = System.nanoTime();
        while (true) {
            String line = lines.poll(Math.max(0L, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line != null && !console.execute(line)) {
                return;
            }
            if (System.nanoTime() >= nextTick) {
                console.server.getScheduler().tick();
                nextTick += 50_000_000L;
            }
        }
    }

    /** Starts a server with the companion stand-ins (less those named in without) and the given jars, then enables all. */
    public static Console start(File pluginsFolder, Set<String> without, List<File> jars, Consumer<String> output) throws Exception {
        Set<String> hidden = new HashSet<>();
        without.forEach(name -> hidden.addAll(HIDDEN_WITHOUT.getOrDefault(name, List.of())));
        Server server = new Server(pluginsFolder, hidden, output);
        for (String name : COMPANIONS) {
            if (!without.contains(name)) {
                JavaPlugin plugin = name.equals("FoTeams") ? new FoTeamsStandIn() : new StandInPlugin();
                server.getPluginManager().addPlugin(plugin, new PluginDescriptionFile(name, "1.0.0-standin", plugin.getClass().getName(), new YamlConfiguration()));
            }
        }
        Set<File> all = new LinkedHashSet<>(jars);
        File[] found = pluginsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
        all.addAll(Arrays.asList(found == null ? new File[0] : found));
        for (File jar : all) {
            server.getPluginManager().loadPlugin(jar);
        }
        for (Plugin plugin : server.getPluginManager().getPlugins()) {
            server.getPluginManager().enablePlugin(plugin);
        }
        server.print("Done. Type help for the console lines.");
        return new Console(server);
    }

    public Server getServer() {
        return server;
    }

    /** Runs one typed line, then one server tick; false once the server has stopped. */
    public boolean execute(String line) {
        String trimmed = line.strip();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return true;
        }
        server.print("> " + trimmed);
        String[] a = trimmed.split(" +");
        try {
            if (!run(a, line)) {
                server.shutdown();
                server.print("Server stopped.");
                return false;
            }
        } catch (RuntimeException | ReflectiveOperationException exception) {
            server.print("! " + (exception.getMessage() == null ? exception : exception.getMessage()));
        }
        server.getScheduler().tick();
        return true;
    }

    private boolean run(String[] a, String line) throws ReflectiveOperationException {
        switch (a[0].toLowerCase()) {
            case "stop" -> {
                return false;
            }
            case "help" -> server.print(String.join("\n", HELP));
            case "plugins" -> Arrays.stream(plugins.getPlugins()).forEach(plugin -> server.print(plugin.getName() + (plugin.isEnabled() ? " (enabled)" : " (disabled)")));
            case "join" -> server.join(a[1], a.length > 2 && a[2].equalsIgnoreCase("op"));
            case "quit" -> server.quit(player(a[1]));
            case "world" -> {
                Player player = player(a[1]);
                player.setWorld(world(a[2]));
                fire(new PlayerChangedWorldEvent(player));
                server.print(player.getName() + " is now in " + a[2]);
            }
            case "as" -> server.dispatchCommand(player(a[1]), rest(line, 2).strip().replaceFirst("^/", ""));
            case "tab" -> {
                CommandSender sender = a[1].equalsIgnoreCase("console") ? server.getConsoleSender() : player(a[1]);
                server.print("completions: " + server.tabComplete(sender, rest(line, 2).replaceFirst("^/", "")));
            }
            case "hold" -> player(a[1]).getInventory().setHeldItemSlot(Integer.parseInt(a[2]));
            case "use" -> {
                Player player = player(a[1]);
                server.print(player.getName() + " right-clicks with " + player.getInventory().getItemInMainHand());
                // Both hands fire even when nothing is held, whereas a real client sends no
                // right-click on air with an empty hand, so no event follows there.
                fire(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, EquipmentSlot.HAND));
                fire(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, EquipmentSlot.OFF_HAND));
            }
            case "inv" -> inventory(player(a[1]));
            case "break" -> {
                Player player = player(a[1]);
                Block block = new Block(player.getLocation(), material(a[2]));
                List<Item> items = block.getDrops().stream().map(drop -> new Item(player.getWorld(), drop)).collect(Collectors.toCollection(ArrayList::new));
                // Fires only BlockDropItemEvent, whereas a real server fires BlockBreakEvent
                // first, so a listener that cancels the break is never asked here.
                BlockDropItemEvent event = fire(new BlockDropItemEvent(block, player, items));
                server.print("drops: " + (event.isCancelled() ? "none" : items.stream().map(item -> item.getItemStack().toString()).toList()));
            }
            case "kill" -> {
                Player player = player(a[1]);
                LivingEntity mob = new LivingEntity(player.getWorld(), a[2].toUpperCase(), UUID.randomUUID());
                mob.setKiller(player);
                List<ItemStack> drops = new ArrayList<>(List.of(new ItemStack(material(a[3]), amount(a, 4))));
                server.print("drops: " + fire(new EntityDeathEvent(mob, drops)).getDrops());
            }
            case "fish" -> {
                Player player = player(a[1]);
                Item caught = new Item(player.getWorld(), new ItemStack(a.length > 2 ? material(a[2]) : Material.COD));
                PlayerFishEvent event = fire(new PlayerFishEvent(player, caught, PlayerFishEvent.State.CAUGHT_FISH));
                server.print("caught: " + (event.isCancelled() ? "nothing" : caught.getItemStack()));
            }
            case "shear" -> {
                Player player = player(a[1]);
                LivingEntity sheep = new LivingEntity(player.getWorld(), "SHEEP", UUID.randomUUID());
                PlayerShearEntityEvent event = fire(new PlayerShearEntityEvent(player, sheep, new ArrayList<>(List.of(new ItemStack(Material.WHITE_WOOL)))));
                server.print("drops: " + (event.isCancelled() ? "none" : event.getDrops()));
            }
            case "craft" -> {
                Player player = player(a[1]);
                CraftItemEvent event = fire(new CraftItemEvent(player.getOpenInventory(), player, new ItemStack(material(a[2]), amount(a, 3))));
                if (!event.isCancelled()) {
                    player.getInventory().addItem(event.getCurrentItem());
                }
                server.print("crafted: " + (event.isCancelled() ? "nothing" : event.getCurrentItem()));
            }
            case "tnt" -> {
                Player player = player(a[1]);
                List<Block> blocks = new ArrayList<>();
                for (int i = 0; i < amount(a, 3); i++) {
                    blocks.add(new Block(player.getLocation(), material(a[2])));
                }
                EntityExplodeEvent event = fire(new EntityExplodeEvent(new TNTPrimed(player.getWorld(), player), blocks, 1.0F));
                server.print("TNT lit by " + player.getName() + " destroyed " + (event.isCancelled() ? 0 : blocks.size()) + " blocks");
                for (Block block : event.isCancelled() ? List.<Block>of() : blocks) {
                    if (ThreadLocalRandom.current().nextFloat() < event.getYield()) {
                        block.getDrops().forEach(drop -> block.getWorld().dropItemNaturally(block.getLocation(), drop));
                    }
                }
            }
            case "fodrops" -> {
                companion("FoDrops");
                FoDropRewardEvent event = fire(new FoDropRewardEvent(player(a[1]), a[2].toUpperCase(), new ItemStack(material(a[3]), amount(a, 4))));
                server.print("FoDrops reward: " + event.getItemStack());
            }
            case "xp" -> {
                companion("FoLevels");
                server.print("FoLevels XP gained: " + fire(new FoLevelsXpGainEvent(player(a[1]), Double.parseDouble(a[2]))).getAmount());
            }
            case "team" -> {
                Set<UUID> members = new LinkedHashSet<>();
                Arrays.stream(a, 3, a.length).forEach(name -> members.add(player(name).getUniqueId()));
                ((FoTeamsStandIn) companion("FoTeams")).createTeam(a[1], a[2], members);
                server.print("FoTeams team " + a[1] + " (" + a[2] + "): " + String.join(", ", Arrays.copyOfRange(a, 3, a.length)));
            }
            case "menu" -> menu(player(a[1]));
            case "click" -> {
                Player player = player(a[1]);
                Inventory menu = player.getOpenMenu();
                if (menu == null) {
                    throw new IllegalStateException(player.getName() + " has no menu open");
                }
                int slot = Integer.parseInt(a[2]);
                fire(new InventoryClickEvent(player.getOpenInventory(), slot, player, slot < menu.getSize() ? menu.getItem(slot) : null));
                server.print(player.getName() + (player.getOpenMenu() != null ? " sees menu \"" + Server.plain(player.getOpenMenu().getTitle()) + "\""
                        : player.getShownDialog() != null ? " sees a dialog" : " has no menu open"));
            }
            case "close" -> player(a[1]).closeInventory();
            case "chat" -> {
                Player player = player(a[1]);
                // Fired synchronously from the console loop, whereas a real server fires
                // AsyncPlayerChatEvent for player chat from a separate chat thread.
                AsyncPlayerChatEvent event = fire(new AsyncPlayerChatEvent(player, rest(line, 2).strip()));
                if (!event.isCancelled()) {
                    server.broadcastMessage("<" + player.getName() + "> " + event.getMessage());
                }
            }
            case "dialog" -> dialog(player(a[1]));
            case "submit", "cancel" -> {
                Player player = player(a[1]);
                if (!(player.getShownDialog() instanceof Dialog dialog)) {
                    throw new IllegalStateException(player.getName() + " has no dialog open");
                }
                boolean submit = a[0].equalsIgnoreCase("submit");
                String text = submit ? rest(line, 2).strip() : null;
                ActionButton button = submit ? dialog.type().yesButton() : dialog.type().noButton();
                button.action().click(key -> dialog.base().inputs().stream().filter(input -> input.key().equals(key))
                        .map(input -> text == null ? null : text.substring(0, Math.min(text.length(), input.maxLength()))).findFirst().orElse(null), player);
                if (dialog.base().afterAction() == DialogBase.DialogAfterAction.CLOSE) {
                    player.closeDialog();
                }
            }
            case "bossbars" -> {
                List<BossBar> bars = server.getBossBars(player(a[1]));
                server.print(bars.isEmpty() ? "no boss bars" : bars.stream().map(bar -> String.format("boss bar \"%s\" progress %.2f %s %s",
                        Server.plain(bar.getTitle()), bar.getProgress(), bar.getColor(), bar.getStyle())).collect(Collectors.joining("\n")));
            }
            case "papi" -> {
                companion("PlaceholderAPI");
                server.print(PlaceholderAPI.setPlaceholders(player(a[1]), rest(line, 2).strip()));
            }
            case "api" -> api(a);
            case "disable" -> plugins.disablePlugin(plugin(a[1]));
            case "wait" -> {
                for (long tick = Math.round(Double.parseDouble(a[1]) * 20); tick > 0; tick--) {
                    server.getScheduler().tick();
                    sleep();
                }
            }
            default -> {
                if (!a[0].startsWith("/")) {
                    throw new IllegalArgumentException("Unknown console line; type help");
                }
                server.dispatchCommand(server.getConsoleSender(), line.strip().substring(1));
            }
        }
        return true;
    }

    /** Another plug-in (a stand-in one, named first) calls FoDropBoosterApi, loaded from the services manager. */
    private void api(String[] a) throws ReflectiveOperationException {
        Plugin owner = plugin(a[1]);
        Class<?> type = Class.forName("me.norrerio.foDropBooster.api.FoDropBoosterApi", false, plugin("FoDropBooster").getClass().getClassLoader());
        Object api = server.getServicesManager().load(type);
        if (api == null) {
            throw new IllegalStateException("FoDropBoosterApi is not in the services manager");
        }
        Object result;
        if (a[2].equals("remove")) {
            result = type.getMethod("removeBoost", Plugin.class, String.class).invoke(api, owner, a[3]);
        } else if (a[2].equals("teambonus")) {
            Method method = Arrays.stream(type.getMethods()).filter(m -> m.getName().equals("teamBoostBonus")).findFirst().orElseThrow();
            result = method.invoke(api, a[3], constant(method.getParameterTypes()[1], a[4]));
        } else {
            Method method = Arrays.stream(type.getMethods()).filter(m -> m.getName().equals("setBoost")).findFirst().orElseThrow();
            Class<?>[] parameters = method.getParameterTypes();
            String scopeId = a[3].equalsIgnoreCase("personal") ? player(a[5]).getUniqueId().toString() : a[5].equals("-") ? "" : a[5];
            result = method.invoke(api, owner, a[2], constant(parameters[2], a[4]), constant(parameters[3], a[3]), scopeId, Double.parseDouble(a[6]));
        }
        server.print("FoDropBoosterApi answered " + result);
    }

    private Object constant(Class<?> enumType, String name) {
        return Arrays.stream(enumType.getEnumConstants()).filter(value -> value.toString().equalsIgnoreCase(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No " + enumType.getSimpleName() + " " + name));
    }

    private void inventory(Player player) {
        server.print(player.getName() + "'s inventory:");
        for (int slot = 0; slot < player.getInventory().getSize(); slot++) {
            ItemStack item = player.getInventory().getItem(slot);
            if (item != null) {
                ItemMeta meta = item.getItemMeta();
                server.print("  [" + slot + "] " + item + (slot == player.getInventory().getHeldItemSlot() ? " (held)" : "")
                        + (meta.getEnchants().isEmpty() ? "" : " (glowing)") + lore(meta));
            }
        }
    }

    private void menu(Player player) {
        Inventory menu = player.getOpenMenu();
        if (menu == null) {
            server.print(player.getName() + " has no menu open");
            return;
        }
        server.print("menu \"" + Server.plain(menu.getTitle()) + "\" (" + menu.getSize() + " slots; blank-named filler left out)");
        for (int slot = 0; slot < menu.getSize(); slot++) {
            ItemStack item = menu.getItem(slot);
            if (item != null && !Server.plain(item.getItemMeta().getDisplayName()).isBlank()) {
                server.print("  [" + slot + "] " + item.getType() + " \"" + Server.plain(item.getItemMeta().getDisplayName()) + "\"" + lore(item.getItemMeta()));
            }
        }
    }

    private void dialog(Player player) {
        if (!(player.getShownDialog() instanceof Dialog dialog)) {
            server.print(player.getName() + " has no dialog open");
            return;
        }
        server.print("dialog \"" + text(dialog.base().title()) + "\"");
        dialog.base().body().forEach(body -> server.print("  " + text(body.contents())));
        for (DialogInput input : dialog.base().inputs()) {
            server.print("  input " + text(input.label()) + ": \"" + input.initial() + "\" (up to " + input.maxLength() + " characters)");
        }
        server.print("  buttons: [" + text(dialog.type().yesButton().label()) + "] [" + text(dialog.type().noButton().label()) + "]");
    }

    private String lore(ItemMeta meta) {
        return meta.getLore().isEmpty() ? "" : " | " + meta.getLore().stream().map(Server::plain).collect(Collectors.joining(" | "));
    }

    private static String text(Component component) {
        return Server.plain(LegacyComponentSerializer.legacySection().serialize(component));
    }

    private <T extends Event> T fire(T event) {
        plugins.callEvent(event);
        return event;
    }

    private Plugin companion(String name) {
        Plugin plugin = plugins.getPlugin(name);
        if (plugin == null || !plugin.isEnabled()) {
            throw new IllegalStateException(name + " is not installed");
        }
        return plugin;
    }

    private Plugin plugin(String name) {
        Plugin plugin = plugins.getPlugin(name);
        if (plugin == null) {
            throw new IllegalArgumentException("No plug-in " + name);
        }
        return plugin;
    }

    private Player player(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private World world(String name) {
        World world = server.getWorld(name);
        if (world == null) {
            throw new IllegalArgumentException("No world " + name);
        }
        return world;
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) {
            throw new IllegalArgumentException("No material " + name);
        }
        return material;
    }

    private static int amount(String[] a, int index) {
        return a.length > index ? Integer.parseInt(a[index]) : 1;
    }

    /** What follows the first words of a line, spaces inside and at the end kept. */
    private static String rest(String line, int words) {
        String[] parts = line.stripLeading().split(" +", words + 1);
        return parts.length > words ? parts[words] : "";
    }

    private static void sleep() {
        try {
            Thread.sleep(50L);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    private static final List<String> HELP = List.of(
            "join <name> [op] | quit <name> | world <player> <world> | plugins | disable <plugin> | wait <seconds> | stop",
            "/<command> [args] (as the console) | as <player> /<command> [args] | tab <player|console> /<command> [args]",
            "hold <player> <slot 0-8> | use <player> (right-click the held item) | inv <player>",
            "break <player> <material> | kill <player> <mob> <drop> [amount] | fish <player> [material] | shear <player>",
            "craft <player> <material> [amount] | tnt <player> <block material> [blocks]",
            "fodrops <player> <event type> <material> [amount] | xp <player> <amount> | team <id> <name> <player...>",
            "menu <player> | click <player> <slot> | close <player> | chat <player> <text>",
            "dialog <player> | submit <player> <text> | cancel <player> | bossbars <player> | papi <player> <text>",
            "api <plugin> <boost id> <personal|team|global|world> <drops|folevels_xp> <player|team|world|-> <bonus>",
            "api <plugin> remove <boost id> | api <plugin> teambonus <team id> <drops|folevels_xp>");
}
