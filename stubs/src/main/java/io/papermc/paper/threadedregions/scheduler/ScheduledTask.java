// Stand-in for Paper's Folia scheduler API (ScheduledTask), only compiled against: the stand-in host is not Folia.
package io.papermc.paper.threadedregions.scheduler;

/** A task handed to one of Folia's schedulers. */
public interface ScheduledTask {
    /**
     * Returns nothing here; Folia's cancel returns a CancelledState.
     */
    void cancel();
}
