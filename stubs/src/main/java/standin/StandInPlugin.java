// Stand-in (stubs/) for the companion plug-ins PlaceholderAPI, FoDrops, FoLevels and FoAutoCollect:
// each is only present (or left out at start); PlaceholderAPI's registry is emptied with it.
package standin;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.plugin.java.JavaPlugin;

public class StandInPlugin extends JavaPlugin {
    @Override
    public void onEnable() {
        if (getName().equals("PlaceholderAPI")) {
            PlaceholderAPI.clear();
        }
    }

    @Override
    public void onDisable() {
        onEnable();
    }
}
