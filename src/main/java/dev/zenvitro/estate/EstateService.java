/*
 * Keeps an in-memory market of claim listings and leases, mirrors it to storage, and runs the
 * sale, lease, cancel and housekeeping flows through ports for storage, the bank, platform
 * scheduling and claims. A flow validates on the caller's thread and moves the listing's status in
 * memory with flip. On the io executor it then writes that transition with storeFlip and charges
 * the payer through Bank. Next it walks the chunks one at a time on their region threads, and only
 * after that pays the owner and reports through the Outcome callback. A failure after the charge
 * is undone in reverse order: claims are handed back or trust is removed, the payer is refunded
 * and the listing is closed. The listings and leases maps hold open entries, kept so by flip,
 * restore and finish, while per-object monitors order status changes against concurrent actions;
 * check is the periodic driver for expiry, renewal, grace and ending.
 */
package dev.zenvitro.estate;

import dev.zenvitro.economy.Currency;
import dev.zenvitro.economy.CurrencyFormat;
import dev.zenvitro.economy.CurrencyRegistry;
import dev.zenvitro.economy.TransactionKind;
import dev.zenvitro.economy.TransactionResult;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Trading and leasing of claims, with every platform dependency behind a port. */
public final class EstateService {

    /**
     * One hour in milliseconds, used to round the remaining grace time up to whole hours for the
     * grace notices.
     */
    public static final long HOUR = 3_600_000L;
    /**
     * One day in milliseconds; a lease of n days is paid until start + n * DAY, and the default
     * grace and listing expiry are given in days.
     */
    public static final long DAY = 86_400_000L;

    /**
     * Codes that every public operation reports through its callback; OK is the only success, and
     * Outcome.ok tests for it.
     */
    public enum Result {
        OK,
        DISABLED,
        // listing
        NOT_IN_CLAIM,
        NOT_OWNER,
        TENANT,
        ALREADY_LISTED,
        LEASED,
        CURRENCY_NOT_ALLOWED,
        UNKNOWN_CURRENCY,
        PRICE_TOO_LOW,
        PRICE_TOO_HIGH,
        DAYS_OUT_OF_RANGE,
        LIMIT_REACHED,
        CANCELLED,
        STORAGE_ERROR,
        // market
        NOT_FOUND,
        NOT_AVAILABLE,
        WRONG_TYPE,
        OWN_LISTING,
        PAYMENT_FAILED,
        CLAIM_FAILED,
        // leases
        NO_LEASE,
        NOT_TENANT,
        ALREADY_EVICTED,
        REFUND_NOT_AFFORDABLE
    }

    /**
     * Result of one operation. listing and lease may be null, and payment carries the failed
     * TransactionResult on PAYMENT_FAILED. The meaning of amount depends on the operation: the
     * price charged for a new lease, the refund paid or needed on unlist, or a 1/0 flag from
     * autorenew and evict.
     */
    public record Outcome(Result result, EstateListing listing, Lease lease, TransactionResult payment, long amount) {
        public static Outcome of(Result result) {
            return new Outcome(result, null, null, null, 0);
        }

        public static Outcome of(Result result, EstateListing listing) {
            return new Outcome(result, listing, null, null, 0);
        }

        public static Outcome of(Result result, Lease lease) {
            return new Outcome(result, null, lease, null, 0);
        }

        public boolean ok() {
            return result == Result.OK;
        }
    }

    /**
     * Persistence port. Every method may throw; callers here run it on Platform.io and turn
     * exceptions into log entries or STORAGE_ERROR.
     */
    public interface Storage {
        List<EstateListing> loadListings() throws Exception;

        List<Lease> loadLeases() throws Exception;

        void insertListing(EstateListing listing) throws Exception;

        /** Moves a listing from one status to another; false when it was no longer in the first one. */
        boolean transitionListing(String id, EstateListing.Status from, EstateListing.Status to) throws Exception;

        void insertLease(Lease lease) throws Exception;

        void updateLease(Lease lease) throws Exception;
    }

    /** The economy, in its shared transaction model. */
    public interface Bank {
        /**
         * Callers always pass a tax already capped at the amount; when a flow is undone, the payer
         * is refunded the full amount, tax included.
         */
        TransactionResult charge(UUID player, Currency currency, long amount, long tax, TransactionKind kind, String reference);

        TransactionResult credit(UUID player, Currency currency, long amount, TransactionKind kind, String reference);

        TransactionResult refund(UUID player, Currency currency, long amount, String reference);

        long balance(UUID player, Currency currency);

        /** Moves up to the amount from the owner to the tenant; reports what was moved. */
        long refundFromOwner(UUID from, UUID to, Currency currency, long amount, String reference);
    }

    /**
     * io runs blocking storage and bank work away from the caller's thread, and region runs a task
     * on the thread that owns a chunk, where every claim change in this class is made. notify
     * sends a keyed message filled from a values() map. The call methods fire events before a flow
     * commits.
     */
    public interface Platform {
        void io(Runnable task);

        void region(String world, int chunkX, int chunkZ, Runnable task);

        void notify(UUID player, String key, Map<String, String> placeholders, boolean inboxWhenOffline);

        /** Fires the cancellable listing event; false when it was cancelled. */
        boolean callList(ListRequest request, List<ChunkPos> chunks);

        boolean callSale(EstateListing listing, UUID buyer);

        boolean callLeaseStart(EstateListing listing, UUID tenant);

        void callLeaseEnd(Lease lease, EndReason reason);
    }

    /**
     * Chooses which notices finish sends, and is handed to callLeaseEnd.
     */
    public enum EndReason {
        LEFT,
        EVICTED,
        UNPAID,
        UNLISTED,
        CLAIM_LOST,
        REMOVED
    }

    /** Market settings. */
    public record Settings(
            String defaultCurrency,
            List<String> allowedCurrencies,
            int maxChunks,
            double taxPercent,
            boolean saleEnabled,
            double saleMinPrice,
            double saleMaxPrice,
            boolean rentEnabled,
            int minDays,
            int maxDays,
            Set<String> rights,
            long graceMillis,
            int refundPercent,
            long listingExpiryMillis
    ) {
        /**
         * Sale prices run from 1 to 1e9 major units and rent from 1 to 90 days, with a 64-chunk
         * group cap. Grace is one day, the full unused rent is refunded, and listings expire after
         * 30 days.
         */
        public static Settings defaults() {
            return new Settings("money", List.of("money", "credits"), 64, 5.0,
                    true, 1.0, 1_000_000_000.0,
                    true, 1, 90,
                    Set.of("build", "containers", "doors", "trapdoors", "redstone", "entities", "teleport"),
                    DAY, 100, 30 * DAY);
        }
    }

    /** Everything a player gave for one listing. */
    public record ListRequest(
            UUID owner,
            String ownerName,
            String world,
            int chunkX,
            int chunkZ,
            EstateListing.Type type,
            String currency,
            long price,
            int days,
            /** Only this chunk instead of the owner's connected claim chunks around it. */
            boolean here,
            int limit,
            int taxBasisPoints
    ) {
    }

    /**
     * volatile, so a settings swap from another thread is seen whole; checkTerms copies it once,
     * while other methods read it again for each value.
     */
    private volatile Settings settings = Settings.defaults();

    private final Storage storage;
    private final Bank bank;
    private final Platform platform;
    private final ClaimBridge claims;
    private final Supplier<CurrencyRegistry> currencies;
    private final LongSupplier clock;
    private final Logger logger;

    /**
     * Open listings by id. Ids come from newId in lower case, and get lowercases its input to
     * match; flip removes an entry that leaves the open states and restore puts it back.
     */
    private final Map<String, EstateListing> listings = new ConcurrentHashMap<>();
    /**
     * Open leases by id; a lease enters only after it is fully set up in lease(), and finish
     * removes it.
     */
    private final Map<String, Lease> leases = new ConcurrentHashMap<>();
    /**
     * Serializes the overlap and limit checks together with the insertion in list, so two requests
     * cannot both pass the check for the same chunk.
     */
    private final Object listLock = new Object();

