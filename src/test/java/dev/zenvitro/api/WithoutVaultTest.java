package dev.zenvitro.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zenvitro.ZenviTro;
import dev.zenvitro.economy.TransactionResult.Status;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** A server without Vault, whose config.yml reads money from Vault and switches metrics off. */
class WithoutVaultTest {

    /**
     * JUnit gives each test a fresh temporary folder, which serves as the server root; the config
     * must sit under plugins/ZenviTro inside it.
     */
    @TempDir
    File folder;

    @Test
    void vaultCurrencyIsUnavailableAndMetricsStayOff() throws Exception {
        File config = new File(folder, "plugins/ZenviTro/config.yml");
        // The result of mkdirs is not checked; if the folders cannot be made, writeString below
        // fails instead.
        config.getParentFile().mkdirs();
        try (InputStream bundled = ZenviTro.class.getResourceAsStream("/config.yml")) {
            // replaceFirst changes only the first provider line with four-space indent, which the
            // warning below shows is money's, so credits keeps its provider. The literal "\n"
            // patterns only match if the bundled file uses LF line endings.
            String text = new String(bundled.readAllBytes(), StandardCharsets.UTF_8)
                    .replaceFirst("    provider: internal", "    provider: vault")
                    .replace("metrics:\n  enabled: true", "metrics:\n  enabled: false")
                    .replace("check: true", "check: false");
            Files.writeString(config.toPath(), text);
        }
        // The property is set only around start and cleared in finally, so it cannot leak into
        // later tests in the same JVM even if start throws.
        System.setProperty("standin.without", "Vault");
        StandInServer server;
        try {
            server = StandInServer.start(folder);
        } finally {
            System.clearProperty("standin.without");
        }
        try {
            assertNull(Bukkit.getPluginManager().getPlugin("Vault"));
            assertTrue(server.output().contains("[ZenviTro] WARNING: currencies.money.provider is vault,"
                    + " but Vault is not installed; that currency is unavailable."));
            UUID ann = Bukkit.getOfflinePlayer("Ann").getUniqueId();
            // Money has no working provider and reports UNAVAILABLE; credits still succeeds,
            // showing that only the Vault-backed currency is lost.
            assertEquals(Status.UNAVAILABLE, ZenviTroAPI.depositSync(ann, "money", BigDecimal.TEN, "t").status());
            assertEquals(Status.SUCCESS, ZenviTroAPI.depositSync(ann, "credits", BigDecimal.TEN, "t").status());
            // A null metrics field means the metrics object was never created.
            assertNull(IntegrationTest.field(ZenviTro.getInstance(), "metrics"));
        } finally {
            server.stop();
        }
    }
}
