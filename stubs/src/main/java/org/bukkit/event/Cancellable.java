// Stand-in for the Bukkit API (org.bukkit.event.Cancellable), written for the ZenviTro stand-in host.
package org.bukkit.event;

/** An event a listener may cancel. */
public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