    /**
     * Starts with empty maps; load must fill them before the market serves requests.
     */
    public EstateService(Storage storage, Bank bank, Platform platform, ClaimBridge claims,
                         Supplier<CurrencyRegistry> currencies, LongSupplier clock, Logger logger) {
        this.storage = storage;
        this.bank = bank;
        this.platform = platform;
        this.claims = claims;
        this.currencies = currencies;
        this.clock = clock;
        this.logger = logger;
    }

    public Settings settings() {
        return settings;
    }

    public void settings(Settings settings) {
        this.settings = settings;
    }

    /**
     * Milliseconds from the injected clock, the time base for expiry, lease periods and grace.
     */
    public long now() {
        return clock.getAsLong();
    }

    /** Fills the memory; both arrive loaded from storage. */
    public void load(List<EstateListing> open, List<Lease> running) {
        // Clearing first makes a reload replace the state rather than merge into it; entries that
        // are not open are skipped to keep both maps open-only.
        listings.clear();
        leases.clear();
        for (EstateListing listing : open) {
            if (listing.status().open()) {
                listings.put(listing.id(), listing);
            }
        }

        for (Lease lease : running) {
            if (lease.open()) {
                leases.put(lease.id(), lease);
            }
        }
    }

    public EstateListing get(String id) {
        // Lowercasing matches the case of generated ids; a null id yields null rather than an
        // exception.
        return id == null ? null : listings.get(id.toLowerCase(Locale.ROOT));
    }

    /** Active listings that have not expired, as a snapshot. */
    public List<EstateListing> active() {
        // One timestamp for the whole scan, so every listing is judged against the same instant.
        long now = clock.getAsLong();
        List<EstateListing> result = new ArrayList<>();
        for (EstateListing listing : listings.values()) {
            // Only ACTIVE counts here, so listings that are leased or in any other open state are
            // not offered.
            if (listing.status() == EstateListing.Status.ACTIVE && !listing.expired(now)) {
                result.add(listing);
            }
        }

        return result;
    }

    public List<EstateListing> byOwner(UUID owner) {
        List<EstateListing> result = new ArrayList<>();
        for (EstateListing listing : listings.values()) {
            // Counts every open status, leased listings included; list compares this count against
            // the request's limit.
            if (listing.status().open() && listing.owner().equals(owner)) {
                result.add(listing);
            }
        }

        return result;
    }

    public int activeCount() {
        // Builds the full snapshot only to count it.
        return active().size();
    }

    /** The open listing that covers the chunk, or {@code null}. */
    public EstateListing listingAt(String world, int chunkX, int chunkZ) {
        // Linear scan that returns the first hit; list refuses a group when any of its chunks is
        // already in an open listing, so listings made there do not overlap.
        for (EstateListing listing : listings.values()) {
            if (listing.status().open() && listing.contains(world, chunkX, chunkZ)) {
                return listing;
            }
        }

        return null;
    }

    /** A lease by id, or by the id of its listing. */
    public Lease lease(String id) {
        if (id == null) {
            return null;
        }

        // A direct lease-id hit wins; otherwise the key is tried as a listing id, so passing a
        // listing's id finds its lease.
        String key = id.toLowerCase(Locale.ROOT);
        Lease byId = leases.get(key);
        if (byId != null) {
            return byId;
        }

        for (Lease lease : leases.values()) {
            // listingId is compared with the lowercased key, so lookup works whatever case the
            // player typed.
            if (lease.listingId().equals(key)) {
                return lease;
            }
        }

        return null;
    }

    /** The open lease that covers the chunk, or {@code null}. */
    public Lease leaseAt(String world, int chunkX, int chunkZ) {
        for (Lease lease : leases.values()) {
            // The open() test also skips a lease that finish has marked ENDED but not yet removed
            // from the map.
            if (lease.open() && lease.contains(world, chunkX, chunkZ)) {
                return lease;
            }
        }

        return null;
    }

    public Lease leaseOf(EstateListing listing) {
        for (Lease lease : leases.values()) {
            // Matches by listing id; unlist and claimLost use this to tell a leased listing from a
            // free one.
            if (lease.open() && lease.listingId().equals(listing.id())) {
                return lease;
            }
        }

        return null;
    }

    public List<Lease> leasesAsTenant(UUID player) {
        List<Lease> result = new ArrayList<>();
        for (Lease lease : leases.values()) {
            // Open leases where the player is the tenant.
            if (lease.open() && lease.tenant().equals(player)) {
                result.add(lease);
            }
        }

        return result;
    }

    public List<Lease> leasesAsOwner(UUID player) {
        List<Lease> result = new ArrayList<>();
        for (Lease lease : leases.values()) {
            // Open leases where the player is the owner.
            if (lease.open() && lease.owner().equals(player)) {
                result.add(lease);
            }
        }

        return result;
    }

    public List<Lease> leasesOf(UUID player) {
        List<Lease> result = new ArrayList<>();
        for (Lease lease : leases.values()) {
            // Either role; a lease appears once even when the player holds both roles.
            if (lease.open() && (lease.tenant().equals(player) || lease.owner().equals(player))) {
                result.add(lease);
            }
        }

        return result;
    }

    /**
     * The continuous group around the chunk, at most {@code cap} chunks large.
     */
    public static List<ChunkPos> group(Set<ChunkPos> owned, ChunkPos start, int cap) {
        // Breadth-first search over the four edge neighbours of each chunk.
        List<ChunkPos> result = new ArrayList<>();
        // A start outside the owned set, or a cap of zero or less, gives an empty list.
        if (!owned.contains(start) || cap <= 0) {
            return result;
        }

        // Chunks are marked when queued, not when polled, so none is queued twice.
        Set<ChunkPos> visited = new HashSet<>();
        ArrayDeque<ChunkPos> queue = new ArrayDeque<>();
        queue.add(start);
        visited.add(start);
        // Stops as soon as cap chunks are taken. With cap 2 and owned (0,0), (1,0), (0,1),
        // starting at (0,0) gives [(0,0), (1,0)], because +x is probed before +z.
        while (!queue.isEmpty() && result.size() < cap) {
            ChunkPos chunk = queue.poll();
            result.add(chunk);
            // The probe order +x, -x, +z, -z decides which chunks survive when the cap cuts the
            // group.
            for (ChunkPos next : List.of(
                    new ChunkPos(chunk.x() + 1, chunk.z()),
                    new ChunkPos(chunk.x() - 1, chunk.z()),
                    new ChunkPos(chunk.x(), chunk.z() + 1),
                    new ChunkPos(chunk.x(), chunk.z() - 1))) {
                if (owned.contains(next) && visited.add(next)) {
                    queue.add(next);
                }
            }
        }

        return result;
    }

    /**
     * The contiguous set of chunks the owner holds around the chunk, or only that chunk.
     */
    public List<ChunkPos> groupAt(UUID owner, String world, int chunkX, int chunkZ, boolean here) {
        ChunkPos start = new ChunkPos(chunkX, chunkZ);
        // A single-chunk listing skips the ownership lookup; list has already checked that the
        // requester owns this chunk's claim.
        if (here) {
            return List.of(start);
        }

        Set<ChunkPos> owned = new LinkedHashSet<>();
        // Keeps only claims in the same world whose reported owner is this owner; null entries are
        // skipped.
        for (ClaimBridge.ClaimInfo info : claims.claimsOf(owner)) {
            if (info != null && world.equals(info.world()) && owner.equals(info.owner())) {
                owned.add(info.chunk());
            }
        }

        // The start is added even if claimsOf did not report it, so the group always contains the
        // requested chunk.
        owned.add(start);
        // maxChunks of zero or less still allows a group of one.
        return group(owned, start, Math.max(1, settings.maxChunks()));
    }

    /** The minimum price in minor units: at least one, and only sales have a configured minimum. */
    public long minPrice(Currency currency, EstateListing.Type type) {
        // Converts the configured major-unit minimum to minor units. Rent uses 0, so its minimum
        // is max(1, toMinor(0)), which is one minor unit.
        return Math.max(1, currency.toMinor(type == EstateListing.Type.SALE ? settings.saleMinPrice() : 0));
    }

