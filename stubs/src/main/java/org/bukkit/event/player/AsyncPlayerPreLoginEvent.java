// Stand-in for the Bukkit API (org.bukkit.event.player.AsyncPlayerPreLoginEvent), written for the ZenviTro stand-in host.
package org.bukkit.event.player;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A player is logging in; fired off the main thread before the player exists. */
public class AsyncPlayerPreLoginEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final String name;
    private final UUID id;

    public AsyncPlayerPreLoginEvent(String name, UUID id) {
        super(true);
        this.name = name;
        this.id = id;
    }

    public String getName() { return name; }
    public UUID getUniqueId() { return id; }
    /** Nothing on the stand-in refuses a login. */
    public Result getLoginResult() { return Result.ALLOWED; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }

    /** Whether the login may go on. */
    public enum Result { ALLOWED }
}
