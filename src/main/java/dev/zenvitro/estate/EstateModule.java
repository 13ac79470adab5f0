/*
 * Wires the estate feature into the plugin. It builds the store and service, loads listings and
 * leases on the I/O executor, then registers the commands, the placeholder, the claim listener and
 * a repeating rent check. The class also serves as the service's Platform: it routes work onto
 * I/O, region or player threads, delivers notices live or to a stored inbox, and fires cancellable
 * API events only when listeners exist. Commands and the timer exist only after start returns
 * true; stop removes them and closes open estate windows; reload rereads config and restarts the
 * timer. The nested bank turns economy calls into taxed charges, credits and partial owner
 * refunds.
 */
package dev.zenvitro.estate;

import dev.zenvitro.ZenviTro;
import dev.zenvitro.api.event.EstateLeaseEndEvent;
import dev.zenvitro.api.event.EstateLeaseStartEvent;
import dev.zenvitro.api.event.EstateListEvent;
import dev.zenvitro.api.event.EstateSaleEvent;
import dev.zenvitro.command.Commands;
import dev.zenvitro.command.ModuleStubCommand;
import dev.zenvitro.economy.Account;
import dev.zenvitro.economy.Currency;
import dev.zenvitro.economy.CurrencyFormat;
import dev.zenvitro.economy.EconomyService;
import dev.zenvitro.economy.TransactionKind;
import dev.zenvitro.economy.TransactionResult;
import dev.zenvitro.estate.gui.EstateWindow;
import dev.zenvitro.scheduler.Scheduler;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.permissions.PermissionAttachmentInfo;

public final class EstateModule implements EstateService.Platform {

    public static final String MODULE = "estate";

    private final ZenviTro plugin;
    private final EstateStore store;
    private final EstateService service;
    /**
     * Set while a rent check is running on the I/O executor, so timer ticks that arrive before it
     * finishes are dropped rather than stacking overlapping checks.
     */
    private final AtomicBoolean checking = new AtomicBoolean();
    /**
     * Kept so that stop and startTask can cancel the previous timer; null while the module is
     * stopped.
     */
    private Scheduler.Task checkTask;
    private Listener claimListener;

    /**
     * The service gets this module as its platform, a bank over the economy, a currency lookup,
     * the wall clock and the plugin logger.
     */
    private EstateModule(ZenviTro plugin, ClaimBridge claims) {
        this.plugin = plugin;
        this.store = new EstateStore(plugin.store());
        this.service = new EstateService(store, new EconomyBank(plugin.economy()), this,
                claims, plugin::currencies, System::currentTimeMillis, plugin.getLogger());
    }

    /**
     * Reflection probe that returns true only when the DyClaim API class exists, exposes the three
     * methods with exactly these parameter types, and its static isAvailable returns TRUE. Any
     * missing class, missing method, linkage error or runtime error gives false instead of
     * propagating.
     */
    public static boolean dyClaimSupported() {
        try {
            Class<?> api = Class.forName("dev.dyclaim.api.DyClaimAPI");
            api.getMethod("transferClaim", UUID.class, UUID.class, String.class);
            api.getMethod("setTrust", UUID.class, UUID.class, Set.class, long.class);
            api.getMethod("removeTrust", UUID.class, UUID.class);
            return Boolean.TRUE.equals(api.getMethod("isAvailable").invoke(null));
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return false;
        }
    }

    public static EstateModule create(ZenviTro plugin) {
        return new EstateModule(plugin, new DyClaimBridge());
    }

