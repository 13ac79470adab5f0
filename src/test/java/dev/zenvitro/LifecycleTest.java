package dev.zenvitro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import dev.zenvitro.economy.Currency;
import dev.zenvitro.economy.EconomyService;
import dev.zenvitro.economy.EconomyStore;
import dev.zenvitro.economy.Transaction;
import dev.zenvitro.economy.TransactionKind;
import dev.zenvitro.storage.IoThread;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** Jobs 1-5: reload, missing keys, join and notices, flush on disable; and the validator's rules. */
class LifecycleTest extends ServerTest {

    /**
     * The plugin's data folder inside this class's temporary server folder.
     */
    static File data(String name) {
        return new File(folder, "plugins/ZenviTro/" + name);
    }

    /**
     * Fails if from is absent, so a changed bundled file stops the test here instead of editing
     * nothing.
     */
    static void edit(String name, String from, String to) throws Exception {
        String text = Files.readString(data(name).toPath());
        assertTrue(text.contains(from), from);
        Files.writeString(data(name).toPath(), text.replace(from, to));
    }

    /**
     * Returns true so it can follow the deadline check inside the same assertTrue condition.
     */
    static boolean sleep() throws InterruptedException {
        Thread.sleep(50);
        return true;
    }

    static UUID id(String name) {
        // The name-based UUID that Bukkit gives offline-mode players, so it matches the id the
        // joined player gets.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void reloadAppliesSettingsAddsMissingKeysAndKeepsRunningSettingsWhenRejected() throws Exception {
        server.run("join Lina");
        expect("/zenvitro give Lina 5 credits", "Gave 5.00 Credits to Lina");
        // The rate drops from 1000 to 250, and one key is removed from each file.
        edit("config.yml", "rate: 1000.0", "rate: 250.0");
        edit("config.yml", "  refresh-seconds: 60\n", "");
        edit("messages_en.yml", "  reload: \"{prefix} &aSettings and messages reloaded.\"\n", "");
        expect("/zenvitro reload", "[console] [ZenviTro] Settings and messages reloaded.");
        // The reload writes missing keys back from the bundled defaults.
        assertTrue(Files.readString(data("config.yml").toPath()).contains("refresh-seconds: 60"));
        // The saved YAML quotes the restored message with single quotes.
        assertTrue(Files.readString(data("messages_en.yml").toPath()).contains("reload: '{prefix}"));
        // The new rate applies: 1 credit gives $250.
        expect("Lina: /credits exchange 1", "You exchanged 1.00 credits for $250.00. New balance: $250.00");

        edit("config.yml", "rate: 250.0", "rate: 500.0");
        // -1 fails validation, so the rate of 500 in the same file must not apply either.
        edit("config.yml", "min-amount: 0.01", "min-amount: -1");
        expect("/zenvitro reload", "[console] [ZenviTro] The settings were rejected, nothing changed.");
        assertTrue(server.output().contains(
                "[ZenviTro] WARNING: Configuration rejected; running settings retained: pay.min-amount: expected a number of at least 0.0"));
        // Still $250 per credit, and the balance goes from 250 to 500. This shows the rejected
        // file changed nothing.
        expect("Lina: /credits exchange 1", "You exchanged 1.00 credits for $250.00. New balance: $500.00");
        // The bundled values are restored for later tests in this class, which share the server.
        edit("config.yml", "min-amount: -1", "min-amount: 0.01");
        edit("config.yml", "rate: 500.0", "rate: 1000.0");
        expect("/zenvitro reload", "Settings and messages reloaded.");
    }

    @Test
    void joinPreloadsTheAccountStoresTheNameAndDeliversStoredNotices() throws Exception {
        UUID nora = id("Nora");
        // The notice is stored on the io thread before Nora ever joins, as if it had been sent
        // while she was offline.
        plugin().io().call(() -> {
            plugin().store().addNotice(nora, "credits.topup-received", Map.of("{amount}", "7.00", "{currency}", "Credits"));
            return null;
        });
        expect("join Nora", "[Nora] [ZenviTro] Your top-up of 7.00 Credits has arrived.");
        assertTrue(plugin().economy().loaded(nora));
        assertEquals("Nora", plugin().io().call(() -> plugin().store().player(nora)).name());
        // Nothing is left to take, so delivering on join also removes the stored notice.
        assertTrue(plugin().io().call(() -> plugin().store().takeNotices(nora)).isEmpty());
        server.run("quit Nora");
        // After the quit, the name stored on join still resolves Nora.
        expect("/balance Nora credits", "Balance of Nora: 0.00 Credits");
    }

    @Test
    void theFlushTimerWritesBalancesAndDisableFlushesTheRestForARestart() throws Exception {
        server.run("join Olga");
        expect("/zenvitro give Olga 123.45", "Gave $123.45 Dollars to Olga");
        long deadline = System.currentTimeMillis() + 5000;
        // Balances are stored in cents: $123.45 is 12345. This polls for up to 5 s until the flush
        // timer has written it.
        while (!Long.valueOf(12345).equals(plugin().io().call(() -> plugin().store().balances("money")).get(id("Olga"))))
            assertTrue(System.currentTimeMillis() < deadline && sleep(), "the flush timer wrote nothing");
        // With 72000 ticks the timer will not fire again during the test, so the next $1 reaches
        // disk only through the flush on disable.
        assertTrue(plugin().applyConfigChanges(Map.of("storage.flush-interval-ticks", 72000)));
        expect("/zenvitro give Olga 1", "New balance: $124.45");
        server.stop();
        assertTrue(server.output().contains("[ZenviTro] INFO: ZenviTro disabled."));
        server = StandInServer.start(folder);
        // $124.45 after the restart shows that disable flushed the last give.
        expect("/balance Olga money", "[console] [ZenviTro] Balance of Olga: $124.45 Dollars");
        String[] backups = data("backups").list();
        // Exactly one backup exists, named by date as data-YYYY-MM-DD.db.
        assertTrue(backups != null && backups.length == 1 && backups[0].matches("data-\\d{4}-\\d\\d-\\d\\d\\.db"));
        // The 20-tick interval is restored for the remaining tests.
        assertTrue(plugin().applyConfigChanges(Map.of("storage.flush-interval-ticks", 20)));
    }

