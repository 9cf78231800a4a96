package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** Stand-in for the game server's YamlConfiguration. */
public class YamlConfiguration extends ConfigurationSection {

    private String header = "";

    public YamlConfiguration(Map<?, ?> values) {
        super(values);
    }

    public YamlConfiguration() {
        this(new LinkedHashMap<>());
    }

    /**
     * Read and parse errors are swallowed silently here; Bukkit logs them and stays silent only
     * for a missing file.
     */
    public static YamlConfiguration loadConfiguration(File file) {
        try {
            if (new Yaml().load(Files.readString(file.toPath())) instanceof Map<?, ?> map) {
                return new YamlConfiguration(map);
            }
        } catch (IOException | RuntimeException e) {
            // An absent or unreadable file gives an empty configuration.
        }
        return new YamlConfiguration();
    }

    public YamlConfiguration options() {
        return this;
    }

    public void setHeader(List<String> lines) {
        header = lines.stream().map(line -> "# " + line + "\n").reduce("", String::concat);
    }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Files.writeString(file.toPath(), header + new Yaml(options).dump(values));
    }
}
