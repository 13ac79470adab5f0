package dev.zenvitro.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zenvitro.ServerTest;
import dev.zenvitro.api.event.AuctionCancelEvent;
import dev.zenvitro.api.event.AuctionExpireEvent;
import dev.zenvitro.api.event.AuctionListEvent;
import dev.zenvitro.api.event.AuctionPurchaseEvent;
import dev.zenvitro.api.event.BalanceChangeEvent;
import dev.zenvitro.api.event.EstateLeaseEndEvent;
import dev.zenvitro.api.event.EstateLeaseStartEvent;
import dev.zenvitro.api.event.EstateListEvent;
import dev.zenvitro.api.event.EstateSaleEvent;
import dev.zenvitro.auction.AuctionService;
import dev.zenvitro.auction.Listing;
import dev.zenvitro.economy.TransactionResult.Status;
import dev.zenvitro.estate.EstateListing;
import dev.zenvitro.storage.YamlFiles;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 33 to 40: Vault both ways, placeholders, the API and events, update check, metrics, alerts. */
class IntegrationTest extends ServerTest {

    /** The other plugin: refuses the events named in refuse and records every event it is told. */
    public static final class OtherPlugin implements Listener {
        /**
         * Concurrent collections, because events may be fired off the main thread.
         */
        final Set<Class<?>> refuse = ConcurrentHashMap.newKeySet();
        final List<Event> told = new CopyOnWriteArrayList<>();

        private void on(Event event) {
            told.add(event);
            // Every event is recorded. Only Cancellable ones can be refused.
            if (event instanceof Cancellable c && refuse.contains(event.getClass())) c.setCancelled(true);
        }

        /**
         * The cast selects the private on(Event); without it each handler would call itself.
         */
        @EventHandler public void on(BalanceChangeEvent e) { on((Event) e); }
        @EventHandler public void on(AuctionListEvent e) { on((Event) e); }
        @EventHandler public void on(AuctionPurchaseEvent e) { on((Event) e); }
        @EventHandler public void on(AuctionCancelEvent e) { on((Event) e); }
        @EventHandler public void on(AuctionExpireEvent e) { on((Event) e); }
        @EventHandler public void on(EstateListEvent e) { on((Event) e); }
        @EventHandler public void on(EstateSaleEvent e) { on((Event) e); }
        @EventHandler public void on(EstateLeaseStartEvent e) { on((Event) e); }
        @EventHandler public void on(EstateLeaseEndEvent e) { on((Event) e); }
    }

    /**
     * One listener for the whole class. refuse is cleared after each test, but told keeps growing.
     */
    static final OtherPlugin other = new OtherPlugin();

    @BeforeAll
    static void registerOtherPlugin() {
        Bukkit.getPluginManager().registerEvents(other, plugin());
    }

    @AfterEach
    void allowEverything() {
        other.refuse.clear();
    }

    static UUID id(String name) {
        // Uses Bukkit's offline player, so the ids match the ones players get when they join.
        return Bukkit.getOfflinePlayer(name).getUniqueId();
    }

    static BigDecimal balance(String name) {
        return ZenviTroAPI.getBalance(id(name), "money");
    }

    /** Sets one key in plugins/ZenviTro/config.yml and reloads, as an admin would. */
    static void config(String key, Object value) throws Exception {
        File file = new File(folder, "plugins/ZenviTro/config.yml");
        // Strict load and a temporary-file save, the same path the plugin itself uses.
        YamlConfiguration yaml = YamlFiles.load(file);
        yaml.set(key, value);
        YamlFiles.save(yaml, file);
        expect("/zenvitro reload", "Settings and messages reloaded.");
    }

    /** Every line printed from index from on. */
    static List<String> since(int from) {
        List<String> all = server.output();
        return all.subList(from, all.size());
    }

    @Test
    void vaultProviderMovesTheMoneyBalance() {
        server.run("join Alice");
        expect("vault Alice deposit 25", "vault (ZenviTro) deposit 25.0 to Alice: SUCCESS amount 25.0 balance 25.0");
        expect("vault Alice withdraw 5", "SUCCESS amount 5.0 balance 20.0");
        expect("vault Alice withdraw 100", "FAILURE amount 0.0 balance 20.0 (Insufficient funds)");
        expect("vault Alice balance", "Alice balance: 20.0");
        expect("Alice: /balance", "[Alice]  - Dollars: $20.00");
    }

