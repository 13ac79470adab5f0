// Stand-in host: an inventory (org.bukkit.inventory.Inventory / PlayerInventory): chest windows and a
// player's 36 slots, slot 0 being the main hand.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

/** Slots of items; an empty slot holds null. */
final class StandInInventory implements PlayerInventory {
    private final InventoryHolder holder;
    private final String title;
    private final ItemStack[] slots;

    StandInInventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.title = title;
        this.slots = new ItemStack[size];
    }

    String title() {
        return title;
    }

    @Override public int getSize() { return slots.length; }
    @Override public InventoryHolder getHolder() { return holder; }
    @Override public synchronized ItemStack getItem(int slot) { return slots[slot]; }

    @Override
    public synchronized void setItem(int slot, ItemStack item) {
        // The caller's ItemStack is stored as is, so later changes to that object change this
        // slot. Bukkit's setItem stores a copy instead.
        slots[slot] = empty(item) ? null : item;
    }

    @Override
    public synchronized ItemStack[] getStorageContents() {
        return slots.clone();
    }

    /** Never null: air when the hand is empty, as on a real server. */
    @Override
    public ItemStack getItemInMainHand() {
        // The main hand here is always slot 0. On a real server it is whichever hotbar slot (0 to
        // 8) the player holds, so the main hand can change when that slot changes.
        ItemStack hand = getItem(0);
        return hand != null ? hand : new ItemStack(Material.AIR);
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(0, item);
    }

    @Override
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null) throw new IllegalArgumentException("Item cannot be null");
            if (empty(item)) continue;
            int max = Math.max(1, item.getMaxStackSize());
            int rest = item.getAmount();
            for (int s = 0; s < slots.length && rest > 0; s++) {
                ItemStack slot = slots[s];
                if (slot == null || !slot.isSimilar(item) || slot.getAmount() >= max) continue;
                int moved = Math.min(rest, max - slot.getAmount());
                slot.setAmount(slot.getAmount() + moved);
                rest -= moved;
            }
            for (int s = 0; s < slots.length && rest > 0; s++) {
                if (slots[s] != null) continue;
                ItemStack placed = item.clone();
                placed.setAmount(Math.min(rest, max));
                slots[s] = placed;
                rest -= placed.getAmount();
            }
            if (rest > 0) {
                ItemStack over = item.clone();
                over.setAmount(rest);
                left.put(i, over);
            }
        }
        return left;
    }

    private static boolean empty(ItemStack item) {
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }

    /** The filled slots, one line each: slot, material, amount, name and lore. */
    synchronized List<String> describeSlots(String prefix) {
        List<String> out = new ArrayList<>();
        for (int s = 0; s < slots.length; s++) {
            if (slots[s] != null) out.add(prefix + s + ": " + describe(slots[s]));
        }
        return out;
    }

    /** MATERIAL xAMOUNT "name" [lore | lore], colour codes removed. */
    static String describe(ItemStack item) {
        if (item == null || item.getType().isAir()) return "nothing";
        StringBuilder out = new StringBuilder(item.getType().name()).append(" x").append(item.getAmount());
        ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
        if (meta != null && meta.hasDisplayName()) {
            out.append(" \"").append(StandInServer.strip(meta.getDisplayName())).append('"');
        }
        if (meta != null && meta.hasLore() && meta.getLore() != null) {
            out.append(" [").append(StandInServer.strip(String.join(" | ", meta.getLore()))).append(']');
        }
        return out.toString();
    }
}
