/*
 * Lets a native dialog mark the player's next inventory close to be suppressed, or clear that
 * mark.
 */
package me.norrerio.foDropBooster.input;

import org.bukkit.entity.Player;

public interface NativeDialogCloseHandler {

    boolean suppressNextInventoryClose(Player player);

    void clearNativeDialogCloseSuppression(Player player);
}
