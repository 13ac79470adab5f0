// Stand-in for the PlaceholderAPI API (me.clip.placeholderapi.expansion.PlaceholderExpansion), written for the
// ZenviTro stand-in host; registration goes to the host's "PlaceholderAPI" stand-in.
package me.clip.placeholderapi.expansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

import standin.PlaceholderApiStandIn;

/** Answers %identifier_params% placeholders. */
public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion stays registered across a PlaceholderAPI reload. */
    public boolean persist() { return false; }

    /** False when PlaceholderAPI is not running or the identifier is taken. */
    public boolean register() { return PlaceholderApiStandIn.register(this); }

    public boolean unregister() { return PlaceholderApiStandIn.unregister(this); }

    /** Null leaves the placeholder as it was. */
    public String onRequest(OfflinePlayer player, String params) {
        return onPlaceholderRequest(player instanceof Player online ? online : null, params);
    }

    public String onPlaceholderRequest(Player player, String params) { return null; }
}
