// Stand-in for the Bukkit API (org.bukkit.entity.Player), written for the ZenviTro stand-in host.
package org.bukkit.entity;

import java.util.Set;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissionAttachmentInfo;

/** An online player; holds their own inventory. */
public interface Player extends Entity, OfflinePlayer, CommandSender, InventoryHolder {
    @Override String getName();
    /** Such as en_us or tr_tr. */
    String getLocale();
    @Override PlayerInventory getInventory();
    InventoryView getOpenInventory();
    InventoryView openInventory(Inventory inventory);
    void closeInventory();
    Set<PermissionAttachmentInfo> getEffectivePermissions();
}
