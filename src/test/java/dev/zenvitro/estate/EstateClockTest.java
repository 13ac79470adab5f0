/*
 * Tests the estate lease timer and its money rules on a separate EstateService. It shares the
 * running plugin's store, economy, currencies and settings but reads time from the test's
 * AtomicLong, so a test sets now and then calls check to jump days ahead. Service calls report
 * through a callback, which await turns into a future and waits on for up to five seconds. listed
 * and leased build the starting state: both players join, the other player gets 100 Dollars, the
 * owner claims and lists chunks, and for a lease the tenant pays the rent of 70, which leaves 30.
 * Balances are compared in minor units, so 3000 is $30.00.
 */
package dev.zenvitro.estate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zenvitro.ServerTest;
import dev.zenvitro.ZenviTro;
import dev.zenvitro.economy.Currency;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

/**
 * The lease timer and the money rules, on an EstateService built around the running plugin's
 * parts with its own clock, so days pass without waiting.
 */
class EstateClockTest extends ServerTest {

    private static final long DAY = EstateService.DAY;
    /**
     * A fixed start instant in milliseconds; the tests only ever move it forward by whole days,
     * hours or single milliseconds.
     */
    private final AtomicLong now = new AtomicLong(1_700_000_000_000L);

    /**
     * Builds the service with now::get as its clock and the given claim bridge, then copies the
     * running service's settings so its rules match the plugin's.
     */
    private EstateService service(ClaimBridge claims) {
        ZenviTro plugin = plugin();
        EstateService service = new EstateService(new EstateStore(plugin.store()),
                new EstateModule.EconomyBank(plugin.economy()), plugin.estate(), claims, plugin::currencies,
                now::get, plugin.getLogger());
        service.settings(plugin.estate().service().settings());
        return service;
    }

    /**
     * The callback completes the future; if the service never calls back, the test fails after
     * five seconds with a timeout.
     */
    private static EstateService.Outcome await(Consumer<Consumer<EstateService.Outcome>> action) throws Exception {
        CompletableFuture<EstateService.Outcome> done = new CompletableFuture<>();
        action.accept(done::complete);
        return done.get(5, TimeUnit.SECONDS);
    }

    private static Currency money() {
        return plugin().currencies().get("money");
    }

    private static UUID id(String name) {
        return Bukkit.getPlayerExact(name).getUniqueId();
    }

    private static long balance(String name) {
        return plugin().economy().balance(id(name), money());
    }

    /** Joins both players with money, claims the chunks for the owner and lists them. */
    private EstateListing listed(EstateService service, String owner, String other, String world,
                                 EstateListing.Type type, long price, int days, int... chunkXs) throws Exception {
        server.run("join " + owner);
        server.run("join " + other);
        expect("/zenvitro give " + other + " 100", "to " + other);
        for (int x : chunkXs) {
            // Chunk x is entered at block x*16, its first column, before it is claimed.
            server.run("tp " + owner + " " + world + " " + (x * 16) + " 0");
            server.run("claim " + owner);
        }
        // Only the first chunk's position goes into the request, yet the listing spans every chunk
        // claimed here: two in aFailedTransferIsRolledBack.
        EstateService.Outcome listed = await(done -> service.list(new EstateService.ListRequest(id(owner), owner,
                world, chunkXs[0], 0, type, "money", money().toMinor(price), days, false, -1, 500), done));
        assertTrue(listed.ok(), listed.result().name());
        return listed.listing();
    }

    private Lease leased(EstateService service, String owner, String tenant, String world, int... chunkXs)
            throws Exception {
        // Every lease here is a 7-day rent of 70, so the tenant goes from 100 to 30 (3000).
        EstateListing listing = listed(service, owner, tenant, world, EstateListing.Type.RENT, 70, 7, chunkXs);
        EstateService.Outcome leased = await(done -> service.lease(listing.id(), id(tenant), tenant, done));
        assertTrue(leased.ok(), leased.result().name());
        assertEquals(3000, balance(tenant));
        return leased.lease();
    }

