package dev.zenvitro.hook;

import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/**
 * Optional staff-alert integration with DyDiscord. Inactive when DyDiscord is
 * absent, disabled, or has no staff-alert API; alerts then stay in game and in
 * the console only.
 */
public final class DyDiscordHook {

    private final Logger logger;
    private volatile boolean available;

    public DyDiscordHook(Logger logger) {
        this.logger = logger;
    }

    /** Detect DyDiscord. Safe to call repeatedly. */
    public void start(Plugin dyDiscord, boolean integrationEnabled) {
        // Cleared first, so a repeated call after DyDiscord is disabled or the setting is turned
        // off leaves the hook inactive.
        this.available = false;
        if (!integrationEnabled || dyDiscord == null || !dyDiscord.isEnabled()) return;
        if (hasStaffAlertApi(dyDiscord)) {
            available = true;
            return;
        }
        // Logged only when DyDiscord is enabled and integration is on, so the message means the
        // API check failed.
        logger.info("DyDiscord " + dyDiscord.getDescription().getVersion()
                + " has no staff-alert API yet; ZenviTro alerts are shown in game and in the console only.");
    }

    /** No staff-alert API is known yet, so this never matches. */
    private static boolean hasStaffAlertApi(Plugin dyDiscord) {
        return false;
    }

    public boolean available() {
        return available;
    }

    /** Does nothing while the integration is inactive. */
    public void staffAlert(String text) {
        // While inactive the text is dropped; callers must show alerts in game themselves.
        if (!available) return;
    }

}
