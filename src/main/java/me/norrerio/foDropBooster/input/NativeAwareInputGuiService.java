/*
 * Chooses for each request between native dialogs and chat input, and logs or tells admins why
 * native dialogs are not in use. The constructor fixes whether native dialogs are possible on this
 * server, then calls reload(), which reads two config switches and computes useNativeDialogs.
 * openInput tries the native service first; if it throws, native dialogs stay off until the next
 * reload and the request goes to chat instead. Chat replies always go through the chat fallback,
 * because only it keeps pending prompts.
 */
package me.norrerio.foDropBooster.input;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import me.norrerio.foDropBooster.config.ConfigManager;
import me.norrerio.foDropBooster.message.MessageService;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class NativeAwareInputGuiService implements InputGuiService {

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final MessageService messages;
    private final ChatPromptInputGuiService chatFallback;
    private final InputGuiService nativeDialogs;
    /**
     * True only when detection succeeded and an implementation was actually built, so
     * nativeDialogs is non-null whenever this is true.
     */
    private final boolean serverSupportsNativeDialogs;
    /**
     * Names the first class detection could not find, or the implementation class when
     * construction failed; it is empty when support was detected.
     */
    private final String missingClass;
    /**
     * A concurrent set of players already told about the fallback, so each admin sees the notice
     * once; close() clears it, but reload() does not.
     */
    private final Set<UUID> warnedPlayers = ConcurrentHashMap.newKeySet();

    private boolean configAllowsNativeDialogs;
    private boolean warnOnFallback;
    private boolean useNativeDialogs;
    /**
     * Set when the native service throws at runtime, which makes warnPlayerFallback warn even
     * though the server reports support.
     */
    private boolean nativeRuntimeFailed;

    public NativeAwareInputGuiService(
            JavaPlugin plugin,
            ConfigManager configManager,
            MessageService messages,
            ChatPromptInputGuiService chatFallback,
            InputGuiService nativeDialogs,
            NativeDialogSupport support
    ) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.messages = messages;
        this.chatFallback = chatFallback;
        this.nativeDialogs = nativeDialogs;
        this.serverSupportsNativeDialogs = support.supported() && nativeDialogs != null;
        this.missingClass = support.missingClass();
        reload();
    }

    @Override
    public void openInput(Player player, InputPrompt prompt, Consumer<String> onSubmit, Runnable onCancel) {
        // useNativeDialogs can only be true when nativeDialogs is non-null, because reload sets it
        // only when serverSupportsNativeDialogs holds.
        if (useNativeDialogs) {
            try {
                nativeDialogs.openInput(player, prompt, onSubmit, onCancel);
                return;
            } catch (RuntimeException | LinkageError exception) {
                // A single failure turns native dialogs off for every player until reload() resets
                // both flags.
                useNativeDialogs = false;
                nativeRuntimeFailed = true;
                plugin.getLogger().warning(
                        "Native dialog input failed for " + player.getName()
                                + ". Falling back to chat input: " + exception.getMessage()
                );
            }
        }

        // Runs both for the failed native call and for every chat prompt while native dialogs are
        // off.
        warnPlayerFallback(player);
        chatFallback.openInput(player, prompt, onSubmit, onCancel);
    }

    @Override
    public boolean hasPendingInput(UUID playerId) {
        // Only chat prompts are tracked, so input that is open in a native dialog is not reported
        // as pending.
        return chatFallback.hasPendingInput(playerId);
    }

    @Override
    public boolean handleChatInput(Player player, String input) {
        return chatFallback.handleChatInput(player, input);
    }

    @Override
    public void clearPendingInput(UUID playerId) {
        chatFallback.clearPendingInput(playerId);
    }

    @Override
    public void reload() {
        // Both switches default to true when they are absent from the config.
        configAllowsNativeDialogs = configManager.config().getBoolean("native-dialogs.enabled", true);
        warnOnFallback = configManager.config().getBoolean("native-dialogs.warn-on-fallback", true);
        nativeRuntimeFailed = false;
        // For example, enabled in the config on a server without the dialog API gives false here,
        // and the warning below names the missing class.
        useNativeDialogs = configAllowsNativeDialogs && serverSupportsNativeDialogs;
        if (nativeDialogs != null) {
            nativeDialogs.reload();
        }

        if (useNativeDialogs) {
            plugin.getLogger().info("Native dialogs enabled.");
            return;
        }

        // When the config turns native dialogs off, nothing is logged, because chat input is then
        // the configured choice.
        if (configAllowsNativeDialogs) {
            String reason = missingClass == null || missingClass.isBlank()
                    ? "Paper Dialog API is unavailable"
                    : "missing " + missingClass;
            plugin.getLogger().warning("Native dialogs are enabled but unsupported (" + reason + "). Using chat input fallback.");
        }
    }

    @Override
    public void close() {
        chatFallback.close();
        if (nativeDialogs != null) {
            nativeDialogs.close();
        }
        warnedPlayers.clear();
    }

    @Override
    public boolean usesNativeDialogs() {
        return useNativeDialogs;
    }

    private void warnPlayerFallback(Player player) {
        // Warns only when the config wants native dialogs, fallback warnings are enabled, and
        // either the server lacks support or the native service has failed since the last reload.
        if (!configAllowsNativeDialogs || (!nativeRuntimeFailed && serverSupportsNativeDialogs) || !warnOnFallback) {
            return;
        }
        if (!player.hasPermission("fodropbooster.admin")) {
            return;
        }
        if (warnedPlayers.add(player.getUniqueId())) {
            messages.send(player, "native-dialogs-fallback");
        }
    }
}
