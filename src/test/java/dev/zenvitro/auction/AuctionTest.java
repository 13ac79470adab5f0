package dev.zenvitro.auction;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zenvitro.ServerTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

/** Jobs 17 to 22 and 24 (the auction house), run as players and the console would, and their rules. */
class AuctionTest extends ServerTest {

    // --- one test a job ---------------------------------------------------------------------

    @Test
    void sellListsTheItemInHandAndRefusesWhatCannotBeListed() {
        server.run("join Sam");
        // Sam holds 10 diamonds named "&bShiny"; the colour code does not show up in the listing
        // message.
        server.run("hand Sam DIAMOND 10 &bShiny");
        // The arguments are price, currency and amount. Listing 4 of the 10 leaves 6 in hand, as
        // the next check shows.
        String id = sell("Sam", "100 money 4");
        // With no tax permission the default rate of 5% applies.
        assertTrue(last("[Sam]").endsWith("Listed Shiny x4 for $100.00 Dollars (id " + id + ", tax 5%)."));
        assertTrue(server.run("inv Sam").contains("Sam's hand: DIAMOND x6 \"Shiny\""));
        expect("Sam: /ah sell 0.5", "[Sam] [ZenviTro] The price is too low. Minimum: $1.00");
        expect("Sam: /ah sell 200000000", "The price is too high. Maximum: $100,000,000.00");
        expect("Sam: /ah sell 10 credits", "Credits cannot be used here. Allowed: money");
        // Asking for 7 when the hand holds 6 is refused, and the message reports the amount held.
        expect("Sam: /ah sell 10 money 7", "Invalid item amount. You hold 6.");
        // The currency can be left out, with the amount as the second argument; this sells the
        // last 6 and empties the hand for the next check.
        sell("Sam", "10 6");
        expect("Sam: /ah sell 10", "[Sam] [ZenviTro] Hold the item you want to sell in your main hand.");
    }

    @Test
    void browseWindowSortsOpensMineCollectSearchAndConfirms() {
        server.run("join Bro");
        server.run("join Vis");
        // Vis gets 100 so that the 50 listing can be bought later.
        give("Vis", 100);
        server.run("hand Bro DIAMOND 2 &bGem");
        String cheap = sell("Bro", "5 money 1");
        String dear = sell("Bro", "50 money 1");
        server.run("Vis: /ah");
        String inv = window("Vis", "\"Auction house (");
        assertTrue(inv.contains("DIAMOND x1 \"Gem\" [Price: $50.00 Dollars | Seller: Bro | Expires in: 1d 23h | ID: "
                + dear + " | Click to buy]"), inv);
        // The default sort is newest first, so the later, dearer listing comes before the cheap
        // one.
        before(inv, dear, cheap);
        // Slot 47 cycles the sort through low to high, high to low, and back to newest.
        server.run("click Vis 47");
        before(window("Vis", "Sort: Price, low to high"), cheap, dear);
        server.run("click Vis 47");
        before(window("Vis", "Sort: Price, high to low"), dear, cheap);
        server.run("click Vis 47");
        window("Vis", "Sort: Newest");
        // What slots 48 and 49 do depends on the open window: 48 opens My listings and returns
        // from the collect box, while 49 returns from My listings and opens the collect box from
        // the main window.
        server.run("click Vis 48");
        window("Vis", "\"My listings (1/1)\"");
        server.run("click Vis 49");
        window("Vis", "\"Auction house (");
        server.run("click Vis 49");
        window("Vis", "\"Collect box (0)\"");
        server.run("click Vis 48");
        window("Vis", "\"Auction house (");
        // Slot 50 does not open a window; it tells the player to search with the command.
        expect("click Vis 50", "[Vis] [ZenviTro] Type /ah search <text> to search the auction house.");
        server.run("Vis: /ah");
        // The listing's slot is found from its ID lore line, so the test does not depend on
        // layout.
        server.run("click Vis " + slot(window("Vis", dear), dear));
        assertTrue(window("Vis", "\"Confirm purchase\"").contains("slot 13: DIAMOND x1 \"Gem\" [Price: $50.00 Dollars"
                + " | Seller: Bro]"));
        // Slot 15 backs out of the confirm window to the main window, where the listing is still
        // for sale; slot 11 then completes the purchase.
        server.run("click Vis 15");
        server.run("click Vis " + slot(window("Vis", "\"Auction house ("), dear));
        window("Vis", "\"Confirm purchase\"");
        expect("click Vis 11", "[Vis] [ZenviTro] You bought Gem for $50.00 Dollars.");
        window("Vis", "inventory slot 0: DIAMOND x1 \"Gem\"");
    }

