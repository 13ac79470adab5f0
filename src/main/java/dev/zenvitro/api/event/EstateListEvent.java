package dev.zenvitro.api.event;

import dev.zenvitro.estate.ChunkPos;
import dev.zenvitro.estate.EstateListing;

import java.math.BigDecimal;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when chunks are about to be listed.
 * Cancel to prevent the listing.
 */
public class EstateListEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player owner;
    private final EstateListing.Type type;
    private final String world;
    private final List<ChunkPos> chunks;
    private final BigDecimal price;
    private final String currency;
    /**
     * Stored as given; the constructor does not check the range.
     */
    private final int days;
    private boolean cancelled;

    /** Creates an event with a defensive copy of the requested chunk list. */
    public EstateListEvent(boolean async, Player owner, EstateListing.Type type, String world,
                           List<ChunkPos> chunks, BigDecimal price, String currency, int days) {
        super(async);
        this.owner = owner;
        this.type = type;
        this.world = world;
        // List.copyOf gives an immutable snapshot, so later changes to the caller's list do not
        // reach listeners and listeners cannot alter the request. It throws NullPointerException
        // for a null list or null elements.
        this.chunks = List.copyOf(chunks);
        this.price = price;
        this.currency = currency;
        this.days = days;
    }

    /** Player requesting the listing. */
    public Player getOwner() {
        return owner;
    }

    /** Listing type being created. */
    public EstateListing.Type getType() {
        return type;
    }

    /** World of the requested chunks. */
    public String getWorld() {
        return world;
    }

    /** Chunks requested by the owner. */
    public List<ChunkPos> getChunks() {
        // The list is immutable; calling a mutator on it throws UnsupportedOperationException.
        return chunks;
    }

    /** Listing price. */
    public BigDecimal getPrice() {
        return price;
    }

    /** Currency ID for the listing price. */
    public String getCurrency() {
        return currency;
    }

    /** Duration in days. */
    public int getDays() {
        return days;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        // Setting this to true stops the chunks from being listed.
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /** @return shared Bukkit handler list for registrations */
    public static HandlerList getHandlerList() {
        // Same static list as getHandlers, as Bukkit requires per event class.
        return HANDLERS;
    }
}
