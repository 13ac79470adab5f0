// Stand-in host: a small console server that plays the part of a Bukkit/Paper server for ZenviTro
// (not a real server; see design.md §2).
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * The server: players, worlds, output, and the harness the plugin's tests drive. Run as
 * {@code java -jar zenvitro-standin-server.jar <plugin jar>} it reads console lines from standard input.
 */
public final class StandInServer implements Server {
    private final File workDir;
    /** In the console program every printed line also goes to standard output. */
    private final boolean echo;
    private final List<String> lines = new ArrayList<>();
    /** Where the output of the last run(...) began; await looks from there. */
    private volatile int mark;
    private volatile boolean stopped;

    final Tasks tasks = new Tasks(this);
    final Plugins plugins = new Plugins(this);
    final Services services = new Services();
    final Console console = new Console(this);
    final ConsoleCommandSender consoleSender = new ConsoleSender();
    /** Every player seen since start, online or not, by id. */
    final Map<UUID, StandInPlayer> players = new ConcurrentHashMap<>();
    final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final Map<String, StandInWorld> worlds = new ConcurrentHashMap<>();

    private StandInServer(File workDir, boolean echo) {
        this.workDir = workDir.getAbsoluteFile();
        this.echo = echo;
        world("world");
    }

    /* ------------------------------------------------------------ harness */

    /**
     * Starts a server in this process on that folder, with the plugin found on the class path
     * (its plugin.yml), and returns once the built-ins and the plugin are enabled.
     */
    public static StandInServer start(File workDir) {
        StandInServer server = new StandInServer(workDir, false);
        server.boot(null);
        return server;
    }

    /** Runs one console line as if typed, and returns what was printed while it ran. */
    public String run(String line) {
        int from;
        synchronized (lines) {
            from = lines.size();
            mark = from;
        }
        console.handle(line);
        synchronized (lines) {
            return String.join("\n", lines.subList(from, lines.size()));
        }
    }

