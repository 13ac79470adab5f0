package dev.zenvitro.auction;

import dev.zenvitro.ZenviTro;
import dev.zenvitro.api.event.AuctionCancelEvent;
import dev.zenvitro.api.event.AuctionExpireEvent;
import dev.zenvitro.api.event.AuctionListEvent;
import dev.zenvitro.api.event.AuctionPurchaseEvent;
import dev.zenvitro.command.Commands;
import dev.zenvitro.command.ModuleStubCommand;
import dev.zenvitro.economy.Account;
import dev.zenvitro.economy.Currency;
import dev.zenvitro.economy.CurrencyFormat;
import dev.zenvitro.economy.EconomyService;
import dev.zenvitro.economy.TransactionKind;
import dev.zenvitro.economy.TransactionResult;
import dev.zenvitro.gui.GuiHolder;
import dev.zenvitro.scheduler.Scheduler;
import dev.zenvitro.storage.ItemCodec;
import dev.zenvitro.util.Colors;
import dev.zenvitro.util.CommandWords;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.PermissionAttachmentInfo;

/**
 * Wires the {@link AuctionService} to the server: it hands the service a
 * {@link AuctionService.Platform platform} (scheduling, items, money, events,
 * notices) and a {@link AuctionService.Bank bank} (economy), loads the saved
 * listings when the server starts, and takes down its commands, placeholders,
 * tasks and menus when it switches off.
 */
public final class AuctionModule implements AuctionService.Platform {

    /** Name of the auction module. */
    public static final String MODULE = "auction";

    private final ZenviTro plugin;
    private final AuctionStore store;
    private final AuctionService service;
    private final AtomicBoolean sweeping = new AtomicBoolean();
    private Scheduler.Task sweepTask;

    /** Builds the auction house for a plugin instance; nothing is opened yet. */
    public AuctionModule(ZenviTro plugin) {
        this.plugin = plugin;
        this.store = new AuctionStore(plugin.store());
        this.service = new AuctionService(store, new EconomyBank(plugin.economy()), this,
                plugin.rateLimiter(), plugin::currencies, System::currentTimeMillis,
                plugin.getLogger());
    }

    /**
     * Switches the module on: reads the settings, loads every saved listing, and
     * starts the command, the expiry sweep and the placeholders.
     *
     * @return {@code true} once the auction house is open, {@code false} when the
     *         listings could not be loaded
     */
    public boolean start() {
        readSettings();
        try {
            // Preparing the store and loading run on the io thread, and start waits for the
            // result. Any exception leaves the module off: nothing below is registered, and false
            // is returned.
            List<Listing> active = plugin.io().call(() -> {
                store.prepare();
                List<Listing> loaded = store.loadActive();
                // Decoding here keeps item decoding off the main thread.
                for (Listing listing : loaded) {
                    describe(listing);
                }
                return loaded;
            });
            service.load(active);
        } catch (Exception failure) {
            plugin.getLogger().log(Level.WARNING,
                    "The auction house could not load its listings and stays off", failure);
            return false;
        }
        // Commands, placeholders and the sweep are set up only after a successful load, so players
        // never see an empty auction house.
        AuctionCommand command = new AuctionCommand(plugin, this);
        Commands.register(plugin, command, "ah");
        plugin.registerAdminCommand(MODULE, new AuctionAdminCommand(plugin, this));
        plugin.registerPlaceholder("ah_listings", player -> String.valueOf(service.activeCount()));
        plugin.registerPlaceholder("ah_mine", player -> player == null ? "0"
                : String.valueOf(service.bySeller(player.getUniqueId()).size()));
        // The timer runs every 1200 ticks, with the same delay before the first run. The sweep
        // itself runs on the io thread, not the timer thread.
        sweepTask = plugin.scheduler().runGlobalTimer(() -> {
            // Only one sweep runs at a time. If the previous sweep is still running on the io
            // thread when the timer fires again, this tick is skipped rather than queued. The flag
            // is reset in the finally block, so a sweep that throws does not block later ones.
            if (!sweeping.compareAndSet(false, true)) {
                return;
            }
            plugin.io().execute(() -> {
                try {
                    service.sweep();
                } finally {
                    sweeping.set(false);
                }
            });
        }, 1200L, 1200L);
        // The module is marked loaded only after everything above is in place.
        plugin.setModuleLoaded(MODULE, true);
        plugin.getLogger().info("Auction house loaded with "
                + service.activeCount() + " active listings.");
        return true;
    }