    /**
     * Rent is bounded only by the currency's maximum balance; sales take the smaller of that and
     * the configured maximum.
     */
    public long maxPrice(Currency currency, EstateListing.Type type) {
        if (type != EstateListing.Type.SALE) {
            return currency.maxBalance();
        }

        return Math.min(currency.maxBalance(), currency.toMinor(settings.saleMaxPrice()));
    }

    /** Checks the terms of a listing request, without looking at claim ownership. */
    Result checkTerms(ListRequest request) {
        // One settings snapshot, so every check here reads the same configuration.
        Settings current = settings;
        boolean sale = request.type() == EstateListing.Type.SALE;
        // Any type other than SALE is judged by the rent switch.
        if (sale ? !current.saleEnabled() : !current.rentEnabled()) {
            return Result.DISABLED;
        }

        // The registry is fetched from the supplier on each call, so currency changes take effect
        // without a restart.
        Currency currency = currencies.get().get(request.currency());
        if (currency == null) {
            return Result.UNKNOWN_CURRENCY;
        }

        // The allow-list is checked against the resolved currency's id, not the string in the
        // request.
        if (!current.allowedCurrencies().contains(currency.id())) {
            return Result.CURRENCY_NOT_ALLOWED;
        }

        // The price is in minor units, the same units minPrice and maxPrice return.
        if (request.price() < minPrice(currency, request.type())) {
            return Result.PRICE_TOO_LOW;
        }

        if (request.price() > maxPrice(currency, request.type())) {
            return Result.PRICE_TOO_HIGH;
        }

        // Day bounds apply only to rent; days are not checked for sales.
        if (!sale && (request.days() < current.minDays() || request.days() > current.maxDays())) {
            return Result.DAYS_OUT_OF_RANGE;
        }

        return Result.OK;
    }

    // listing -------------------------------------------------------------------------------

    /** Lists a claim; reports later, asynchronously, through the callback. */
    public void list(ListRequest request, Consumer<Outcome> done) {
        // Terms are checked first, so a disabled market or bad price is reported before any claim
        // lookup.
        Result terms = checkTerms(request);
        if (terms != Result.OK) {
            done.accept(Outcome.of(terms));
            return;
        }

        // The claim under the chunk the player named must exist.
        ClaimBridge.ClaimInfo start = claims.claimAt(request.world(), request.chunkX(), request.chunkZ());
        if (start == null) {
            done.accept(Outcome.of(Result.NOT_IN_CLAIM));
            return;
        }

        // The requester does not own that claim.
        if (!request.owner().equals(start.owner())) {
            // A tenant of the place gets its own result instead of NOT_OWNER.
            Lease lease = leaseAt(request.world(), request.chunkX(), request.chunkZ());
            done.accept(Outcome.of(lease != null && lease.tenant().equals(request.owner())
                    ? Result.TENANT : Result.NOT_OWNER));
            return;
        }

        // The group is computed outside the lock; only the checks against other listings and
        // leases need it.
        List<ChunkPos> group = groupAt(request.owner(), request.world(), request.chunkX(), request.chunkZ(),
                request.here());

        // The event fires before the lock, so a cancel leaves nothing to roll back.
        if (!platform.callList(request, group)) {
            done.accept(Outcome.of(Result.CANCELLED));
            return;
        }

        // Timestamp and expiry are taken once; an expiry of zero or less gives expiresAt 0.
        long now = clock.getAsLong();
        long expiry = settings.listingExpiryMillis();
        EstateListing listing;
        // Checks and insertion happen under listLock, so a concurrent list call sees this listing
        // or runs wholly before it.
        synchronized (listLock) {
            for (ChunkPos chunk : group) {
                // One chunk under an open lease rejects the whole group.
                if (leaseAt(request.world(), chunk.x(), chunk.z()) != null) {
                    done.accept(Outcome.of(Result.LEASED));
                    return;
                }

                // The conflicting listing is returned so the caller can show which listing holds
                // the chunk.
                EstateListing conflict = listingAt(request.world(), chunk.x(), chunk.z());
                if (conflict != null) {
                    done.accept(Outcome.of(Result.ALREADY_LISTED, conflict));
                    return;
                }
            }

            // A negative limit means no limit. For example, with limit 3 an owner who already has
            // 3 open listings, leased ones included, gets LIMIT_REACHED.
            if (request.limit() >= 0 && byOwner(request.owner()).size() >= request.limit()) {
                done.accept(Outcome.of(Result.LIMIT_REACHED));
                return;
            }

            // Days are kept only for rent; sales store 0.
            listing = new EstateListing(newId(), request.owner(), request.ownerName(), request.world(), group,
                    request.type(), request.price(), request.currency(),
                    request.type() == EstateListing.Type.RENT ? request.days() : 0,
                    now, expiry > 0 ? now + expiry : 0, request.taxBasisPoints(), EstateListing.Status.ACTIVE);
            // The listing is visible in memory at once, before the storage insert finishes.
            listings.put(listing.id(), listing);
        }

        // The storage insert runs on io, so done is called from that thread on both success and
        // failure.
        platform.io(() -> {
            try {
                storage.insertListing(listing);
                done.accept(Outcome.of(Result.OK, listing));
            } catch (Exception error) {
                logger.log(Level.WARNING, "Could not store estate listing " + listing.id(), error);
                // The status is set under the listing's monitor, as flip and restore do, so a
                // concurrent buy sees either ACTIVE or CANCELLED.
                synchronized (listing) {
                    listing.status(EstateListing.Status.CANCELLED);
                }

                // The two-argument remove drops only this instance, never a listing that replaced
                // it under the same id.
                listings.remove(listing.id(), listing);
                done.accept(Outcome.of(Result.STORAGE_ERROR, listing));
            }
        });
    }

    // sale ----------------------------------------------------------------------------------

