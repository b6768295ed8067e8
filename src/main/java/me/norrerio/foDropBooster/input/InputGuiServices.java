/*
 * Builds the input service the plugin uses. It always includes a chat fallback and, when the
 * server offers Paper's dialog API, a native dialog implementation created by reflection. Loading
 * that implementation by name keeps its Paper-only types from being linked on servers that lack
 * them. If construction fails, support is downgraded, so NativeAwareInputGuiService stays on chat
 * and reports the implementation class as missing.
 */
package me.norrerio.foDropBooster.input;

import me.norrerio.foDropBooster.config.ConfigManager;
import me.norrerio.foDropBooster.message.MessageService;

import org.bukkit.plugin.java.JavaPlugin;

public final class InputGuiServices {

    private static final String PAPER_SERVICE_CLASS =
            "me.norrerio.foDropBooster.input.paper.PaperDialogInputGuiService";

    private InputGuiServices() {
    }

    public static InputGuiService create(
            JavaPlugin plugin,
            ConfigManager configManager,
            MessageService messages,
            DialogConfigService dialogs,
            NativeDialogCloseHandler closeHandler
    ) {
        // Created in every case, because the wrapper sends all chat replies through it even when
        // native dialogs are active.
        ChatPromptInputGuiService chatFallback = new ChatPromptInputGuiService(messages);
        NativeDialogSupport support = NativeDialogSupport.detect(plugin);
        InputGuiService nativeDialogs = null;

        if (support.supported()) {
            try {
                // Reached only after detect() has confirmed that every required API class is
                // present.
                Class<?> implementation = Class.forName(PAPER_SERVICE_CLASS);
                nativeDialogs = (InputGuiService) implementation
                        .getConstructor(
                                JavaPlugin.class,
                                DialogConfigService.class,
                                MessageService.class,
                                NativeDialogCloseHandler.class
                        )
                        .newInstance(plugin, dialogs, messages, closeHandler);
            } catch (ReflectiveOperationException | LinkageError exception) {
                plugin.getLogger().warning(
                        "Native dialogs failed to initialize; using chat input fallback: " + exception.getMessage()
                );
                // nativeDialogs stays null here, and the new support value names the
                // implementation class, so the warning logged on reload points to it.
                support = new NativeDialogSupport(false, PAPER_SERVICE_CLASS);
            }
        }

        return new NativeAwareInputGuiService(
                plugin,
                configManager,
                messages,
                chatFallback,
                nativeDialogs,
                support
        );
    }
}