    @Test
    void listSearchInfoAndMineShowTheListings() {
        server.run("join Lena");
        server.run("hand Lena IRON_INGOT 20 &aLenabar");
        String id = sell("Lena", "7 money 2");
        // A listing made just now has slightly under 48 hours left, which shows as "1d 23h".
        String line = "[" + id + "] Lenabar x2 - $7.00 Dollars by Lena (1d 23h left)";
        expect("/ah list", "[console] " + line);
        expect("/ah search lenabar", "[console] " + line);
        expect("/ah search nothingmatchesthis", "No listings match nothingmatchesthis.");
        expect("/ah info " + id, "[console] Price: $7.00 Dollars (tax 5%)");
        assertTrue(server.output().contains("[console] Item: Lenabar x2"));
        assertTrue(server.output().contains("[console] Seller: Lena"));
        // The count shown is active listings over the limit: 1 listing against the config's
        // max-listings of 7.
        expect("Lena: /ah mine", "[Lena] [ZenviTro] Your listings (1/7)");
        assertTrue(server.await("[Lena] " + line));
        server.run("Lena: /ah search lenabar");
        assertTrue(slot(window("Lena", "\"Search: lenabar\""), id) >= 0);
    }

    @Test
    void buyPaysTheSellerLessTaxAndDeliversTheItemOrRefuses() {
        server.run("join Sel");
        server.run("join Buy");
        give("Buy", 150);
        server.run("hand Sel IRON_INGOT 30 &aBars");
        String id = sell("Sel", "100 money 10");
        // Without "confirm" the buy only asks for confirmation.
        expect("Buy: /ah buy " + id, "Type /ah buy " + id + " confirm to confirm.");
        expect("Sel: /ah buy " + id + " confirm", "[Sel] [ZenviTro] You cannot buy your own listing.");
        expect("Buy: /ah buy zzzzzz", "[Buy] [ZenviTro] There is no listing with id zzzzzz.");
        expect("Buy: /ah buy " + id + " confirm", "[Buy] [ZenviTro] You bought Bars x10 for $100.00 Dollars.");
        // 5% tax on $100 is $5, so the seller receives $95.00.
        assertTrue(server.await("[Sel] [ZenviTro] Buy bought your Bars x10 for $100.00 Dollars. You received $95.00."));
        window("Buy", "inventory slot 0: IRON_INGOT x10 \"Bars\"");
        String second = sell("Sel", "60 money 10");
        // Buy started at 150 and paid 100, so 50 is left, short of 60.
        expect("Buy: /ah buy " + second + " confirm", "Your balance ($50.00) is not enough to pay $60.00 Dollars.");
        give("Buy", 100);
        // With the seller offline, the payout message is delivered when he joins again.
        server.run("quit Sel");
        expect("Buy: /ah buy " + second + " confirm", "[Buy] [ZenviTro] You bought Bars x10");
        // 60 less 5% tax (3) gives 57, and 95 + 57 makes the 152 checked next.
        expect("join Sel", "[Sel] [ZenviTro] Buy bought your Bars x10 for $60.00 Dollars. You received $57.00.");
        expect("Sel: /balance", "[Sel]  - Dollars: $152.00");
        // A full inventory sends the purchase to the collect box.
        server.run("hand Sel DIAMOND_SWORD 1 Edge");
        String sword = sell("Sel", "20");
        // All 36 slots hold stone, so the bought sword cannot be placed and goes to the collect
        // box.
        fill("Buy", 0);
        expect("Buy: /ah buy " + sword + " confirm", "[Buy] [ZenviTro] Your purchase Edge is waiting in your collect box");
        // Collecting also fails while the inventory is still full; the entry stays in the box.
        expect("Buy: /ah collect", "Your inventory is full. 1 item(s) stay in your collect box.");
        // fill with 36 empties every slot.
        fill("Buy", 36);
        expect("Buy: /ah collect", "[Buy] [ZenviTro] Collected 1 item(s).");
        window("Buy", "inventory slot 0: DIAMOND_SWORD x1 \"Edge\"");
    }