    @Test
    void vaultAmountsThatDoNotFitChangeNothing() {
        server.run("join Ivy");
        // NaN is refused with the negative-funds reason.
        expect("vault Ivy deposit NaN", "FAILURE amount 0.0 balance 0.0 (Cannot deposit negative funds)");
        expect("vault Ivy withdraw -5", "FAILURE amount 0.0 balance 0.0 (Cannot withdraw negative funds)");
        expect("vault Ivy deposit 1e300", "FAILURE amount 0.0 balance 0.0 (Amount too large)");
        // 2000000000 passes the size check that refuses 1e300 but is over the balance limit.
        expect("vault Ivy deposit 2000000000", "FAILURE amount 0.0 balance 0.0 (Balance limit reached)");
        // 0.001 rounds to 0.00: success, but nothing moves.
        expect("vault Ivy deposit 0.001", "SUCCESS amount 0.0 balance 0.0");
        assertEquals(0, balance("Ivy").signum());
    }

    @Test
    void vaultConsumerReadsAndMovesTheOtherEconomy() throws Exception {
        server.run("join Kim");
        server.run("join Lou");
        try {
            // The finally block sets the provider back to internal, so later tests run on
            // ZenviTro's own economy again.
            config("currencies.money.provider", "vault");
            assertTrue(server.output().contains("[ZenviTro] INFO: Using another plugin's Vault economy for money."));
            // While money comes from another plugin, no Vault economy is registered here.
            assertTrue(Bukkit.getServicesManager().getRegistrations(Economy.class).isEmpty());
            server.run("othereco Kim 300");
            expect("Kim: /balance", "[Kim]  - Dollars: $300.00");
            expect("Kim: /pay Lou 50", "[Kim] [ZenviTro] You paid $50.00 Dollars to Lou. New balance: $250.00");
            expect("Lou: /balance", "[Lou]  - Dollars: $50.00");
            expect("vault Kim balance", "vault (OtherEconomy) Kim balance: 250.0");
        } finally {
            config("currencies.money.provider", "internal");
        }
        assertTrue(server.await("Registered as the Vault economy (money)."));
    }

    @Test
    void placeholdersAnswerFromThePluginsData() {
        server.run("join Pia");
        expect("/zenvitro give Pia 1234.5 credits", "Gave 1,234.50 Credits to Pia");
        expect("/zenvitro give Pia 900000", "Gave $900,000.00 Dollars to Pia");
        server.run("hand Pia DIAMOND 2");
        expect("Pia: /ah sell 100", "[Pia] [ZenviTro] Listed Diamond x2");
        server.run("tp Pia world 3000 3000");
        server.run("claim Pia");
        expect("Pia: /estate sell 200", "[Pia] [ZenviTro] Listed 1 chunk(s)");
        // The first read starts the board's refresh on the io thread; later reads see it.
        assertTrue(waitFor(() -> server.run("papi Pia %zenvitro_baltop_1_name%").endsWith("papi Pia: Pia")));
        expect("papi Pia %zenvitro_balance%", "papi Pia: 900000.00");
        expect("papi Pia %zenvitro_balance_credits_formatted%", "papi Pia: 1,234.50");
        expect("papi Pia %zenvitro_credits%", "papi Pia: 1,234.50");
        expect("papi Pia %zenvitro_baltop_money_1_amount%", "papi Pia: $900,000.00");
        // The count is compared with the API, because earlier tests in this class may have listed
        // too.
        expect("papi Pia %zenvitro_ah_listings%", "papi Pia: " + ZenviTroAPI.getAuctionListings().size());
        expect("papi Pia %zenvitro_ah_mine%", "papi Pia: 1");
        expect("papi Pia %zenvitro_estate_listings%", "papi Pia: " + ZenviTroAPI.getEstateListings().size());
        assertTrue(server.output().contains("[ZenviTro] INFO: PlaceholderAPI placeholders registered (%zenvitro_...%)."));
    }

