/*
 * Starts, reloads and stops a Bukkit economy plugin, and holds every shared service for the other
 * classes to fetch. onEnable validates and fills in the config and language files, checks for the
 * SQLite driver, and backs up and opens the database on the IO thread before any service that
 * needs the store is built. It then wires the economy (with a cancellable BalanceChangeEvent
 * guard), messages, credits, baltop, alerts, Vault, commands, listeners and the optional auction
 * and estate modules, and starts a periodic flush. tryReloadPlugin re-runs validation and swaps in
 * a fresh currency registry and credit settings. Lambdas handed to services read these through
 * volatile fields, so the new values take effect without rebuilding the services.
 */
package dev.zenvitro;

import dev.zenvitro.auction.AuctionModule;
import dev.zenvitro.credits.CreditsService;
import dev.zenvitro.economy.AlertService;
import dev.zenvitro.economy.BaltopService;
import dev.zenvitro.economy.Currency;
import dev.zenvitro.economy.CurrencyRegistry;
import dev.zenvitro.economy.EconomyService;
import dev.zenvitro.economy.RateLimiter;
import dev.zenvitro.economy.VaultConsumer;
import dev.zenvitro.economy.VaultProvider;
import dev.zenvitro.estate.EstateModule;
import dev.zenvitro.hook.DyDiscordHook;
import dev.zenvitro.lang.Language;
import dev.zenvitro.lang.MessageService;
import dev.zenvitro.lib.bstats.bukkit.Metrics;
import dev.zenvitro.listener.PlayerListener;
import dev.zenvitro.scheduler.Scheduler;
import dev.zenvitro.storage.IoThread;
import dev.zenvitro.storage.SqliteStore;
import dev.zenvitro.storage.YamlFiles;
import dev.zenvitro.update.ModrinthUpdateChecker;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class ZenviTro extends JavaPlugin {
    /**
     * Handed to the bStats Metrics constructor in startMetrics.
     */
    static final int BSTATS_ID = 35_262;
    /**
     * The size bound passed to economy.evictIdle on every flush.
     */
    public static final int CACHE_SIZE = 10000;

    /**
     * Set at the very start of onEnable; getInstance returns null before that.
     */
    private static ZenviTro instance;

    private Scheduler scheduler;
    private IoThread io;
    private SqliteStore store;
    /**
     * Volatile because tryReloadPlugin replaces the registry while suppliers such as the
     * VaultConsumer lookup and the metrics charts keep reading this field.
     */
    private volatile CurrencyRegistry currencies;
    private EconomyService economy;
    private CreditsService credits;
    /**
     * Replaced as a whole by readCreditSettings; CreditsService reads it through a supplier, so a
     * reload changes rates without a new service.
     */
    private volatile CreditsService.Settings creditSettings;
    private final RateLimiter rateLimiter = new RateLimiter();
    private MessageService messages;
    private BaltopService baltop;
    private DyDiscordHook discord;
    private AlertService alerts;
    private PlayerListener playerListener;
    private VaultProvider vaultProvider;
    private ModrinthUpdateChecker updateChecker;
    private Object placeholders;
    private Metrics metrics;
    /**
     * Null while the module is off. Readers copy the field into a local once before use, so a
     * concurrent stop cannot null it between the check and the call.
     */
    private volatile AuctionModule auction;
    private volatile EstateModule estate;
    private Scheduler.Task flushTask;
    /**
     * True from the moment a flush is queued on the IO thread until it finishes, so timer ticks
     * never pile up flushes behind a slow one.
     */
    private final AtomicBoolean flushQueued = new AtomicBoolean();

    // Optional half-plugins, so ZenviTro runs without them: module -> enabled flag, command
    // -> sub-command, and placeholder key -> answer.
    private final java.util.Map<String, Boolean> modules = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Filled by modules through registerAdminCommand; passing a null handler removes the entry.
     */
    private final java.util.Map<String, dev.zenvitro.command.AdminSubcommand> adminCommands =
            new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Same add-or-remove rule as adminCommands, through registerPlaceholder.
     */
    private final java.util.Map<String, java.util.function.Function<org.bukkit.OfflinePlayer, String>>
            modulePlaceholders = new java.util.concurrent.ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        // Set first, so any component built below can already reach the plugin through
        // getInstance.
        instance = this;

        // Writes the bundled config.yml only when none exists, so validateFiles always has a file
        // to parse.
        saveDefaultConfig();
        if (!validateFiles()) {
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        // Runs only after validation passed, so keys are merged into a file known to parse.
        addMissingConfigKeys();
        for (Language language : Language.values()) ensureMessageDefaults(language.fileName());

        // Checked before the scheduler and IO thread exist, so turning off here leaves nothing
        // running to stop.
        if (!SqliteStore.driverPresent()) {
            getLogger().severe("The SQLite driver (org.sqlite.JDBC) is missing from this server; ZenviTro"
                    + " needs it and is turning itself off.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        scheduler = new Scheduler(this);
        io = new IoThread(getLogger());
        // The path is resolved inside the data folder, with data.db used when storage.file is
        // absent.
        File database = new File(getDataFolder(), getConfig().getString("storage.file", "data.db"));
        store = new SqliteStore(database, getLogger());
        try {
            // The backup and the open run on the IO thread. A backup failure is only logged, while
            // an exception from store.open reaches the catch below and turns the plugin off.
            io.call(() -> {
                try {
                    SqliteStore.backup(database, new File(getDataFolder(), "backups"),
                            java.time.LocalDate.now(), 7);
                } catch (Exception failure) {
                    getLogger().warning("Could not back up " + database.getName() + ": " + failure.getMessage());
                }
                store.open();
                return null;
            });
        } catch (Exception failure) {
            getLogger().severe("Could not open " + database.getName() + "; ZenviTro is turning itself off: "
                    + failure.getMessage());
            // The IO thread started just above is stopped before disabling, since no service was
            // built on top of it.
            io.shutdown();
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        currencies = CurrencyRegistry.fromConfig(getConfig().getConfigurationSection("currencies"));
        economy = new EconomyService(store, io, currencies, getLogger());
        // The guard returns true to let a balance change through and false to block it.
        economy.guard((player, currency, delta, kind) -> {
            // No listener registered means nothing on the server can cancel anything.
            if (dev.zenvitro.api.event.BalanceChangeEvent.getHandlerList().getRegisteredListeners().length == 0)
                return true;
            dev.zenvitro.api.event.BalanceChangeEvent event = new dev.zenvitro.api.event.BalanceChangeEvent(
                    !Bukkit.isPrimaryThread(), player, currency.id(), currency.toMajor(delta), kind);
            getServer().getPluginManager().callEvent(event);
            return !event.isCancelled();
        });
        // The callback receives a (player key, language) entry and saves it on the IO thread. A
        // failed save is only logged, so the language choice stays in effect for the running
        // server.
        messages = new MessageService(this, entry ->
                io.execute(() -> {
                    try {
                        store.setLanguage(entry.getKey(), entry.getValue());
                    } catch (Exception failure) {
                        getLogger().warning("Could not save a language choice: " + failure.getMessage());
                    }
                }));
        readCreditSettings();
        credits = new CreditsService(economy, () -> creditSettings);
        // The refresh interval is read from config on every request, so a reload changes it
        // without rebuilding BaltopService.
        baltop = new BaltopService(economy, store, io, getLogger(),
                () -> getConfig().getInt("baltop.refresh-seconds", 60));
        discord = new DyDiscordHook(getLogger());
        alerts = new AlertService(this, discord);
        // Every balance change reported by the economy is passed to AlertService.check.
        economy.listener(alerts::check);

        // Runs after the economy and registry exist, because setupVault binds currencies on the
        // economy.
        setupVault();

        dev.zenvitro.command.Commands.register(this, new dev.zenvitro.command.BalanceCommand(this), "balance");
        dev.zenvitro.command.Commands.register(this, new dev.zenvitro.command.PayCommand(this), "pay");
        dev.zenvitro.command.Commands.register(this, new dev.zenvitro.command.BaltopCommand(this), "baltop");
        dev.zenvitro.command.Commands.register(this, new dev.zenvitro.command.CreditsCommand(this), "credits");
        dev.zenvitro.command.Commands.register(this, new dev.zenvitro.command.ZenviTroCommand(this), "zenvitro");
        // Stubs so the commands always exist; with the module off they report what is
        // missing instead of leaving the server with no such command.
        dev.zenvitro.command.Commands.register(this,
                new dev.zenvitro.command.ModuleStubCommand(this, "auction"), "ah");
        dev.zenvitro.command.Commands.register(this,
                new dev.zenvitro.command.ModuleStubCommand(this, "estate"), "estate");
        playerListener = new PlayerListener(this);
        getServer().getPluginManager().registerEvents(playerListener, this);
        getServer().getPluginManager().registerEvents(new dev.zenvitro.gui.GuiListener(), this);
        // Forward merges to whichever modules are running at the time.
        onMerge((from, to) -> { AuctionModule m = auction; if (m != null) m.merged(from, to); });
        onMerge((from, to) -> { EstateModule m = estate; if (m != null) m.merged(from, to); });
        // Both modules default to on. A module whose start fails stays null, as startAuction and
        // startEstate show.
        if (getConfig().getBoolean("auction.enabled", true)) startAuction();
        if (getConfig().getBoolean("estate.enabled", true)) startEstate();

        // The id and name are read here and only those values go to the IO task, which preloads
        // each player already online.
        for (var player : getServer().getOnlinePlayers()) {
            java.util.UUID id = player.getUniqueId();
            String name = player.getName();
            io.execute(() -> playerListener.preload(id, name));
        }
        startFlushTask();
        startPlaceholders();
        startMetrics();

        // Deferred to the global scheduler instead of running inline. The second argument is the
        // security.alert.discord switch, which defaults to on.
        scheduler.runGlobal(() -> discord.start(getServer().getPluginManager().getPlugin("DyDiscord"),
                getConfig().getBoolean("security.alert.discord", true)));
        updateChecker = new ModrinthUpdateChecker(this, messages);
        updateChecker.start();

        getLogger().info("ZenviTro " + getDescription().getVersion() + " enabled with "
                + currencies.ids().size() + " currencies"
                + (Scheduler.FOLIA ? " (Folia)." : "."));
    }

    @Override
    public void onDisable() {
        // Every step checks for null, because onEnable may have returned early and left fields
        // unset.
        if (updateChecker != null) updateChecker.cancel();
        if (flushTask != null) flushTask.cancel();
        // Modules are stopped before the scheduler, economy and store they may use are shut down.
        if (auction != null) { auction.stop(true); auction = null; }
        if (estate != null) { estate.stop(true); estate = null; }
        stopPlaceholders();
        if (metrics != null) metrics.shutdown();
        // Withdraws this plugin's Vault registration so other plugins stop calling into it.
        if (vaultProvider != null) {
            getServer().getServicesManager().unregister(net.milkbowl.vault.economy.Economy.class, vaultProvider);
            vaultProvider = null;
        }
        if (scheduler != null) scheduler.cancelAll();
        // Pending balance changes are flushed before the store is closed, so they are written
        // while the database is still open.
        if (economy != null) economy.flush();
        if (io != null) {
            // The close is handed to the IO thread, where the store was opened, and then the
            // thread is shut down.
            io.execute(store::close);
            io.shutdown();
        }
        getLogger().info("ZenviTro disabled.");
    }

    /**
     * Re-read config, messages and tables while the plugin runs. The files are validated first;
     * if they are rejected nothing changes and false is returned.
     */
    public boolean tryReloadPlugin() {
        // Runs before anything is reloaded, so a rejected file leaves every running setting
        // untouched.
        if (!validateFiles()) return false;
        // Captured before reloadConfig so a changed database path can be detected. The store
        // itself is never reopened here.
        String oldFile = getConfig().getString("storage.file", "data.db");
        reloadConfig();
        addMissingConfigKeys();
        for (Language language : Language.values()) ensureMessageDefaults(language.fileName());
        if (!oldFile.equals(getConfig().getString("storage.file", "data.db"))) {
            getLogger().warning("storage.file changes take effect after a restart.");
        }

        // The new registry goes both into this field and into the economy, so the Vault supplier
        // and the economy see the same currencies.
        currencies = CurrencyRegistry.fromConfig(getConfig().getConfigurationSection("currencies"));
        economy.currencies(currencies);
        readCreditSettings();
        messages.reload();
        baltop.clear();

        // Re-run because the primary currency may have switched between this plugin's own balance
        // and another plugin's Vault economy.
        setupVault();
        startFlushTask();
        updateChecker.reload();
        discord.start(getServer().getPluginManager().getPlugin("DyDiscord"),
                getConfig().getBoolean("security.alert.discord", true));
        // Stopped first because startPlaceholders does nothing while a registration is held.
        stopPlaceholders();
        startPlaceholders();
        // Three cases: start a module that is wanted but not running (this also retries one whose
        // earlier start failed), stop one that is no longer wanted, or reload one that keeps
        // running.
        boolean auctionWanted = getConfig().getBoolean("auction.enabled", true);
        if (auctionWanted && auction == null) startAuction();
        else if (!auctionWanted && auction != null) stopAuction();
        else if (auction != null) auction.reload();

        boolean estateWanted = getConfig().getBoolean("estate.enabled", true);
        if (estateWanted && estate == null) startEstate();
        else if (!estateWanted && estate != null) stopEstate();
        else if (estate != null) estate.reload();
        return true;
    }

    private void startAuction() {
        AuctionModule module = new AuctionModule(this);
        // The field is set only when start reports success, so auction() never returns a module
        // that failed to start.
        if (module.start()) auction = module;
    }

    private void stopAuction() {
        AuctionModule module = auction;
        // Cleared before stop runs, so merge forwarding and auction() stop seeing the module while
        // it shuts down.
        auction = null;
        if (module != null) module.stop(false);
        getLogger().info("Auction house turned off.");
    }

    /** The live auction module, or null while it is switched off. */
    public AuctionModule auction() { return auction; }

    private void startEstate() {
        // When DyClaim is present but disabled, the message below reports it as not installed, the
        // same as when it is absent.
        if (!EstateModule.dyClaimSupported()) {
            // Say whether DyClaim is missing or too old.
            org.bukkit.plugin.Plugin dyClaim = getServer().getPluginManager().getPlugin("DyClaim");
            getLogger().info(dyClaim != null && dyClaim.isEnabled()
                    ? "Estate module is off: DyClaim " + dyClaim.getDescription().getVersion()
                            + " is too old; it needs DyClaim 1.3.1 or newer."
                    : "Estate module is off: it needs DyClaim 1.3.1 or newer, which is not installed.");
            return;
        }
        EstateModule module = EstateModule.create(this);
        if (module.start()) estate = module;
    }

    private void stopEstate() {
        EstateModule module = estate;
        // Cleared before stop, for the same reason as in stopAuction.
        estate = null;
        if (module != null) module.stop(false);
        getLogger().info("Estate module turned off.");
    }

    /** The live estate module, or null while it is switched off. */
    public EstateModule estate() { return estate; }

    /**
     * Apply setting changes: validate them on a candidate first, never write a config it
     * rejects, and live-reload once it is on disk. Returns false on any failure.
     */
    public boolean applyConfigChanges(java.util.Map<String, Object> changes) {
        // The candidate is a copy of the in-memory config, made through saveToString, with each
        // change set by its path. Validation throws on a bad value before anything reaches disk.
        try {
            org.bukkit.configuration.file.YamlConfiguration staged =
                    new org.bukkit.configuration.file.YamlConfiguration();
            staged.loadFromString(getConfig().saveToString());
            changes.forEach(staged::set);
            ConfigValidator.validate(staged);
            // Once saved, the result is whatever tryReloadPlugin returns, and that method
            // validates the file again from disk.
            YamlFiles.save(staged, new File(getDataFolder(), "config.yml"));
            return tryReloadPlugin();
        } catch (Exception exception) {
            getLogger().warning("Setting change rejected; running settings retained: "
                    + exception.getMessage());
            return false;
        }
    }

    /** Parse config.yml and every present language file; log problems; make no change. */
    private boolean validateFiles() {
        try {
            org.bukkit.configuration.file.YamlConfiguration staged =
                    new org.bukkit.configuration.file.YamlConfiguration();
            // Reads config.yml from disk, not the in-memory copy, so hand edits made since the
            // last load are checked too.
            staged.load(new File(getDataFolder(), "config.yml"));
            ConfigValidator.validate(staged);
            // Language files are only parsed for YAML errors. Missing ones are skipped, because
            // ensureMessageDefaults creates them later.
            for (Language language : Language.values()) {
                File file = new File(getDataFolder(), language.fileName());
                if (file.exists())
                    new org.bukkit.configuration.file.YamlConfiguration().load(file);
            }
            return true;
        } catch (Exception exception) {
            getLogger().warning("Configuration rejected; running settings retained: "
                    + exception.getMessage());
            return false;
        }
    }

    private void readCreditSettings() {
        // Defaults apply per key: exchange on, rate 1000, minimum 1, and no top-up bonus.
        creditSettings = new CreditsService.Settings(
                getConfig().getBoolean("credits.exchange.enabled", true),
                getConfig().getDouble("credits.exchange.rate", 1000.0),
                getConfig().getDouble("credits.exchange.min", 1.0),
                getConfig().getDouble("credits.topup-bonus-percent", 0.0));
    }

    private void startFlushTask() {
        // Cancelling the earlier timer stops a reload from leaving two flush timers running.
        if (flushTask != null) flushTask.cancel();
        // The period is at least one tick, so a configured 0 or a negative value becomes 1.
        long period = Math.max(1, getConfig().getInt("storage.flush-interval-ticks", 20));
        flushTask = scheduler.runAsyncTimer(() -> {
            // If the previous flush is still queued or running, this tick is skipped.
            if (!flushQueued.compareAndSet(false, true)) return;
            io.execute(() -> {
                try {
                    economy.flush();
                    // The predicate treats online players as in use, so only offline players'
                    // entries count as idle.
                    economy.evictIdle(id -> Bukkit.getPlayer(id) != null, CACHE_SIZE);
                } finally {
                    // Cleared in finally, so one failing flush cannot block all later ones.
                    flushQueued.set(false);
                }
            });
        }, period, period);
    }

    /**
     * Register the Vault economy only when Vault is installed and ZenviTro's main
     * currency is ZenviTro's own balance. When another plugin provides that economy,
     * ZenviTro reads it instead and registers nothing: there is exactly one balance.
     */
    private void setupVault() {
        Currency primary = currencies.primary();
        boolean vaultPresent = getServer().getPluginManager().getPlugin("Vault") != null;

        // Every currency's external binding is cleared first, so a reload never leaves a stale
        // Vault consumer attached.
        for (Currency currency : currencies.all()) economy.external(currency.id(), null);

        if (primary != null && primary.external()) {
            // A primary currency backed by Vault means ZenviTro must not also register as the
            // Vault economy, or there would be two balances; any earlier registration is
            // withdrawn.
            if (vaultProvider != null) {
                getServer().getServicesManager().unregister(net.milkbowl.vault.economy.Economy.class, vaultProvider);
                vaultProvider = null;
            }
            if (!vaultPresent) {
                getLogger().warning("currencies." + primary.id()
                        + ".provider is vault, but Vault is not installed; that currency is unavailable.");
                return;
            }
            // Always read through the live registry entry, so a reload takes effect here too.
            economy.external(primary.id(), new VaultConsumer(() -> currencies.get(primary.id())));
            getLogger().info("Using another plugin's Vault economy for " + primary.id() + ".");
            return;
        }

        // Checking vaultProvider keeps a reload from registering a second provider.
        if (vaultPresent && vaultProvider == null) {
            vaultProvider = new VaultProvider(this);
            getServer().getServicesManager().register(net.milkbowl.vault.economy.Economy.class, vaultProvider,
                    this, org.bukkit.plugin.ServicePriority.High);
            getLogger().info("Registered as the Vault economy ("
                    + (primary == null ? "-" : primary.id()) + ").");
        }
    }

    /** Another plugin's Vault economy, or null. */
    public net.milkbowl.vault.economy.Economy otherVaultEconomy() {
        // Without Vault, its classes fail to link, which surfaces as a LinkageError rather than an
        // ordinary exception.
        try { return VaultConsumer.find(); }
        catch (LinkageError noVault) { return null; } // Vault classes are not available
    }

    /** Whether a half-plugin is enabled on this server ("auction", "estate"). */
    public boolean moduleLoaded(String module) {
        // Module names that were never set count as not loaded.
        return modules.getOrDefault(module, false);
    }

    public void setModuleLoaded(String module, boolean loaded) {
        modules.put(module, loaded);
    }

    /** A live module's sub-command for /zenvitro, or null. */
    public dev.zenvitro.command.AdminSubcommand adminCommand(String module) {
        return adminCommands.get(module);
    }

    public void registerAdminCommand(String module, dev.zenvitro.command.AdminSubcommand handler) {
        if (handler == null) adminCommands.remove(module); else adminCommands.put(module, handler);
    }

    /** A live module's placeholder value, or null. */
    public java.util.function.Function<org.bukkit.OfflinePlayer, String> modulePlaceholder(String key) {
        return modulePlaceholders.get(key);
    }

    public void registerPlaceholder(String key,
            java.util.function.Function<org.bukkit.OfflinePlayer, String> answer) {
        if (answer == null) modulePlaceholders.remove(key); else modulePlaceholders.put(key, answer);
    }

    /**
     * Listeners told with (from, to) when one player's data is merged into another's.
     * A failing listener is logged and does not stop the others.
     */
    private final java.util.List<java.util.function.BiConsumer<java.util.UUID, java.util.UUID>>
            mergeListeners = new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * Listeners run in the order they were added.
     */
    public void onMerge(java.util.function.BiConsumer<java.util.UUID, java.util.UUID> listener) {
        mergeListeners.add(listener);
    }

    /**
     * The list is copy-on-write, so a listener added while merges are firing does not break the
     * loop. Only RuntimeExceptions are caught and logged, and errors still propagate.
     */
    public void fireMerge(java.util.UUID from, java.util.UUID to) {
        for (java.util.function.BiConsumer<java.util.UUID, java.util.UUID> listener : mergeListeners) {
            try { listener.accept(from, to); }
            catch (RuntimeException failure) {
                getLogger().warning("A merge listener failed: " + failure.getMessage());
            }
        }
    }

    /**
     * Null until onEnable has started.
     */
    public static ZenviTro getInstance() {
        return instance;
    }

    public Scheduler scheduler() {
        return scheduler;
    }

    public IoThread io() {
        return io;
    }

    public SqliteStore store() {
        return store;
    }

    public CurrencyRegistry currencies() {
        return currencies;
    }

    public EconomyService economy() {
        return economy;
    }

    public CreditsService credits() {
        return credits;
    }

    public RateLimiter rateLimiter() {
        return rateLimiter;
    }

    public MessageService messages() {
        return messages;
    }

    public BaltopService baltop() {
        return baltop;
    }

    public AlertService alerts() {
        return alerts;
    }

    public DyDiscordHook discord() {
        return discord;
    }

    private void startPlaceholders() {
        // Returns at once if already registered, so it is safe to call on every reload.
        if (placeholders != null) return;
        org.bukkit.plugin.Plugin papi = getServer().getPluginManager().getPlugin("PlaceholderAPI");
        if (papi == null || !papi.isEnabled()) return;
        try {
            // The handle is held as Object and only passed back to PlaceholderHook, so no
            // PlaceholderAPI type appears in this class. A null return means nothing was
            // registered.
            placeholders = dev.zenvitro.hook.PlaceholderHook.register(this);
            if (placeholders != null)
                getLogger().info("PlaceholderAPI placeholders registered (%zenvitro_...%).");
        } catch (LinkageError | RuntimeException exception) {
            getLogger().warning("PlaceholderAPI hook failed: " + exception);
        }
    }

    private void stopPlaceholders() {
        if (placeholders == null) return;
        // Unregister failures are ignored, and the handle is cleared regardless, so a later start
        // registers afresh.
        try { dev.zenvitro.hook.PlaceholderHook.unregister(placeholders); }
        catch (LinkageError | RuntimeException ignored) { }
        placeholders = null;
    }

    private void startMetrics() {
        // Turned off entirely by metrics.enabled: false.
        if (!getConfig().getBoolean("metrics.enabled", true)) return;
        try {
            metrics = new Metrics(this, BSTATS_ID);
            // Each chart takes a supplier, so its value is computed when bStats collects, from the
            // registry and config current at that time.
            metrics.addCustomChart(new dev.zenvitro.lib.bstats.charts.SimplePie("currencies_enabled",
                    () -> String.valueOf(currencies.ids().size())));
            metrics.addCustomChart(new dev.zenvitro.lib.bstats.charts.SimplePie("auction_enabled",
                    () -> getConfig().getBoolean("auction.enabled", true) ? "Yes" : "No"));
            metrics.addCustomChart(new dev.zenvitro.lib.bstats.charts.SimplePie("estate_enabled",
                    () -> getConfig().getBoolean("estate.enabled", true) ? "Yes" : "No"));
            metrics.addCustomChart(new dev.zenvitro.lib.bstats.charts.SimplePie("vault_provider",
                    () -> {
                        Currency primary = currencies.primary();
                        // Reports the primary currency's provider setting, or none when no primary
                        // currency is defined.
                        return primary == null ? "none" : primary.provider();
                    }));
            metrics.addCustomChart(new dev.zenvitro.lib.bstats.charts.SimplePie("language_default",
                    () -> getConfig().getString("language.default", "auto")));
        } catch (RuntimeException exception) {
            getLogger().warning("bStats could not start: " + exception.getMessage());
        }
    }

    /** Earlier bundled message versions; keys still holding one of their defaults are updated
     *  to the current default. */
    static final java.util.List<String> LEGACY_VERSIONS =
            java.util.List.of();

    private void addMissingConfigKeys() {
        // Without a bundled config.yml there is nothing to merge.
        try (java.io.InputStream input = getResource("config.yml")) {
            if (input == null) return;
            org.bukkit.configuration.file.YamlConfiguration defaults =
                    org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(
                            new java.io.InputStreamReader(input, java.nio.charset.StandardCharsets.UTF_8));
            File file = new File(getDataFolder(), "config.yml");
            org.bukkit.configuration.file.YamlConfiguration existing = YamlFiles.load(file);
            // The file is saved and reloaded only when a key was added, so the in-memory config
            // matches disk and an unchanged file is never rewritten.
            if (copyMissing(defaults, existing, null)) {
                YamlFiles.save(existing, file);
                reloadConfig();
            }
        } catch (Exception exception) {
            getLogger().warning("Could not add missing settings to config.yml: " + exception.getMessage());
        }
    }

    private void ensureMessageDefaults(String fileName) {
        File file = new File(getDataFolder(), fileName);
        // A missing language file is copied whole from the bundled resource, and no merge is
        // needed.
        if (!file.exists()) {
            saveResource(fileName, false);
            return;
        }
        try (java.io.InputStream input = getResource(fileName)) {
            if (input == null) return;
            org.bukkit.configuration.file.YamlConfiguration existing = YamlFiles.load(file);
            org.bukkit.configuration.file.YamlConfiguration defaults =
                    org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(
                            new java.io.InputStreamReader(input, java.nio.charset.StandardCharsets.UTF_8));
            // The first pass adds missing keys. Each legacy pass then upgrades values still equal
            // to that older default, and the changes are combined so one save covers them all.
            boolean changed = copyMissing(defaults, existing, null);
            for (String version : LEGACY_VERSIONS)
                changed |= copyMissing(defaults, existing, legacy(fileName, version));
            if (changed) YamlFiles.save(existing, file);
        } catch (Exception exception) {
            getLogger().warning("Could not add missing message keys to " + fileName + ": " + exception.getMessage());
        }
    }

    private org.bukkit.configuration.file.YamlConfiguration legacy(String fileName, String version) {
        // The legacy resource name puts the version before .yml, so lang.yml with version v1 reads
        // legacy/lang-v1.yml.
        try (java.io.InputStream input = getResource("legacy/" + fileName.replace(".yml", "-" + version + ".yml"))) {
            // A missing or unreadable legacy file yields an empty config, which has no keys and so
            // upgrades nothing.
            if (input == null) return new org.bukkit.configuration.file.YamlConfiguration();
            return org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(
                    new java.io.InputStreamReader(input, java.nio.charset.StandardCharsets.UTF_8));
        } catch (Exception exception) {
            return new org.bukkit.configuration.file.YamlConfiguration();
        }
    }

    static boolean copyMissing(org.bukkit.configuration.ConfigurationSection defaults,
                               org.bukkit.configuration.ConfigurationSection target,
                               org.bukkit.configuration.ConfigurationSection stock) {
        boolean changed = false;
        // Walks the bundled defaults one level at a time and recurses into sections. It returns
        // true if the target changed anywhere below.
        for (String key : defaults.getKeys(false)) {
            // Currencies the admin has removed are not added back.
            if (defaults.getCurrentPath() != null
                    && defaults.getCurrentPath().equals("currencies")
                    && !target.contains(key)) continue;
            org.bukkit.configuration.ConfigurationSection section = defaults.getConfigurationSection(key);
            if (section != null) {
                org.bukkit.configuration.ConfigurationSection existing = target.getConfigurationSection(key);
                if (existing == null) {
                    // A non-section value in the target where the defaults have a section is left
                    // as it is.
                    if (target.contains(key)) continue;
                    existing = target.createSection(key);
                    changed = true;
                }
                // The older stock section is carried down alongside, so legacy comparison works at
                // every depth.
                org.bukkit.configuration.ConfigurationSection oldStock =
                        stock == null ? null : stock.getConfigurationSection(key);
                changed |= copyMissing(section, existing, oldStock);
                continue;
            }
            // If the old stock is "Hi", the new default "Hello" and the target "Hi", the target
            // becomes "Hello". If the target is "Hey", it was edited and is kept.
            if (!target.contains(key)) {
                target.set(key, defaults.get(key));
                changed = true;
            } else if (stock != null && stock.contains(key)
                    && !(stock.get(key) instanceof org.bukkit.configuration.ConfigurationSection)
                    && java.util.Objects.equals(target.get(key), stock.get(key))
                    && !java.util.Objects.equals(target.get(key), defaults.get(key))) {
                // An older bundled default is treated exactly like a missing key; any divergence
                // is admin-edited and remains untouched.
                target.set(key, defaults.get(key));
                changed = true;
            }
        }
        return changed;
    }

    /** config.yml keys that switch an optional half-plugin on. */
    static java.util.Set<String> moduleNames() {
        // Matches the auction.enabled and estate.enabled switches that onEnable and
        // tryReloadPlugin read.
        return java.util.Set.of("auction", "estate");
    }

}