    /**
     * Takes the admin command, the placeholders and the sweep down, closes open
     * menus and optionally puts the stub command back.
     *
     * @param disabling whether the whole plugin is switching off
     */
    public void stop(boolean disabling) {
        if (sweepTask != null) {
            sweepTask.cancel();
        }
        // The field is cleared so that calling stop again does not cancel the task twice.
        sweepTask = null;
        plugin.setModuleLoaded(MODULE, false);
        // Null clears each entry that start registered.
        plugin.registerAdminCommand(MODULE, null);
        plugin.registerPlaceholder("ah_listings", null);
        plugin.registerPlaceholder("ah_mine", null);
        if (!disabling) {
            // Only a live toggle puts the stub command back.
            Commands.register(plugin, new ModuleStubCommand(plugin, MODULE), "ah");
        }
        // Close any plugin menu a player still has open.
        for (Player player : Bukkit.getOnlinePlayers()) {
            Runnable close = () -> {
                // Only menus held by this plugin's GUI holder are closed; other inventories stay
                // open.
                if (player.getOpenInventory().getTopInventory().getHolder() instanceof GuiHolder) {
                    player.closeInventory();
                }
            };
            // Off Folia, menus are closed right away on the calling thread. On Folia, closing goes
            // through the player's own scheduler.
            if (!Scheduler.FOLIA) {
                close.run();
            } else if (!disabling) {
                // On Folia nothing is scheduled while the plugin is disabling.
                plugin.scheduler().run(player, close);
            }
        }
    }

    /**
     * Applies the new auction settings to the running service.
     */
    public void reload() {
        readSettings();
    }

    /**
     * Moves an absorbed player's listings to the current player, using the cached
     * account name when there is one.
     */
    public void merged(UUID from, UUID to) {
        // With no cached account, a null name is passed on.
        Account account = plugin.economy().cached(to);
        service.merged(from, to, account == null ? null : account.name());
    }

    private void readSettings() {
        FileConfiguration config = plugin.getConfig();
        Set<String> blacklist = new HashSet<>();
        for (String name : config.getStringList("auction.blacklist")) {
            // Names are trimmed and upper-cased in the root locale so they compare against
            // material enum names.
            blacklist.add(name.trim().toUpperCase(Locale.ROOT));
        }
        List<String> lore = new ArrayList<>();
        for (String text : config.getStringList("auction.block-items-with-lore-containing")) {
            if (!text.isBlank()) {
                lore.add(text);
            }
        }
        List<String> allowed = config.getStringList("auction.allowed-currencies");
        String currency = config.getString("auction.currency", "money");
        // With no allowed list configured, only the default currency may be used.
        if (allowed.isEmpty()) {
            allowed = List.of(currency);
        }
        // Hours become milliseconds and are never below one hour. For example, 48 gives
        // 172,800,000 ms, and 0 or a negative value gives 3,600,000.
        service.settings(new AuctionService.Settings(
                Math.max(1L, config.getLong("auction.duration-hours", 48L)) * 3_600_000L,
                config.getDouble("auction.tax-percent", 5.0),
                config.getDouble("auction.min-price", 1.0),
                config.getDouble("auction.max-price", 1.0e8),
                config.getInt("auction.max-listings", 7),
                currency,
                List.copyOf(allowed),
                Set.copyOf(blacklist),
                List.copyOf(lore),
                config.getBoolean("auction.confirm-purchase", true),
                config.getBoolean("auction.broadcast-sales", false),
                config.getInt("security.rate-limit.ah-buy-per-minute", 20)));
    }