    @Test
    void cancelGivesTheItemBackOrToTheCollectBoxOfAnOfflineSeller() {
        server.run("join Cas");
        server.run("join Oth");
        server.run("hand Cas DIAMOND 3");
        String first = sell("Cas", "10 money 1");
        String second = sell("Cas", "11 money 1");
        String third = sell("Cas", "12 money 1");
        // Someone who is not the owner and has no admin permission is refused.
        expect("Oth: /ah cancel " + first, "[Oth] [ZenviTro] Listing " + first + " is not yours.");
        expect("Cas: /ah cancel " + first, "[Cas] [ZenviTro] Listing " + first + " (Diamond) was cancelled.");
        // Cas had listed all 3 diamonds, so his hand was empty and holds 1 again after the cancel.
        window("Cas", "Cas's hand: DIAMOND x1");
        server.run("Cas: /ah");
        window("Cas", "\"Auction house (");
        server.run("click Cas 48");
        String mine = window("Cas", "\"My listings (1/1)\"");
        // Clicking your own listing in My listings cancels it and returns the item.
        expect("click Cas " + slot(mine, second), "Listing " + second + " (Diamond) was cancelled.");
        window("Cas", "Cas's hand: DIAMOND x2");
        assertFalse(window("Cas", "\"My listings (1/1)\"").contains(second));
        // The admin permission lets Oth cancel another player's listing.
        server.run("perm Oth zenvitro.admin.ah");
        server.run("quit Cas");
        expect("Oth: /ah cancel " + third, "[Oth] [ZenviTro] Listing " + third + " (Diamond) was cancelled.");
        // Cas was offline when the listing was cancelled, so the item went to his collect box and
        // the notice waits for his join.
        expect("join Cas", "The item of your cancelled listing " + third + " (Diamond) is in your collect box");
        expect("Cas: /ah collect", "[Cas] [ZenviTro] Collected 1 item(s).");
        window("Cas", "Cas's hand: DIAMOND x3");
    }

    @Test
    void collectWindowTakesOneEntryOrAllThatFits() {
        server.run("join Col");
        server.run("hand Col DIAMOND_SWORD 1 Alpha");
        String alpha = sell("Col", "10");
        server.run("hand Col IRON_SWORD 1 Beta");
        String beta = sell("Col", "10");
        server.run("hand Col DIAMOND_PICKAXE 1 Gamma");
        String gamma = sell("Col", "10");
        // An admin remove sends each item to the seller's collect box, with the reason shown in
        // its lore.
        for (String id : List.of(alpha, beta, gamma))
            expect("/zenvitro ah remove " + id, "Removed listing " + id);
        server.run("Col: /ah");
        window("Col", "\"Auction house (");
        server.run("click Col 49");
        String box = window("Col", "\"Collect box (3)\"");
        assertTrue(box.contains("slot 0: DIAMOND_SWORD x1 \"Alpha\" [Reason: removed by an admin | Click to collect]"));
        assertTrue(box.contains("slot 50: HOPPER x1 \"Collect all\""));
        expect("click Col 0", "[Col] [ZenviTro] Collected 1 item(s).");
        window("Col", "\"Collect box (2)\"");
        // One free slot lets Collect all take only one of the two remaining entries.
        fill("Col", 1);
        expect("click Col 50", "Collected 1 item(s). 1 did not fit and stay in your collect box.");
        // The entry left behind moves up to slot 0.
        assertTrue(window("Col", "\"Collect box (1)\"").contains("slot 0: DIAMOND_PICKAXE x1 \"Gamma\""));
    }

