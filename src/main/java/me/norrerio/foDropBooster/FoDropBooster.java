/*
 * Starts and stops the plugin. onEnable builds the services in dependency order: config, messages,
 * booster items, the team hook and active boosters. It publishes the external API through Bukkit's
 * services manager, starts the bossbar, and wires up listeners, reward and XP bridges, two
 * commands and an optional placeholder expansion. It finishes with an asynchronous update check.
 * The services stay in fields so that reloadFiles and onDisable can reach the same instances
 * later.
 */
package me.norrerio.foDropBooster;

import me.norrerio.foDropBooster.api.DefaultFoDropBoosterApi;
import me.norrerio.foDropBooster.api.FoDropBoosterApi;
import me.norrerio.foDropBooster.booster.ActiveBoosterService;
import me.norrerio.foDropBooster.booster.BoosterItemService;
import me.norrerio.foDropBooster.bossbar.BossbarService;
import me.norrerio.foDropBooster.command.DropBoosterBossbarCommand;
import me.norrerio.foDropBooster.command.FoDropBoosterAdminCommand;
import me.norrerio.foDropBooster.config.ConfigManager;
import me.norrerio.foDropBooster.gui.EditorManager;
import me.norrerio.foDropBooster.hook.FoDropsRewardBridge;
import me.norrerio.foDropBooster.hook.FoLevelsXpBridge;
import me.norrerio.foDropBooster.hook.FoTeamsHook;
import me.norrerio.foDropBooster.hook.UpdateChecker;
import me.norrerio.foDropBooster.listener.BoosterCacheListener;
import me.norrerio.foDropBooster.listener.BoosterItemListener;
import me.norrerio.foDropBooster.listener.DropBoostListener;
import me.norrerio.foDropBooster.message.MessageService;
import me.norrerio.foDropBooster.placeholder.FoDropBoosterPlaceholder;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class FoDropBooster extends JavaPlugin {

    private ConfigManager configManager;
    private MessageService messages;
    private BoosterItemService boosterItemService;
    private ActiveBoosterService activeBoosterService;
    private BossbarService bossbarService;
    private EditorManager editorManager;
    private UpdateChecker updateChecker;
    private FoTeamsHook foTeamsHook;
    private FoDropBoosterApi api;

    @Override
    public void onEnable() {
        // The configuration is loaded before any service is built, so every service below gets a
        // ConfigManager that already holds values.
        configManager = new ConfigManager(this);
        configManager.load();
        messages = new MessageService(configManager);
        boosterItemService = new BoosterItemService(this, configManager);
        foTeamsHook = new FoTeamsHook(this);
        activeBoosterService = new ActiveBoosterService(this, configManager, messages, foTeamsHook);
        // The booster service is started before the API wraps it, because every API call goes
        // straight to this service.
        activeBoosterService.start();
        api = new DefaultFoDropBoosterApi(activeBoosterService);
        // Registering the API lets other plugins look up FoDropBoosterApi through the services
        // manager. The api field keeps this same instance so onDisable can unregister it.
        getServer().getServicesManager().register(FoDropBoosterApi.class, api, this, ServicePriority.Normal);
        bossbarService = new BossbarService(this, configManager, activeBoosterService);
        bossbarService.start();
        updateChecker = new UpdateChecker(this, messages);

        // This one listener instance is both registered for events and handed to
        // FoDropsRewardBridge, so both paths share one object.
        DropBoostListener dropBoostListener = new DropBoostListener(this, configManager, activeBoosterService);
        editorManager = new EditorManager(this, configManager, messages, boosterItemService, activeBoosterService);
        getServer().getPluginManager().registerEvents(editorManager, this);
        getServer().getPluginManager().registerEvents(new BoosterCacheListener(activeBoosterService), this);
        getServer().getPluginManager().registerEvents(new BoosterItemListener(
                configManager,
                messages,
                boosterItemService,
                activeBoosterService,
                bossbarService
        ), this);
        getServer().getPluginManager().registerEvents(dropBoostListener, this);
        getServer().getPluginManager().registerEvents(updateChecker, this);
        new FoDropsRewardBridge(this, dropBoostListener).register();
        new FoLevelsXpBridge(this, activeBoosterService).register();

        // This only logs when FoAutoCollect is present; nothing else is set up for it here.
        if (getServer().getPluginManager().getPlugin("FoAutoCollect") != null) {
            getLogger().info("Hooked into FoAutoCollect item collection flow.");
        }
        if (foTeamsHook.available()) {
            getLogger().info("Hooked into FoTeams teams.");
        }

        FoDropBoosterAdminCommand adminCommand = new FoDropBoosterAdminCommand(
                this,
                configManager,
                messages,
                boosterItemService,
                activeBoosterService,
                editorManager,
                updateChecker
        );
        // getCommand returns null when plugin.yml does not declare the command. Logging severe
        // instead of throwing lets the rest of enabling go on.
        PluginCommand command = getCommand("fodropboosteradmin");
        if (command != null) {
            command.setExecutor(adminCommand);
            command.setTabCompleter(adminCommand);
        } else {
            getLogger().severe("Command 'fodropboosteradmin' is missing from plugin.yml.");
        }

        DropBoosterBossbarCommand bossbarCommand = new DropBoosterBossbarCommand(messages, bossbarService);
        PluginCommand bossbarToggleCommand = getCommand("dropboosterbossbar");
        if (bossbarToggleCommand != null) {
            bossbarToggleCommand.setExecutor(bossbarCommand);
            bossbarToggleCommand.setTabCompleter(bossbarCommand);
        } else {
            getLogger().severe("Command 'dropboosterbossbar' is missing from plugin.yml.");
        }

        registerPlaceholderHook();
        getLogger().info("Enabled FoDropBooster.");
        // The callback only logs a warning, and only when the returned status reports an update.
        updateChecker.refreshAsync(false, status -> {
            if (status.updateAvailable()) {
                getLogger().warning("Update available: " + status.latestVersion());
            }
        });
    }

    @Override
    public void onDisable() {
        // Each null check covers a disable that follows an onEnable that failed before that field
        // was assigned.
        if (api != null) {
            getServer().getServicesManager().unregister(FoDropBoosterApi.class, api);
            // Clearing the field makes getApi return null once the plugin is disabled.
            api = null;
        }
        if (editorManager != null) {
            editorManager.close();
        }
        if (bossbarService != null) {
            bossbarService.shutdown();
        }
        if (activeBoosterService != null) {
            activeBoosterService.shutdown();
        }
        getLogger().info("Disabled FoDropBooster.");
    }

    /**
     * The config is reloaded first so that the services after it see the new values. None of these
     * fields is null-checked, so this needs a completed onEnable.
     */
    public void reloadFiles() {
        configManager.load();
        messages.reload();
        editorManager.reload();
        activeBoosterService.reload();
        bossbarService.restart();
        updateChecker.reload();
    }

    /**
     * Returns null before onEnable has run and after onDisable.
     */
    public FoDropBoosterApi getApi() {
        return api;
    }

    /**
     * The placeholder expansion is only created and registered when a plugin named PlaceholderAPI
     * is loaded.
     */
    private void registerPlaceholderHook() {
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") == null) {
            return;
        }
        new FoDropBoosterPlaceholder(this, activeBoosterService).register();
    }
}