    /**
     * Settings are read before loading, so the service already holds them when load runs. If
     * preparing or loading throws, the method logs, returns false and registers nothing.
     */
    public boolean start() {
        readSettings();
        try {
            // The store preparation and the load both run through the I/O executor's call, and
            // anything they throw lands in the catch below.
            plugin.io().call(() -> {
                store.prepare();
                service.load(store.loadListings(), store.loadLeases());
                return null;
            });
        } catch (Exception failure) {
            plugin.getLogger().log(Level.WARNING,
                    "The estate module could not load its listings and stays off", failure);
            return false;
        }
        // Registration happens only after a successful load, so a failed start leaves no estate
        // command, placeholder, listener or timer behind.
        Commands.register(plugin, new EstateCommand(plugin, this), "estate");
        plugin.registerAdminCommand("estate", new EstateAdminCommand(plugin, this));
        plugin.registerPlaceholder("estate_listings", player -> String.valueOf(service.activeCount()));
        claimListener = new ClaimListener(service);
        plugin.getServer().getPluginManager().registerEvents(claimListener, plugin);
        startTask();
        plugin.setModuleLoaded(MODULE, true);
        plugin.getLogger().info("Estate module loaded with " + service.activeCount()
                + " listings and " + service.allLeases().size() + " leases.");
        return true;
    }

    /**
     * The disabling flag tells a full plugin shutdown apart from turning the module off. Only a
     * module toggle installs the stub command. On Folia, only a toggle schedules window closing
     * per player, while on other servers the windows are closed inline either way.
     */
    public void stop(boolean disabling) {
        if (checkTask != null) {
            checkTask.cancel();
        }
        checkTask = null;
        if (claimListener != null) {
            HandlerList.unregisterAll(claimListener);
        }
        claimListener = null;
        plugin.setModuleLoaded(MODULE, false);
        plugin.registerAdminCommand("estate", null);
        plugin.registerPlaceholder("estate_listings", null);
        if (!disabling) {
            Commands.register(plugin, new ModuleStubCommand(plugin, MODULE), "estate");
        }
        // Each online player whose top inventory is held by an EstateWindow has it closed, so no
        // estate GUI stays open once the module is stopped.
        for (Player player : Bukkit.getOnlinePlayers()) {
            Runnable close = () -> {
                if (player.getOpenInventory().getTopInventory().getHolder() instanceof EstateWindow) {
                    player.closeInventory();
                }
            };
            if (!Scheduler.FOLIA) {
                close.run();
            } else if (!disabling) {
                plugin.scheduler().run(player, close);
            }
        }
    }

    /**
     * Only the settings and the timer period are refreshed; listings and leases already in memory
     * are kept.
     */
    public void reload() {
        readSettings();
        startTask();
    }

    /**
     * Passes along the merge target's cached account name, or null when no account for it is
     * cached.
     */
    public void merged(UUID from, UUID to) {
        Account account = plugin.economy().cached(to);
        service.merged(from, to, account == null ? null : account.name());
    }

    private void startTask() {
        if (checkTask != null) {
            checkTask.cancel();
        }
        // Converts minutes to ticks at 1200 per minute (20 ticks a second times 60). The default
        // of 10 gives 12000 ticks, and 0 or a negative value is raised to 1, giving 1200.
        long period = Math.max(1L,
                plugin.getConfig().getLong("estate.rent.check-interval-minutes", 10L)) * 1200L;
        checkTask = plugin.scheduler().runGlobalTimer(() -> {
            // Skips this tick if the previous check has not finished yet.
            if (!checking.compareAndSet(false, true)) {
                return;
            }
            plugin.io().execute(() -> {
                try {
                    // The check runs on the I/O executor, not the timer thread. The finally clears
                    // the flag even when check throws; otherwise every later tick would be skipped
                    // for good.
                    service.check();
                } finally {
                    checking.set(false);
                }
            });
        }, Math.min(period, 1200L), period);
    }