    @Test
    void adminRemovesOneListingOrPurgesAPlayersListings() {
        server.run("join Adm");
        server.run("hand Adm DIAMOND 3");
        String first = sell("Adm", "1 money 1");
        sell("Adm", "2 money 1");
        sell("Adm", "3 money 1");
        // The seller is told about an admin removal, and a second remove of the same id finds
        // nothing.
        expect("/zenvitro ah remove " + first, "[console] [ZenviTro] Removed listing " + first + " (Diamond) of Adm.");
        assertTrue(server.await("[Adm] [ZenviTro] An admin removed your listing " + first + " (Diamond)."));
        expect("/zenvitro ah remove " + first, "There is no listing with id " + first + ".");
        // The purge counts only the 2 listings still active.
        expect("/zenvitro ah purge Adm", "[console] [ZenviTro] Removed 2 listing(s) of Adm.");
        expect("/zenvitro ah purge Adm", "[console] [ZenviTro] Adm has no active listings.");
        expect("Adm: /ah mine", "You have no active listings.");
        // All 3 removed items, from the remove and the purge, wait in the collect box.
        expect("Adm: /ah collect", "[Adm] [ZenviTro] Collected 3 item(s).");
        window("Adm", "Adm's hand: DIAMOND x3");
    }

    // --- the rules the jobs rest on ---------------------------------------------------------

    @Test
    void limitAndTaxComeFromPermissions() {
        server.run("join Lim");
        server.run("join Pay");
        give("Pay", 300);
        server.run("hand Lim DIAMOND 5");
        // With limit.1 and limit.2 both granted the limit is 2, and with tax.10 and tax.2.5 both
        // granted the tax is 2.5%, as the checks below show.
        server.run("perm Lim zenvitro.ah.limit.1");
        server.run("perm Lim zenvitro.ah.limit.2");
        server.run("perm Lim zenvitro.ah.tax.10");
        server.run("perm Lim zenvitro.ah.tax.2.5");
        String taxed = sell("Lim", "100 money 1");
        assertTrue(last("[Lim]").contains("tax 2.5%"));
        sell("Lim", "5 money 1");
        expect("Lim: /ah sell 5 money 1", "[Lim] [ZenviTro] You have reached your limit of 2 listings.");
        expect("Pay: /ah buy " + taxed + " confirm", "You bought Diamond");
        // 2.5% of $100 is $2.50, leaving $97.50 for the seller.
        assertTrue(server.await("[Lim] [ZenviTro] Pay bought your Diamond for $100.00 Dollars. You received $97.50."));
        // The unlimited limit and tax bypass apply to the next listings.
        server.run("perm Lim zenvitro.ah.limit.unlimited");
        server.run("perm Lim zenvitro.bypass.tax");
        // After the taxed sale one listing is active; these two make three, and the sale below
        // leaves the 2 shown as "2/∞".
        sell("Lim", "5 money 1");
        String free = sell("Lim", "100 money 1");
        assertTrue(last("[Lim]").contains("tax 0%"));
        expect("Pay: /ah buy " + free + " confirm", "You bought Diamond");
        // With the bypass the seller receives the full price.
        assertTrue(server.await("You received $100.00."));
        expect("Lim: /ah mine", "Your listings (2/∞)");
    }

