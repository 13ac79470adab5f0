package dev.zenvitro.api.event;

import java.math.BigDecimal;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/**
 * Fired when a player is about to list an item for sale.
 * Cancel to prevent the listing.
 */
public class AuctionListEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player seller;
    private final ItemStack item;
    private final BigDecimal price;
    private final String currency;
    private boolean cancelled;

    /**
     * The item is stored as given; copying happens only when getItem is read.
     */
    public AuctionListEvent(boolean async, Player seller, ItemStack item, BigDecimal price, String currency) {
        super(async);
        this.seller = seller;
        this.item = item;
        this.price = price;
        this.currency = currency;
    }

    /** Player listing the item. */
    public Player getSeller() {
        return seller;
    }

    /** Defensive copy of the item being listed. */
    public ItemStack getItem() {
        // Each call returns a fresh clone, so listeners that edit the returned stack do not change
        // what gets listed.
        return item.clone();
    }

    /** Asking price. */
    public BigDecimal getPrice() {
        return price;
    }

    /** Currency ID for the asking price. */
    public String getCurrency() {
        return currency;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        // Setting this to true stops the item from being listed.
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
