package dev.zenvitro.auction;

import dev.zenvitro.economy.Currency;
import dev.zenvitro.economy.CurrencyFormat;
import dev.zenvitro.economy.CurrencyRegistry;
import dev.zenvitro.economy.RateLimiter;
import dev.zenvitro.economy.TransactionResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The auction house: listing, buying, expiry, cancellation and the collection
 * box. Platform-free — players are addressed by uuid/name and reached through
 * {@link Platform}, so the whole flow is testable without a server.
 *
 * <p>The item bytes are taken from the seller's hand only after
 * {@link Platform#callList} has been allowed to cancel the listing, so add-ons can
 * block a sale without losing the item. From there on the listing is serialized: a
 * status changes under the listing's monitor, which is what keeps "two players click
 * BUY at the same tick" from selling one item twice.
 *
 * <p>Money is moved only after the database has accepted the purchase.
 */
public final class AuctionService {

    private static final String ID_CHARS = "abcdefghijkmnpqrstuvwxyz23456789";

    private final Storage storage;
    private final Bank bank;
    private final Platform platform;
    private final RateLimiter rateLimiter;
    private final LongSupplier clock;
    private final Logger logger;
    private final Supplier<CurrencyRegistry> currencies;

    /**
     * Settings are replaced as a whole record, so readers never see a mix of old and new values.
     */
    private volatile Settings settings = Settings.defaults();

    /** Active listings by id. */
    private final Map<String, Listing> listings = new ConcurrentHashMap<>();

    /** Listings a seller has put up a moment ago but that are not yet in {@link #listings}. */
    private final Map<UUID, AtomicInteger> pending = new ConcurrentHashMap<>();

    public record Settings(
            long durationMillis, double taxPercent,
            double minPrice, double maxPrice, int maxListings,
            String defaultCurrency, List<String> allowedCurrencies,
            Set<String> blacklist, List<String> loreBlocks,
            boolean confirmPurchase, boolean broadcastSales, int buyPerMinute) {

        public static Settings defaults() {
            return new Settings(TimeUnit.HOURS.toMillis(48), 5.0, 1, 100_000_000, 7,
                    "money", List.of("money", "credits"), Set.of(), List.of(), true, false, 20);
        }
    }

    /** Everything of a listing attempt that could be decided before the item changes hands. */
    public record SellRequest(
            UUID seller, String sellerName, String currency, long price,
            int amount, int handAmount, String material, List<String> lore, int limit,
            int taxBasisPoints, Object preview, Supplier<byte[]> take) {
    }

    public AuctionService(Storage storage, Bank bank, Platform platform, RateLimiter rateLimiter,
                          Supplier<CurrencyRegistry> currencies, LongSupplier clock, Logger logger) {
        this.storage = storage;
        this.bank = bank;
        this.platform = platform;
        this.rateLimiter = rateLimiter;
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

    public long now() {
        return clock.getAsLong();
    }

    /** Replaces the in-memory state with what the database says is still for sale. */
    public void load(List<Listing> active) {
        // This fully replaces the in-memory state. Rows that are not ACTIVE are ignored even if
        // passed in.
        listings.clear();
        for (Listing listing : active) {
            if (listing.status() == ListingStatus.ACTIVE) {
                listings.put(listing.id(), listing);
            }
        }
    }

    public Listing get(String id) {
        // Ids are generated from a lower-case alphabet, so lower-casing the input lets any typed
        // case match.
        return id == null ? null : listings.get(id.toLowerCase(Locale.ROOT));
    }

    public List<Listing> active() {
        return new ArrayList<>(listings.values());
    }

    public List<Listing> bySeller(UUID seller) {
        List<Listing> out = new ArrayList<>();
        for (Listing listing : listings.values()) {
            if (listing.seller().equals(seller)) {
                out.add(listing);
            }
        }
        return out;
    }

    public int activeCount() {
        return listings.size();
    }

    /** Listings visible or about to be visible for one seller, including unpublished ones. */
    public int count(UUID seller) {
        AtomicInteger waiting = pending.get(seller);
        return bySeller(seller).size() + (waiting == null ? 0 : waiting.get());
    }

    /** Cheap checks a GUI runs before taking the item, so the hand is not emptied for nothing. */
    public Result check(SellRequest request) {
        // The volatile field is read once, so every check in this call uses the same settings even
        // if they are swapped meanwhile.
        Settings settings = this.settings;
        if (request.material() == null || request.handAmount() <= 0) {
            return Result.EMPTY_HAND;
        }
        if (request.amount() <= 0 || request.amount() > request.handAmount()) {
            return Result.INVALID_AMOUNT;
        }
        Currency currency = currencies.get().get(request.currency());
        if (currency == null) {
            return Result.UNKNOWN_CURRENCY;
        }
        if (!settings.allowedCurrencies().contains(currency.id())) {
            return Result.CURRENCY_NOT_ALLOWED;
        }
        if (request.price() < minPrice(currency)) {
            return Result.PRICE_TOO_LOW;
        }
        if (request.price() > maxPrice(currency)) {
            return Result.PRICE_TOO_HIGH;
        }
        // Blacklist entries are compared against the upper-cased material name.
        if (settings.blacklist().contains(request.material().toUpperCase(Locale.ROOT))) {
            return Result.BLACKLISTED;
        }
        for (String line : request.lore()) {
            String lower = line.toLowerCase(Locale.ROOT);
            for (String needle : settings.loreBlocks()) {
                // Empty entries are skipped because every string contains the empty string, so one
                // would block all lore.
                if (!needle.isEmpty() && lower.contains(needle.toLowerCase(Locale.ROOT))) {
                    return Result.LORE_BLOCKED;
                }
            }
        }
        // A negative limit means no limit. The count includes listings still being inserted.
        if (request.limit() >= 0 && count(request.seller()) >= request.limit()) {
            return Result.LIMIT_REACHED;
        }
        return Result.OK;
    }

    public long minPrice(Currency currency) {
        // The minimum is at least one minor unit, so a zero or negative configured minimum still
        // rejects free listings.
        return Math.max(1, currency.toMinor(settings.minPrice()));
    }

    public long maxPrice(Currency currency) {
        // The maximum is also capped by the currency's balance ceiling, so the seller can always
        // be credited the price.
        return Math.min(currency.maxBalance(), currency.toMinor(settings.maxPrice()));
    }

    // --- listing ------------------------------------------------------------

    /**
     * Lists the item: takes it from the seller and stores the listing, or gives the
     * item back when storing fails.
     */
    public void list(SellRequest request, Consumer<Outcome> done) {
        Result rejected = check(request);
        if (rejected != Result.OK) {
            done.accept(Outcome.of(rejected));
            return;
        }
        // An add-on veto here leaves the item in the hand, because nothing has been taken yet.
        if (!platform.callList(request)) {
            done.accept(Outcome.of(Result.CANCELLED));
            return;
        }
        // Taken now: the add-on had its say, the item can no longer be blocked.
        byte[] item = request.take().get();
        if (item == null) {
            done.accept(Outcome.of(Result.EMPTY_HAND));
            return;
        }
        // Expiry is the creation time plus the configured duration. With the 48 hour default, that
        // is now + 172,800,000 ms.
        long now = clock.getAsLong();
        Listing listing = new Listing(newId(), request.seller(), request.sellerName(), item,
                request.amount(), request.price(), request.currency(),
                now, now + settings.durationMillis(), request.taxBasisPoints(),
                ListingStatus.ACTIVE, null);
        platform.describe(listing);
        // The pending counter makes count() include listings whose insert is still running.
        // Without it, quick repeated listings could all pass the limit check. It is decremented on
        // both the success and the failure path.
        AtomicInteger waiting = pending.computeIfAbsent(request.seller(), id -> new AtomicInteger());
        waiting.incrementAndGet();
        platform.io(() -> {
            try {
                storage.insert(listing);
                listings.put(listing.id(), listing);
                waiting.decrementAndGet();
                done.accept(Outcome.of(Result.OK, listing));
            } catch (Exception e) {
                waiting.decrementAndGet();
                // The item left the seller's hand; it has to come back somewhere.
                logger.log(Level.WARNING, "Could not store auction listing " + listing.id()
                        + "; the item goes back to " + listing.sellerName(), e);
                // The listing never reached the active map. It is marked CANCELLED so holders of
                // the outcome do not treat it as live.
                listing.status(ListingStatus.CANCELLED);
                // If the seller is online, the item goes straight back to them. Otherwise it goes
                // to the collection box.
                platform.onPlayer(request.seller(),
                        () -> platform.giveOrDrop(request.seller(), item),
                        () -> platform.io(() -> toCollect(request.seller(), item, CollectEntry.CANCELLED, listing)));
                done.accept(Outcome.of(Result.STORAGE_ERROR, listing));
            }
        });
    }

    // --- purchase -----------------------------------------------------------

    public void buy(String id, UUID buyer, String buyerName, boolean bypassRateLimit, Consumer<Outcome> done) {
        Listing listing = get(id);
        if (listing == null) {
            done.accept(Outcome.of(Result.NOT_FOUND));
            return;
        }
        if (listing.seller().equals(buyer)) {
            done.accept(Outcome.of(Result.OWN_LISTING, listing));
            return;
        }
        Currency currency = currencies.get().get(listing.currency());
        if (currency == null) {
            done.accept(Outcome.of(Result.UNKNOWN_CURRENCY, listing));
            return;
        }
        if (listing.status() != ListingStatus.ACTIVE || listing.expired(clock.getAsLong())) {
            done.accept(Outcome.of(Result.NOT_AVAILABLE, listing));
            return;
        }
        if (!bypassRateLimit && !rateLimiter.tryAcquire(buyer, "ah-buy", settings.buyPerMinute())) {
            done.accept(Outcome.of(Result.RATE_LIMITED, listing));
            return;
        }
        if (!platform.callPurchase(listing, buyer)) {
            done.accept(Outcome.of(Result.CANCELLED, listing));
            return;
        }
        // Only the first caller through this block wins the listing. The bank call
        // is made after the monitor is released, so a slow provider cannot freeze
        // every other listing of the auction house.
        synchronized (listing) {
            if (listing.status() != ListingStatus.ACTIVE) {
                done.accept(Outcome.of(Result.NOT_AVAILABLE, listing));
                return;
            }
            listing.status(ListingStatus.SOLD);
            listing.buyer(buyer);
            // The two-argument remove drops the entry only while it still maps to this exact
            // object, so a different listing stored under the same id is left alone.
            listings.remove(listing.id(), listing);
        }
        // From here the listing is SOLD in memory and out of the active map. Each failure path in
        // settle has to put it back through reactivate or leave it off sale.
        platform.io(() -> settle(listing, buyer, buyerName, currency, done));
    }

    private void settle(Listing listing, UUID buyer, String buyerName, Currency currency,
                        Consumer<Outcome> done) {
        // The listing leaves "active" in the database before any money moves.
        try {
            // A false result means storage moved the listing elsewhere first. The in-memory copy
            // stays SOLD and is not put back, so memory cannot offer what the database no longer
            // has.
            if (!storage.transition(listing.id(), ListingStatus.ACTIVE, ListingStatus.SOLD, buyer)) {
                // Storage no longer had it as active.
                done.accept(Outcome.of(Result.NOT_AVAILABLE, listing));
                return;
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Could not mark auction listing " + listing.id() + " as sold", e);
            // False because the database row was never changed from ACTIVE, so there is no SOLD
            // state to roll back there.
            reactivate(listing, false);
            done.accept(Outcome.of(Result.STORAGE_ERROR, listing));
            return;
        }
        String note = "auction " + listing.id();
        // The tax is capped at the price so the seller's share never goes negative. For example,
        // price 1000 with tax 1200 gives tax 1000 and net 0.
        long tax = Math.min(listing.tax(), listing.price());
        TransactionResult charged = bank.charge(buyer, currency, listing.price(), tax, note);
        if (!charged.success()) {
            // True because storage already says SOLD and must be moved back to ACTIVE before the
            // listing is offered again.
            reactivate(listing, true);
            done.accept(new Outcome(Result.PAYMENT_FAILED, listing, charged, 0, 0));
            return;
        }
        // For example, price 10000 with tax 500 gives net 9500 credited to the seller.
        long net = listing.price() - tax;
        // With net 0 there is nothing to credit, so the successful charge result stands in for the
        // credit result.
        TransactionResult credited = net > 0
                ? bank.credit(listing.seller(), currency, net, note)
                : charged;
        if (!credited.success()) {
            // The refund is the full price, which is what charge took from the buyer, tax
            // included.
            TransactionResult refunded = bank.refund(buyer, currency, listing.price(), note + " refund");
            if (!refunded.success()) {
                // The buyer was charged and neither the seller nor the buyer has the
                // money now; log the exact amount to refund by hand.
                logger.severe("Auction " + listing.id() + ": the seller could not be credited and "
                        + "refunding " + buyer + " failed (" + refunded.status() + "); refund "
                        + CurrencyFormat.format(currency, listing.price()) + " by hand.");
            }
            reactivate(listing, true);
            done.accept(new Outcome(Result.PAYMENT_FAILED, listing, credited, 0, 0));
            return;
        }
        // The caller hears of success before notifications and delivery, which may themselves hop
        // threads.
        done.accept(Outcome.of(Result.OK, listing));
        Map<String, String> values = values(listing, currency);
        values.put("{net}", CurrencyFormat.format(currency, net));
        values.put("{seller}", listing.sellerName());
        // With no name, the first eight characters of the uuid string are shown, which is its
        // first hyphen-free group.
        values.put("{player}", buyerName == null ? buyer.toString().substring(0, 8) : buyerName);
        platform.notify(listing.seller(), "auction.sold", values, true);
        if (settings.broadcastSales()) {
            platform.broadcast("auction.sold-broadcast", values);
        }
        deliver(buyer, listing, values);
    }

    /** The item, where it belongs: into the inventory, or into the collection box. */
    private void deliver(UUID buyer, Listing listing, Map<String, String> values) {
        // An online buyer with room gets the item directly. A full inventory or an offline buyer
        // sends it to the collection box.
        platform.onPlayer(buyer, () -> {
            if (platform.give(buyer, listing.item())) {
                return;
            }
            platform.io(() -> {
                if (toCollect(buyer, listing.item(), CollectEntry.FULL_INVENTORY, listing)) {
                    platform.notify(buyer, "auction.delivered-collect", values, true);
                }
            });
        }, () -> platform.io(() -> {
            if (toCollect(buyer, listing.item(), CollectEntry.PURCHASE, listing)) {
                platform.notify(buyer, "auction.delivered-collect", values, true);
            }
        }));
    }

    /** Puts a listing back on sale after a sale, cancellation or removal did not go through. */
    private void reactivate(Listing listing, boolean stored) {
        try {
            if (stored && !storage.transition(listing.id(), ListingStatus.SOLD, ListingStatus.ACTIVE, null)) {
                logger.warning("Auction listing " + listing.id()
                        + " was not marked sold any more while putting it back on sale.");
            }
        } catch (Exception e) {
            // The live state must not say "available" when the database says "sold".
            logger.log(Level.SEVERE, "Auction listing " + listing.id()
                    + " could not be put back on sale in storage", e);
            // Returning here keeps the listing out of the active map. Memory then matches a
            // database that may still say SOLD.
            return;
        }
        synchronized (listing) {
            listing.status(ListingStatus.ACTIVE);
            listing.buyer(null);
            listings.put(listing.id(), listing);
        }
    }

    // --- cancellation / removal / expiry ------------------------------------

    public void cancel(String id, UUID actor, boolean admin, Consumer<Outcome> done) {
        Listing listing = get(id);
        if (listing == null) {
            done.accept(Outcome.of(Result.NOT_FOUND));
            return;
        }
        if (!admin && !listing.seller().equals(actor)) {
            done.accept(Outcome.of(Result.NOT_OWNER, listing));
            return;
        }
        if (!platform.callCancel(listing, actor, admin)) {
            done.accept(Outcome.of(Result.CANCELLED, listing));
            return;
        }
        if (!flip(listing, ListingStatus.CANCELLED)) {
            done.accept(Outcome.of(Result.NOT_AVAILABLE, listing));
            return;
        }
        platform.io(() -> {
            try {
                // False means storage had already left ACTIVE, so the in-memory CANCELLED state is
                // left as is.
                if (!storage.transition(listing.id(), ListingStatus.ACTIVE, ListingStatus.CANCELLED, null)) {
                    done.accept(Outcome.of(Result.NOT_AVAILABLE, listing));
                    return;
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "Could not cancel auction listing " + listing.id(), e);
                reactivate(listing, false);
                done.accept(Outcome.of(Result.STORAGE_ERROR, listing));
                return;
            }
            done.accept(Outcome.of(Result.OK, listing));
            UUID seller = listing.seller();
            // The currency lookup may return null. In that case values() falls back to the raw id
            // and the minor amount.
            Map<String, String> values = values(listing, currencies.get().get(listing.currency()));
            Runnable toBox = () -> platform.io(() -> {
                if (toCollect(seller, listing.item(), CollectEntry.CANCELLED, listing)) {
                    platform.notify(seller, "auction.returned-collect", values, true);
                }
            });
            // When the seller is offline or has a full inventory, the item goes to the collection
            // box instead.
            platform.onPlayer(seller, () -> {
                if (!platform.give(seller, listing.item())) {
                    toBox.run();
                }
            }, toBox);
        });
    }

    public void remove(String id, Consumer<Outcome> done) {
        Listing listing = get(id);
        if (listing == null) {
            done.accept(Outcome.of(Result.NOT_FOUND));
            return;
        }
        if (!flip(listing, ListingStatus.REMOVED)) {
            done.accept(Outcome.of(Result.NOT_AVAILABLE, listing));
            return;
        }
        platform.io(() -> done.accept(Outcome.of(
                retire(listing, ListingStatus.REMOVED, CollectEntry.REMOVED, "auction.removed-notice")
                        ? Result.OK : Result.STORAGE_ERROR, listing)));
    }

    public void purge(UUID seller, Consumer<Outcome> done) {
        List<Listing> flipped = new ArrayList<>();
        for (Listing listing : bySeller(seller)) {
            if (flip(listing, ListingStatus.REMOVED)) {
                flipped.add(listing);
            }
        }
        // The seller had nothing that was still ACTIVE, so there is no storage work to do.
        if (flipped.isEmpty()) {
            done.accept(Outcome.of(Result.EMPTY));
            return;
        }
        platform.io(() -> {
            int removed = 0;
            for (Listing listing : flipped) {
                if (retire(listing, ListingStatus.REMOVED, CollectEntry.REMOVED, "auction.removed-notice")) {
                    removed++;
                }
            }
            // The remaining count is the number of flipped listings whose move to the collection
            // box failed.
            done.accept(new Outcome(Result.OK, null, null, removed, flipped.size() - removed));
        });
    }

    /** Moves every expired listing to the collection box. Returns how many expired. */
    public int sweep() {
        long now = clock.getAsLong();
        int expired = 0;
        // This iterates over a copy, so flip can remove entries from the map during the loop.
        for (Listing listing : active()) {
            // The short-circuit means flip, which takes the listing off sale, runs only for
            // listings that are already expired.
            if (!listing.expired(now) || !flip(listing, ListingStatus.EXPIRED)) {
                continue;
            }
            if (retire(listing, ListingStatus.EXPIRED, CollectEntry.EXPIRED, "auction.expired")) {
                expired++;
                // The expire event fires only after storage accepted the move to the collection
                // box.
                platform.callExpire(listing);
            }
        }
        return expired;
    }

    /** Atomically takes a listing out of circulation in memory. */
    private boolean flip(Listing listing, ListingStatus to) {
        synchronized (listing) {
            if (listing.status() != ListingStatus.ACTIVE) {
                return false;
            }
            listing.status(to);
            listings.remove(listing.id(), listing);
            return true;
        }
    }

    /** Persists the status, returns the item to its seller and says so. */
    private boolean retire(Listing listing, ListingStatus status, String reason, String noticeKey) {
        try {
            // A false result leaves the listing flipped in memory and not put back on sale,
            // because storage no longer calls it active.
            if (!storage.transitionToCollect(listing.id(), status, listing.seller(), reason, clock.getAsLong())) {
                logger.warning("Auction listing " + listing.id() + " was no longer active in storage.");
                return false;
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Could not move auction listing " + listing.id()
                    + " to the collection box", e);
            // False because the database row is still ACTIVE after the failed transition.
            reactivate(listing, false);
            return false;
        }
        platform.notify(listing.seller(), noticeKey, values(listing, currencies.get().get(listing.currency())), true);
        return true;
    }

    private boolean toCollect(UUID owner, byte[] item, String reason, Listing listing) {
        try {
            storage.addCollect(owner, item, reason, clock.getAsLong());
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not put the item of auction listing " + listing.id()
                    + " into the collection box of " + owner + "; the item is still stored with that listing", e);
            return false;
        }
    }

    // --- collection box -----------------------------------------------------

    public void collectBox(UUID owner, Consumer<List<CollectEntry>> done) {
        platform.io(() -> {
            try {
                done.accept(storage.collectBox(owner));
            } catch (Exception e) {
                logger.log(Level.WARNING, "Could not read a collection box", e);
                done.accept(null);
            }
        });
    }

    public void collectCount(UUID owner, Consumer<Integer> done) {
        platform.io(() -> {
            try {
                done.accept(storage.collectCount(owner));
            } catch (Exception e) {
                logger.log(Level.WARNING, "Could not count a collection box", e);
                done.accept(0);
            }
        });
    }

    public void collect(UUID player, long entryId, Consumer<Outcome> done) {
        platform.io(() -> {
            CollectEntry entry;
            try {
                entry = storage.takeCollect(entryId, player);
            } catch (Exception e) {
                logger.log(Level.WARNING, "Could not take from a collection box", e);
                done.accept(Outcome.of(Result.STORAGE_ERROR));
                return;
            }
            // A null entry means the id is not in this player's box, or it was already taken.
            if (entry == null) {
                done.accept(Outcome.of(Result.NOT_FOUND));
                return;
            }
            platform.onPlayer(player, () -> {
                if (platform.give(player, entry.item())) {
                    done.accept(new Outcome(Result.OK, null, null, 1, 0));
                } else {
                    // No room: the item goes back where it was, it does not get lost.
                    platform.io(() -> putBack(entry));
                    done.accept(new Outcome(Result.INVENTORY_FULL, null, null, 0, 1));
                }
            }, () -> {
                platform.io(() -> putBack(entry));
                done.accept(new Outcome(Result.NOT_AVAILABLE, null, null, 0, 1));
            });
        });
    }

    public void collectAll(UUID player, Consumer<Outcome> done) {
        platform.io(() -> {
            List<CollectEntry> entries;
            try {
                entries = storage.takeAllCollect(player);
            } catch (Exception e) {
                logger.log(Level.WARNING, "Could not take from a collection box", e);
                done.accept(Outcome.of(Result.STORAGE_ERROR));
                return;
            }
            if (entries.isEmpty()) {
                done.accept(Outcome.of(Result.EMPTY));
                return;
            }
            platform.onPlayer(player, () -> {
                int given = 0;
                List<CollectEntry> left = new ArrayList<>();
                for (CollectEntry entry : entries) {
                    if (platform.give(player, entry.item())) {
                        given++;
                    } else {
                        left.add(entry);
                    }
                }
                if (!left.isEmpty()) {
                    platform.io(() -> left.forEach(this::putBack));
                }
                // The result is OK if at least one item was handed over. The remaining count is
                // how many went back into the box.
                done.accept(new Outcome(given > 0 ? Result.OK : Result.INVENTORY_FULL,
                        null, null, given, left.size()));
            }, () -> {
                platform.io(() -> entries.forEach(this::putBack));
                done.accept(new Outcome(Result.NOT_AVAILABLE, null, null, 0, entries.size()));
            });
        });
    }

    /**
     * Puts a taken item back into the box — but if even that fails, the damage must
     * be visible: the item exists only in {@code entry}. Never claim it was saved.
     */
    private void putBack(CollectEntry entry) {
        try {
            // The original reason and timestamp are kept, so the entry reappears as it was.
            storage.addCollect(entry.owner(), entry.item(), entry.reason(), entry.timestamp());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not put an item back into the collection box of "
                    + entry.owner(), e);
        }
    }

    /** Moves the in-memory listings of one seller over to another seller. */
    public void merged(UUID from, UUID to, String toName) {
        // This changes the listing objects in place. Iterating the concurrent map is weakly
        // consistent, so listings added during the loop may be missed.
        for (Listing listing : listings.values()) {
            if (listing.seller().equals(from)) {
                listing.seller(to, toName);
            }
        }
    }

    // --- placeholders -------------------------------------------------------

    public Map<String, String> values(Listing listing, Currency currency) {
        Map<String, String> values = new HashMap<>();
        values.put("{item}", label(listing));
        values.put("{id}", listing.id());
        // Without a currency, the raw minor amount and currency id are shown instead of a
        // formatted value.
        values.put("{amount}", currency == null
                ? String.valueOf(listing.price()) : CurrencyFormat.format(currency, listing.price()));
        values.put("{currency}", currency == null ? listing.currency() : currency.plural());
        values.put("{player}", listing.sellerName());
        values.put("{count}", String.valueOf(listing.amount()));
        return values;
    }

    public static String label(Listing listing) {
        return listing.amount() > 1
                ? listing.itemName() + " x" + listing.amount()
                : listing.itemName();
    }

    /**
     * There are 32 symbols at 6 positions, giving 32^6 = 1,073,741,824 ids. Uniqueness is checked
     * only against active listings in memory.
     */
    private String newId() {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        while (true) {
            char[] id = new char[6];
            for (int i = 0; i < id.length; i++) {
                id[i] = ID_CHARS.charAt(random.nextInt(ID_CHARS.length()));
            }
            String value = new String(id);
            if (!listings.containsKey(value)) {
                return value;
            }
        }
    }

    public enum Result {
        OK,
        CURRENCY_NOT_ALLOWED,
        UNKNOWN_CURRENCY,
        PRICE_TOO_LOW,
        PRICE_TOO_HIGH,
        EMPTY_HAND,
        INVALID_AMOUNT,
        BLACKLISTED,
        LORE_BLOCKED,
        LIMIT_REACHED,
        CANCELLED,
        STORAGE_ERROR,
        NOT_FOUND,
        NOT_AVAILABLE,
        OWN_LISTING,
        NOT_OWNER,
        RATE_LIMITED,
        PAYMENT_FAILED,
        EMPTY,
        INVENTORY_FULL
    }

    /** Outcomes carry what a GUI needs to say something specific instead of a generic "error". */
    public record Outcome(Result result, Listing listing, TransactionResult payment, int count, int remaining) {

        public static Outcome of(Result result) {
            return new Outcome(result, null, null, 0, 0);
        }

        public static Outcome of(Result result, Listing listing) {
            return new Outcome(result, listing, null, 0, 0);
        }

        public boolean ok() {
            return result == Result.OK;
        }
    }

    /** The database as the auction house needs it. */
    public interface Storage {

        List<Listing> loadActive() throws Exception;

        void insert(Listing listing) throws Exception;

        /** Only moves a listing that is still in {@code from}; {@code true} when it did. */
        boolean transition(String id, ListingStatus from, ListingStatus to, UUID buyer) throws Exception;

        /**
         * Moves a listing that is still active to {@code status} and puts its item into
         * the seller's collection box; {@code true} when it did.
         */
        boolean transitionToCollect(String id, ListingStatus status, UUID seller,
                                    String reason, long timestamp) throws Exception;

        long addCollect(UUID owner, byte[] item, String reason, long timestamp) throws Exception;

        List<CollectEntry> collectBox(UUID owner) throws Exception;

        int collectCount(UUID owner) throws Exception;

        /** Removes and returns one entry of {@code player}'s box, or {@code null} if there is none. */
        CollectEntry takeCollect(long entryId, UUID player) throws Exception;

        /** Removes and returns everything in {@code player}'s box. */
        List<CollectEntry> takeAllCollect(UUID player) throws Exception;
    }

    /** Where money moves. */
    public interface Bank {

        /** Takes {@code price} from {@code buyer}; {@code tax} is the part the seller does not get. */
        TransactionResult charge(UUID buyer, Currency currency, long price, long tax, String note);

        TransactionResult credit(UUID seller, Currency currency, long amount, String note);

        /** Gives the price back to the buyer when the seller could not be credited. */
        TransactionResult refund(UUID buyer, Currency currency, long amount, String note);
    }

    /** Everything that needs the server: events, the inventory, and work on other threads. */
    public interface Platform {

        void io(Runnable task);

        void onPlayer(UUID player, Runnable online, Runnable offline);

        /** Gives the item; {@code false} when the inventory has no room for it. */
        boolean give(UUID player, byte[] item);

        /** The item has left the inventory and must not be lost. */
        void giveOrDrop(UUID player, byte[] item);

        void notify(UUID player, String key, Map<String, String> values, boolean inboxWhenOffline);

        void broadcast(String key, Map<String, String> values);

        /** Fills in how a new listing is shown. */
        void describe(Listing listing);

        boolean callList(SellRequest request);

        boolean callPurchase(Listing listing, UUID buyer);

        boolean callCancel(Listing listing, UUID actor, boolean admin);

        void callExpire(Listing listing);
    }
}