    @Test
    void blacklistLoreFilterAndMaxListingsComeFromTheConfig() throws Exception {
        // Each config call checks that the old text is present, swaps it, and reloads.
        config("blacklist: []", "blacklist: [diamond_sword]");
        config("block-items-with-lore-containing: []", "block-items-with-lore-containing: [soulbound]");
        config("max-listings: 7", "max-listings: 1");
        try {
            server.run("join Cfg");
            server.run("hand Cfg DIAMOND_SWORD 1");
            // The blacklist entry in lowercase matches the DIAMOND_SWORD material.
            expect("Cfg: /ah sell 10", "[Cfg] [ZenviTro] Diamond Sword cannot be sold in the auction house.");
            ItemStack item = new ItemStack(Material.DIRT, 4);
            ItemMeta meta = item.getItemMeta();
            // The lore line "SoulBound to Cfg" is caught by the filter word "soulbound" despite
            // the different case.
            meta.setLore(List.of("Quest item", "SoulBound to Cfg"));
            item.setItemMeta(meta);
            Bukkit.getPlayerExact("Cfg").getInventory().setItemInMainHand(item);
            expect("Cfg: /ah sell 10", "[Cfg] [ZenviTro] Dirt has lore that the auction house does not accept.");
            server.run("hand Cfg DIRT 4");
            sell("Cfg", "10 money 1");
            // With max-listings at 1, a second listing is refused.
            expect("Cfg: /ah sell 10 money 1", "You have reached your limit of 1 listings.");
        } finally {
            config("blacklist: [diamond_sword]", "blacklist: []");
            config("block-items-with-lore-containing: [soulbound]", "block-items-with-lore-containing: []");
            config("max-listings: 1", "max-listings: 7");
        }
    }

    @Test
    void pagesOfASearchAndBuyingWithoutConfirmation() throws Exception {
        // Two rows make an 18-slot window. The 10 listings fill 9 item slots on page one (next
        // arrow at 17) and leave 1 for page two (previous arrow at 9).
        config("    rows: 6", "    rows: 2");
        // Without confirmation, a click in the window and a plain /ah buy both complete the
        // purchase.
        config("confirm-purchase: true", "confirm-purchase: false");
        try {
            server.run("join Pager");
            server.run("join Pvi");
            give("Pvi", 100);
            // Eleven listings would exceed the default limit of 7.
            server.run("perm Pager zenvitro.ah.limit.unlimited");
            // 11 diamonds: 10 for the pages and 1 for the listing bought by command at the end.
            server.run("hand Pager DIAMOND 11");
            for (int i = 1; i <= 10; i++) sell("Pager", i + " money 1");
            server.run("Pvi: /ah search pager");
            String first = window("Pvi", "\"Search: pager\" (18 slots)");
            assertTrue(first.contains("slot 17: ARROW x1 \"Next page\"") && !first.contains("Previous"), first);
            server.run("click Pvi 17");
            String second = window("Pvi", "Previous page");
            assertTrue(second.contains("slot 9: ARROW x1 \"Previous page\"") && second.contains("slot 0: DIAMOND")
                    && !second.contains("slot 1:") && !second.contains("Next page"), second);
            expect("click Pvi 0", "[Pvi] [ZenviTro] You bought Diamond for");
            expect("Pvi: /ah buy " + sell("Pager", "20 money 1"), "[Pvi] [ZenviTro] You bought Diamond for $20.00 Dollars.");
        } finally {
            config("    rows: 2", "    rows: 6");
            config("confirm-purchase: false", "confirm-purchase: true");
        }
    }

    @Test
    void buyingIsRateLimitedUnlessBypassed() throws Exception {
        // At one buy per minute, the second buy inside the same minute is refused.
        config("ah-buy-per-minute: 20", "ah-buy-per-minute: 1");
        try {
            server.run("join Rat");
            server.run("join Fast");
            give("Fast", 100);
            server.run("hand Rat DIAMOND 3");
            String one = sell("Rat", "1 money 1");
            String two = sell("Rat", "1 money 1");
            expect("Fast: /ah buy " + one + " confirm", "[Fast] [ZenviTro] You bought Diamond");
            expect("Fast: /ah buy " + two + " confirm", "[Fast] [ZenviTro] You are doing that too often.");
            server.run("perm Fast zenvitro.bypass.ratelimit");
            // The bypass permission lifts the limit right away for the same listing.
            expect("Fast: /ah buy " + two + " confirm", "[Fast] [ZenviTro] You bought Diamond");
        } finally {
            config("ah-buy-per-minute: 1", "ah-buy-per-minute: 20");
        }
    }