    /** Waits up to 5 seconds for a line printed since the last run(...) that contains the fragment. */
    public boolean await(String fragment) {
        long deadline = System.currentTimeMillis() + 5000L;
        int from = mark;
        while (true) {
            synchronized (lines) {
                for (int i = from; i < lines.size(); i++) if (lines.get(i).contains(fragment)) return true;
            }
            if (System.currentTimeMillis() > deadline) return false;
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Every line printed so far. */
    public List<String> output() {
        synchronized (lines) {
            return List.copyOf(lines);
        }
    }

    /** Disables the plugin, then the built-ins, and stops the threads. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        tasks.callSync(plugins::disableAll);
        tasks.shutdown();
        print("[server] Stopped.");
    }

    /* --------------------------------------------------------- the program */

    /** args[0] is the plugin jar; the working folder is the current directory. */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java -jar zenvitro-standin-server.jar <plugin jar>");
            System.exit(2);
        }
        StandInServer server = new StandInServer(new File("."), true);
        server.boot(new File(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !server.stopped && (line = in.readLine()) != null; ) {
            server.print("> " + line);
            server.console.handle(line);
        }
        server.stop();
        System.exit(0);
    }

    private void boot(File pluginJar) {
        // A test that did not stop its server leaves it running; it goes first.
        if (Bukkit.getServer() instanceof StandInServer previous) previous.stop();
        Bukkit.setServer(this);
        disableMetrics();
        tasks.start();
        tasks.callSync(() -> plugins.loadAll(pluginJar));
    }

    /** This machine has no network: bStats finds itself switched off. */
    private void disableMetrics() {
        File config = new File(workDir, "plugins/bStats/config.yml");
        if (config.exists()) return;
        try {
            config.getParentFile().mkdirs();
            Files.writeString(config.toPath(), "enabled: false\n");
        } catch (IOException e) {
            print("[server] error: could not write " + config + ": " + e);
        }
    }

    File pluginsFolder() {
        return new File(workDir, "plugins");
    }

    boolean stopped() {
        return stopped;
    }

    /* ------------------------------------------------------------- output */

    /** Prints text (one line per line of text), with colour codes removed. */
    void print(String text) {
        synchronized (lines) {
            for (String line : strip(text).split("\n", -1)) {
                lines.add(line);
                if (echo) System.out.println(line);
            }
        }
    }

    /** Each line of a message prefixed with who received it. */
    void tell(String who, String message) {
        StringBuilder out = new StringBuilder();
        for (String line : String.valueOf(message).split("\n", -1)) {
            if (out.length() > 0) out.append('\n');
            out.append('[').append(who).append("] ").append(line);
        }
        print(out.toString());
    }

    /** Removes § colour and format codes, the §x§r§r§g§g§b§b hex form included. */
    static String strip(String text) {
        return text.replaceAll("(?i)§[0-9a-fk-orx]", "");
    }

    /* ------------------------------------------------------------ players */

    /** Offline-mode UUID, as a server without authentication gives. */
    static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** A known player by name, online or not (any case), or null. */
    StandInPlayer known(String name) {
        for (StandInPlayer player : players.values()) if (player.getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    StandInWorld world(String name) {
        return worlds.computeIfAbsent(name, n -> new StandInWorld(this, n));
    }

    /** A player's form for offline lookups: the Player while online. */
    private OfflinePlayer offline(UUID id, String name) {
        StandInPlayer player = players.get(id);
        if (player != null && player.isOnline()) return player;
        return new Offline(id, player != null ? player.getName() : name, this);
    }

    /** A player who is not online right now. */
    private record Offline(UUID getUniqueId, String getName, StandInServer server) implements OfflinePlayer {
        @Override public boolean isOnline() { return server.getPlayer(getUniqueId) != null; }
    }

    /* ------------------------------------------------------------- Server */

    @Override public String getName() { return "StandIn"; }
    @Override public String getVersion() { return "1.0.0-standin (MC: 1.21)"; }
    @Override public boolean getOnlineMode() { return false; }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        List<Player> online = new ArrayList<>();
        for (StandInPlayer player : players.values()) if (player.isOnline()) online.add(player);
        return online;
    }

    @Override
    public Player getPlayer(UUID id) {
        StandInPlayer player = players.get(id);
        return player != null && player.isOnline() ? player : null;
    }

    @Override
    public Player getPlayerExact(String name) {
        StandInPlayer player = known(name);
        return player != null && player.isOnline() ? player : null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        return offline(id, null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        StandInPlayer player = known(name);
        return player != null ? offline(player.getUniqueId(), null) : offline(offlineId(name), name);
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        List<OfflinePlayer> all = new ArrayList<>();
        for (StandInPlayer player : players.values()) all.add(offline(player.getUniqueId(), null));
        return all.toArray(new OfflinePlayer[0]);
    }

    /**
     * Exact name match here; Bukkit lowercases the name, so "World" finds "world" there.
     */
    @Override public World getWorld(String name) { return worlds.get(name); }
    @Override public ConsoleCommandSender getConsoleSender() { return consoleSender; }
    @Override public Plugins getPluginManager() { return plugins; }
    @Override public Services getServicesManager() { return services; }
    @Override public Tasks getScheduler() { return tasks; }
    @Override public boolean isPrimaryThread() { return tasks.isMainThread(); }

    @Override
    public boolean isOwnedByCurrentRegion(World world, int chunkX, int chunkZ) {
        return isPrimaryThread();
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chest inventory size must be a multiple of 9 from 9 to 54, not " + size);
        }
        return new StandInInventory(holder, size, title);
    }

    /**
     * All three throw here; Paper provides these schedulers on ordinary servers too, not only on
     * Folia.
     */
    @Override public GlobalRegionScheduler getGlobalRegionScheduler() { throw notFolia(); }
    @Override public AsyncScheduler getAsyncScheduler() { throw notFolia(); }
    @Override public RegionScheduler getRegionScheduler() { throw notFolia(); }

    static UnsupportedOperationException notFolia() {
        return new UnsupportedOperationException("The stand-in server is not Folia");
    }

    /** The console: every permission, and what it is sent is printed as [console]. */
    private final class ConsoleSender implements ConsoleCommandSender {
        @Override public void sendMessage(String message) { tell("console", message); }
        @Override public String getName() { return "CONSOLE"; }
        /**
         * Always true here; on a real server the console is an op, so a node declared with default
         * false still answers false.
         */
        @Override public boolean hasPermission(String node) { return true; }
        @Override public boolean isOp() { return true; }
    }

    /** A world: a name, and items dropped in it are only reported. */
    record StandInWorld(StandInServer server, String getName) implements World {
        @Override
        public void dropItemNaturally(Location at, ItemStack item) {
            // Only prints here; the real method spawns an item entity near the spot.
            server.print("[server] " + StandInInventory.describe(item) + " dropped in " + getName + " at "
                    + at.getBlockX() + " " + at.getBlockY() + " " + at.getBlockZ());
        }
    }
}