    /**
     * Buys an open sale listing. The buyer is charged first; only then do the
     * claims change hands, and if that fails the sale is undone and the buyer refunded.
     */
    public void buy(String id, UUID buyer, String buyerName, Consumer<Outcome> done) {
        // Resolves the listing, then checks availability.
        EstateListing listing = get(id);
        // checkTake rejects a missing or expired listing, a listing of the wrong type or not
        // ACTIVE, the buyer's own listing, or an unknown currency.
        Result problem = checkTake(listing, buyer, EstateListing.Type.SALE);
        if (problem != Result.OK) {
            done.accept(Outcome.of(problem, listing));
            return;
        }

        // checkTake has just resolved this currency, so it is non-null unless the registry changed
        // in between.
        Currency currency = currencies.get().get(listing.currency());
        // The event fires before any state change, so a cancel leaves nothing to restore.
        if (!platform.callSale(listing, buyer)) {
            done.accept(Outcome.of(Result.CANCELLED, listing));
            return;
        }

        // The in-memory flip reserves the listing; a second buyer racing this one fails here with
        // NOT_AVAILABLE.
        if (!flip(listing, EstateListing.Status.ACTIVE, EstateListing.Status.SOLD)) {
            done.accept(Outcome.of(Result.NOT_AVAILABLE, listing));
            return;
        }

        platform.io(() -> {
            // The storage transition must succeed before money moves; on failure storeFlip has
            // already sent the outcome to done.
            if (!storeFlip(listing, EstateListing.Status.ACTIVE, EstateListing.Status.SOLD, done)) {
                return;
            }

            String note = "estate " + listing.id();
            // Capping the tax at the price keeps net at zero or above. Price 100 with tax 150
            // charges tax 100 and skips the owner credit.
            long tax = Math.min(listing.tax(), listing.price());
            TransactionResult charged = bank.charge(buyer, currency, listing.price(), tax,
                    TransactionKind.ESTATE_SALE, note);
            // A failed charge puts the listing back on the market in storage and memory.
            if (!charged.success()) {
                reopen(listing, EstateListing.Status.SOLD);
                // The failed charge result goes to the caller so it can show the bank's status.
                done.accept(new Outcome(Result.PAYMENT_FAILED, listing, null, charged, 0));
                return;
            }

            // Owner and name are captured before the walk, since each transfer changes who owns
            // the claim.
            UUID owner = listing.owner();
            String ownerName = listing.ownerName();
            List<ClaimBridge.ClaimInfo> moved = new ArrayList<>();
            // Each chunk is transferred on its own region thread. The walk stops at the first
            // claim that is missing, no longer the seller's, or refuses the transfer.
            each(listing.world(), listing.chunks(), chunk -> chunk, chunk -> {
                ClaimBridge.ClaimInfo info = claims.claimAt(listing.world(), chunk.x(), chunk.z());
                if (info == null || !owner.equals(info.owner())) {
                    return false;
                }

                if (!claims.transfer(info.id(), buyer, buyerName)) {
                    return false;
                }

                moved.add(info);
                return true;
            }, failed -> {
                // failed is the index of the refusing chunk; moved holds every claim transferred
                // before it.
                if (failed >= 0) {
                    logger.warning("Estate sale " + listing.id() + ": the claim at chunk "
                            + listing.chunks().get(failed) + " in " + listing.world()
                            + " could not be transferred to " + buyerName + "; undoing the sale.");
                    undoSale(listing, buyer, owner, ownerName, moved, currency, note, () -> done.accept(
                            Outcome.of(Result.CLAIM_FAILED, listing)));
                    return;
                }

                // The owner is paid on io only after every claim has moved, so a failed transfer
                // never needs a clawback from the owner.
                platform.io(() -> {
                    long net = listing.price() - tax;
                    // With net 0 no credit is made, and the successful charge stands in as the
                    // result.
                    TransactionResult credited = net > 0
                            ? bank.credit(owner, currency, net, TransactionKind.ESTATE_SALE, note)
                            : charged;
                    if (!credited.success()) {
                        logger.warning("Estate sale " + listing.id() + ": the owner could not be paid ("
                                + credited.status() + "); undoing the sale.");
                        undoSale(listing, buyer, owner, ownerName, moved, currency, note,
                                () -> done.accept(new Outcome(Result.PAYMENT_FAILED, listing, null, credited, 0)));
                        return;
                    }

                    // The notice adds the owner's net after tax and the buyer's name, or a UUID
                    // prefix when there is no name.
                    Map<String, String> values = values(listing, currency);
                    values.put("{net}", CurrencyFormat.format(currency, net));
                    values.put("{buyer}", name(buyerName, buyer));
                    platform.notify(owner, "estate.sold-notice", values, true);
                    done.accept(Outcome.of(Result.OK, listing));
                });
            });
        });
    }

    /**
     * Hands each moved claim back to the seller on its region thread; a refusal is logged and the
     * walk goes on. Afterwards, on io, it refunds the buyer's full price, closes the listing from
     * SOLD to CANCELLED, notifies the owner and runs after.
     */
    private void undoSale(EstateListing listing, UUID buyer, UUID owner, String ownerName,
                          List<ClaimBridge.ClaimInfo> moved, Currency currency, String note, Runnable after) {
        each(listing.world(), moved, ClaimBridge.ClaimInfo::chunk, info -> {
            if (!claims.transfer(info.id(), owner, ownerName)) {
                logger.severe("Estate sale " + listing.id() + ": claim " + info.id() + " at chunk "
                        + info.chunk() + " in " + info.world() + " could not be given back to " + ownerName
                        + "; transfer it by hand.");
            }

            return true;
        }, ignored -> platform.io(() -> {
            // The full price is refunded, including the tax taken by the charge.
            TransactionResult refunded = bank.refund(buyer, currency, listing.price(), note + " refund");
            if (!refunded.success()) {
                logger.severe("Estate sale " + listing.id() + ": refunding " + buyer + " failed ("
                        + refunded.status() + "); refund " + CurrencyFormat.format(currency, listing.price())
                        + " by hand.");
            }

            // The listing ends CANCELLED rather than returning to the market, because some claims
            // may not have gone back.
            close(listing, EstateListing.Status.SOLD, EstateListing.Status.CANCELLED);
            platform.notify(owner, "estate.listing-failed-notice", values(listing, currency), true);
            after.run();
        }));
    }

    // lease ---------------------------------------------------------------------------------

    /**
     * Leases a rent listing to the tenant: they pay the first period and receive the
     * trust on the listed claims.
     */
    public void lease(String id, UUID tenant, String tenantName, Consumer<Outcome> done) {
        // Resolves the listing, then checks availability.
        EstateListing listing = get(id);
        // Same checks as buy, for rent listings.
        Result problem = checkTake(listing, tenant, EstateListing.Type.RENT);
        if (problem != Result.OK) {
            done.accept(Outcome.of(problem, listing));
            return;
        }

        // checkTake has just resolved this currency.
        Currency currency = currencies.get().get(listing.currency());
        // Lease-start event before any state change.
        if (!platform.callLeaseStart(listing, tenant)) {
            done.accept(Outcome.of(Result.CANCELLED, listing));
            return;
        }

        // Reserves the listing for this tenant; a racing tenant gets NOT_AVAILABLE.
        if (!flip(listing, EstateListing.Status.ACTIVE, EstateListing.Status.LEASED)) {
            done.accept(Outcome.of(Result.NOT_AVAILABLE, listing));
            return;
        }

        platform.io(() -> {
            // Storage must agree before the tenant is charged.
            if (!storeFlip(listing, EstateListing.Status.ACTIVE, EstateListing.Status.LEASED, done)) {
                return;
            }

            String note = "estate lease " + listing.id();
            // Tax is capped at the price, as in buy.
            long tax = Math.min(listing.tax(), listing.price());
            TransactionResult charged = bank.charge(tenant, currency, listing.price(), tax,
                    TransactionKind.ESTATE_RENT, note);
            // A failed charge reopens the listing.
            if (!charged.success()) {
                reopen(listing, EstateListing.Status.LEASED);
                done.accept(new Outcome(Result.PAYMENT_FAILED, listing, null, charged, 0));
                return;
            }

            // The lease starts now and is paid for whole days. With 7 days, paidUntil is now +
            // 604,800,000 ms.
            long now = clock.getAsLong();
            Lease lease = new Lease(newId(), listing.id(), listing.owner(), listing.ownerName(), tenant, tenantName,
                    listing.world(), listing.chunks(), listing.price(), listing.currency(), listing.days(),
                    now, now + listing.days() * DAY, true, false, listing.taxBasisPoints(), Lease.Status.ACTIVE);
            Set<String> rights = settings.rights();
            // Trust runs past paidUntil by the grace time, so the tenant keeps access during
            // grace.
            long trustUntil = lease.paidUntil() + settings.graceMillis();
            List<ClaimBridge.ClaimInfo> trusted = new ArrayList<>();
            each(listing.world(), listing.chunks(), chunk -> chunk, chunk -> {
                ClaimBridge.ClaimInfo info = claims.claimAt(listing.world(), chunk.x(), chunk.z());
                // The claim must still belong to the listing owner to be shared.
                if (info == null || !listing.owner().equals(info.owner())) {
                    return false;
                }

                if (!claims.setTrust(info.id(), tenant, rights, trustUntil)) {
                    return false;
                }

                trusted.add(info);
                return true;
            }, failed -> {
                // stored is null here because the lease has not been written yet.
                if (failed >= 0) {
                    logger.warning("Estate lease of " + listing.id() + ": the claim at chunk "
                            + listing.chunks().get(failed) + " in " + listing.world()
                            + " could not trust " + tenantName + "; undoing the lease.");
                    undoLease(listing, null, tenant, trusted, currency, note,
                            () -> done.accept(Outcome.of(Result.CLAIM_FAILED, listing)));
                    return;
                }

                // The lease row is written before the owner is paid, so a storage failure never
                // needs a clawback.
                platform.io(() -> {
                    try {
                        storage.insertLease(lease);
                    } catch (Exception error) {
                        logger.log(Level.WARNING, "Could not store the lease of estate listing " + listing.id()
                                + "; undoing it", error);
                        undoLease(listing, null, tenant, trusted, currency, note,
                                () -> done.accept(Outcome.of(Result.STORAGE_ERROR, listing)));
                        return;
                    }

                    long net = listing.price() - tax;
                    TransactionResult credited = net > 0
                            ? bank.credit(listing.owner(), currency, net, TransactionKind.ESTATE_RENT, note)
                            : charged;
                    if (!credited.success()) {
                        logger.warning("Estate lease of " + listing.id() + ": the owner could not be paid ("
                                + credited.status() + "); undoing it.");
                        // The stored lease is passed so undoLease marks it ENDED and saves that.
                        undoLease(listing, lease, tenant, trusted, currency, note,
                                () -> done.accept(new Outcome(Result.PAYMENT_FAILED, listing, null, credited, 0)));
                        return;
                    }

                    // Only now does the lease join the map, so lookups never see one that is half
                    // set up.
                    leases.put(lease.id(), lease);
                    Map<String, String> values = values(lease, currency);
                    values.put("{net}", CurrencyFormat.format(currency, net));
                    platform.notify(listing.owner(), "estate.leased-notice", values, true);
                    // amount is the price the tenant paid for the first period.
                    done.accept(new Outcome(Result.OK, listing, lease, null, listing.price()));
                });
            });
        });
    }

