// Stand-in for the Bukkit API: org.bukkit.configuration.file.YamlConfiguration, written from the calls of the plugin and bStats; snakeyaml does the YAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.file.NoSuchFileException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/** A configuration kept as YAML: block style, key order kept. */
public class YamlConfiguration extends FileConfiguration {

    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfigurationOptions options() {
        return options;
    }

    @Override
    protected boolean copyDefaults() {
        return options.copyDefaults();
    }

    @Override
    public String saveToString() {
        Map<String, Object> data = toMap(this);
        if (options.copyDefaults() && defaults != null) merge(data, toMap(defaults));
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setIndent(2);
        dump.setSplitLines(false);
        // A plain Representer is enough: the tree holds only maps, lists and scalars.
        String body = data.isEmpty() ? "" : new Yaml(new Representer(dump), dump).dump(data);
        StringBuilder out = new StringBuilder();
        if (options.header() != null && !options.header().isEmpty()) {
            for (String line : options.header().split("\n", -1)) out.append(line.isEmpty() ? "#" : "# " + line).append('\n');
            out.append('\n');
        }
        return out.append(body).toString();
    }

    /** Adds the defaults the data lacks, recursing into sections both have. */
    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> data, Map<String, Object> defaults) {
        defaults.forEach((key, value) -> {
            Object own = data.get(key);
            if (own == null) data.put(key, value);
            else if (own instanceof Map && value instanceof Map) merge((Map<String, Object>) own, (Map<String, Object>) value);
        });
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object data;
        try {
            data = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        if (data != null && !(data instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a map");
        }
        // Only values are read; a header in the text never reaches options(), unlike Bukkit, which
        // reads it back.
        for (String key : getKeys(false)) set(key, null);
        if (data != null) ((Map<?, ?>) data).forEach((key, value) -> set(String.valueOf(key), value));
    }

    /** Reads a file; a missing or unreadable one gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (NoSuchFileException missing) {
            // A file that is not there yet is simply empty.
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger(YamlConfiguration.class.getName()).log(Level.SEVERE, "Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }

    /** Reads all of the reader and closes it; unreadable text gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try (Reader in = reader) {
            StringWriter text = new StringWriter();
            in.transferTo(text);
            config.loadFromString(text.toString());
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger(YamlConfiguration.class.getName()).log(Level.SEVERE, "Cannot load configuration: " + e.getMessage());
        }
        return config;
    }
}
