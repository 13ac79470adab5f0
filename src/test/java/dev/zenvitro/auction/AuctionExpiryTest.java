package dev.zenvitro.auction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.zenvitro.ServerTest;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** Job 23 (expiry, through the service's own clock) and items kept through the store across a restart. */
class AuctionExpiryTest extends ServerTest {

    @Test
    void aListingPastItsDurationGoesToTheSellersCollectBoxWithANotice() throws Exception {
        server.run("join Otto");
        server.run("hand Otto IRON_INGOT 16");
        String id = AuctionTest.sell("Otto", "40");
        // A second service on the plugin's own store, bank and platform, with a clock the test moves.
        AuctionModule module = plugin().auction();
        AuctionStore store = new AuctionStore(plugin().store());
        AtomicLong now = new AtomicLong();
        AuctionService service = new AuctionService(store, new AuctionModule.EconomyBank(plugin().economy()), module,
                plugin().rateLimiter(), plugin()::currencies, now::get, plugin().getLogger());
        // Copying the live settings keeps the listing duration and other rules identical between
        // the two services.
        service.settings(module.service().settings());
        // Loading runs on the plugin's io executor, and each listing is passed to module.describe
        // before the service sees it.
        service.load(plugin().io().call(() -> {
            List<Listing> active = store.loadActive();
            active.forEach(module::describe);
            return active;
        }));
        Listing listing = service.get(id);
        // The default duration is 48 hours: 48 × 3,600,000 = 172,800,000 ms between created and
        // expires.
        assertEquals(48L * 3_600_000L, listing.expires() - listing.created());
        // Otto goes offline so the expiry notice has to wait for his next join.
        server.run("quit Otto");
        // One millisecond before expiry the sweep moves nothing; at exactly expires it moves one
        // listing, so the boundary is inclusive.
        now.set(listing.expires() - 1);
        assertEquals(0, plugin().io().call(service::sweep));
        now.set(listing.expires());
        assertEquals(1, plugin().io().call(service::sweep));
        assertNull(service.get(id));
        // The expiry is written to the store, not only dropped from the service's memory.
        assertEquals(ListingStatus.EXPIRED, plugin().io().call(() -> store.find(id)).status());
        expect("join Otto", "[Otto] [ZenviTro] Your listing " + id + " (Iron Ingot x16) has expired."
                + " The item is in your collect box.");
        expect("Otto: /ah collect", "[Otto] [ZenviTro] Collected 1 item(s).");
        AuctionTest.window("Otto", "Otto's hand: IRON_INGOT x16");
    }

    @Test
    void itemsKeepTypeAmountNameAndLoreAcrossARestart() {
        server.run("join Rita");
        ItemStack item = new ItemStack(Material.DIAMOND, 12);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§6Old Gem");
        meta.setLore(List.of("Forged in fire", "§7Rare"));
        item.setItemMeta(meta);
        Bukkit.getPlayerExact("Rita").getInventory().setItemInMainHand(item);
        String id = AuctionTest.sell("Rita", "75");
        // The inherited server field is replaced; the store under the same folder is what carries
        // the listing across the restart.
        server.stop();
        server = StandInServer.start(folder);
        server.run("join Rita");
        expect("/ah list", "[console] [" + id + "] Old Gem x12 - $75.00 Dollars by Rita");
        expect("Rita: /ah cancel " + id, "was cancelled");
        // The display name and lore survive the round trip through the store and come back to
        // Rita's hand on cancel.
        AuctionTest.window("Rita", "Rita's hand: DIAMOND x12 \"Old Gem\" [Forged in fire | Rare]");
    }
}