    /**
     * Removes the tenant's trust from each claim trusted so far, always moving on. Then, on io, it
     * refunds the full price and ends any stored lease. Last it closes the listing from LEASED to
     * CANCELLED, notifies the owner and runs after.
     */
    private void undoLease(EstateListing listing, Lease stored, UUID tenant, List<ClaimBridge.ClaimInfo> trusted,
                           Currency currency, String note, Runnable after) {
        each(listing.world(), trusted, ClaimBridge.ClaimInfo::chunk, info -> {
            // The result of removeTrust is not checked; the walk always continues.
            claims.removeTrust(info.id(), tenant);
            return true;
        }, ignored -> platform.io(() -> {
            TransactionResult refunded = bank.refund(tenant, currency, listing.price(), note + " refund");
            if (!refunded.success()) {
                logger.severe("Estate lease of " + listing.id() + ": refunding " + tenant + " failed ("
                        + refunded.status() + "); refund " + CurrencyFormat.format(currency, listing.price())
                        + " by hand.");
            }

            if (stored != null) {
                // The status is changed under the lease's monitor, as finish and advance do.
                synchronized (stored) {
                    stored.status(Lease.Status.ENDED);
                }

                persist(stored);
            }

            close(listing, EstateListing.Status.LEASED, EstateListing.Status.CANCELLED);
            platform.notify(listing.owner(), "estate.listing-failed-notice", values(listing, currency), true);
            after.run();
        }));
    }

    /**
     * Checks run in order: existence, type, ownership, currency, availability; an expired or taken
     * listing of the player's own still reports OWN_LISTING.
     */
    private Result checkTake(EstateListing listing, UUID player, EstateListing.Type type) {
        if (listing == null) {
            return Result.NOT_FOUND;
        }

        if (listing.type() != type) {
            return Result.WRONG_TYPE;
        }

        if (listing.owner().equals(player)) {
            return Result.OWN_LISTING;
        }

        if (currencies.get().get(listing.currency()) == null) {
            return Result.UNKNOWN_CURRENCY;
        }

        // An open but expired listing is refused even before check has moved it to EXPIRED.
        if (listing.status() != EstateListing.Status.ACTIVE || listing.expired(clock.getAsLong())) {
            return Result.NOT_AVAILABLE;
        }

        return Result.OK;
    }

    // tenants -------------------------------------------------------------------------------

    /** Toggles automatic renewal; the outcome amount is 1 when it is now on. */
    public void autorenew(String leaseId, UUID tenant, Consumer<Outcome> done) {
        // The id may be a lease id or a listing id.
        Lease lease = lease(leaseId);
        if (lease == null || !lease.open()) {
            done.accept(Outcome.of(Result.NO_LEASE));
            return;
        }

        if (!lease.tenant().equals(tenant)) {
            done.accept(Outcome.of(Result.NOT_TENANT, lease));
            return;
        }

        boolean on;
        // Read and write under the monitor, so two quick toggles cannot both see the same old
        // value.
        synchronized (lease) {
            on = !lease.autorenew();
            lease.autorenew(on);
        }

        platform.io(() -> {
            persist(lease);
            // amount is 1 when renewal is now on and 0 when it is off.
            done.accept(new Outcome(Result.OK, null, lease, null, on ? 1 : 0));
        });
    }

    /** The tenant gives up their lease early, without a refund. */
    public void leave(String leaseId, UUID tenant, Consumer<Outcome> done) {
        // The id may be a lease id or a listing id.
        Lease lease = lease(leaseId);
        if (lease == null || !lease.open()) {
            done.accept(Outcome.of(Result.NO_LEASE));
            return;
        }

        if (!lease.tenant().equals(tenant)) {
            done.accept(Outcome.of(Result.NOT_TENANT, lease));
            return;
        }

        // finish returns false when another action ended the lease first; the tenant then gets
        // NO_LEASE.
        if (!finish(lease, EndReason.LEFT, 0)) {
            done.accept(Outcome.of(Result.NO_LEASE, lease));
            return;
        }

        done.accept(Outcome.of(Result.OK, lease));
    }

    /** The owner marks the tenant for the end of the current period. */
    public void evict(String leaseId, UUID owner, Consumer<Outcome> done) {
        // The id may be a lease id or a listing id.
        Lease lease = lease(leaseId);
        if (lease == null || !lease.open()) {
            done.accept(Outcome.of(Result.NO_LEASE));
            return;
        }

        if (!lease.owner().equals(owner)) {
            done.accept(Outcome.of(Result.NOT_OWNER, lease));
            return;
        }

        boolean now;
        // Test and set are atomic, so a second evict reports ALREADY_EVICTED.
        synchronized (lease) {
            if (lease.evicted()) {
                done.accept(Outcome.of(Result.ALREADY_EVICTED, lease));
                return;
            }

            lease.evicted(true);
            // GRACE means the paid period is over, so there is no period left to wait for.
            now = lease.status() == Lease.Status.GRACE;
        }

        if (now) {
            // Already in the grace period: the lease ends right away.
            finish(lease, EndReason.EVICTED, 0);
            // amount 1 tells the caller the lease ended now; 0 means it ends when advance reaches
            // paidUntil.
            done.accept(new Outcome(Result.OK, null, lease, null, 1));
            return;
        }

        platform.io(() -> {
            // Saves the evicted flag so it survives a restart.
            persist(lease);
            platform.notify(lease.tenant(), "estate.evict-notice", values(lease, currencies.get().get(lease.currency())),
                    true);
            done.accept(new Outcome(Result.OK, null, lease, null, 0));
        });
    }

    // cancel --------------------------------------------------------------------------------

    /**
     * The prorated refund of a running lease: the unused part of the running
     * period times the refund percentage.
     */
    public long refundFor(Lease lease, long now) {
        // Only ACTIVE leases get a refund; a lease in GRACE has no paid time left.
        if (lease.status() != Lease.Status.ACTIVE) {
            return 0;
        }

        long period = lease.periodMillis();
        // The remaining time is capped at one period.
        long left = Math.min(period, lease.paidUntil() - now);
        // A non-positive period or no time left gives 0, which also avoids a division by zero.
        if (period <= 0 || left <= 0) {
            return 0;
        }

        // BigInteger avoids overflow in price * millis * percent, and the result is rounded down.
        // Price 700 over 7 days with 3.5 days left and 100 percent gives 350; at 50 percent it
        // gives 175.
        BigInteger refund = BigInteger.valueOf(lease.price())
                .multiply(BigInteger.valueOf(left))
                .multiply(BigInteger.valueOf(settings.refundPercent()))
                .divide(BigInteger.valueOf(period).multiply(BigInteger.valueOf(100)));
        return refund.longValue();
    }