    @Test
    void anAccountIsNotEvictedWhileItsSaveRunsSoAFailedSaveIsRetried() throws Exception {
        CountDownLatch saving = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        AtomicBoolean fail = new AtomicBoolean(true);
        Map<UUID, Long> saved = new ConcurrentHashMap<>();
        EconomyStore store = new EconomyStore() {
            public StoredAccount loadAccount(UUID id) { return null; }
            public boolean externalIdExists(String externalId) { return false; }
            public Transaction transaction(String id) { return null; }
            public void save(List<AccountSnapshot> accounts, List<Transaction> transactions,
                             Map<String, String> reversals) throws Exception {
                // getAndSet makes only the first save fail. Every later save records the balances.
                if (fail.getAndSet(false)) {
                    saving.countDown();
                    // The failing save is held open until release, so eviction is tried while it
                    // runs.
                    release.await();
                    throw new java.sql.SQLException("disk full");
                }
                accounts.forEach(account -> saved.put(account.id(), account.balances().get("money")));
            }
        };
        IoThread io = new IoThread(plugin().getLogger());
        EconomyService economy = new EconomyService(store, io, plugin().currencies(), plugin().getLogger());
        Currency money = plugin().currencies().get("money");
        UUID pete = id("Pete");
        assertTrue(economy.deposit(pete, money, 500, TransactionKind.GIVE, "test").success());
        long balance = economy.balance(pete, money);
        Thread flush = new Thread(economy::flush);
        flush.start();
        saving.await();
        Thread evict = new Thread(() -> economy.evictIdle(id -> false, 0));
        evict.start();
        // Eviction gets 200 ms and is not required to finish; it may be blocked by the running
        // save.
        evict.join(200);
        release.countDown();
        flush.join();
        evict.join();
        // This flush retries what the failed save lost. Had Pete been evicted meanwhile, saved
        // would have no entry for him.
        economy.flush();
        // The balance must match the value read before any flush.
        assertEquals(balance, saved.get(pete));
        io.shutdown();
    }

    @Test
    void aFlushFromAnotherThreadDoesNotWaitOnAFlushQueuedOnTheStorageThread() throws Exception {
        IoThread io = new IoThread(plugin().getLogger());
        EconomyService economy = new EconomyService(plugin().store(), io, plugin().currencies(), plugin().getLogger());
        assertTrue(economy.deposit(id("Quinn"), plugin().currencies().get("money"), 700, TransactionKind.GIVE, "test").success());
        CountDownLatch release = new CountDownLatch(1);
        // The storage thread is blocked until release, with a flush queued behind it.
        io.execute(() -> {
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
            economy.flush(); // as the flush timer's job does
        });
        Thread importing = new Thread(economy::flush); // as /zenvitro import does
        importing.start();
        // The importing flush gets 300 ms while the storage thread is still blocked.
        importing.join(300);
        release.countDown();
        // The queued job calls flush itself, so a flush that waited on the storage thread could
        // never finish. Five seconds after release is the limit.
        importing.join(5000);
        assertFalse(importing.isAlive());
        io.shutdown();
    }

    @Test
    void validatorAcceptsTheBundledConfigAndRefusesBadSettings() throws Exception {
        String bundled;
        try (var in = ZenviTro.class.getResourceAsStream("/config.yml")) {
            bundled = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        YamlConfiguration config = new YamlConfiguration();
        config.loadFromString(bundled);
        ConfigValidator.validate(config);
        // Each pair is one bad value set on an otherwise valid bundled config, and every one must
        // be refused.
        Object[][] refused = {
                {"language.default", "fr"}, {"storage.file", "../data.db"}, {"pay.min-amount", "5"},
                {"baltop.page-size", 0}, {"credits.exchange.rate", 0.0}, {"auction.currency", "gold"},
                {"estate.rent.rights", java.util.List.of("fly")}, {"currencies.credits.vault", true},
                {"currencies.money.provider", "other"}, {"metrics.enabled", "yes"}};
        for (Object[] change : refused) {
            YamlConfiguration copy = new YamlConfiguration();
            copy.loadFromString(bundled);
            copy.set((String) change[0], change[1]);
            // A bad value inside one currency is reported under "currencies", not under its own
            // key.
            String path = change[0].toString().startsWith("currencies.credits") ? "currencies" : (String) change[0];
            IllegalArgumentException failure = assertThrows(IllegalArgumentException.class,
                    () -> ConfigValidator.validate(copy), path);
            // The message must begin with the path and a colon, the form the reload warning
            // prints.
            assertTrue(failure.getMessage().startsWith(path + ":"), failure.getMessage());
        }
    }
}
