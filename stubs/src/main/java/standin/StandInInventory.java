// Stand-in server: inventories (chests, menus, the player's 36 slots with the hand in slot 0) and open views.
package standin;

import java.util.HashMap;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

class StandInInventory implements Inventory {
    private final ItemStack[] items;
    final Component title;

    StandInInventory(int size, Component title) {
        this.items = new ItemStack[size];
        this.title = title;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    /** The held stack itself (changes to it show in the inventory), or null when the slot is empty. */
    @Override
    public ItemStack getItem(int index) {
        if (items[index] != null && items[index].isEmpty())
            items[index] = null;
        return items[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.isEmpty() ? null : item.clone();
    }

    /** Tops up similar stacks, then fills empty slots; what does not fit comes back by argument index. */
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < add.length; i++) {
            if (add[i] == null)
                throw new IllegalArgumentException("Item cannot be null");
            int amount = add[i].getAmount(), max = add[i].getMaxStackSize();
            for (int s = 0; s < items.length && amount > 0; s++) {
                ItemStack have = getItem(s);
                if (have != null && have.isSimilar(add[i]) && have.getAmount() < max) {
                    int n = Math.min(amount, max - have.getAmount());
                    have.setAmount(have.getAmount() + n);
                    amount -= n;
                }
            }
            for (int s = 0; s < items.length && amount > 0; s++) {
                if (getItem(s) == null) {
                    items[s] = add[i].clone();
                    items[s].setAmount(Math.min(amount, max));
                    amount -= items[s].getAmount();
                }
            }
            if (amount > 0) {
                ItemStack rest = add[i].clone();
                rest.setAmount(amount);
                left.put(i, rest);
            }
        }
        return left;
    }

    @Override
    public ItemStack[] getContents() {
        ItemStack[] copy = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++)
            copy[i] = getItem(i);
        return copy;
    }

    @Override
    public void clear() {
        java.util.Arrays.fill(items, null);
    }

    /**
     * Unlike Paper's player inventory, this one has only the 36 storage slots, with no armour or
     * off-hand slots.
     */
    static final class Players extends StandInInventory implements PlayerInventory {
        Players(StandInPlayer owner) {
            super(36, Component.text(owner.getName()));
        }

        @Override
        public ItemStack getItemInMainHand() {
            // The main hand is always slot 0, not the hotbar slot the player has selected as on a
            // server.
            ItemStack hand = getItem(0);
            return hand == null ? new ItemStack(Material.AIR) : hand;
        }
    }

    record View(StandInPlayer player, Inventory top) implements InventoryView {
        public Inventory getTopInventory() { return top; }

        public Inventory getBottomInventory() { return player.getInventory(); }

        public HumanEntity getPlayer() { return player; }

        public Component title() { return ((StandInInventory) top).title; }
    }
}