    /**
     * The owner or an administrator cancels a listing. A running lease ends with a
     * prorated refund out of the owner's balance; unless an administrator acts, the
     * owner must be able to afford it.
     */
    public void unlist(String id, UUID actor, boolean admin, Consumer<Outcome> done) {
        // The id may use any case.
        EstateListing listing = get(id);
        // A missing or no longer open listing gives NOT_FOUND.
        if (listing == null || !listing.status().open()) {
            done.accept(Outcome.of(Result.NOT_FOUND));
            return;
        }

        // Only the owner, or an administrator, may cancel.
        if (!admin && !listing.owner().equals(actor)) {
            done.accept(Outcome.of(Result.NOT_OWNER, listing));
            return;
        }

        // An administrator acting on someone else's listing removes it; the owner, administrator
        // or not, cancels it.
        EstateListing.Status target = admin && !listing.owner().equals(actor)
                ? EstateListing.Status.REMOVED
                : EstateListing.Status.CANCELLED;
        EndReason reason = target == EstateListing.Status.REMOVED ? EndReason.REMOVED : EndReason.UNLISTED;
        Lease lease = leaseOf(listing);
        Currency currency = currencies.get().get(listing.currency());

        // With no running lease, the listing moves from whatever open status it has now.
        if (lease == null) {
            EstateListing.Status from = listing.status();
            if (!flip(listing, from, target)) {
                done.accept(Outcome.of(Result.NOT_AVAILABLE, listing));
                return;
            }

            platform.io(() -> {
                if (!storeFlip(listing, from, target, done)) {
                    return;
                }

                if (target == EstateListing.Status.REMOVED) {
                    platform.notify(listing.owner(), "estate.removed-notice",
                            values(listing, currency), true);
                }

                done.accept(Outcome.of(Result.OK, listing));
            });
            return;
        }

        // The refund is worked out at call time; an unknown currency gives no refund.
        long refund = currency == null ? 0 : refundFor(lease, clock.getAsLong());
        platform.io(() -> {
            // Before anything changes: the owner has to be able to pay the refund.
            if (!admin && refund > 0 && bank.balance(listing.owner(), currency) < refund) {
                done.accept(new Outcome(Result.REFUND_NOT_AFFORDABLE, listing, lease, null, refund));
                return;
            }

            // Fails if the lease ended and the listing moved on since leaseOf was called.
            if (!flip(listing, EstateListing.Status.LEASED, target)) {
                done.accept(Outcome.of(Result.NOT_AVAILABLE, listing));
                return;
            }

            if (!storeFlip(listing, EstateListing.Status.LEASED, target, done)) {
                return;
            }

            // The listing is already at target, so the LEASED-to-ENDED flip inside finish does
            // nothing and the listing keeps its CANCELLED or REMOVED status.
            long paid = endWithRefund(lease, reason, refund, currency);
            if (target == EstateListing.Status.REMOVED) {
                platform.notify(listing.owner(), "estate.removed-notice", values(listing, currency), true);
            }

            // amount is what the tenant actually received, which may be less than refund.
            done.accept(new Outcome(Result.OK, listing, lease, null, paid));
        });
    }

    /**
     * Ends a lease after refunding the tenant and logs any shortfall; returns what the tenant got.
     * A lease that has already ended, say through another chunk of the same claim, gets no refund.
     */
    private long endWithRefund(Lease lease, EndReason reason, long refund, Currency currency) {
        // A lease that has already ended gets nothing.
        if (!lease.open()) {
            return 0;
        }
        long paid = 0;
        if (refund > 0 && currency != null) {
            // The bank may move less than asked; paid records the real amount.
            paid = bank.refundFromOwner(lease.owner(), lease.tenant(), currency, refund,
                    "estate lease " + lease.id() + " refund");
            if (paid < refund) {
                logger.warning("Estate lease " + lease.id() + ": the owner could only refund "
                        + CurrencyFormat.format(currency, paid) + " of "
                        + CurrencyFormat.format(currency, refund) + " to " + lease.tenantName() + ".");
            }
        }

        // The amount actually paid is passed on, so the tenant's notice shows it.
        finish(lease, reason, paid);
        return paid;
    }

    /**
     * A claim left its previous owner: that owner's listings and leases on the chunk
     * end, and tenants receive their refund out of the previous owner's balance.
     */
    public void claimLost(String world, int chunkX, int chunkZ, UUID previousOwner) {
        // Matches are collected first, so later changes to the map do not disturb the selection.
        List<EstateListing> affected = new ArrayList<>();
        for (EstateListing listing : listings.values()) {
            if (listing.status().open() && listing.owner().equals(previousOwner)
                    && listing.contains(world, chunkX, chunkZ)) {
                affected.add(listing);
            }
        }

        // Ids of leases ended through their listing, so the second loop does not end them again.
        Set<String> handled = new HashSet<>();
        for (EstateListing listing : affected) {
            Lease lease = leaseOf(listing);
            EstateListing.Status from = listing.status();
            // The in-memory flip is made at once; if another action already changed the status,
            // this listing is skipped.
            if (!flip(listing, from, EstateListing.Status.CANCELLED)) {
                continue;
            }

            if (lease != null) {
                handled.add(lease.id());
            }

            Currency currency = currencies.get().get(listing.currency());
            // The refund is based on the time of loss, not the time the io task runs.
            long refund = lease != null && currency != null ? refundFor(lease, clock.getAsLong()) : 0;
            platform.io(() -> {
                // Memory is already CANCELLED, so the flip inside close does nothing and only the
                // storage transition from the old status takes effect.
                close(listing, from, EstateListing.Status.CANCELLED);
                platform.notify(listing.owner(), "estate.listing-ended-claim", values(listing, currency), true);
                if (lease != null) {
                    // The listing is no longer LEASED, so finish leaves its status alone.
                    endWithRefund(lease, EndReason.CLAIM_LOST, refund, currency);
                }
            });
        }

        // Running leases not reached through one of the listings above.
        for (Lease lease : leases.values()) {
            // Skips leases that are closed, handled above, held by another owner, or not on this
            // chunk.
            if (!lease.open() || handled.contains(lease.id()) || !lease.owner().equals(previousOwner)
                    || !lease.contains(world, chunkX, chunkZ)) {
                continue;
            }

            Currency currency = currencies.get().get(lease.currency());
            long refund = currency == null ? 0 : refundFor(lease, clock.getAsLong());
            // Same refund and end as above, for leases whose listing was not reached.
            platform.io(() -> endWithRefund(lease, EndReason.CLAIM_LOST, refund, currency));
        }
    }

    // housekeeping ---------------------------------------------------------------------------

    /** Expires listings and advances running leases. */
    public void check() {
        // One timestamp for the whole pass.
        long now = clock.getAsLong();
        // A copy is iterated because flip removes entries during the pass.
        for (EstateListing listing : new ArrayList<>(listings.values())) {
            // The flip decides the race; a listing bought or leased in the meantime is left alone.
            if (listing.status() == EstateListing.Status.ACTIVE && listing.expired(now)
                    && flip(listing, EstateListing.Status.ACTIVE, EstateListing.Status.EXPIRED)) {
                // Memory has already moved, so close only writes storage, on the thread that runs
                // check.
                close(listing, EstateListing.Status.ACTIVE, EstateListing.Status.EXPIRED);
                platform.notify(listing.owner(), "estate.listing-expired",
                        values(listing, currencies.get().get(listing.currency())), true);
            }
        }

        // Each lease is checked on its own, so one exception does not stop the rest.
        for (Lease lease : new ArrayList<>(leases.values())) {
            try {
                advance(lease, now);
            } catch (RuntimeException error) {
                logger.log(Level.WARNING, "Estate lease " + lease.id() + " could not be checked", error);
            }
        }
    }