    /** The running service, for the pages and administration. */
    public AuctionService service() {
        return service;
    }

    /** The plugin instance this module belongs to. */
    public ZenviTro plugin() {
        return plugin;
    }

    /** The number of GUI rows, clamped to 2..6. */
    public int rows() {
        // The row count is clamped to 2..6.
        return Math.max(2, Math.min(6, plugin.getConfig().getInt("auction.gui.rows", 6)));
    }

    /** The configured default sort name. */
    public String defaultSort() {
        return plugin.getConfig().getString("auction.gui.sort", "newest");
    }

    /**
     * How many listings the player may keep open at once. {@code -1} means
     * unlimited: the player holds {@code zenvitro.ah.limit.unlimited}, or no
     * limit node applies and the configured maximum is zero or less. Otherwise the
     * highest {@code zenvitro.ah.limit.<n>} node wins, and without one the
     * configured maximum applies.
     */
    public int limit(Player player) {
        if (player.hasPermission("zenvitro.ah.limit.unlimited")) {
            return -1;
        }
        // -1 means "no numeric limit node found". A node of 0 is still a valid answer and blocks
        // listing.
        int best = -1;
        for (PermissionAttachmentInfo info : player.getEffectivePermissions()) {
            String node = info.getPermission().toLowerCase(Locale.ROOT);
            if (info.getValue() && node.startsWith("zenvitro.ah.limit.")) {
                try {
                    // The highest numeric node wins. For example, limit.3 and limit.10 give 10.
                    best = Math.max(best, Integer.parseInt(
                            node.substring("zenvitro.ah.limit.".length())));
                } catch (NumberFormatException invalid) {
                    // Not a number: ignore the node instead of granting anything.
                }
            }
        }
        if (best >= 0) {
            return best;
        }
        int max = service.settings().maxListings();
        // The fallback must not clamp the service limit to zero: -1 means unlimited
        // there, whereas 0 would mean "no listing at all".
        return max <= 0 ? -1 : max;
    }

    /**
     * How many basis points of the sale price the player pays as tax. Holding
     * {@code zenvitro.bypass.tax} means 0; otherwise the lowest
     * {@code zenvitro.ah.tax.<percent>} node wins, and without one the configured
     * tax applies. The result is clamped to 0..100 percent.
     */
    public int taxBasisPoints(Player player) {
        if (player.hasPermission("zenvitro.bypass.tax")) {
            return 0;
        }
        // NaN marks "no tax node seen yet", so a node of 0 still counts as a real grant.
        double rate = Double.NaN;
        for (PermissionAttachmentInfo info : player.getEffectivePermissions()) {
            String node = info.getPermission().toLowerCase(Locale.ROOT);
            if (info.getValue() && node.startsWith("zenvitro.ah.tax.")) {
                try {
                    double value = Double.parseDouble(
                            node.substring("zenvitro.ah.tax.".length()));
                    if (Double.isFinite(value)) {
                        // The lowest granted rate wins. Non-finite values such as "infinity" are
                        // skipped.
                        rate = Double.isNaN(rate) ? value : Math.min(rate, value);
                    }
                } catch (NumberFormatException invalid) {
                    // Not a number: ignore the node instead of granting anything.
                }
            }
        }
        if (Double.isNaN(rate)) {
            rate = service.settings().taxPercent();
        }
        // Both nodes and the configured value are clamped, so the result is always 0..10000.
        rate = Math.max(0.0D, Math.min(100.0D, rate));
        // Percent becomes basis points. For example, 5.0 gives 500, 2.5 gives 250 and 100 gives
        // 10000. Rounding keeps a fractional percent to two decimals.
        return (int) Math.round(rate * 100.0D);
    }

    /* ------------------------------------------------------------ item helpers */