    // --- helpers ----------------------------------------------------------------------------

    /** Lists what the player holds and returns the new listing's id. */
    static String sell(String player, String args) {
        // expect waits for the "Listed" message; last then takes the newest one, so the id comes
        // from this sale and not an earlier one.
        expect(player + ": /ah sell " + args, "[" + player + "] [ZenviTro] Listed ");
        // The id is the word after "(id " up to the comma; for example "(id ab12, tax 5%)" gives
        // "ab12".
        Matcher id = Pattern.compile("\\(id (\\w+),").matcher(last("[" + player + "] [ZenviTro] Listed "));
        assertTrue(id.find());
        return id.group(1);
    }

    /** The last line printed that contains the fragment. */
    static String last(String fragment) {
        List<String> lines = server.output();
        // The search runs backwards so the newest match wins. If nothing matches it returns "", so
        // a following find fails its assertion.
        for (int i = lines.size() - 1; i >= 0; i--) if (lines.get(i).contains(fragment)) return lines.get(i);
        return "";
    }

    static void give(String player, int amount) {
        // The console gives the money and waits for the confirmation line.
        expect("/zenvitro give " + player + " " + amount, "to " + player + ". New balance");
    }

    /** Runs "inv" until what it prints holds the fragment (windows open a few ticks later). */
    static String window(String player, String fragment) {
        // Polls for up to 5 seconds, running "wait 2" between reads.
        long end = System.currentTimeMillis() + 5000L;
        String inv = server.run("inv " + player);
        while (!inv.contains(fragment) && System.currentTimeMillis() < end) {
            server.run("wait 2");
            inv = server.run("inv " + player);
        }
        // The failure message runs inv again to show the current window.
        assertTrue(inv.contains(fragment), () -> "no \"" + fragment + "\" in:\n" + server.run("inv " + player));
        return inv;
    }

    /** The window slot that shows the listing with that id, or -1. */
    static int slot(String inv, String id) {
        // The space after the id means a shorter id does not match a longer one that starts with
        // the same characters.
        Matcher slot = Pattern.compile("  slot (\\d+): [^\\n]*ID: " + id + " ").matcher(inv);
        return slot.find() ? Integer.parseInt(slot.group(1)) : -1;
    }

    /** Both listings are shown, first before second. */
    static void before(String inv, String first, String second) {
        // Requiring the first slot to be at least 0 also makes the check fail if the first listing
        // is not shown.
        assertTrue(slot(inv, first) >= 0 && slot(inv, first) < slot(inv, second), inv);
    }

    /** Fills the player's inventory with stone, leaving the first free slots empty. */
    static void fill(String player, int free) {
        PlayerInventory inventory = Bukkit.getPlayerExact(player).getInventory();
        // Slots 0 to 35 are cleared below free and filled with 64 stone from free up, so fill(p,
        // 36) empties them all.
        for (int s = 0; s < 36; s++) inventory.setItem(s, s < free ? null : new ItemStack(Material.STONE, 64));
    }

    /** Changes one setting in config.yml and reloads. */
    static void config(String from, String to) throws Exception {
        Path file = folder.toPath().resolve("plugins/ZenviTro/config.yml");
        String text = Files.readString(file);
        // Failing on missing text catches a setting that has already been changed or was never
        // present.
        assertTrue(text.contains(from), from);
        Files.writeString(file, text.replace(from, to));
        // Reloading makes the plugin pick up the edited file before the test goes on.
        expect("/zenvitro reload", "Settings and messages reloaded.");
    }
}
