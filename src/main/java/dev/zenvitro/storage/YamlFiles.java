package dev.zenvitro.storage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Reads and writes the plugin's YAML files. Loading is strict, because what is loaded here is
 * written back over the same file: an unreadable file that loaded as empty would be replaced.
 */
public final class YamlFiles {

    private YamlFiles() {}

    /** Loads a file; a missing file is empty, an unreadable or broken one throws. */
    public static YamlConfiguration load(File file) throws IOException, InvalidConfigurationException {
        YamlConfiguration config = new YamlConfiguration();
        // A missing file gives an empty config. A file that exists but fails to parse throws
        // rather than loading empty.
        if (file.exists()) config.load(file);
        return config;
    }

    public static void save(YamlConfiguration config, File file) throws IOException {
        // The whole file is written as one string, so it goes through the temporary file and move
        // in write.
        write(config.saveToString(), file);
    }

    /** Writes through a temporary file and a move, so a failed write never leaves half a file. */
    public static void write(String content, File file) throws IOException {
        File folder = file.getAbsoluteFile().getParentFile();
        // Missing parent folders are created, so the first save into a new data folder works.
        if (folder != null) Files.createDirectories(folder.toPath());
        // The temporary file sits beside the target in the same folder. A failed write leaves only
        // the .tmp file behind and the target untouched.
        File temporary = new File(folder, file.getName() + ".tmp");
        Files.writeString(temporary.toPath(), content, StandardCharsets.UTF_8);
        // Without REPLACE_EXISTING, saving over a file that already exists would throw.
        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