    private void readSettings() {
        FileConfiguration config = plugin.getConfig();
        String currency = config.getString("estate.currency", "money");
        List<String> allowed = config.getStringList("estate.allowed-currencies");
        // An empty allowed list falls back to allowing only the default currency.
        if (allowed.isEmpty()) {
            allowed = List.of(currency);
        }
        Set<String> rights = new LinkedHashSet<>();
        // Rights are trimmed and lowercased, and the set drops duplicates, so " Build" and "build"
        // count as one.
        for (String right : config.getStringList("estate.rent.rights")) {
            rights.add(right.trim().toLowerCase(Locale.ROOT));
        }
        // Hour and day counts become milliseconds, with negatives clamped to 0. The refund percent
        // is clamped to 0–100, so 150 becomes 100 and -5 becomes 0.
        service.settings(new EstateService.Settings(
                currency,
                List.copyOf(allowed),
                Math.max(1, config.getInt("estate.max-chunks-per-listing", 64)),
                config.getDouble("estate.tax-percent", 5.0D),
                config.getBoolean("estate.sale.enabled", true),
                config.getDouble("estate.sale.min-price", 1.0D),
                config.getDouble("estate.sale.max-price", 1_000_000_000.0D),
                config.getBoolean("estate.rent.enabled", true),
                Math.max(1, config.getInt("estate.rent.min-days", 1)),
                Math.max(1, config.getInt("estate.rent.max-days", 90)),
                Set.copyOf(rights),
                Math.max(0L, config.getLong("estate.rent.grace-hours", 24L)) * EstateService.HOUR,
                Math.max(0, Math.min(100, config.getInt("estate.rent.refund-on-owner-cancel-percent", 100))),
                Math.max(0L, config.getLong("estate.listing-expires-days", 30L)) * EstateService.DAY));
    }

    public EstateService service() {
        return service;
    }

    public ZenviTro plugin() {
        return plugin;
    }

    /**
     * Returns -1 for the unlimited node, and also when no granted limit node has a numeric suffix.
     * Otherwise it returns the highest suffix among granted nodes: holding limit.3 and limit.10
     * gives 10. Nodes set to false are ignored.
     */
    public int limit(Player player) {
        if (player.hasPermission("zenvitro.estate.limit.unlimited")) {
            return -1;
        }
        int best = -1;
        for (PermissionAttachmentInfo info : player.getEffectivePermissions()) {
            String node = info.getPermission().toLowerCase(Locale.ROOT);
            if (info.getValue() && node.startsWith("zenvitro.estate.limit.")) {
                try {
                    best = Math.max(best, Integer.parseInt(node.substring("zenvitro.estate.limit.".length())));
                } catch (NumberFormatException ignored) {
                    // nodes without a numeric suffix are skipped
                }
            }
        }
        return best;
    }

    /**
     * Clamps the configured percent to 0–100 and converts it to basis points. For example, 5.0
     * gives 500 and 12.25 gives 1225. A player with the tax bypass pays 0.
     */
    public int taxBasisPoints(Player player) {
        if (player.hasPermission("zenvitro.bypass.tax")) {
            return 0;
        }
        return (int) Math.round(Math.max(0.0D, Math.min(100.0D, service.settings().taxPercent())) * 100.0D);
    }

    @Override
    public void io(Runnable task) {
        plugin.io().execute(task);
    }

