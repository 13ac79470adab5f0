// Stand-in host: a player (org.bukkit.entity.Player) driven from the console.
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissionAttachmentInfo;

/**
 * One player, kept for the whole run: offline after quit, the same object again after the next
 * join (inventory, op and granted nodes stay).
 */
final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final StandInInventory inventory;
    /** What the player sees with no window open: their crafting grid (held by the player). */
    private final InventoryView own;
    /** Nodes granted (true) or taken (false) with the console's perm line, lower case. */
    final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private volatile boolean online;
    private volatile String locale = "en_us";
    private volatile Location location;
    private volatile InventoryView open;

    StandInPlayer(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        this.id = StandInServer.offlineId(name);
        this.inventory = new StandInInventory(this, 36, name + "'s inventory");
        this.own = new InventoryView(new StandInInventory(this, 5, "Crafting"), inventory);
        this.location = new Location(server.world("world"), 0.5, 64, 0.5);
    }

    void online(boolean online, String locale) {
        this.online = online;
        if (locale != null) this.locale = locale;
    }

    void teleport(Location to) {
        location = to;
    }

    /** The open window, or null when only the player's own inventory shows. */
    InventoryView window() {
        return open;
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean isValid() { return online; }
    @Override public String getLocale() { return locale; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public PlayerInventory getInventory() { return inventory; }
    /**
     * Throws here; Paper returns an entity scheduler on every server, Folia or not.
     */
    @Override public EntityScheduler getScheduler() { throw StandInServer.notFolia(); }

    /** Printed as [name] text; an offline player receives nothing, as on a real server. */
    @Override
    public void sendMessage(String message) {
        if (online) server.tell(name, message);
    }

    @Override public boolean isOp() { return server.ops.contains(id); }
    @Override public boolean hasPermission(String node) { return server.plugins.hasPermission(this, node); }

    /** The declared nodes this player's op status gives, with the console's grants and removals on top. */
    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Map<String, Boolean> nodes = new LinkedHashMap<>();
        for (String node : server.plugins.defaultNodes(isOp())) nodes.put(node, true);
        nodes.putAll(permissions);
        Set<PermissionAttachmentInfo> out = new LinkedHashSet<>();
        nodes.forEach((node, value) -> out.add(new PermissionAttachmentInfo(node, value)));
        return out;
    }

    @Override
    public InventoryView getOpenInventory() {
        InventoryView view = open;
        return view != null ? view : own;
    }

    /** Closes the window open now (InventoryCloseEvent) and shows this one; main thread only. */
    @Override
    public InventoryView openInventory(Inventory window) {
        mainThread("openInventory");
        if (!online) return null;
        if (open != null) closeInventory();
        open = new InventoryView(window, inventory);
        return open;
    }

    /** Fires InventoryCloseEvent while the window is still open, then closes it; main thread only. */
    @Override
    public void closeInventory() {
        mainThread("closeInventory");
        InventoryView view = open;
        if (view == null) return;
        server.plugins.callEvent(new InventoryCloseEvent(view));
        if (open == view) open = null;
    }

    private void mainThread(String what) {
        if (!server.isPrimaryThread()) throw new IllegalStateException(what + " may only be called on the main thread");
    }

    @Override public String toString() { return "StandInPlayer{" + name + "}"; }
}
