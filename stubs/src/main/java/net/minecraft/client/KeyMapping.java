// Stand-in for Minecraft 26.3's KeyMapping: counts presses of its key while no screen is open. Only mappings
// registered for input (what Fabric's KeyMappingHelper and NeoForge's RegisterKeyMappingsEvent do) get presses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    private static final List<KeyMapping> REGISTERED = new CopyOnWriteArrayList<>();
    private static final Set<Category> CATEGORIES = new CopyOnWriteArraySet<>();

    private final String name;
    private final InputConstants.Type type;
    private final int key;
    private final Category category;
    private int clicks;

    /**
     * Constructing a mapping records it nowhere, unlike the game, whose constructor adds each
     * mapping to its tables of all mappings and of keys; here only registerForInput lets it
     * receive presses.
     */
    public KeyMapping(String name, InputConstants.Type type, int key, Category category) {
        this.name = name;
        this.type = type;
        this.key = key;
        this.category = category;
    }

    public synchronized boolean consumeClick() {
        if (clicks == 0) {
            return false;
        }
        clicks--;
        return true;
    }

    public boolean matches(KeyEvent event) { return type == InputConstants.Type.KEYBOARD && event.key() == key; }

    /** Stand-in only: a key pressed with no screen open clicks every registered mapping bound to it. */
    public static void press(int scancode) {
        for (KeyMapping m : REGISTERED) {
            if (m.matches(new KeyEvent(scancode, 0, 0))) {
                synchronized (m) {
                    m.clicks++;
                }
            }
        }
    }

    public static void registerForInput(KeyMapping mapping) {
        if (!CATEGORIES.contains(mapping.category)) {
            throw new IllegalStateException("Key mapping " + mapping.name + " has an unregistered category " + mapping.category.id());
        }
        REGISTERED.add(mapping);
    }

    public static void registerCategory(Category category) {
        if (!CATEGORIES.add(category)) {
            throw new IllegalArgumentException("Category '" + category.id() + "' is already registered.");
        }
    }

    public static void resetRegistry() {
        REGISTERED.clear();
        CATEGORIES.clear();
    }

    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            Category category = new Category(id);
            registerCategory(category);
            return category;
        }
    }
}