    @Test
    void apiReadsAndMovesBalances() throws Exception {
        // Same order as the currencies in config.yml.
        assertEquals(List.of("money", "credits"),
                ZenviTroAPI.getCurrencies().stream().map(c -> c.id()).collect(Collectors.toList()));
        UUID gus = id("Gus");
        UUID hal = id("Hal");
        assertEquals(Status.SUCCESS, ZenviTroAPI.depositSync(gus, "money", new BigDecimal("100"), "test").status());
        assertEquals(Status.SUCCESS, ZenviTroAPI.withdrawSync(gus, "money", new BigDecimal("30"), "test").status());
        assertEquals(Status.SUCCESS, ZenviTroAPI.transferSync(gus, hal, "money", new BigDecimal("20"), "test").status());
        assertEquals(Status.SUCCESS, ZenviTroAPI.deposit(gus, "money", new BigDecimal("5"), "test").get().status());
        assertEquals(Status.SUCCESS, ZenviTroAPI.withdraw(gus, "money", new BigDecimal("1"), "test").get().status());
        assertEquals(Status.SUCCESS, ZenviTroAPI.transfer(hal, gus, "money", new BigDecimal("2"), "test").get().status());
        // Gus: 100 - 30 - 20 + 5 - 1 + 2 = 56. Hal: 20 - 2 = 18.
        assertEquals(new BigDecimal("56.00"), balance("Gus"));
        assertEquals(new BigDecimal("18.00"), balance("Hal"));
        server.run("join Gus");
        expect("Gus: /balance", "[Gus]  - Dollars: $56.00");
    }

    @Test
    void apiRefusesUnknownCurrenciesAndAmountsThatDoNotFit() throws Exception {
        UUID jo = id("Jo");
        ZenviTroAPI.depositSync(jo, "money", BigDecimal.TEN, "test");
        assertEquals(Status.UNKNOWN_CURRENCY, ZenviTroAPI.depositSync(jo, "gold", BigDecimal.ONE, "test").status());
        assertEquals(Status.UNKNOWN_CURRENCY, ZenviTroAPI.transfer(jo, id("Hal"), "gold", BigDecimal.ONE, "t").get().status());
        assertEquals(Status.INVALID_AMOUNT, ZenviTroAPI.depositSync(jo, "money", new BigDecimal("-5"), "test").status());
        assertEquals(Status.INVALID_AMOUNT, ZenviTroAPI.withdrawSync(jo, "money", BigDecimal.ZERO, "test").status());
        // Too large is reported as INVALID_AMOUNT, not as a balance limit.
        assertEquals(Status.INVALID_AMOUNT, ZenviTroAPI.depositSync(jo, "money", new BigDecimal("1e30"), "test").status());
        assertEquals(Status.INSUFFICIENT_FUNDS, ZenviTroAPI.withdrawSync(jo, "money", new BigDecimal("11"), "t").status());
        // An unknown currency reads as zero rather than failing.
        assertEquals(0, ZenviTroAPI.getBalance(jo, "gold").signum());
        assertEquals(new BigDecimal("10.00"), balance("Jo"));
    }