    /**
     * Runs in order: not yet due, evicted, renewed, past grace, entering grace. With grace of one
     * day and no renewal, at paidUntil + 2 h the lease enters GRACE; at paidUntil + 24 h it ends
     * UNPAID.
     */
    private void advance(Lease lease, long now) {
        if (!lease.open() || now < lease.paidUntil()) {
            return;
        }

        // An evicted lease ends at the end of its paid period, with no renewal attempt.
        if (lease.evicted()) {
            finish(lease, EndReason.EVICTED, 0);
            return;
        }

        // A failed renewal falls through to the grace rules.
        if (lease.autorenew() && renew(lease)) {
            return;
        }

        if (now >= lease.paidUntil() + settings.graceMillis()) {
            finish(lease, EndReason.UNPAID, 0);
            return;
        }

        boolean entered;
        // Only the first move from ACTIVE to GRACE persists and notifies; later passes during
        // grace return here.
        synchronized (lease) {
            entered = lease.status() == Lease.Status.ACTIVE;
            if (entered) {
                lease.status(Lease.Status.GRACE);
            }
        }

        if (!entered) {
            return;
        }

        persist(lease);
        Currency currency = currencies.get().get(lease.currency());
        Map<String, String> values = values(lease, currency);
        // Remaining grace, never negative.
        long left = Math.max(0, lease.paidUntil() + settings.graceMillis() - now);
        // Hours are rounded up: 90 minutes left gives (5,400,000 + 3,599,999) / 3,600,000 = 2.
        values.put("{hours}", String.valueOf((left + HOUR - 1) / HOUR));
        // A tenant with renewal on whose payment failed gets the unpaid variant.
        platform.notify(lease.tenant(), lease.autorenew() ? "estate.grace-unpaid" : "estate.grace",
                values, true);
        platform.notify(lease.owner(), "estate.grace-owner", values, true);
    }

    /** Automatic renewal; false leaves the lease to the grace logic. */
    private boolean renew(Lease lease) {
        // An unknown currency leaves the lease to the grace rules.
        Currency currency = currencies.get().get(lease.currency());
        if (currency == null) {
            return false;
        }

        String note = "estate lease " + lease.id() + " renewal";
        // Tax is capped at the price, so net is never negative.
        long tax = Math.min(lease.tax(), lease.price());
        TransactionResult charged = bank.charge(lease.tenant(), currency, lease.price(), tax,
                TransactionKind.ESTATE_RENT, note);
        // A failed charge leaves the lease to the grace rules.
        if (!charged.success()) {
            return false;
        }

        long net = lease.price() - tax;
        TransactionResult credited = net > 0
                ? bank.credit(lease.owner(), currency, net, TransactionKind.ESTATE_RENT, note)
                : charged;
        // If the owner cannot be credited, the tenant's full price is refunded and the lease goes
        // on to grace.
        if (!credited.success()) {
            TransactionResult refunded = bank.refund(lease.tenant(), currency, lease.price(), note + " refund");
            logger.warning("Estate lease " + lease.id() + ": the owner could not receive the rent ("
                    + credited.status() + "); " + (refunded.success() ? "the renewal was refunded."
                    : "the refund of " + CurrencyFormat.format(currency, lease.price()) + " to "
                    + lease.tenantName() + " failed too (" + refunded.status() + ")."));
            return false;
        }

        long until;
        // The lease is extended under its monitor, so finish cannot end it at the same moment.
        synchronized (lease) {
            // The lease ended while the payment ran: the owner's net is pulled back and the tax
            // returned separately. true stops advance from acting on the ended lease.
            if (!lease.open()) {
                // A concurrent action ended the lease during the payment.
                bank.refundFromOwner(lease.owner(), lease.tenant(), currency, net, note + " refund");
                // Refund the tax part, too.
                if (tax > 0) {
                    bank.refund(lease.tenant(), currency, tax, note + " refund");
                }

                return true;
            }

            // Extends from the old paidUntil, not from now, so a late renewal keeps the schedule.
            // Paid until T on a 7-day period and renewed at T + 5 h, the lease is now paid until T
            // + 7 days.
            until = lease.paidUntil() + lease.periodMillis();
            lease.paidUntil(until);
            // A renewal made during grace puts the lease back to ACTIVE.
            lease.status(Lease.Status.ACTIVE);
        }

        persist(lease);
        long trustUntil = until + settings.graceMillis();
        Set<String> rights = settings.rights();
        UUID tenant = lease.tenant();
        UUID owner = lease.owner();
        // Trust is extended on each chunk's region thread. Failures are only logged and the walk
        // goes on; the notices below are sent without waiting for it.
        each(lease.world(), lease.chunks(), chunk -> chunk, chunk -> {
            ClaimBridge.ClaimInfo info = claims.claimAt(lease.world(), chunk.x(), chunk.z());
            if (info == null || !owner.equals(info.owner())
                    || !claims.setTrust(info.id(), tenant, rights, trustUntil)) {
                logger.warning("Estate lease " + lease.id() + ": could not extend the trust on chunk "
                        + chunk + " in " + lease.world() + ".");
            }

            return true;
        }, ignored -> {
        });

        Map<String, String> values = values(lease, currency);
        values.put("{net}", CurrencyFormat.format(currency, net));
        platform.notify(tenant, "estate.renewed", values, true);
        platform.notify(owner, "estate.rent-received", values, true);
        return true;
    }

    /**
     * Ends a lease for reason, withdraws the trust and closes the listing. Returns
     * false when the lease was ended meanwhile by another action.
     */
    boolean finish(Lease lease, EndReason reason, long refund) {
        // The open check and ENDED are atomic, so only one caller can end a lease.
        synchronized (lease) {
            if (!lease.open()) {
                return false;
            }

            lease.status(Lease.Status.ENDED);
        }

        // Two-argument remove, so only this instance is dropped.
        leases.remove(lease.id(), lease);
        EstateListing listing = listings.get(lease.listingId());
        // The listing moves only if it is still LEASED; unlist and claimLost have already moved it
        // to their own target.
        boolean closeListing = listing != null
                && flip(listing, EstateListing.Status.LEASED, EstateListing.Status.ENDED);
        Currency currency = currencies.get().get(lease.currency());
        Map<String, String> values = values(lease, currency);
        // Falls back to the raw minor amount when the currency is unknown.
        values.put("{refund}", currency == null ? String.valueOf(refund)
                : CurrencyFormat.format(currency, refund));
        // Storage writes run on io; the trust removal and notices below do not wait for them.
        platform.io(() -> {
            persist(lease);
            if (closeListing) {
                close(listing, EstateListing.Status.LEASED, EstateListing.Status.ENDED);
            }
        });

        UUID tenant = lease.tenant();
        // Trust is removed from whatever claim now covers each chunk, without checking its owner.
        each(lease.world(), lease.chunks(), chunk -> chunk, chunk -> {
            ClaimBridge.ClaimInfo info = claims.claimAt(lease.world(), chunk.x(), chunk.z());
            if (info != null) {
                claims.removeTrust(info.id(), tenant);
            }

            return true;
        }, ignored -> {
        });

        switch (reason) {
            // A tenant who leaves notifies only the owner; the other reasons tell the tenant, and
            // EVICTED and UNPAID tell the owner too.
            case LEFT -> platform.notify(lease.owner(), "estate.lease-left", values, true);
            case EVICTED -> {
                platform.notify(tenant, "estate.lease-ended-evicted", values, true);
                platform.notify(lease.owner(), "estate.lease-ended-owner", values, true);
            }
            case UNPAID -> {
                platform.notify(tenant, "estate.lease-ended-unpaid", values, true);
                platform.notify(lease.owner(), "estate.lease-ended-owner", values, true);
            }
            case UNLISTED -> platform.notify(tenant, "estate.lease-ended-unlisted", values, true);
            case CLAIM_LOST -> platform.notify(tenant, "estate.lease-ended-claim", values, true);
            case REMOVED -> platform.notify(tenant, "estate.lease-ended-removed", values, true);
        }

        // The end event fires after the status, trust and notice work has started.
        platform.callLeaseEnd(lease, reason);
        return true;
    }

    // state machine -------------------------------------------------------------------------

    /** Atomically moves a listing between two states; in memory only. */
    private boolean flip(EstateListing listing, EstateListing.Status from, EstateListing.Status to) {
        // Test and set under the listing's monitor make this the arbiter between concurrent
        // buyers, tenants and cancellations.
        synchronized (listing) {
            if (listing.status() != from) {
                return false;
            }

            listing.status(to);
            // Leaving the open states drops the listing from the map, keeping it open-only.
            if (!to.open()) {
                listings.remove(listing.id(), listing);
            }

            return true;
        }
    }

