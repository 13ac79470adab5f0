// Stand-in for the Bukkit API (org.bukkit.permissions.PermissionAttachmentInfo), written for the ZenviTro stand-in host.
package org.bukkit.permissions;

/** One permission node a player holds, set true or false. */
public class PermissionAttachmentInfo {
    private final String permission;
    private final boolean value;

    public PermissionAttachmentInfo(String permission, boolean value) {
        this.permission = permission;
        this.value = value;
    }

    public String getPermission() { return permission; }

    public boolean getValue() { return value; }
}
