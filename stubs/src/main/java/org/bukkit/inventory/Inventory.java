// Stand-in of the Bukkit/Paper server API for building and running MinecraftAlarm without a game server; only what the plug-in calls.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;
import org.bukkit.event.inventory.InventoryType;

/**
 * Slots of items. As on the server, setItem stores a copy and getItem/getContents hand out the
 * stored items themselves (changing one changes the inventory); empty slots are null.
 */
public class Inventory {

    private final InventoryHolder holder;
    private final String title;
    private final ItemStack[] items;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.title = title;
        this.items = new ItemStack[size];
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    /** The title a view of this inventory shows. */
    public String getTitle() {
        return title;
    }

    /** A plain inventory is a chest-like one. */
    public InventoryType getType() {
        return InventoryType.CHEST;
    }

    public int getSize() {
        return items.length;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    public void clear() {
        Arrays.fill(items, null);
    }

    public ItemStack[] getContents() {
        return items.clone();
    }

    /** Sets every slot; missing entries clear their slots. */
    public void setContents(ItemStack[] contents) {
        if (contents.length > items.length) {
            throw new IllegalArgumentException("Too many items: " + contents.length + " > " + items.length);
        }
        for (int i = 0; i < items.length; i++) {
            setItem(i, i < contents.length ? contents[i] : null);
        }
    }

    /** The slots items are added to; all of them here. */
    public ItemStack[] getStorageContents() {
        return getContents();
    }

    /**
     * Fills partial stacks of the same item first, then empty storage slots, in slot order. The
     * given items are not changed; what did not fit comes back by argument index.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... toAdd) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        int storage = getStorageContents().length;
        for (int i = 0; i < toAdd.length; i++) {
            ItemStack item = toAdd[i];
            if (item == null) {
                throw new IllegalArgumentException("Item cannot be null");
            }
            int remaining = item.getAmount();
            int max = item.getMaxStackSize();
            for (int slot = 0; slot < storage && remaining > 0; slot++) {
                ItemStack present = items[slot];
                if (present != null && present.isSimilar(item) && present.getAmount() < max) {
                    int moved = Math.min(max - present.getAmount(), remaining);
                    present.setAmount(present.getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int slot = 0; slot < storage && remaining > 0; slot++) {
                if (items[slot] == null) {
                    ItemStack part = item.clone();
                    part.setAmount(Math.min(max, remaining));
                    items[slot] = part;
                    remaining -= part.getAmount();
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }
}
