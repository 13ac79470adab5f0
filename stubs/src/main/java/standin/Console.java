// Stand-in host: the console lines of design.md §2 (join, quit, op, perm, commands, hand, tp, inv, click, close,
// claims, papi, vault, othereco, wait, stop).
package standin;

import java.util.Arrays;
import java.util.Locale;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Reads one line at a time; each runs on the main thread and is waited for. */
final class Console {
    private final StandInServer server;

    Console(StandInServer server) {
        this.server = server;
    }

    /** Runs the line; wait and stop run on the caller's thread, join's pre-login off the main thread. */
    void handle(String raw) {
        String line = raw.trim();
        if (line.isEmpty() || line.startsWith("#")) return;
        if (server.stopped()) {
            say("error: the server has stopped");
            return;
        }
        String[] w = line.split("\\s+");
        try {
            switch (w[0].toLowerCase(Locale.ROOT)) {
                case "wait" -> server.tasks.waitTicks(Long.parseLong(w[1]));
                case "stop" -> server.stop();
                case "join" -> join(w[1], w.length > 2 ? w[2].toLowerCase(Locale.ROOT) : null);
                default -> server.tasks.callSync(() -> run(line, w));
            }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            say("error: bad line: " + line);
        } catch (RuntimeException e) {
            say("error: " + line + ": " + e);
            e.printStackTrace(System.err);
        }
    }

    private void say(String text) {
        server.print("[server] " + text);
    }

    /** AsyncPlayerPreLoginEvent on this thread, then PlayerJoinEvent on the main thread. */
    private void join(String name, String locale) {
        StandInPlayer known = server.known(name);
        if (known != null && known.isOnline()) {
            say("error: " + known.getName() + " is already online");
            return;
        }
        String exact = known != null ? known.getName() : name;
        AsyncPlayerPreLoginEvent login = new AsyncPlayerPreLoginEvent(exact, StandInServer.offlineId(exact));
        server.plugins.callEvent(login);
        server.tasks.callSync(() -> {
            StandInPlayer player = server.players.computeIfAbsent(login.getUniqueId(),
                    id -> new StandInPlayer(server, exact));
            player.online(true, locale);
            say(exact + " joined (" + player.getLocale() + ")");
            server.plugins.callEvent(new PlayerJoinEvent(player));
        });
    }