    @Test
    void renewalAtPeriodEndThenGraceWhenUnpaidThenTheEnd() throws Exception {
        EstateService service = service(new DyClaimBridge());
        Lease lease = leased(service, "Olga", "Rita", "timer", 0, 1);
        long start = now.get();
        // Olga receives 6650 of the 7000 rent, which matches the $66.50 message further down.
        assertEquals(6650, balance("Olga"));

        // One millisecond before the period end nothing changes; at exactly 7 days the unpaid rent
        // starts the grace period.
        now.set(start + 7 * DAY - 1);
        service.check();
        assertEquals(Lease.Status.ACTIVE, lease.status());

        // Rita holds 30 and cannot pay 70: grace, told to both once.
        now.set(start + 7 * DAY);
        server.run("wait 1");
        service.check();
        assertEquals(Lease.Status.GRACE, lease.status());
        assertTrue(server.await("[Rita] [ZenviTro] The rent of $70.00 Dollars for lease " + lease.listingId()
                + " could not be paid. Add money within 24 hour(s)"));
        assertTrue(server.await("[Olga] [ZenviTro] The rent for your land " + lease.listingId()
                + " (tenant Rita) is overdue. The lease ends in 24 hour(s)"));

        // With money the next check in grace renews from the old period end.
        expect("/zenvitro give Rita 100", "to Rita");
        // Five hours into grace Rita holds 130, so the rent is taken and paidUntil moves from the
        // old end (7 days) to 14 days, not from now. Rita ends at 13000 − 7000 = 6000 and Olga at
        // 2 × 6650.
        now.set(start + 7 * DAY + 5 * EstateService.HOUR);
        service.check();
        assertEquals(Lease.Status.ACTIVE, lease.status());
        assertEquals(start + 14 * DAY, lease.paidUntil());
        assertEquals(6000, balance("Rita"));
        assertEquals(6650 * 2, balance("Olga"));
        assertTrue(server.await("[Rita] [ZenviTro] Your lease " + lease.listingId() + " was renewed for 7 day(s)"));
        assertTrue(server.await("[Olga] [ZenviTro] Rita paid the rent for " + lease.listingId()
                + ". You received $66.50."));
        // The trust on the claims runs to paidUntil plus the 24-hour grace, which is start + 15
        // days.
        assertTrue(server.run("claims").contains("trusted Rita [build, containers, doors, entities, redstone, "
                + "teleport, trapdoors] until " + java.time.Instant.ofEpochMilli(start + 15 * DAY)));

        // Without autorenew: grace at the period end, the end after the grace.
        assertEquals(0, await(done -> service.autorenew(lease.listingId(), id("Rita"), done)).amount());
        now.set(start + 14 * DAY);
        server.run("wait 1");
        service.check();
        assertEquals(Lease.Status.GRACE, lease.status());
        assertTrue(server.await("[Rita] [ZenviTro] The paid period of lease " + lease.listingId() + " is over."));
        // A full day after the period end the grace is over: the lease closes, and Rita is not
        // charged and keeps 6000.
        now.set(start + 15 * DAY);
        server.run("wait 1");
        service.check();
        assertFalse(lease.open());
        assertEquals(6000, balance("Rita"));
        assertTrue(server.await("[Rita] [ZenviTro] Your lease " + lease.listingId()
                + " ended because the rent was not paid."));
        assertTrue(server.await("[Olga] [ZenviTro] The lease of Rita on your land " + lease.listingId()
                + " has ended."));
        // The ticks of waiting come before the claims are read again, and the trust is checked as
        // removed only after them.
        server.run("wait 5");
        assertFalse(server.run("claims").contains("trusted Rita"));
        // An ended lease can no longer be looked up by its id.
        assertEquals(null, service.lease(lease.id()));
    }

    @Test
    void evictionAtPeriodEndOrAtOnceInGraceAndListingExpiry() throws Exception {
        EstateService service = service(new DyClaimBridge());
        Lease lease = leased(service, "Eve", "Ted", "evict", 0);
        long start = now.get();
        // Evicting an active lease returns amount 0 and leaves it running to the period end; at
        // this point Ted is only told.
        assertEquals(0, await(done -> service.evict(lease.listingId(), id("Eve"), done)).amount());
        assertTrue(server.await("[Ted] [ZenviTro] The owner Eve ends your lease " + lease.listingId()));
        expect("/zenvitro give Ted 1000", "to Ted");
        now.set(start + 7 * DAY);
        server.run("wait 1");
        service.check();
        assertFalse(lease.open());
        // Ted had 3000 and was given 100000, and he still has 103000: no rent is taken at the
        // period end because of the eviction.
        assertEquals(103000, balance("Ted"));
        assertTrue(server.await("[Ted] [ZenviTro] Your lease " + lease.listingId() + " ended: Eve evicted you."));

        Lease second = leased(service, "Eve", "Uma", "evict", 3);
        now.set(now.get() + 7 * DAY);
        service.check();
        assertEquals(Lease.Status.GRACE, second.status());
        // Evicting during grace returns amount 1 and ends the lease at once.
        assertEquals(1, await(done -> service.evict(second.listingId(), id("Eve"), done)).amount());
        assertFalse(second.open());

        EstateListing offer = listed(service, "Eve", "Vic", "evict", EstateListing.Type.SALE, 10, 0, 6);
        // After 30 days less one millisecond the sale listing is still active. One millisecond
        // more and it expires, Eve is told, and the listing is dropped.
        now.set(now.get() + 30 * DAY - 1);
        service.check();
        assertEquals(EstateListing.Status.ACTIVE, offer.status());
        now.set(now.get() + 1);
        server.run("wait 1");
        service.check();
        assertEquals(EstateListing.Status.EXPIRED, offer.status());
        assertTrue(server.await("[Eve] [ZenviTro] Your estate listing " + offer.id()
                + " (1 chunk(s) in evict) has expired."));
        assertEquals(null, service.get(offer.id()));
    }