    /**
     * Returns a fresh copy of the listing icon, decoding and caching it on first
     * use.
     *
     * @param listing the listing to decode
     * @return a clone of the item, or {@code null} when the bytes are unreadable
     */
    public ItemStack icon(Listing listing) {
        Object cached = listing.icon();
        // The cached original is never handed out. Callers get clones, so changing a returned item
        // cannot alter the cache.
        if (cached instanceof ItemStack item) {
            return item.clone();
        }
        ItemStack decoded = decode(listing.item());
        if (decoded == null) {
            return null;
        }
        // Only successful decodes are cached, so unreadable bytes are tried again on the next
        // call.
        listing.icon(decoded);
        return decoded.clone();
    }

    /**
     * Decodes the stored item bytes, logging instead of throwing on corrupt data.
     *
     * @param data the encoded item
     * @return the item, or {@code null} when it cannot be read
     */
    public ItemStack decode(byte[] data) {
        // Both IO and runtime failures become null plus a warning, so one corrupt listing does not
        // stop a load or a sweep.
        try {
            return ItemCodec.decode(data);
        } catch (IOException | RuntimeException failure) {
            plugin.getLogger().warning("Could not read a stored auction item: "
                    + failure.getMessage());
            return null;
        }
    }

    /**
     * Turns a material key into the readable name players see for it, with every
     * word starting in upper case.
     *
     * @param material the enum name, such as {@code APPLE}
     * @return the readable form
     */
    public static String pretty(String material) {
        StringBuilder out = new StringBuilder();
        for (String word : material.toLowerCase(Locale.ROOT).split("_")) {
            // Runs of underscores give empty words, which are skipped. For example, "A__B" gives
            // "A B".
            if (word.isEmpty()) {
                continue;
            }
            if (!out.isEmpty()) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    /**
     * Reads the plain display name of an item, falling back to its material.
     *
     * @param item the item
     * @return the plain name
     */
    public static String name(ItemStack item) {
        ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
        if (meta != null && meta.hasDisplayName()) {
            String name = Colors.strip(meta.getDisplayName());
            // A display name that is blank after stripping colours falls back to the material
            // name.
            if (name != null && !name.isBlank()) {
                return name;
            }
        }
        return pretty(item.getType().name());
    }

    /**
     * Reads the plain lore lines of an item.
     *
     * @param item the item
     * @return the lore, empty when there is none
     */
    public static List<String> lore(ItemStack item) {
        ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
        // No meta, no lore, or a null lore list all give an empty immutable list.
        if (meta == null || !meta.hasLore() || meta.getLore() == null) {
            return List.of();
        }
        List<String> lines = new ArrayList<>();
        for (String line : meta.getLore()) {
            lines.add(Colors.strip(line));
        }
        return lines;
    }

    /**
     * Whether the inventory has room for the whole stack. Counts room only in the
     * {@linkplain PlayerInventory#getStorageContents() storage} grid, so armour slots
     * and the offhand are never counted as room.
     *
     * @param inventory the storage grid to check
     * @param item the stack to place
     * @return whether all of it fits
     */
    static boolean fits(PlayerInventory inventory, ItemStack item) {
        int room = 0;
        // The stack size is at least 1, so room grows for every empty slot.
        int max = Math.max(1, item.getMaxStackSize());
        for (ItemStack slot : inventory.getStorageContents()) {
            if (slot == null || slot.getType() == Material.AIR) {
                // An empty slot holds a full stack. A similar stack only adds its free space, and
                // other items add nothing.
                room += max;
            } else if (slot.isSimilar(item)) {
                room += Math.max(0, max - slot.getAmount());
            }
            // The check stops as soon as enough room is found.
            if (room >= item.getAmount()) {
                return true;
            }
        }
        return false;
    }

    /* ---------------------------------------------------------- Platform */

    @Override
    public void io(Runnable task) {
        plugin.io().execute(task);
    }

    @Override
    public void onPlayer(UUID id, Runnable task, Runnable offline) {
        Player player = Bukkit.getPlayer(id);
        // A missing or offline player goes straight to the offline branch.
        if (player == null || !player.isOnline()) {
            offline.run();
            return;
        }
        try {
            // The offline runnable is passed on as well, for when the player leaves before the
            // task runs.
            plugin.scheduler().run(player, task, offline);
        } catch (RuntimeException schedulerGone) {
            // The player's scheduler refused the task; fall back as for an offline player.
            offline.run();
        }
    }

    @Override
    public boolean give(UUID id, byte[] item) {
        Player player = Bukkit.getPlayer(id);
        if (player == null || !player.isOnline()) {
            return false;
        }
        ItemStack stack = decode(item);
        // An unreadable item or a full storage grid gives false, and no item is added.
        if (stack == null || !fits(player.getInventory(), stack)) {
            return false;
        }
        Map<Integer, ItemStack> left = player.getInventory().addItem(stack);
        // Anything addItem reports as left over is dropped at the player's feet.
        for (ItemStack rest : left.values()) {
            // Should not happen after the capacity check; dropped rather than lost.
            player.getWorld().dropItemNaturally(player.getLocation(), rest);
        }
        return true;
    }

    @Override
    public void giveOrDrop(UUID id, byte[] item) {
        Player player = Bukkit.getPlayer(id);
        ItemStack stack = decode(item);
        // With no online player, or bytes that cannot be read, nothing is given or dropped.
        if (player == null || stack == null) {
            return;
        }
        Map<Integer, ItemStack> left = player.getInventory().addItem(stack);
        for (ItemStack rest : left.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), rest);
        }
    }

