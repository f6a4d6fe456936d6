// Stand-in for Minecraft 26.3's ItemStack: one item.
package net.minecraft.world.item;

public final class ItemStack {
    private final Item item;

    public ItemStack(Item item) { this.item = item; }
    public Item getItem() { return item; }
}