    @Override
    public void region(String worldName, int chunkX, int chunkZ, Runnable task) {
        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            task.run();
            return;
        }
        boolean owned = Scheduler.FOLIA
                ? Bukkit.isOwnedByCurrentRegion(world, chunkX, chunkZ)
                : Bukkit.isPrimaryThread();
        if (owned) {
            task.run();
            return;
        }
        try {
            // Schedules at the chunk's centre column. Chunk 3 maps to block 3*16+8 = 56, and y is
            // fixed at 64.
            plugin.scheduler().run(new Location(world, (chunkX << 4) + 8, 64.0D, (chunkZ << 4) + 8), task);
        } catch (RuntimeException schedulerGone) {
            // If scheduling throws, the task is dropped and only the warning is logged.
            plugin.getLogger().warning("Could not schedule a claim change at chunk " + chunkX
                    + "," + chunkZ + " in " + worldName + " (the server is stopping): "
                    + schedulerGone.getMessage());
        }
    }

    @Override
    public void notify(UUID id, String key, Map<String, String> values, boolean inboxWhenOffline) {
        // Copied once, so later changes to the caller's map do not reach the delayed message or
        // the stored notice.
        Map<String, String> copy = Map.copyOf(values);
        Runnable toInbox = () -> {
            if (!inboxWhenOffline) {
                return;
            }
            // The notice is stored on the I/O executor, and a storage failure is logged rather
            // than thrown back to the caller.
            plugin.io().execute(() -> {
                try {
                    plugin.store().addNotice(id, key, copy);
                } catch (Exception failure) {
                    plugin.getLogger().warning("Could not store a notice: " + failure.getMessage());
                }
            });
        };
        Player player = Bukkit.getPlayer(id);
        if (player != null && player.isOnline()) {
            try {
                // toInbox is handed to the player scheduler as its alternative task. It also runs
                // directly if scheduling throws, so an online player still gets an inbox notice
                // when live delivery cannot be arranged.
                plugin.scheduler().run(player, () -> plugin.messages().send(player, key, copy), toInbox);
            } catch (RuntimeException schedulerGone) {
                toInbox.run();
            }
            return;
        }
        toInbox.run();
    }

    /**
     * Bukkit rejects a synchronous event fired off the primary thread, so each event is flagged
     * async whenever it is called from another thread, Folia region threads included.
     */
    private static boolean async() {
        return !Bukkit.isPrimaryThread();
    }

    @Override
    public boolean callList(EstateService.ListRequest request, List<ChunkPos> chunks) {
        // With no listeners, the event is not built and listing is allowed. It is also allowed
        // when the owner is not online or the currency id is unknown.
        if (EstateListEvent.getHandlerList().getRegisteredListeners().length == 0) {
            return true;
        }
        Player player = Bukkit.getPlayer(request.owner());
        Currency currency = plugin.currencies().get(request.currency());
        if (player == null || currency == null) {
            return true;
        }
        // The price is passed in major units, and the day count only for rent listings; sales send
        // 0.
        EstateListEvent event = new EstateListEvent(async(), player, request.type(),
                request.world(), chunks, currency.toMajor(request.price()), currency.id(),
                request.type() == EstateListing.Type.RENT ? request.days() : 0);
        plugin.getServer().getPluginManager().callEvent(event);
        return !event.isCancelled();
    }

    @Override
    public boolean callSale(EstateListing listing, UUID buyer) {
        // Returns true, so the sale is allowed, without building an event when nothing listens.
        if (EstateSaleEvent.getHandlerList().getRegisteredListeners().length == 0) {
            return true;
        }
        EstateSaleEvent event = new EstateSaleEvent(async(), listing, buyer);
        plugin.getServer().getPluginManager().callEvent(event);
        return !event.isCancelled();
    }

    @Override
    public boolean callLeaseStart(EstateListing listing, UUID tenant) {
        // As with sales, a lease start with no listeners is allowed without firing.
        if (EstateLeaseStartEvent.getHandlerList().getRegisteredListeners().length == 0) {
            return true;
        }
        EstateLeaseStartEvent event = new EstateLeaseStartEvent(async(), listing, tenant);
        plugin.getServer().getPluginManager().callEvent(event);
        return !event.isCancelled();
    }

    @Override
    public void callLeaseEnd(Lease lease, EstateService.EndReason reason) {
        if (EstateLeaseEndEvent.getHandlerList().getRegisteredListeners().length == 0) {
            return;
        }
        try {
            plugin.getServer().getPluginManager().callEvent(new EstateLeaseEndEvent(async(), lease, reason));
        } catch (RuntimeException listenerFailure) {
            plugin.getLogger().warning("A listener of EstateLeaseEndEvent failed: "
                    + listenerFailure.getMessage());
        }
    }

    /**
     * The {id} fallback order is: extra's own value, then the listing id, then the lease's listing
     * id, then an empty string. The currency comes from the listing, else from {currency_id} in
     * extra, else the configured default.
     */
    public void failure(CommandSender sender, EstateService.Outcome outcome, Map<String, String> extra) {
        Map<String, String> values = new HashMap<>(extra);
        EstateListing listing = outcome.listing();
        Lease lease = outcome.lease();
        if (listing != null) {
            values.putIfAbsent("{id}", listing.id());
        }
        if (lease != null) {
            values.putIfAbsent("{id}", lease.listingId());
        }
        values.putIfAbsent("{id}", "");
        EstateService.Settings settings = service.settings();
        Currency currency = plugin.currencies().get(listing != null ? listing.currency()
                : values.getOrDefault("{currency_id}", settings.defaultCurrency()));
        String key = switch (outcome.result()) {
            case DISABLED -> "general.feature-disabled";
            case NOT_IN_CLAIM -> "estate.not-in-claim";
            // Lease outcomes get a separate not-owner message from listing outcomes.
            case NOT_OWNER -> lease != null ? "estate.not-lease-owner" : "estate.not-owner";
            case TENANT -> "estate.tenant-cannot-list";
            case ALREADY_LISTED -> "estate.already-listed";
            case LEASED -> "estate.leased-claim";
            case CURRENCY_NOT_ALLOWED -> "estate.currency-not-allowed";
            case UNKNOWN_CURRENCY -> "general.unknown-currency";
            case PRICE_TOO_LOW -> "estate.price-too-low";
            case PRICE_TOO_HIGH -> "estate.price-too-high";
            case DAYS_OUT_OF_RANGE -> "estate.days-out-of-range";
            case LIMIT_REACHED -> "estate.limit-reached";
            case CANCELLED -> "estate.cancelled-by-plugin";
            case NOT_FOUND -> "estate.not-found";
            case NOT_AVAILABLE -> "estate.not-available";
            case WRONG_TYPE -> listing != null && listing.type() == EstateListing.Type.RENT
                    ? "estate.wrong-type-rent" : "estate.wrong-type-sale";
            case OWN_LISTING -> "estate.own-listing";
            case CLAIM_FAILED -> "estate.claim-failed";
            case NO_LEASE -> "estate.no-lease";
            case NOT_TENANT -> "estate.not-tenant";
            case ALREADY_EVICTED -> "estate.already-evicted";
            case REFUND_NOT_AFFORDABLE -> "estate.refund-not-affordable";
            // A null key means the payment branch below handles the reply instead of a fixed
            // message.
            case PAYMENT_FAILED -> null;
            // Any result not named above falls back to the storage error message.
            default -> "general.storage-error";
        };
        if (key == null) {
            // A missing payment result is reported as a plain FAILED transaction.
            TransactionResult payment = outcome.payment() == null
                    ? TransactionResult.of(TransactionResult.Status.FAILED) : outcome.payment();
            if (listing != null && currency != null) {
                // The message names the price that could not be paid.
                values.putIfAbsent("{amount}", CurrencyFormat.format(currency, listing.price()));
            }
            Commands.failure(plugin, sender, payment, currency, values);
            return;
        }
        // These placeholders are filled for every key, since putIfAbsent keeps any value the
        // caller gave in extra.
        values.putIfAbsent("{currencies}", String.join(", ", settings.allowedCurrencies()));
        values.putIfAbsent("{min}", String.valueOf(settings.minDays()));
        values.putIfAbsent("{max}", String.valueOf(settings.maxDays()));
        values.putIfAbsent("{currency}", currency == null ? "" : currency.plural());
        if (outcome.result() == EstateService.Result.REFUND_NOT_AFFORDABLE && currency != null) {
            // put is used here, so the computed refund replaces any {refund} passed in extra.
            values.put("{refund}", CurrencyFormat.format(currency, outcome.amount()));
        }
        Commands.reply(plugin, sender, key, values);
    }

    /**
     * Negative times count as zero, and partial minutes are truncated. For example, 90,061,000 ms
     * is 1501 minutes, which gives 1 day and 25%24 = 1 hour, and the long form leaves out the
     * minutes. 5,400,000 ms gives 1 hour 30 minutes.
     */
    public String remaining(CommandSender reader, long millis) {
        long minutes = Math.max(0L, millis) / 60_000L;
        long days = minutes / 1_440L;
        long hours = (minutes / 60L) % 24L;
        long rest = minutes % 60L;
        if (days > 0L) {
            return plugin.messages().get(reader, "estate.time-long",
                    Commands.values("{days}", String.valueOf(days), "{hours}", String.valueOf(hours)));
        }
        return plugin.messages().get(reader, "estate.time-short",
                Commands.values("{hours}", String.valueOf(hours), "{minutes}", String.valueOf(rest)));
    }

    public Map<String, String> describe(CommandSender reader, EstateListing listing) {
        Map<String, String> values = service.values(listing, plugin.currencies().get(listing.currency()));
        values.put("{type}", plugin.messages().get(reader, listing.type() == EstateListing.Type.SALE
                ? "estate.type-sale" : "estate.type-rent"));
        // An expiry of 0 or below is shown as "-" instead of a remaining time.
        values.put("{time}", listing.expires() <= 0L ? "-"
                : remaining(reader, listing.expires() - service.now()));
        return values;
    }

    public Map<String, String> describe(CommandSender reader, Lease lease) {
        Map<String, String> values = service.values(lease, plugin.currencies().get(lease.currency()));
        // Leases in grace show the grace text instead of a countdown.
        values.put("{time}", lease.status() == Lease.Status.GRACE
                ? plugin.messages().get(reader, "estate.in-grace")
                : remaining(reader, lease.paidUntil() - service.now()));
        values.put("{autorenew}", plugin.messages().get(reader,
                lease.autorenew() ? "estate.state-on" : "estate.state-off"));
        return values;
    }

    static final class EconomyBank implements EstateService.Bank {
        private final EconomyService economy;

        EconomyBank(EconomyService economy) {
            this.economy = economy;
        }

        /**
         * The price includes the tax, and the full price is checked against the balance first. The
         * owner's share (price minus tax) and the tax are then withdrawn separately. For example,
         * price 1000 with tax 50 takes 950, then 50 noted with " tax". If the tax withdrawal
         * fails, the 950 is deposited back as a REFUND and the failed tax result is returned. With
         * share and tax both zero or below, nothing is withdrawn and the method returns null.
         */
        @Override
        public TransactionResult charge(UUID payer, Currency currency, long price, long tax,
                                        TransactionKind kind, String note) {
            long balance = economy.balance(payer, currency);
            if (balance < price) {
                return TransactionResult.of(TransactionResult.Status.INSUFFICIENT_FUNDS, balance);
            }
            long share = price - tax;
            TransactionResult paid = share > 0L
                    ? economy.withdraw(payer, currency, share, kind, note) : null;
            if (paid != null && !paid.success()) {
                return paid;
            }
            if (tax <= 0L) {
                return paid;
            }
            TransactionResult taxed = economy.withdraw(payer, currency, tax, kind, note + " tax");
            if (!taxed.success() && paid != null) {
                economy.deposit(payer, currency, share, TransactionKind.REFUND, note + " refund");
            }
            return taxed;
        }

        @Override
        public TransactionResult credit(UUID receiver, Currency currency, long amount,
                                        TransactionKind kind, String note) {
            return economy.deposit(receiver, currency, amount, kind, note);
        }

        @Override
        public TransactionResult refund(UUID receiver, Currency currency, long amount, String note) {
            return economy.deposit(receiver, currency, amount, TransactionKind.REFUND, note);
        }

        @Override
        public long balance(UUID player, Currency currency) {
            return economy.balance(player, currency);
        }

        /**
         * Moves as much as the owner can pay, up to the amount owed, and returns what was actually
         * moved. For example, owing 500 with a balance of 300 transfers 300. It returns 0 when the
         * owner has nothing or the transfer fails.
         */
        @Override
        public long refundFromOwner(UUID owner, UUID tenant, Currency currency, long amount, String note) {
            long move = Math.min(amount, economy.balance(owner, currency));
            if (move <= 0L) {
                return 0L;
            }
            TransactionResult moved = economy.transfer(owner, tenant, currency, move,
                    TransactionKind.REFUND, note);
            return moved.success() ? move : 0L;
        }
    }
}