    @Override
    public void notify(UUID id, String key, Map<String, String> placeholders,
                       boolean inboxWhenOffline) {
        // The map is copied once, because the sender may change it after this call returns and the
        // message runs later on another thread.
        Map<String, String> values = Map.copyOf(placeholders);
        Runnable toInbox = () -> {
            // When the inbox is not wanted, an offline player simply gets nothing.
            if (!inboxWhenOffline) {
                return;
            }
            plugin.io().execute(() -> {
                try {
                    plugin.store().addNotice(id, key, values);
                } catch (Exception failure) {
                    plugin.getLogger().warning("Could not store a notice: "
                            + failure.getMessage());
                }
            });
        };
        Player player = Bukkit.getPlayer(id);
        // An unknown player goes to the inbox right away without touching a scheduler.
        if (player == null) {
            toInbox.run();
            return;
        }
        // If the player leaves before the task runs, the offline runnable stores the notice
        // instead.
        onPlayer(id, () -> plugin.messages().send(player, key, values), toInbox);
    }

    @Override
    public void broadcast(String key, Map<String, String> placeholders) {
        Map<String, String> values = Map.copyOf(placeholders);
        plugin.scheduler().runGlobal(() -> {
            // The console gets the message once. Each player gets it through their own scheduler.
            plugin.messages().send(Bukkit.getConsoleSender(), key, values);
            for (Player player : Bukkit.getOnlinePlayers()) {
                plugin.scheduler().run(player, () -> plugin.messages().send(player, key, values));
            }
        });
    }

    @Override
    public void describe(Listing listing) {
        ItemStack item = icon(listing);
        if (item == null) {
            // Unreadable items still get a material, a name and empty search text, so the listing
            // can be shown and found by id.
            listing.describe("UNKNOWN", "?", "");
            return;
        }
        String material = item.getType().name();
        String name = name(item);
        // The search text joins the material in words with the display name. For example,
        // DIAMOND_SWORD named "Blade" gives "DIAMOND SWORD Blade" before CommandWords.plain is
        // applied.
        listing.describe(material, name, CommandWords.plain(material.replace('_', ' ') + " " + name));
    }

    /* ----------------------------------------------------------- events */

    /**
     * Whether events are raised asynchronously, meaning off the server's primary
     * thread.
     */
    private static boolean async() {
        return !Bukkit.isPrimaryThread();
    }

