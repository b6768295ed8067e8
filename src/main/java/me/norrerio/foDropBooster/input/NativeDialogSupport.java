/*
 * Detects whether the server exposes Paper's dialog API and Adventure's showDialog, without
 * initialising any of the classes involved. detect() returns supported false with the name of the
 * first required class that is absent, or a method reference when showDialog cannot be found. It
 * returns supported true only when Player is an Audience.
 */
package me.norrerio.foDropBooster.input;

import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public record NativeDialogSupport(boolean supported, String missingClass) {

    private static final List<String> REQUIRED_CLASSES = List.of(
            "io.papermc.paper.dialog.Dialog",
            "io.papermc.paper.dialog.DialogResponseView",
            "io.papermc.paper.registry.data.dialog.DialogBase",
            "io.papermc.paper.registry.data.dialog.type.DialogType",
            "io.papermc.paper.registry.data.dialog.input.DialogInput",
            "io.papermc.paper.registry.data.dialog.action.DialogAction",
            "net.kyori.adventure.audience.Audience",
            "net.kyori.adventure.dialog.DialogLike"
    );

    public static NativeDialogSupport detect(JavaPlugin plugin) {
        // Uses the plugin's class loader, so lookups see the same server API classes the plugin
        // links against.
        ClassLoader classLoader = plugin.getClass().getClassLoader();
        for (String className : REQUIRED_CLASSES) {
            try {
                // With initialize false no static initialisers run; LinkageError covers classes
                // that exist but cannot be loaded.
                Class.forName(className, false, classLoader);
            } catch (ClassNotFoundException | LinkageError exception) {
                return new NativeDialogSupport(false, className);
            }
        }

        try {
            Class<?> playerClass = Class.forName("org.bukkit.entity.Player", false, classLoader);
            Class<?> audienceClass = Class.forName("net.kyori.adventure.audience.Audience", false, classLoader);
            Class<?> dialogLikeClass = Class.forName("net.kyori.adventure.dialog.DialogLike", false, classLoader);
            audienceClass.getMethod("showDialog", dialogLikeClass);
            // Even with every class present, Player must implement Audience; if it does not,
            // supported is false with an empty missingClass, which the wrapper reports as the API
            // being unavailable.
            return new NativeDialogSupport(audienceClass.isAssignableFrom(playerClass), "");
        } catch (ClassNotFoundException | NoSuchMethodException | LinkageError exception) {
            return new NativeDialogSupport(false, "net.kyori.adventure.audience.Audience#showDialog");
        }
    }
}
