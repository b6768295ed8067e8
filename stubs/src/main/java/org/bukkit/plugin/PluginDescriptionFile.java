// Stand-in (stubs/) for Bukkit's PluginDescriptionFile: what a jar's plugin.yml says.
package org.bukkit.plugin;

import org.bukkit.configuration.file.YamlConfiguration;

public record PluginDescriptionFile(String getName, String getVersion, String getMain, YamlConfiguration yaml) {
    public PluginDescriptionFile(YamlConfiguration yaml) {
        this(yaml.getString("name"), yaml.getString("version", "1.0"), yaml.getString("main"), yaml);
    }
}
