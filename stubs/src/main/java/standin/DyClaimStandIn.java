// Stand-in host: the built-in "DyClaim" plugin: claims in memory, one per chunk, with owner, trusted players
// (rights and expiry); transfer and removal fire ClaimTransferEvent / ClaimRemoveEvent.
package standin;

import dev.dyclaim.api.Claim;
import dev.dyclaim.api.event.ClaimRemoveEvent;
import dev.dyclaim.api.event.ClaimTransferEvent;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/** DyClaim: the claims of this run. */
public final class DyClaimStandIn extends JavaPlugin {
    private final Map<UUID, Data> claims = new ConcurrentHashMap<>();

    /** The running stand-in, or null. */
    public static DyClaimStandIn current() {
        Plugin plugin = Bukkit.getServer() == null ? null : Bukkit.getPluginManager().getPlugin("DyClaim");
        return plugin instanceof DyClaimStandIn dyClaim && dyClaim.isEnabled() ? dyClaim : null;
    }

    public Claim at(String world, int chunkX, int chunkZ) {
        for (Data claim : claims.values()) {
            if (claim.world.equals(world) && claim.x == chunkX && claim.z == chunkZ) return claim;
        }
        return null;
    }

    public List<Claim> of(UUID owner) {
        List<Claim> out = new ArrayList<>();
        for (Data claim : claims.values()) if (owner.equals(claim.owner)) out.add(claim);
        return out;
    }

    /** Hands the claim over and fires ClaimTransferEvent; false for an unknown claim. */
    public boolean transfer(UUID claimId, UUID newOwner, String newOwnerName) {
        Data claim = claims.get(claimId);
        if (claim == null) return false;
        UUID previous = claim.owner;
        claim.owner = newOwner;
        claim.ownerName = newOwnerName;
        getServer().getPluginManager().callEvent(new ClaimTransferEvent(claim, previous, newOwner));
        return true;
    }

    public boolean trust(UUID claimId, UUID player, Set<String> rights, long expiresAtMillis) {
        Data claim = claims.get(claimId);
        if (claim == null) return false;
        claim.trusted.put(player, new Trust(Set.copyOf(rights), expiresAtMillis));
        return true;
    }

    public boolean untrust(UUID claimId, UUID player) {
        Data claim = claims.get(claimId);
        return claim != null && claim.trusted.remove(player) != null;
    }

    /* ---------------------------------------------------- console lines */

    /** {@code claim <player>}: the chunk the player stands in. */
    String claim(Player player) {
        Location at = player.getLocation();
        String world = at.getWorld().getName();
        int x = at.getBlockX() >> 4;
        int z = at.getBlockZ() >> 4;
        if (at(world, x, z) != null) return "error: chunk " + x + "," + z + " in " + world + " is already claimed";
        Data claim = new Data(UUID.randomUUID(), world, x, z, player.getUniqueId(), player.getName());
        claims.put(claim.id, claim);
        return player.getName() + " claimed chunk " + x + "," + z + " in " + world + " (claim " + claim.id + ")";
    }

    /** {@code unclaim <world> <x> <z>}: fires ClaimRemoveEvent. */
    String unclaim(String world, int x, int z) {
        Claim claim = at(world, x, z);
        if (claim == null) return "error: no claim at chunk " + x + "," + z + " in " + world;
        claims.remove(claim.getId());
        getServer().getPluginManager().callEvent(new ClaimRemoveEvent(claim));
        return "claim at chunk " + x + "," + z + " in " + world + " removed";
    }

    /** {@code transfer <world> <x> <z> <player>}. */
    String transfer(String world, int x, int z, OfflinePlayer to) {
        Claim claim = at(world, x, z);
        if (claim == null) return "error: no claim at chunk " + x + "," + z + " in " + world;
        transfer(claim.getId(), to.getUniqueId(), to.getName());
        return "claim at chunk " + x + "," + z + " in " + world + " now belongs to " + to.getName();
    }

    /** {@code claims}: one line a claim: world, chunk, owner, trusted players with rights and expiry. */
    List<String> list() {
        List<String> out = new ArrayList<>();
        for (Data c : claims.values()) {
            StringBuilder line = new StringBuilder("claim " + c.world + " " + c.x + "," + c.z + " owner " + c.ownerName);
            c.trusted.forEach((id, trust) -> line.append("; trusted ").append(name(id)).append(' ')
                    .append(trust.rights().stream().sorted().toList()).append(" until ")
                    .append(trust.expiresAt() <= 0 ? "never" : Instant.ofEpochMilli(trust.expiresAt()).toString()));
            out.add(line.toString());
        }
        if (out.isEmpty()) out.add("no claims");
        return out;
    }

    private String name(UUID id) {
        String name = Bukkit.getOfflinePlayer(id).getName();
        return name != null ? name : id.toString();
    }

    @Override
    public void onDisable() {
        claims.clear();
    }

    private record Trust(Set<String> rights, long expiresAt) {}

    /** One claimed chunk. */
    private static final class Data implements Claim {
        final UUID id;
        final String world;
        final int x;
        final int z;
        volatile UUID owner;
        volatile String ownerName;
        final Map<UUID, Trust> trusted = new ConcurrentHashMap<>();

        Data(UUID id, String world, int x, int z, UUID owner, String ownerName) {
            this.id = id;
            this.world = world;
            this.x = x;
            this.z = z;
            this.owner = owner;
            this.ownerName = ownerName;
        }

        @Override public UUID getId() { return id; }
        @Override public String getWorld() { return world; }
        @Override public int getChunkX() { return x; }
        @Override public int getChunkZ() { return z; }
        @Override public UUID getOwner() { return owner; }
        @Override public String getOwnerName() { return ownerName; }
    }
}
