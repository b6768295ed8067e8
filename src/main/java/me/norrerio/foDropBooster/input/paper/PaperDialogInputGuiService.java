/*
 * Collects one line of text from a player through a native Paper dialog instead of chat. openInput
 * fills the prompt's placeholders, closes the player's inventory while NativeDialogCloseHandler
 * suppresses that close, and shows a confirmation dialog. The dialog's confirm and cancel buttons
 * route through button() and runSync back to the caller's callbacks on a scheduled task. Chat
 * input is never used, so the chat hooks always report nothing pending.
 */
package me.norrerio.foDropBooster.input.paper;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import me.norrerio.foDropBooster.input.DialogConfigService;
import me.norrerio.foDropBooster.input.InputGuiService;
import me.norrerio.foDropBooster.input.InputPrompt;
import me.norrerio.foDropBooster.input.NativeDialogCloseHandler;
import me.norrerio.foDropBooster.message.MessageService;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class PaperDialogInputGuiService implements InputGuiService {
    /**
     * Key of the dialog's only text input; readInput must use the same key to fetch what the
     * player typed.
     */
    private static final String INPUT_KEY = "value";
    private static final long CLOSE_SUPPRESSION_TICKS = 5L;
    /**
     * Each button callback may fire at most once and expires five minutes after the dialog is
     * built, so repeated or very late clicks are not delivered.
     */
    private static final ClickCallback.Options CALLBACK_OPTIONS = ClickCallback.Options.builder()
        .uses(1)
        .lifetime(Duration.ofMinutes(5))
        .build();
    /**
     * Parses the strings produced by MessageService.render as legacy text using the section-sign
     * colour character, including hex colours written in the repeated-character form.
     */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.builder()
        .character('\u00a7')
        .hexColors()
        .useUnusualXRepeatedCharacterHexFormat()
        .build();

    private final JavaPlugin plugin;
    private final DialogConfigService dialogs;
    private final MessageService messages;
    private final NativeDialogCloseHandler closeHandler;

    public PaperDialogInputGuiService(
        JavaPlugin plugin,
        DialogConfigService dialogs,
        MessageService messages,
        NativeDialogCloseHandler closeHandler
    ) {
        this.plugin = plugin;
        this.dialogs = dialogs;
        this.messages = messages;
        this.closeHandler = closeHandler;
    }

    /**
     * Neither callback runs here; each is queued through runSync when its button is clicked, and
     * neither runs if the player left in between.
     */
    @Override
    public void openInput(Player player, InputPrompt prompt, Consumer<String> onSubmit, Runnable onCancel) {
        DialogConfigService.DialogText text = this.dialogs.text(prompt);
        Map<String, String> replacements = replacements(prompt);
        // Closing the inventory to show the dialog must not be treated as a regular menu close
        boolean suppressedClose = this.closeHandler.suppressNextInventoryClose(player);
        try {
            player.closeInventory();
            // Escape is disabled, so the dialog can only be left through one of the two buttons,
            // and the game is not paused while it is open.
            Dialog dialog = Dialog.create(builder -> builder.empty()
                .base(DialogBase.builder(component(text.title(), replacements))
                    .body(List.of(DialogBody.plainMessage(
                        component(text.body(), replacements),
                        text.bodyWidth()
                    )))
                    .inputs(List.of(DialogInput.text(INPUT_KEY, component(text.fieldLabel(), replacements))
                        .initial(apply(text.initialValue(), replacements))
                        .maxLength(text.maxLength())
                        .width(text.inputWidth())
                        .build()))
                    .canCloseWithEscape(false)
                    .pause(false)
                    .afterAction(DialogBase.DialogAfterAction.CLOSE)
                    .build())
                .type(DialogType.confirmation(
                    button(text.confirm(), text.buttonWidth(), replacements, response ->
                        runSync(player.getUniqueId(), () -> onSubmit.accept(readInput(response)))
                    ),
                    button(text.cancel(), text.buttonWidth(), replacements, response ->
                        runSync(player.getUniqueId(), () -> {
                            Player online = Bukkit.getPlayer(player.getUniqueId());
                            if (online != null) {
                                this.messages.send(online, "editor-cancelled");
                            }
                            onCancel.run();
                        })
                    )
                )));
            player.showDialog(dialog);
            // Suppression is cleared only if this call set it, and only after
            // CLOSE_SUPPRESSION_TICKS ticks, so it still covers inventory closes arriving within
            // that window.
            if (suppressedClose) {
                Bukkit.getScheduler().runTaskLater(
                    this.plugin,
                    () -> this.closeHandler.clearNativeDialogCloseSuppression(player),
                    CLOSE_SUPPRESSION_TICKS
                );
            }
        } catch (RuntimeException | LinkageError exception) {
            // If building or showing the dialog fails, the suppression is removed at once rather
            // than left in place, and the error is rethrown to the caller.
            if (suppressedClose) {
                this.closeHandler.clearNativeDialogCloseSuppression(player);
            }
            throw exception;
        }
    }

    /**
     * Always false: input arrives only through dialog buttons, so nothing waits on chat and
     * handleChatInput never consumes a message.
     */
    @Override
    public boolean hasPendingInput(UUID playerId) {
        return false;
    }

    @Override
    public boolean handleChatInput(Player player, String input) {
        return false;
    }

    @Override
    public void clearPendingInput(UUID playerId) {
    }

    @Override
    public void reload() {
        this.dialogs.reload();
    }

    @Override
    public void close() {
    }

    @Override
    public boolean usesNativeDialogs() {
        return true;
    }

    private ActionButton button(
        String label,
        int width,
        Map<String, String> replacements,
        Consumer<DialogResponseView> callback
    ) {
        return ActionButton.builder(component(label, replacements))
            .width(width)
            .action(DialogAction.customClick((response, audience) -> callback.accept(response), CALLBACK_OPTIONS))
            .build();
    }

    /**
     * Looks the player up again by UUID inside the task, because the click may come after they
     * left; if they are gone, the runnable is skipped and no callback runs.
     */
    private void runSync(UUID playerId, Runnable runnable) {
        Bukkit.getScheduler().runTask(this.plugin, () -> {
            Player player = Bukkit.getPlayer(playerId);
            if (player != null && player.isOnline()) {
                runnable.run();
            }
        });
    }

    private String readInput(DialogResponseView response) {
        String value = response.getText(INPUT_KEY);
        return value == null ? "" : value;
    }

    /**
     * Placeholders are filled by MessageService first, then the result is parsed as legacy text; a
     * null raw string yields an empty component.
     */
    private Component component(String raw, Map<String, String> replacements) {
        return LEGACY.deserialize(this.messages.render(raw == null ? "" : raw, replacements));
    }

    /**
     * Plain {key} substitution without MessageService, used for the field's initial value, which
     * is a string, not a component; e.g. "{current}" with current "2.5" becomes "2.5".
     */
    private String apply(String raw, Map<String, String> replacements) {
        String output = raw == null ? "" : raw;
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            output = output.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return output;
    }

    /**
     * Map.of rejects null values, so each missing prompt field becomes an empty string first; the
     * prompt's title fills the {setting} placeholder.
     */
    private Map<String, String> replacements(InputPrompt prompt) {
        return Map.of(
            "current", prompt.currentValue() == null ? "" : prompt.currentValue(),
            "format", prompt.format() == null ? "" : prompt.format(),
            "setting", prompt.title() == null ? "" : prompt.title()
        );
    }
}