    /** Calls {@link AuctionListEvent}; anything but an explicit cancel commits. */
    @Override
    public boolean callList(AuctionService.SellRequest request) {
        // With no listeners registered, the event is not built and the listing commits.
        if (AuctionListEvent.getHandlerList().getRegisteredListeners().length == 0) {
            return true;
        }
        Player player = Bukkit.getPlayer(request.seller());
        Currency currency = plugin.currencies().get(request.currency());
        // If the seller is offline, the currency is unknown, or the preview is not an item, no
        // event is raised and the listing commits.
        if (player == null || currency == null
                || !(request.preview() instanceof ItemStack item)) {
            return true;
        }
        AuctionListEvent event = new AuctionListEvent(async(), player, item,
                currency.toMajor(request.price()), currency.id());
        plugin.getServer().getPluginManager().callEvent(event);
        return !event.isCancelled();
    }

    @Override
    public boolean callPurchase(Listing listing, UUID buyer) {
        if (AuctionPurchaseEvent.getHandlerList().getRegisteredListeners().length == 0) {
            return true;
        }
        AuctionPurchaseEvent event = new AuctionPurchaseEvent(async(), listing, buyer);
        plugin.getServer().getPluginManager().callEvent(event);
        return !event.isCancelled();
    }

    @Override
    public boolean callCancel(Listing listing, UUID actor, boolean admin) {
        if (AuctionCancelEvent.getHandlerList().getRegisteredListeners().length == 0) {
            return true;
        }
        AuctionCancelEvent event = new AuctionCancelEvent(async(), listing, actor,
                admin && !listing.seller().equals(actor));
        plugin.getServer().getPluginManager().callEvent(event);
        return !event.isCancelled();
    }

    @Override
    public void callExpire(Listing listing) {
        if (AuctionExpireEvent.getHandlerList().getRegisteredListeners().length == 0) {
            return;
        }
        // Expiry cannot be vetoed: the event is only announced.
        plugin.getServer().getPluginManager().callEvent(new AuctionExpireEvent(async(), listing));
    }

    /* ----------------------------------------------------------------- ui */

    /**
     * Sends the localised message for an outcome that is not a success.
     *
     * @param sender the caller
     * @param outcome the refused outcome
     * @param extra extra placeholders
     */
    public void failure(CommandSender sender, AuctionService.Outcome outcome,
                        Map<String, String> extra) {
        Map<String, String> values = new HashMap<>(extra);
        Listing listing = outcome.listing();
        if (listing != null) {
            values.putIfAbsent("{id}", listing.id());
            values.putIfAbsent("{item}", AuctionService.label(listing));
            values.putIfAbsent("{amount}", price(listing));
        }
        // {id} is always present, as empty text when there is no listing.
        values.putIfAbsent("{id}", "");
        String key = switch (outcome.result()) {
            case CURRENCY_NOT_ALLOWED -> "auction.currency-not-allowed";
            case UNKNOWN_CURRENCY -> "general.unknown-currency";
            case PRICE_TOO_LOW -> "auction.price-too-low";
            case PRICE_TOO_HIGH -> "auction.price-too-high";
            case EMPTY_HAND -> "auction.empty-hand";
            case INVALID_AMOUNT -> "auction.invalid-item-amount";
            case BLACKLISTED -> "auction.blacklisted";
            case LORE_BLOCKED -> "auction.lore-blocked";
            case LIMIT_REACHED -> "auction.limit-reached";
            case CANCELLED -> "auction.cancelled-by-plugin";
            case NOT_FOUND -> "auction.not-found";
            case NOT_AVAILABLE -> "auction.not-available";
            case OWN_LISTING -> "auction.own-listing";
            case NOT_OWNER -> "auction.not-owner";
            case RATE_LIMITED -> "general.rate-limited";
            case EMPTY -> "auction.collect-empty";
            case INVENTORY_FULL -> "auction.collect-full";
            // A null key sends payment failures to the shared economy failure message.
            case PAYMENT_FAILED -> null;
            default -> "general.storage-error";
        };
        // The currency may be null when the listing or its currency is unknown.
        if (key == null) {
            Currency currency = listing == null ? null
                    : plugin.currencies().get(listing.currency());
            // A missing payment result is reported as a plain FAILED.
            TransactionResult payment = outcome.payment() == null
                    ? TransactionResult.of(TransactionResult.Status.FAILED) : outcome.payment();
            Commands.failure(plugin, sender, payment, currency, values);
            return;
        }
        values.putIfAbsent("{currencies}", String.join(", ",
                service.settings().allowedCurrencies()));
        values.putIfAbsent("{count}", String.valueOf(outcome.remaining()));
        Commands.reply(plugin, sender, key, values);
    }