    @Test
    void refundsAreProratedByTheTimeLeft() throws Exception {
        EstateService service = service(new DyClaimBridge());
        Lease lease = leased(service, "Pia", "Quin", "refund", 0);
        now.set(now.get() + 4 * DAY);
        // Four of the seven days are used, which leaves three: 7000 × 3/7 = 3000 goes back to Quin
        // (3000 + 3000 = 6000) and out of Pia's balance (6650 − 3000 = 3650).
        assertEquals(3000, service.refundFor(lease, now.get()));
        EstateService.Outcome unlisted = await(done -> service.unlist(lease.listingId(), id("Pia"), false, done));
        assertEquals(3000, unlisted.amount());
        assertEquals(6000, balance("Quin"));
        assertEquals(3650, balance("Pia"));
        assertTrue(server.await("[Quin] [ZenviTro] The owner ended your lease " + lease.listingId()
                + ". Refund: $30.00"));

        Lease overdue = leased(service, "Pia", "Ray", "refund", 3);
        now.set(now.get() + 7 * DAY);
        service.check();
        // An overdue lease in grace has no paid time left, so its refund is 0.
        assertEquals(0, service.refundFor(overdue, now.get()));
    }

    @Test
    void aLeaseLosingTwoOfItsChunksIsRefundedOnce() throws Exception {
        EstateService service = service(new DyClaimBridge());
        leased(service, "Ada", "Ben", "lost", 0, 1);
        now.set(now.get() + 4 * DAY);
        // Both claims go before the io thread ends the lease, as when DyClaim removes them in a row.
        CountDownLatch gate = new CountDownLatch(1);
        // Blocks the io thread on the latch, so both claim-loss reports arrive before any of their
        // work runs there.
        plugin().io().execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        service.claimLost("lost", 0, 0, id("Ada"));
        service.claimLost("lost", 1, 0, id("Ada"));
        gate.countDown();
        // Queues a no-op behind the claim-loss work and waits for it. Ben is then refunded 3000
        // once (6000, not 9000), and Ada pays that refund once.
        plugin().io().call(() -> null);
        assertEquals(6000, balance("Ben"));
        assertEquals(3650, balance("Ada"));
    }

    @Test
    void connectedChunksAreGroupedUpToTheCap() {
        // group collects the owned chunks joined to start by their sides: (0,0) and (1,1) touch
        // (1,0), while (2,2) meets (1,1) only at a corner and (5,0) is apart.
        ChunkPos start = new ChunkPos(1, 0);
        Set<ChunkPos> owned = Set.of(new ChunkPos(0, 0), start, new ChunkPos(1, 1), new ChunkPos(2, 2),
                new ChunkPos(5, 0));
        assertEquals(Set.of(new ChunkPos(0, 0), start, new ChunkPos(1, 1)),
                Set.copyOf(EstateService.group(owned, start, 64)));
        // A cap of 2 cuts the result short with start first; a start that is not owned gives an
        // empty list.
        List<ChunkPos> capped = EstateService.group(owned, start, 2);
        assertEquals(2, capped.size());
        assertEquals(start, capped.get(0));
        assertEquals(List.of(), EstateService.group(owned, new ChunkPos(9, 9), 64));
    }

    @Test
    void aFailedTransferIsRolledBack() throws Exception {
        DyClaimBridge real = new DyClaimBridge();
        // Delegates to the real bridge but makes the transfer of chunk (1,0) fail unless its new
        // owner is Sam, so the buy fails partway and handing the land back to Sam still works.
        ClaimBridge failing = new ClaimBridge() {
            public ClaimInfo claimAt(String world, int x, int z) { return real.claimAt(world, x, z); }
            public List<ClaimInfo> claimsOf(UUID owner) { return real.claimsOf(owner); }
            public boolean setTrust(UUID claim, UUID player, Set<String> rights, long until) {
                return real.setTrust(claim, player, rights, until);
            }
            public boolean removeTrust(UUID claim, UUID player) { return real.removeTrust(claim, player); }
            public boolean transfer(UUID claim, UUID owner, String name) {
                return real.claimAt("rollback", 1, 0).id().equals(claim) && !name.equals("Sam")
                        ? false : real.transfer(claim, owner, name);
            }
        };
        EstateService service = service(failing);
        EstateListing listing = listed(service, "Sam", "Tom", "rollback", EstateListing.Type.SALE, 50, 0, 0, 1);
        assertEquals(2, listing.chunks().size());
        // After the failed buy, Tom's 100 is refunded (10000), Sam receives nothing, the listing
        // is cancelled and both chunks belong to Sam again.
        EstateService.Outcome bought = await(done -> service.buy(listing.id(), id("Tom"), "Tom", done));
        assertEquals(EstateService.Result.CLAIM_FAILED, bought.result());
        assertEquals(10000, balance("Tom"));
        assertEquals(0, balance("Sam"));
        assertEquals(EstateListing.Status.CANCELLED, listing.status());
        assertEquals(id("Sam"), real.claimAt("rollback", 0, 0).owner());
        assertEquals(id("Sam"), real.claimAt("rollback", 1, 0).owner());
        assertTrue(server.await("[Sam] [ZenviTro] The deal on your listing " + listing.id() + " failed"));
    }
}
