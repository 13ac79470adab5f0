// Stand-in for the Bukkit API: org.bukkit.configuration.file.FileConfiguration, written from the plugin's calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

/** A configuration read from and written to text files, always as UTF-8. */
public abstract class FileConfiguration extends MemorySection implements Configuration {

    /** The whole tree as text. */
    public abstract String saveToString();

    /** Replaces every value with those read from the text. */
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        // A missing file throws NoSuchFileException, where Bukkit throws FileNotFoundException.
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    @Override
    public void addDefault(String path, Object value) {
        if (defaults == null) defaults = new MemorySection();
        defaults.set(path, value);
    }

    @Override
    public void setDefaults(Configuration defaults) {
        this.defaults = defaults;
    }
}
