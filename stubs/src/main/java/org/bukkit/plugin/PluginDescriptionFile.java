// Stand-in of the Bukkit/Paper server API for building and running MinecraftAlarm without a game server; only what the plug-in calls.
package org.bukkit.plugin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** The contents of a plugin.yml. */
public class PluginDescriptionFile {

    private final String name;
    private final String main;
    private final String version;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
    }

    /** Reads the text of a plugin.yml. */
    @SuppressWarnings("unchecked")
    public static PluginDescriptionFile parse(String yaml) {
        Map<String, Object> root = new Yaml().load(yaml);
        PluginDescriptionFile description = new PluginDescriptionFile(String.valueOf(root.get("name")),
                String.valueOf(root.get("version")), String.valueOf(root.get("main")));
        if (root.get("commands") instanceof Map<?, ?> commands) {
            commands.forEach((key, value) -> description.commands.put(String.valueOf(key),
                    value instanceof Map<?, ?> map ? (Map<String, Object>) map : Map.of()));
        }
        return description;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    /** Command name -> its settings (aliases, permission, usage, ...). */
    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    @SuppressWarnings("unchecked")
    public static List<String> aliases(Map<String, Object> settings) {
        Object aliases = settings.get("aliases");
        return aliases instanceof List<?> list ? (List<String>) list
                : aliases == null ? List.of() : List.of(aliases.toString());
    }
}