    @Test
    void anotherPluginRefusesEveryActionAndIsToldOfEnds() throws Exception {
        for (String name : new String[] {"Eve", "Fay"}) {
            server.run("join " + name);
            expect("/zenvitro give " + name + " 5000", "Gave $5,000.00 Dollars to " + name);
        }
        other.refuse.add(BalanceChangeEvent.class);
        expect("Eve: /pay Fay 10", "[Eve] [ZenviTro] Another plugin cancelled this transaction.");
        other.refuse.clear();
        // The refused pay moved nothing.
        assertEquals(new BigDecimal("5000.00"), balance("Fay"));

        // Auction: list, buy and cancel are refused; expiry is told.
        server.run("hand Eve DIAMOND 2");
        other.refuse.add(AuctionListEvent.class);
        expect("Eve: /ah sell 100", "[Eve] [ZenviTro] Another plugin cancelled this action.");
        other.refuse.clear();
        expect("Eve: /ah sell 100", "[Eve] [ZenviTro] Listed Diamond x2");
        Listing listing = ZenviTroAPI.getAuctionListings().stream().filter(l -> l.seller().equals(id("Eve")))
                .findFirst().orElseThrow();
        other.refuse.add(AuctionPurchaseEvent.class);
        expect("Fay: /ah buy " + listing.id() + " confirm", "[Fay] [ZenviTro] Another plugin cancelled this action.");
        // The purchase refusal is still active here; only the cancel is tested by this line.
        other.refuse.add(AuctionCancelEvent.class);
        expect("Eve: /ah cancel " + listing.id(), "[Eve] [ZenviTro] Another plugin cancelled this action.");
        other.refuse.clear();
        // After the refused buy and cancel, the listing is still there.
        assertTrue(ZenviTroAPI.getAuctionListings().stream().anyMatch(l -> l.id().equals(listing.id())));
        assertEquals(new BigDecimal("5000.00"), balance("Fay"));
        AuctionService auction = plugin().auction().service();
        // A 1 ms duration makes the next listing expire at once. It is set back to 48 h right
        // after, so only that one expires.
        auction.settings(withDuration(auction.settings(), 1)); // the next listing is over at once
        server.run("hand Eve IRON_INGOT 1");
        expect("Eve: /ah sell 10", "[Eve] [ZenviTro] Listed Iron Ingot");
        auction.settings(withDuration(auction.settings(), 48 * 3_600_000L));
        // sweep runs on the io thread, and exactly the iron listing expires.
        assertEquals(1, (int) plugin().io().call(auction::sweep));
        assertTrue(other.told.stream().anyMatch(e -> e instanceof AuctionExpireEvent x
                && x.getListing().material().equals("IRON_INGOT")));

        // Estate: listing, sale and lease are refused; a lease that ends is told.
        server.run("tp Eve world 1000 1000");
        server.run("claim Eve");
        other.refuse.add(EstateListEvent.class);
        expect("Eve: /estate sell 200", "[Eve] [ZenviTro] Another plugin cancelled this action.");
        other.refuse.clear();
        expect("Eve: /estate sell 200", "[Eve] [ZenviTro] Listed 1 chunk(s) in world for sale");
        server.run("tp Eve world 2000 2000");
        server.run("claim Eve");
        expect("Eve: /estate rent 50 7", "[Eve] [ZenviTro] Listed 1 chunk(s) in world for rent");
        EstateListing sale = estate(EstateListing.Type.SALE);
        EstateListing rent = estate(EstateListing.Type.RENT);
        other.refuse.add(EstateSaleEvent.class);
        expect("Fay: /estate buy " + sale.id() + " confirm", "[Fay] [ZenviTro] Another plugin cancelled this action.");
        other.refuse.add(EstateLeaseStartEvent.class);
        expect("Fay: /estate lease " + rent.id() + " confirm", "[Fay] [ZenviTro] Another plugin cancelled this action.");
        other.refuse.clear();
        assertEquals(new BigDecimal("5000.00"), balance("Fay"));
        // Neither the refused sale nor the refused lease left a lease behind.
        assertTrue(ZenviTroAPI.getLeases(id("Fay")).isEmpty());
        // Only the reply prefix is checked here; the lease itself is confirmed through the API.
        expect("Fay: /estate lease " + rent.id() + " confirm", "[Fay]");
        assertTrue(waitFor(() -> ZenviTroAPI.getLeases(id("Fay")).size() == 1));
        // Block 2000 lies in chunk 2000 / 16 = 125, the chunk leased above. Unclaiming it ends
        // Fay's lease.
        server.run("unclaim world 125 125");
        assertTrue(waitFor(() -> other.told.stream().anyMatch(e -> e instanceof EstateLeaseEndEvent x
                && x.getLease().tenant().equals(id("Fay")))));
    }

    static EstateListing estate(EstateListing.Type type) {
        return ZenviTroAPI.getEstateListings().stream()
                .filter(l -> l.owner().equals(id("Eve")) && l.type() == type).findFirst().orElseThrow();
    }

