// Stand-in for Minecraft 26.3's Items: the items the mod shows (colours stand in for their art).
package net.minecraft.world.item;

import net.minecraft.resources.Identifier;

public final class Items {
    public static final Item JUKEBOX = item("jukebox", 0xFF6B4A33);
    public static final Item SPYGLASS = item("spyglass", 0xFFC08A3E);
    public static final Item BOOK = item("book", 0xFF8E3B2C);
    public static final Item NAME_TAG = item("name_tag", 0xFFD8CFA8);
    public static final Item MUSIC_DISC_WAIT = item("music_disc_wait", 0xFF3D7FD6);
    public static final Item MUSIC_DISC_CHIRP = item("music_disc_chirp", 0xFFC8342A);
    public static final Item MUSIC_DISC_CAT = item("music_disc_cat", 0xFF3FA535);

    private Items() { }

    private static Item item(String path, int color) { return new Item(Identifier.withDefaultNamespace(path), color); }
}
