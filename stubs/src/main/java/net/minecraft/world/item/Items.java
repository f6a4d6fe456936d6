// Stand-in for Minecraft 26.3's Items: the items the mod shows (colours stand in for their art).
package net.minecraft.world.item;

public final class Items {
    public static final Item JUKEBOX = new Item(0xFF6B4A33);
    public static final Item SPYGLASS = new Item(0xFFC08A3E);
    public static final Item BOOK = new Item(0xFF8E3B2C);
    public static final Item NAME_TAG = new Item(0xFFD8CFA8);
    public static final Item MUSIC_DISC_WAIT = new Item(0xFF3D7FD6);
    public static final Item MUSIC_DISC_CHIRP = new Item(0xFFC8342A);
    public static final Item MUSIC_DISC_CAT = new Item(0xFF3FA535);
}
