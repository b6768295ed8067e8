// Stand-in (stubs/) for Bukkit's Player: an online player who sees chat, menus, dialogs and boss bars
// through the console, and whose permissions follow plugin.yml defaults and the op flag.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.dialog.DialogLike;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public class Player extends HumanEntity implements CommandSender, Audience {
    private final Server server;
    private final boolean op;
    private final PlayerInventory inventory = new PlayerInventory();
    private final List<String> messages = new ArrayList<>();
    private Inventory openInventory;
    private DialogLike dialog;
    private boolean online = true;

    public Player(Server server, World world, String name, boolean op) {
        super(world, name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()));
        this.server = server;
        this.op = op;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(Server.plain(message));
        server.print("[to " + getName() + "] " + Server.plain(message));
    }

    /** Every chat line this player was sent, colours stripped (stand-in only). */
    public List<String> getMessages() {
        return messages;
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.getPluginManager().permissionDefault(permission, op);
    }

    public boolean isOp() {
        return op;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setWorld(World world) {
        this.world = world;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public InventoryView getOpenInventory() {
        return new InventoryView(openInventory == null ? new Inventory(null, 5, "Crafting") : openInventory);
    }

    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        openInventory = inventory;
        return getOpenInventory();
    }

    public void closeInventory() {
        if (openInventory != null) {
            InventoryView view = getOpenInventory();
            openInventory = null;
            server.getPluginManager().callEvent(new InventoryCloseEvent(view, this));
        }
    }

    /** The menu this player has open, or null (stand-in only). */
    public Inventory getOpenMenu() {
        return openInventory;
    }

    @Override
    public void showDialog(DialogLike dialog) {
        this.dialog = dialog;
    }

    @Override
    public void closeDialog() {
        this.dialog = null;
    }

    /** The native dialog this player has open, or null (stand-in only). */
    public DialogLike getShownDialog() {
        return dialog;
    }
}