    /** Writes the transition to storage; on a storage error memory is put back. */
    private boolean storeFlip(EstateListing listing, EstateListing.Status from, EstateListing.Status to,
                              Consumer<Outcome> done) {
        // A false result means storage already held another status; memory is left as it is and
        // NOT_AVAILABLE is sent.
        try {
            if (!storage.transitionListing(listing.id(), from, to)) {
                logger.warning("Estate listing " + listing.id() + " was no longer " + from + " in storage.");
                done.accept(Outcome.of(Result.NOT_AVAILABLE, listing));
                return false;
            }

            return true;
        } catch (Exception error) {
            logger.log(Level.WARNING, "Could not change estate listing " + listing.id() + " to " + to, error);
            restore(listing, to, from);
            done.accept(Outcome.of(Result.STORAGE_ERROR, listing));
            return false;
        }
    }

    /** Puts a listing back on the market; memory only follows while it is still on the given state. */
    private void reopen(EstateListing listing, EstateListing.Status from) {
        // Storage is moved first; if it throws, memory stays at from and the listing stays off the
        // market.
        try {
            if (!storage.transitionListing(listing.id(), from, EstateListing.Status.ACTIVE)) {
                logger.warning("Estate listing " + listing.id() + " was not " + from
                        + " any more while putting it back on the market.");
            }
        } catch (Exception error) {
            logger.log(Level.SEVERE, "Estate listing " + listing.id()
                    + " could not be put back on the market in storage", error);
            return;
        }

        // Memory is restored even when storage reported the listing was no longer at from.
        restore(listing, from, EstateListing.Status.ACTIVE);
    }

    private void restore(EstateListing listing, EstateListing.Status from, EstateListing.Status to) {
        // Changes only a listing that is still at from, so a concurrent change is never
        // overwritten.
        synchronized (listing) {
            if (listing.status() != from) {
                return;
            }

            listing.status(to);
            // Returning to an open status re-adds the listing to the map.
            if (to.open()) {
                listings.put(listing.id(), listing);
            }
        }
    }

    /** Applies a final transition in memory and in storage, logging storage errors. */
    private void close(EstateListing listing, EstateListing.Status from, EstateListing.Status to) {
        // The flip result is ignored: close is also called after memory has already moved, and
        // storage is written either way.
        flip(listing, from, to);
        try {
            storage.transitionListing(listing.id(), from, to);
        } catch (Exception error) {
            logger.log(Level.WARNING, "Could not close estate listing " + listing.id(), error);
        }
    }

    /**
     * Storage errors are only logged; memory keeps the change.
     */
    private void persist(Lease lease) {
        try {
            storage.updateLease(lease);
        } catch (Exception error) {
            logger.log(Level.WARNING, "Could not save estate lease " + lease.id(), error);
        }
    }

    /**
     * Works off the items one by one, each on the region thread of its chunk; stops at the
     * first failure and reports its index to {@code done}, or -1 when all succeeded.
     */
    private <T> void each(String world, List<T> items, Function<T, ChunkPos> where,
                          Predicate<T> step, IntConsumer done) {
        // The walk runs over a copy, fixed at call time, so later changes to the caller's list do
        // not affect it.
        next(world, List.copyOf(items), 0, where, step, done);
    }

    private <T> void next(String world, List<T> items, int index, Function<T, ChunkPos> where,
                          Predicate<T> step, IntConsumer done) {
        // An empty list, or the end of the list, reports -1 at once on the current thread.
        if (index >= items.size()) {
            done.accept(-1);
            return;
        }

        T item = items.get(index);
        ChunkPos chunk = where.apply(item);
        // Each next item is scheduled from inside the previous item's region task, so steps never
        // overlap.
        platform.region(world, chunk.x(), chunk.z(), () -> {
            boolean ok;
            try {
                ok = step.test(item);
            } catch (RuntimeException error) {
                // An exception from the claim plugin counts as a failed step.
                logger.log(Level.WARNING, "DyClaim refused a change at chunk " + chunk + " in " + world,
                        error);
                ok = false;
            }

            if (ok) {
                next(world, items, index + 1, where, step, done);
            } else {
                // Reports the index of the failing item; later items are never touched.
                done.accept(index);
            }
        });
    }

    /**
     * Moves the listings and leases of one player over to another.
     */
    public void merged(UUID from, UUID to, String toName) {
        // Rewrites ownership on the open listings and leases in memory only.
        for (EstateListing listing : listings.values()) {
            if (listing.owner().equals(from)) {
                listing.owner(to, toName);
            }
        }

        for (Lease lease : leases.values()) {
            if (lease.owner().equals(from)) {
                lease.owner(to, toName);
            }

            // A lease where the player is both owner and tenant has both roles rewritten.
            if (lease.tenant().equals(from)) {
                lease.tenant(to, toName);
            }
        }
    }

    /** {@code amount * numerator / denominator} without overflow; 0 when the denominator is 0. */
    public static long share(long amount, long numerator, long denominator) {
        // A zero denominator gives 0 instead of an ArithmeticException.
        if (denominator == 0) {
            return 0;
        }

        // The product is exact and the division truncates toward zero. share(1000, 3, 7) is 3000 /
        // 7, which gives 428.
        return BigInteger.valueOf(amount).multiply(BigInteger.valueOf(numerator))
                .divide(BigInteger.valueOf(denominator)).longValue();
    }

    // helpers -------------------------------------------------------------------------------

    public Map<String, String> values(EstateListing listing, Currency currency) {
        // Placeholder map for listing notices; keys include the braces as they appear in message
        // templates.
        Map<String, String> values = new HashMap<>();
        values.put("{id}", listing.id());
        values.put("{world}", listing.world());
        values.put("{chunks}", String.valueOf(listing.chunks().size()));
        // Without a known currency, the raw minor amount and the currency id are used.
        values.put("{amount}", currency == null ? String.valueOf(listing.price())
                : CurrencyFormat.format(currency, listing.price()));
        values.put("{currency}", currency == null ? listing.currency() : currency.plural());
        values.put("{player}", listing.ownerName());
        values.put("{days}", String.valueOf(listing.days()));
        return values;
    }

    /**
     * {id} is the listing id and {lease} the lease id, so lease notices can name either.
     */
    public Map<String, String> values(Lease lease, Currency currency) {
        Map<String, String> values = new HashMap<>();
        values.put("{id}", lease.listingId());
        values.put("{lease}", lease.id());
        values.put("{world}", lease.world());
        values.put("{chunks}", String.valueOf(lease.chunks().size()));
        values.put("{amount}", currency == null ? String.valueOf(lease.price())
                : CurrencyFormat.format(currency, lease.price()));
        values.put("{currency}", currency == null ? lease.currency() : currency.plural());
        values.put("{player}", lease.ownerName());
        values.put("{tenant}", lease.tenantName());
        values.put("{days}", String.valueOf(lease.days()));
        return values;
    }

    private static String name(String name, UUID id) {
        // Without a name, the first 8 characters of the UUID are shown.
        return name == null ? id.toString().substring(0, 8) : name;
    }

    /**
     * An alphabet of 32 characters gives 32^6 = 1,073,741,824 possible six-character ids.
     */
    private static final String ID_CHARS = "abcdefghijkmnpqrstuvwxyz23456789";

    /**
     * Draws again until the id is unused as an open listing or lease id; closed entries are not in
     * the maps and are not checked.
     */
    private String newId() {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        while (true) {
            char[] id = new char[6];
            for (int i = 0; i < id.length; i++) {
                id[i] = ID_CHARS.charAt(random.nextInt(ID_CHARS.length()));
            }

            String text = new String(id);
            if (!listings.containsKey(text) && !leases.containsKey(text)) {
                return text;
            }
        }
    }

    /** All running leases. */
    Collection<Lease> allLeases() {
        // A live view of the map, not a copy.
        return leases.values();
    }
}