    /**
     * Formats a millisecond duration as days and hours, or hours and minutes when
     * shorter, through the configured time messages.
     *
     * @param reader the reader
     * @param millis the duration
     * @return the formatted text
     */
    public String remaining(CommandSender reader, long millis) {
        // Negative durations count as zero. For example, 90,061,000 ms is 1501 minutes, which is 1
        // day, 1 hour and 1 minute, and is shown in the long form as 1 day 1 hour.
        long minutes = Math.max(0L, millis) / 60_000L;
        long days = minutes / 1440L;
        long hours = minutes / 60L % 24L;
        long rest = minutes % 60L;
        if (days > 0L) {
            return plugin.messages().get(reader, "auction.time-long", Commands.values(
                    "{days}", String.valueOf(days), "{hours}", String.valueOf(hours)));
        }
        return plugin.messages().get(reader, "auction.time-short", Commands.values(
                "{hours}", String.valueOf(hours), "{minutes}", String.valueOf(rest)));
    }

    /**
     * Formats a listing price in its own currency.
     *
     * @param listing the listing
     * @return the price text
     */
    public String price(Listing listing) {
        Currency currency = plugin.currencies().get(listing.currency());
        // An unknown currency shows the raw amount followed by the currency id.
        return currency == null ? listing.price() + " " + listing.currency()
                : CurrencyFormat.format(currency, listing.price());
    }

    /* ------------------------------------------------- package internals */

    /**
     * Maps the economy outcomes onto the service's bank contract: a charge with a
     * tax records the price and the tax as two separate entries, and a tax failure
     * after a successful price entry rolls the price back.
     */
    static final class EconomyBank implements AuctionService.Bank {

        private final EconomyService economy;

        EconomyBank(EconomyService economy) {
            this.economy = economy;
        }

        @Override
        public TransactionResult charge(UUID buyer, Currency currency, long price,
                                        long tax, String reference) {
            // The balance is checked against the whole price before either entry, so a buyer who
            // can cover only the sale share is refused before anything is withdrawn.
            long balance = economy.balance(buyer, currency);
            if (balance < price) {
                return TransactionResult.of(TransactionResult.Status.INSUFFICIENT_FUNDS, balance);
            }
            // The buyer pays the full price in two entries: price minus tax as the sale, then the
            // tax on its own. For example, price 1000 and tax 50 withdraw 950 as AH_SALE and then
            // 50 as AH_TAX.
            long share = price - tax;
            TransactionResult paid = share > 0L
                    ? economy.withdraw(buyer, currency, share, TransactionKind.AH_SALE, reference)
                    : null;
            if (paid != null && !paid.success()) {
                return paid;
            }
            // With no tax, the result is the single sale entry.
            if (tax <= 0L) {
                return paid;
            }
            // The two entries are not atomic; roll the price entry back if the tax fails.
            TransactionResult taxed = economy.withdraw(buyer, currency, tax,
                    TransactionKind.AH_TAX, reference);
            // The share is deposited back only when it was actually withdrawn, which means share >
            // 0. The tax result is then returned, so the caller sees the failure.
            if (!taxed.success() && paid != null) {
                economy.deposit(buyer, currency, share, TransactionKind.REFUND,
                        reference + " refund");
            }
            return taxed;
        }

        @Override
        public TransactionResult credit(UUID seller, Currency currency, long price,
                                        String reference) {
            return economy.deposit(seller, currency, price, TransactionKind.AH_SALE, reference);
        }

        @Override
        public TransactionResult refund(UUID buyer, Currency currency, long price,
                                        String reference) {
            return economy.deposit(buyer, currency, price, TransactionKind.REFUND, reference);
        }
    }
}
