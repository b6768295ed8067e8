/*
 * Defines how a player is asked for a line of text, whether by chat or by a native dialog, and how
 * a chat reply is routed back to the waiting callback.
 */
package me.norrerio.foDropBooster.input;

import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.entity.Player;

public interface InputGuiService {

    void openInput(Player player, InputPrompt prompt, Consumer<String> onSubmit, Runnable onCancel);

    boolean hasPendingInput(UUID playerId);

    boolean handleChatInput(Player player, String input);

    void clearPendingInput(UUID playerId);

    void reload();

    void close();

    boolean usesNativeDialogs();
}
