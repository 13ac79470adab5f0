package dev.zenvitro.importer;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Reads balances, per player, from an Essentials userdata folder. Each
 * {@code <uuid>.yml} holds a top-level {@code money: <number>}.
 *
 * <p>The number is parsed from its text as {@link BigDecimal} so no precision is
 * lost on the way in. Account names are taken from {@code last-account-name}
 * when present, otherwise from {@code lastAccountName}.
 */
public final class EssentialsImporter {

    private final File folder;
    private final Logger logger;

    public EssentialsImporter(File userdataFolder, Logger logger) {
        this.folder = userdataFolder;
        this.logger = logger;
    }

    public boolean present() {
        return folder.isDirectory();
    }

    public static final class Result {
        public final List<ImportEntry> entries = new ArrayList<>();
        public int skipped;
    }

    /** Blocking file reads. */
    public Result read() {
        Result result = new Result();
        // listFiles returns null when the folder cannot be read; the empty result then means
        // nothing was imported.
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (files == null) return result;
        int read = 0;
        for (File file : files) {
            UUID id;
            try {
                // Strips the four-character .yml suffix, leaving the expected uuid text.
                id = UUID.fromString(file.getName().substring(0, file.getName().length() - 4));
            } catch (IllegalArgumentException notAUuid) {
                result.skipped++; // e.g. a non-UUID file; do not abort the whole import
                continue;
            }
            try {
                YamlConfiguration yaml = new YamlConfiguration();
                yaml.load(file);
                Object raw = yaml.get("money");
                if (raw == null) { result.skipped++; continue; }
                // Going through the text keeps a value like 0.1 exact instead of carrying a
                // double's binary error; non-numeric text throws and counts as skipped.
                BigDecimal amount = new BigDecimal(String.valueOf(raw).trim());
                // Negative balances are counted as skipped and not imported, while zero is kept.
                if (amount.signum() < 0) { result.skipped++; continue; }
                // Falls back to lastAccountName only when last-account-name is absent; the name is
                // null when neither key exists.
                String accountName = yaml.getString("last-account-name", yaml.getString("lastAccountName"));
                result.entries.add(new ImportEntry(id, accountName, amount));
            } catch (Exception malformed) {
                result.skipped++; // malformed YAML or bad number in one file — keep going
            }
            // Progress is logged every 1000 files, counting only files whose name parsed as a
            // uuid.
            if (++read % 1000 == 0) {
                logger.info("Essentials import: read " + read + " of " + files.length + " files.");
            }
        }
        return result;
    }
}
