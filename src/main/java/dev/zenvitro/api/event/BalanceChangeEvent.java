package dev.zenvitro.api.event;

import dev.zenvitro.economy.TransactionKind;

import java.math.BigDecimal;
import java.util.UUID;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when a balance is about to change.
 * Cancel to prevent the change.
 */
public class BalanceChangeEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID player;
    private final String currency;
    private final BigDecimal amount;
    private final TransactionKind kind;
    private boolean cancelled;

    /**
     * The async flag must match the calling thread, since balance changes may run on the IO
     * executor as well as the main thread.
     */
    public BalanceChangeEvent(boolean async, UUID player, String currency, BigDecimal amount, TransactionKind kind) {
        super(async);
        this.player = player;
        this.currency = currency;
        this.amount = amount;
        this.kind = kind;
    }

    /** Affected player. */
    public UUID getPlayer() {
        return player;
    }

    /** Currency ID being changed. */
    public String getCurrency() {
        return currency;
    }

    /** Amount of the change. */
    public BigDecimal getAmount() {
        // The value comes from whoever fires the event; the constructor does not check its sign or
        // scale.
        return amount;
    }

    /** Transaction kind. */
    public TransactionKind getKind() {
        return kind;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        // Setting this to true stops the balance from changing.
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