    static AuctionService.Settings withDuration(AuctionService.Settings s, long millis) {
        // Copies every setting but the duration. The argument order must match the Settings
        // constructor.
        return new AuctionService.Settings(millis, s.taxPercent(), s.minPrice(), s.maxPrice(), s.maxListings(),
                s.defaultCurrency(), s.allowedCurrencies(), s.blacklist(), s.loreBlocks(), s.confirmPurchase(),
                s.broadcastSales(), s.buyPerMinute());
    }

    static boolean waitFor(java.util.function.BooleanSupplier condition) {
        // Up to 100 tries, with one "wait 1" between them. The condition is checked once more for
        // the result.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) server.run("wait 1");
        return condition.getAsBoolean();
    }

    @Test
    void updateCheckTellsOfANewerVersionOnly() throws Exception {
        // An array so the handler lambda sees the later change to served.
        String[] served = {"9.0.0"};
        AtomicInteger asked = new AtomicInteger();
        // Port 0 lets the system pick a free port.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/v2/project/zenvitro/version", exchange -> {
            asked.incrementAndGet();
            // Newest first, as Modrinth sends it. The older 0.9.0 second must be ignored.
            byte[] body = ("[{\"version_number\":\"" + served[0] + "\"},{\"version_number\":\"0.9.0\"}]")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        try {
            server.run("op Uma");
            server.run("join Uma");
            // This reload starts a check against the local server.
            config("update.api-url", "http://127.0.0.1:" + http.getAddress().getPort() + "/v2");
            assertTrue(server.await("[ZenviTro] INFO: A newer version of ZenviTro is available: 9.0.0 (running 1.0.0)."));
            assertTrue(server.await("[Uma] [ZenviTro] A new version of ZenviTro is available: 9.0.0 (running 1.0.0)."));
            served[0] = "1.0.0";
            int from = server.output().size();
            config("update.check", true); // same setting: the reload asks again
            // Reloading with the same value still asks again, which is the second request.
            assertTrue(waitFor(() -> asked.get() == 2));
            // Gives any notice time to appear before asserting that none did.
            server.run("wait 10");
            assertTrue(since(from).stream().noneMatch(line -> line.contains("version of ZenviTro is available")));
            // With the check off, reloading asks nothing: the count stays at 2.
            config("update.check", false);
            server.run("wait 20");
            assertEquals(2, asked.get());
        } finally {
            http.stop(0);
        }
    }

    @Test
    void metricsStartWithThePluginsIdAndFiveChartsButSendNothing() throws Exception {
        // Read through reflection because these fields are private.
        Object base = field(field(plugin(), "metrics"), "metricsBase");
        assertEquals(35_262, field(base, "serviceId"));
        // Sends nothing during tests.
        assertFalse((Boolean) field(base, "enabled")); // bStats' own config is off here
        Set<Object> charts = ((Set<?>) field(base, "customCharts")).stream()
                .map(chart -> field(chart, "chartId")).collect(Collectors.toSet());
        assertEquals(Set.of("currencies_enabled", "auction_enabled", "estate_enabled", "vault_provider",
                "language_default"), charts);
    }

    /**
     * Walks up the superclasses, because a field may be declared in a parent class.
     */
    static Object field(Object target, String name) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException next) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }

    @Test
    void largeTransferAlertsStayInGameAndConsoleWithoutDyDiscord() {
        // With that plugin absent, alerts go only to the console and online ops.
        assertNull(Bukkit.getPluginManager().getPlugin("DyDiscord"));
        assertFalse(plugin().discord().available());
        server.run("op Max");
        server.run("join Max");
        server.run("join Ned");
        expect("/zenvitro give Ned 200000", "Gave $200,000.00 Dollars to Ned");
        // The console gets the alert; Max, an op, must get it too.
        expect("Ned: /pay Max 150000", "[console] [ZenviTro] [Alert] Large PAY: $150,000.00 from Ned to Max");
        assertTrue(server.await("[Max] [ZenviTro] [Alert] Large PAY: $150,000.00 from Ned to Max"));
    }
}
