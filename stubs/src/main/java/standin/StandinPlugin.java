// Stand-in of the plug-ins PlaceholderAPI, TAB and FancyNpcs as the host enables them with --with: bare plug-ins, no features of their own.
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Server;
import org.bukkit.command.CommandExecutor;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * PlaceholderAPI lets expansions register while it is enabled; TAB keeps a config.yml in
 * plugins/TAB and answers "tab reload"; FancyNpcs only has to be present.
 */
public final class StandinPlugin extends JavaPlugin {

    private StandinPlugin(PluginDescriptionFile description) {
        super(description);
    }

    public static StandinPlugin create(Server server, String name) {
        if (!name.equals("PlaceholderAPI") && !name.equals("TAB") && !name.equals("FancyNpcs")) {
            throw new IllegalArgumentException("no stand-in plug-in " + name + " (PlaceholderAPI, TAB, FancyNpcs)");
        }
        PluginDescriptionFile description = new PluginDescriptionFile(name, "stand-in", StandinPlugin.class.getName());
        if (name.equals("TAB")) {
            description.getCommands().put("tab", Map.of());
        }
        StandinPlugin plugin = new StandinPlugin(description);
        server.addPlugin(plugin, description);
        return plugin;
    }

    @Override
    public void onEnable() {
        if (getName().equals("TAB")) {
            File config = new File(getDataFolder(), "config.yml");
            try {
                Files.createDirectories(getDataFolder().toPath());
                if (!config.exists()) {
                    Files.writeString(config.toPath(), "header-footer:\n  enabled: true\n");
                }
            } catch (IOException ex) {
                getLogger().warning("Could not write " + config + ": " + ex.getMessage());
            }
            CommandExecutor reload = (sender, command, label, args) -> {
                sender.sendMessage("[TAB] Successfully reloaded");
                return true;
            };
            getCommand("tab").setExecutor(reload);
        }
    }

    @Override
    public void onDisable() {
        if (getName().equals("PlaceholderAPI")) {
            PlaceholderAPI.unregisterAll();
        }
    }
}
