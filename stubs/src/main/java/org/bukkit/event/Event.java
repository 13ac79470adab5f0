// Stand-in for the Bukkit API (org.bukkit.event.Event), written for the ZenviTro stand-in host.
package org.bukkit.event;

/** Something that happened; an async event is fired off the main thread. */
public abstract class Event {
    private final boolean async;

    protected Event() { this(false); }

    protected Event(boolean isAsync) { this.async = isAsync; }

    public final boolean isAsynchronous() { return async; }

    public String getEventName() { return getClass().getSimpleName(); }

    public abstract HandlerList getHandlers();
}
