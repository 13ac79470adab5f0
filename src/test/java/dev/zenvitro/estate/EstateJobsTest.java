/*
 * Drives a running test server through typed commands to check the estate market end to end:
 * listing claimed land for sale or rent, browsing and confirming in inventory windows, buying,
 * leasing, ending leases and admin removal. The helpers give each player 1000 Dollars, claim
 * chunks by teleporting into them, and read a new listing's id back from the server output. Tests
 * run in method-name order, and each uses its own world and player names, so listings and claims
 * from one test do not show up in another.
 */
package dev.zenvitro.estate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zenvitro.ServerTest;

import java.time.Instant;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Jobs 25 to 29, 31 and 32: the estate market as players use it, over the DyClaim stand-in. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class EstateJobsTest extends ServerTest {

    /**
     * Captures the six lowercase letters or digits after "(id ", so a line holding "(id ab12cd"
     * yields "ab12cd".
     */
    private static final Pattern ID = Pattern.compile("\\(id ([a-z0-9]{6})");

    /** Joins the players, each with the money given. */
    private static void join(String... players) {
        for (String player : players) {
            server.run("join " + player);
            // Every player starts with 1000, which the later balance checks build on, for example
            // 1000 - 500 = 500 after a purchase.
            expect("/zenvitro give " + player + " 1000", "Dollars to " + player);
        }
    }

    /** The player claims the chunks (x, 0) of the world. */
    private static void claim(String player, String world, int... chunkXs) {
        for (int x : chunkXs) {
            // x * 16 + 8 is the middle block of chunk x: chunk 2 gives block 40, and z = 8 keeps
            // the player in chunk row 0.
            server.run("tp " + player + " " + world + " " + (x * 16 + 8) + " 8");
            expect("claim " + player, player + " claimed chunk " + x + ",0");
        }
    }

    /** Runs the player's listing command and returns the new listing's id. */
    private static String list(String player, String args, String expected) {
        expect(player + ": /estate " + args, expected);
        List<String> out = server.output();
        // Walks back from the newest output line, so the id comes from this listing and not an
        // older one. The loop has no lower bound: if no line matches, get(-1) throws and the test
        // fails.
        for (int i = out.size() - 1; ; i--) {
            Matcher id = ID.matcher(out.get(i));
            if (out.get(i).startsWith("[" + player + "] ") && id.find()) return id.group(1);
        }
    }

    private static String claims(String world) {
        StringBuilder lines = new StringBuilder();
        for (String line : server.run("claims").split("\n")) {
            // The trailing space stops a world whose name merely starts with this one from
            // matching.
            if (line.contains("claim " + world + " ")) lines.append(line).append('\n');
        }
        return lines.toString();
    }

    @Test
    void job25SellAndRentListConnectedChunksWithTheirRefusals() {
        join("Sella", "Other");
        // Block z 500 is in chunk row 31, which is unclaimed.
        server.run("tp Sella sell 8 500");
        expect("Sella: /estate sell 100", "[Sella] [ZenviTro] You are not standing in a claim.");
        claim("Sella", "sell", 0, 1, 2, 5);
        server.run("tp Sella sell 8 24");
        expect("claim Sella", "claimed chunk 0,1");
        server.run("tp Sella sell 24 8");
        // Standing in chunk 1,0, the listing takes the touching chunks 0,0, 1,0, 2,0 and 0,1,
        // which makes 4; chunk 5,0 does not touch them and stays out.
        list("Sella", "sell 500", "[Sella] [ZenviTro] Listed 4 chunk(s) in sell for sale at $500.00 Dollars");
        expect("Sella: /estate rent 10 3", "[Sella] [ZenviTro] This land is already listed (id ");
        // Block x 88 is chunk 5,0, the one claim left unlisted, used for the refusals below.
        server.run("tp Sella sell 88 8");
        expect("Sella: /estate sell 0.5", "The price is too low. Minimum: $1.00");
        expect("Sella: /estate sell 2000000000", "The price is too high. Maximum: $1,000,000,000.00");
        expect("Sella: /estate sell 10 credits", "Credits cannot be used here. Allowed: money");
        expect("Sella: /estate rent 10 91", "The rent period must be 1 to 90 days.");
        server.run("perm Sella zenvitro.estate.limit.1");
        // Sella already has one listing, so a limit of 1 refuses a second.
        expect("Sella: /estate rent 10 3 here", "You have reached your limit of 1 estate listings.");
        server.run("perm Sella zenvitro.estate.limit.1 false");
        // "here" lists only the chunk underneath, so one chunk is listed, not all the touching
        // ones.
        list("Sella", "rent 40 7 here money", "Listed 1 chunk(s) in sell for rent at $40.00 Dollars per 7 day(s)");
        server.run("tp Other sell 88 8");
        expect("Other: /estate sell 50", "[Other] [ZenviTro] You are not the owner of this claim or listing.");
    }

    @Test
    void job26BoardPagesConfirmWindowAndMine() {
        join("Bo", "Browser");
        claim("Bo", "board", 0);
        String first = list("Bo", "rent 5 2", "Listed 1 chunk(s)");
        for (int i = 2; i <= 46; i++) {
            // Even chunk numbers leave a gap between claims, so each listing covers one chunk;
            // with the first one this makes 46 listings, priced $2 to $46.
            claim("Bo", "board", 2 * i);
            list("Bo", "sell " + i, "at $" + i + ".00 Dollars");
        }
        server.run("Browser: /estate list 2");
        // The window opens a few ticks after the command, so the test waits before reading the
        // inventory.
        server.run("wait 4");
        String page2 = server.run("inv Browser");
        Matcher slot = Pattern.compile("slot (\\d+): OAK_DOOR x1 \"1 chunk\\(s\\) in board - for rent\" \\[Rent: \\$5.00"
                + " Dollars per 2 day\\(s\\) \\| Owner: Bo \\| Expires in: 29d 23h \\| ID: " + first + " \\| Click to rent]")
                .matcher(page2);
        assertTrue(page2.contains("window \"Estate market (2/2)\"") && slot.find(), page2);
        assertTrue(page2.contains("slot 45: ARROW x1 \"Previous page\""), page2);
        server.run("click Browser " + slot.group(1));
        server.run("wait 4");
        String confirm = server.run("inv Browser");
        assertTrue(confirm.contains("window \"Confirm rent\"") && confirm.contains("slot 13: OAK_DOOR"), confirm);
        // Slot 15 cancels and goes back to page 2; slot 11, used below, confirms.
        server.run("click Browser 15");
        server.run("wait 4");
        assertTrue(server.run("inv Browser").contains("window \"Estate market (2/2)\""));
        server.run("click Browser 45");
        server.run("wait 4");
        String page1 = server.run("inv Browser");
        assertTrue(page1.contains("window \"Estate market (1/2)\"") && page1.contains("slot 53: ARROW"), page1);
        // Slot 53 goes forward, back to page 2, before the rent listing is clicked again.
        server.run("click Browser 53");
        server.run("wait 4");
        server.run("click Browser " + slot.group(1));
        server.run("wait 4");
        expect("click Browser 11", "[Browser] [ZenviTro] You rent 1 chunk(s) in board for 2 day(s) at $5.00 Dollars.");

        // The my-estate window: a click toggles autorenew on a lease and unlists an open listing.
        server.run("Browser: /estate");
        server.run("wait 4");
        // Slot 49 of the my-estate window opens the list of the player's own listings and leases.
        server.run("click Browser 49");
        server.run("wait 4");
        assertTrue(server.run("inv Browser").contains("slot 0: IRON_DOOR x1 \"Lease " + first));
        expect("click Browser 0", "[Browser] [ZenviTro] Auto-renew of lease " + first + " is now off.");
        // Paid for 1d 23h: the 2-day period has just started, so a little less than 2 days is
        // left.
        expect("Browser: /estate mine", "[Browser] [" + first + "] Renting from Bo: $5.00 Dollars/2d, paid for 1d 23h,"
                + " auto-renew off");
        // 46 listings and no limit permission, shown as ∞.
        expect("Bo: /estate mine", "[Bo] [ZenviTro] Your estates (46/∞ listings)");
        assertTrue(server.await("[Bo] [" + first + "] Rented to Browser: $5.00 Dollars/2d"));
        server.run("Bo: /estate");
        server.run("wait 4");
        server.run("click Bo 49");
        server.run("wait 4");
        String mine = server.run("inv Bo");
        assertTrue(mine.contains("window \"My estates (1/2)\"") && mine.contains("Click to unlist]"), mine);
        expect("click Bo 0", "[Bo] [ZenviTro] Listing ");
        assertTrue(server.await("was taken off the market."));
        server.run("close Bo");
        server.run("close Browser");
    }

    @Test
    void job27BuyPaysTransfersEveryClaimAndPaysTheOwnerLater() {
        join("Seller", "Buyer", "Poor");
        claim("Seller", "buy", 0, 1, 2);
        String id = list("Seller", "sell 500", "Listed 3 chunk(s) in buy for sale at $500.00 Dollars");
        expect("/zenvitro take Poor 900", "Poor");
        // Poor has 1000 - 900 = 100 left, below the price of 500.
        expect("Poor: /estate buy " + id + " confirm", "[Poor] [ZenviTro] Your balance ($100.00) is not enough to pay"
                + " $500.00 Dollars.");
        // The seller is offline during the sale, so the seller's money and notice wait until they
        // join again.
        server.run("quit Seller");
        expect("Buyer: /estate buy " + id, "[Buyer] [ZenviTro] Buy 3 chunk(s) in buy from Seller for $500.00 Dollars?"
                + " Type /estate buy " + id + " confirm to confirm.");
        expect("Buyer: /estate buy " + id + " confirm", "[Buyer] [ZenviTro] You bought 3 chunk(s) in buy for $500.00"
                + " Dollars. The claims are yours.");
        // The claims are moved to the buyer after a short delay, so the test waits before reading
        // them.
        server.run("wait 5");
        String claims = claims("buy");
        for (int x = 0; x < 3; x++) assertTrue(claims.contains("claim buy " + x + ",0 owner Buyer"), claims);
        expect("Buyer: /balance", "[Buyer]  - Dollars: $500.00");
        server.run("join Seller");
        // $475.00 is the price of $500 less the 5% tax that job29 reads from /estate info.
        expect("wait 45", "[Seller] [ZenviTro] Buyer bought your land " + id + " (3 chunk(s) in buy) for $500.00"
                + " Dollars. You received $475.00.");
        // 1000 starting money + 475 from the sale = 1475.
        expect("Seller: /balance", "[Seller]  - Dollars: $1,475.00");
    }

    @Test
    void job28LeasePaysTheFirstPeriodAndTrustsEveryChunkUntilPaidTimePlusGrace() {
        join("Lessor", "Tenant");
        claim("Lessor", "lease", 0, 1);
        String id = list("Lessor", "rent 70 7", "Listed 2 chunk(s) in lease for rent at $70.00 Dollars per 7 day(s)");
        // Block 8,8 is chunk 0,0, so /estate lease without an id picks the listing there.
        server.run("tp Tenant lease 8 8");
        expect("Tenant: /estate lease", "Rent 2 chunk(s) in lease from Lessor for $70.00 Dollars per 7 day(s)?");
        expect("Tenant: /estate lease confirm", "[Tenant] [ZenviTro] You rent 2 chunk(s) in lease for 7 day(s) at"
                + " $70.00 Dollars. Auto-renew is on.");
        // The lessor receives $70 less 5% tax: 70 × 0.95 = 66.50.
        assertTrue(server.await("[Lessor] [ZenviTro] Tenant rents your land " + id + " for 7 day(s). You received"
                + " $66.50."));
        Lease lease = plugin().estate().service().lease(id);
        assertEquals(lease.started() + 7 * EstateService.DAY, lease.paidUntil());
        // The trust lasts one day past the paid time: paidUntil + EstateService.DAY.
        String trust = "; trusted Tenant [build, containers, doors, entities, redstone, teleport, trapdoors] until "
                + Instant.ofEpochMilli(lease.paidUntil() + EstateService.DAY);
        server.run("wait 5");
        String claims = claims("lease");
        assertTrue(claims.contains("claim lease 0,0 owner Lessor" + trust)
                && claims.contains("claim lease 1,0 owner Lessor" + trust), claims);
        expect("Tenant: /balance", "[Tenant]  - Dollars: $930.00");
    }

    @Test
    void job29InfoAutorenewEvictLeaveAndUnlistWithRefund() {
        join("Landlady", "Renter", "Second");
        claim("Landlady", "info", 0);
        String id = list("Landlady", "rent 70 7", "Listed 1 chunk(s) in info for rent");
        expect("Renter: /estate lease " + id + " confirm", "[Renter] [ZenviTro] You rent 1 chunk(s)");
        expect("/estate info " + id, "[console] Rent: $70.00 Dollars per 7 day(s) (tax 5%)");
        // 6d 23h: a few moments of the 7 paid days have already passed.
        assertTrue(server.await("[console] Tenant: Renter, paid for: 6d 23h, auto-renew: on"));
        expect("Renter: /estate autorenew", "[Renter] [ZenviTro] Auto-renew of lease " + id + " is now off.");
        expect("Landlady: /estate evict", "[Landlady] [ZenviTro] Renter will be evicted from " + id
                + " when the paid period ends (6d 23h).");
        assertTrue(server.await("[Renter] [ZenviTro] The owner Landlady ends your lease " + id));
        expect("Landlady: /estate evict", "The tenant of " + id + " is already being evicted.");
        expect("Renter: /estate leave", "Leave lease " + id + " of Landlady without a refund? Type /estate leave "
                + id + " confirm to confirm.");
        expect("Renter: /estate leave confirm", "[Renter] [ZenviTro] You left lease " + id + ".");
        assertTrue(server.await("[Landlady] [ZenviTro] Renter left your land " + id + "."));
        server.run("wait 5");
        // After leaving, the tenant's trust is gone from the claim, and 1000 - 70 = 930 shows no
        // refund was paid.
        assertFalse(claims("info").contains("trusted"));
        expect("Renter: /balance", "[Renter]  - Dollars: $930.00");

        claim("Landlady", "info", 4);
        String other = list("Landlady", "rent 70 7", "Listed 1 chunk(s) in info for rent");
        expect("Second: /estate lease " + other + " confirm", "[Second] [ZenviTro] You rent 1 chunk(s)");
        // Unlisting a rented listing ends the lease and refunds nearly all of the $70, because
        // almost none of the 7 days was used; matching only up to "$69.9" allows any digits that
        // follow.
        expect("Landlady: /estate unlist " + other, "[Landlady] [ZenviTro] Listing " + other + " was taken off the"
                + " market. The lease of Second ended with a refund of $69.9");
        assertTrue(server.await("[Second] [ZenviTro] The owner ended your lease " + other + ". Refund: $69.9"));
        server.run("wait 5");
        assertFalse(claims("info").contains("trusted"));
        // 1000 - 70 + the near-full refund leaves a balance starting with $999.9.
        expect("Second: /balance", "[Second]  - Dollars: $999.9");
    }

    @Test
    void job31UnclaimOrTransferEndsTheListingOrTheLeaseWithItsRefund() {
        join("Holder", "Lodger", "Heir");
        claim("Holder", "lost", 0);
        String sale = list("Holder", "sell 100", "Listed 1 chunk(s) in lost for sale");
        // Unclaiming the only chunk of the listing ends it and removes it from the service.
        expect("unclaim lost 0 0", "[Holder] [ZenviTro] Your estate listing " + sale
                + " ended because the claim is no longer yours.");
        assertEquals(null, plugin().estate().service().get(sale));

        claim("Holder", "lost", 3, 4);
        String rent = list("Holder", "rent 70 7", "Listed 2 chunk(s) in lost for rent");
        expect("Lodger: /estate lease " + rent + " confirm", "[Lodger] [ZenviTro] You rent 2 chunk(s)");
        // Handing over chunk 4,0, only one of the two leased chunks, ends the whole lease with a
        // refund.
        expect("transfer lost 4 0 Heir", "[Lodger] [ZenviTro] Your lease " + rent
                + " ended because the claim changed hands. Refund: $69.9");
        server.run("wait 5");
        assertFalse(claims("lost").contains("trusted"));
        expect("Lodger: /estate mine", "[Lodger] [ZenviTro] You have no estate listings or leases.");
    }

    @Test
    void job32AdminUnlistRemovesAnyListingAndTellsTheOwner() {
        join("Owned", "Nosy");
        claim("Owned", "admin", 0);
        String id = list("Owned", "sell 100", "Listed 1 chunk(s) in admin for sale");
        // Nosy lacks the admin permission; the console, run next, has it.
        expect("Nosy: /zenvitro estate unlist " + id, "[Nosy] [ZenviTro] You do not have permission to do that.");
        expect("/zenvitro estate unlist " + id, "[console] [ZenviTro] Removed estate listing " + id + " of Owned.");
        assertTrue(server.await("[Owned] [ZenviTro] An admin removed your estate listing " + id
                + " (1 chunk(s) in admin)."));
        // The listing is already gone, so a second removal finds nothing.
        expect("/zenvitro estate unlist " + id, "There is no open estate listing with id " + id + ".");
    }
}
