/*
 * Collects free-text input through chat. openInput closes the player's inventory, stores the
 * submit and cancel callbacks under the player's UUID and sends a prompt message; the next chat
 * line handed to handleChatInput consumes that entry and runs one of the two callbacks. Each
 * player has at most one pending prompt, and a new openInput replaces the old one without running
 * its cancel callback; a player who leaves loses the pending prompt the same way. hasPendingInput
 * is asked from the asynchronous chat thread, so the prompts are kept in a concurrent map.
 */
package me.norrerio.foDropBooster.input;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import me.norrerio.foDropBooster.message.MessageService;

import org.bukkit.entity.Player;

public final class ChatPromptInputGuiService implements InputGuiService {

    private final MessageService messages;
    private final Map<UUID, Prompt> prompts = new ConcurrentHashMap<>();

    public ChatPromptInputGuiService(MessageService messages) {
        this.messages = messages;
    }

    @Override
    public void openInput(Player player, InputPrompt prompt, Consumer<String> onSubmit, Runnable onCancel) {
        player.closeInventory();
        // put overwrites any earlier prompt for this player, dropping its callbacks unrun.
        prompts.put(player.getUniqueId(), new Prompt(onSubmit, onCancel));
        messages.send(player, "prompt", Map.of("format", prompt.chatPrompt()));
    }

    @Override
    public boolean hasPendingInput(UUID playerId) {
        return prompts.containsKey(playerId);
    }

    @Override
    public boolean handleChatInput(Player player, String input) {
        // The prompt is removed before any callback runs, so a callback can open a new prompt for
        // the same player without it being discarded.
        Prompt prompt = prompts.remove(player.getUniqueId());
        if (prompt == null) {
            return false;
        }
        // Typing cancel in any letter case runs onCancel; any other text, including an empty line,
        // goes to onSubmit unchanged.
        if (input.equalsIgnoreCase("cancel")) {
            messages.send(player, "editor-cancelled");
            prompt.onCancel().run();
            return true;
        }
        prompt.onSubmit().accept(input);
        return true;
    }

    @Override
    public void clearPendingInput(UUID playerId) {
        prompts.remove(playerId);
    }

    @Override
    public void reload() {
    }

    @Override
    public void close() {
        prompts.clear();
    }

    @Override
    public boolean usesNativeDialogs() {
        return false;
    }

    private record Prompt(Consumer<String> onSubmit, Runnable onCancel) {
    }
}