    /** Every other line, on the main thread. */
    private void run(String line, String[] w) {
        if (w[0].endsWith(":") && w.length > 1 && w[1].startsWith("/")) {
            StandInPlayer player = online(w[0].substring(0, w[0].length() - 1));
            if (player != null) server.plugins.dispatch(player, line.substring(line.indexOf('/') + 1));
            return;
        }
        if (w[0].startsWith("/")) {
            server.plugins.dispatch(server.consoleSender, line.substring(1));
            return;
        }
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "quit" -> quit(w[1]);
            case "op", "deop" -> op(w[1], w[0].equalsIgnoreCase("op"));
            case "perm" -> perm(w[1], w[2], w.length < 4 || Boolean.parseBoolean(w[3]));
            case "hand" -> hand(w);
            case "tp" -> tp(w[1], w[2], Integer.parseInt(w[3]), Integer.parseInt(w[4]));
            case "inv" -> inv(w[1]);
            case "click" -> click(w[1], Integer.parseInt(w[2]), w.length > 3 ? w[3] : "LEFT");
            case "close" -> close(w[1]);
            case "claim" -> {
                StandInPlayer player = online(w[1]);
                if (player != null) say(dyClaim().claim(player));
            }
            case "unclaim" -> say(dyClaim().unclaim(w[1], Integer.parseInt(w[2]), Integer.parseInt(w[3])));
            case "transfer" -> say(dyClaim().transfer(w[1], Integer.parseInt(w[2]), Integer.parseInt(w[3]),
                    server.getOfflinePlayer(w[4])));
            case "claims" -> dyClaim().list().forEach(this::say);
            case "papi" -> papi(w[1], line.split("\\s+", 3).length > 2 ? line.split("\\s+", 3)[2] : "");
            case "vault" -> say(vault().vault(server.getOfflinePlayer(w[1]), w[2].toLowerCase(Locale.ROOT),
                    w.length > 3 ? Double.parseDouble(w[3]) : 0));
            case "othereco" -> say(vault().otherEconomy(server.getOfflinePlayer(w[1]), Double.parseDouble(w[2])));
            default -> say("error: unknown line: " + line);
        }
    }

    /** The online player of that name, or null after printing an error. */
    private StandInPlayer online(String name) {
        StandInPlayer player = server.known(name);
        if (player == null || !player.isOnline()) {
            say("error: unknown player " + name + " (not online)");
            return null;
        }
        return player;
    }

    private void quit(String name) {
        StandInPlayer player = online(name);
        if (player == null) return;
        player.closeInventory();
        server.plugins.callEvent(new PlayerQuitEvent(player));
        player.online(false, null);
        say(player.getName() + " left");
    }

    private void op(String name, boolean op) {
        OfflinePlayer player = server.getOfflinePlayer(name);
        if (op) server.ops.add(player.getUniqueId()); else server.ops.remove(player.getUniqueId());
        say(player.getName() + (op ? " is now an operator" : " is no longer an operator"));
    }

    private void perm(String name, String node, boolean value) {
        StandInPlayer player = server.known(name);
        if (player == null) {
            say("error: unknown player " + name);
            return;
        }
        player.permissions.put(node.toLowerCase(Locale.ROOT), value);
        say(player.getName() + " " + node + " = " + value);
    }

    /** {@code hand <player> <MATERIAL> [amount] [name...]}; the name may hold &amp; colour codes. */
    private void hand(String[] w) {
        StandInPlayer player = online(w[1]);
        if (player == null) return;
        Material material = Material.matchMaterial(w[2]);
        if (material == null) {
            say("error: unknown material " + w[2]);
            return;
        }
        ItemStack item = new ItemStack(material, w.length > 3 ? Integer.parseInt(w[3]) : 1);
        if (w.length > 4) {
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(ChatColor.translateAlternateColorCodes('&',
                    String.join(" ", Arrays.copyOfRange(w, 4, w.length))));
            item.setItemMeta(meta);
        }
        player.getInventory().setItemInMainHand(item);
        say(player.getName() + " holds " + StandInInventory.describe(item));
    }

    private void tp(String name, String world, int x, int z) {
        StandInPlayer player = online(name);
        if (player == null) return;
        player.teleport(new Location(server.world(world), x + 0.5, 64, z + 0.5));
        say(player.getName() + " is at " + world + " " + x + " 64 " + z + " (chunk " + (x >> 4) + "," + (z >> 4) + ")");
    }

    /** The open window (title, filled slots), then the main hand and the player's inventory. */
    private void inv(String name) {
        StandInPlayer player = online(name);
        if (player == null) return;
        InventoryView view = player.window();
        if (view == null) {
            say(player.getName() + " has no window open");
        } else {
            StandInInventory top = (StandInInventory) view.getTopInventory();
            say(player.getName() + "'s window \"" + top.title() + "\" (" + top.getSize() + " slots)");
            top.describeSlots("  slot ").forEach(this::say);
        }
        StandInInventory own = (StandInInventory) player.getInventory();
        say(player.getName() + "'s hand: " + StandInInventory.describe(own.getItemInMainHand()));
        own.describeSlots("  inventory slot ").forEach(this::say);
    }

    private void click(String name, int slot, String type) {
        StandInPlayer player = online(name);
        if (player == null) return;
        InventoryView view = player.window();
        if (view == null) {
            say("error: " + player.getName() + " has no window open");
            return;
        }
        if (slot < 0 || slot >= view.getTopInventory().getSize() + view.getBottomInventory().getSize()) {
            say("error: no slot " + slot + " in that window");
            return;
        }
        server.plugins.callEvent(new InventoryClickEvent(view, slot, ClickType.valueOf(type.toUpperCase(Locale.ROOT))));
    }

    private void close(String name) {
        StandInPlayer player = online(name);
        if (player == null) return;
        if (player.window() == null) say("error: " + player.getName() + " has no window open");
        else player.closeInventory();
    }

    private void papi(String name, String text) {
        StandInPlayer player = server.known(name);
        OfflinePlayer who = player != null && player.isOnline() ? player : server.getOfflinePlayer(name);
        PlaceholderApiStandIn papi = PlaceholderApiStandIn.current();
        say(papi == null ? "error: PlaceholderAPI is not running" : "papi " + who.getName() + ": " + papi.apply(who, text));
    }

    private DyClaimStandIn dyClaim() {
        DyClaimStandIn dyClaim = DyClaimStandIn.current();
        if (dyClaim == null) throw new IllegalStateException("DyClaim is not running");
        return dyClaim;
    }

    private VaultStandIn vault() {
        if (!(server.plugins.getPlugin("Vault") instanceof VaultStandIn vault) || !vault.isEnabled()) {
            throw new IllegalStateException("Vault is not running");
        }
        return vault;
    }
}
