// Stand-in for net.minecraft.client.KeyMapping (Minecraft + NeoForge): a named key binding with its key, conflict context, held state and queued clicks.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final String category;
    private final InputConstants.Key defaultKey;
    private final IKeyConflictContext conflictContext;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, KeyConflictContext.UNIVERSAL, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this(name, KeyConflictContext.UNIVERSAL, type, keyCode, category);
    }

    public KeyMapping(String name, IKeyConflictContext conflictContext, InputConstants.Type type, int keyCode, String category) {
        this(name, conflictContext, type.getOrCreate(keyCode), category);
    }

    public KeyMapping(String name, IKeyConflictContext conflictContext, InputConstants.Key key, String category) {
        this.name = name;
        this.category = category;
        this.conflictContext = conflictContext;
        this.defaultKey = key;
        this.key = key;
        ALL.put(name, this);
    }

    // ---- static: the keyboard reports to every mapping on the key ------------------

    /** A press of {@code key}: each live mapping on it counts one click. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : on(key)) if (mapping.conflictContext.isActive()) mapping.clickCount++;
    }

    /** The key went down or up: live mappings follow it (a release always reaches them). */
    public static void set(InputConstants.Key key, boolean held) {
        for (KeyMapping mapping : on(key)) if (!held || mapping.conflictContext.isActive()) mapping.setDown(held);
    }

    public static void releaseAll() {
        for (KeyMapping mapping : ALL.values()) mapping.release();
    }

    private static List<KeyMapping> on(InputConstants.Key key) {
        List<KeyMapping> out = new ArrayList<>();
        for (KeyMapping mapping : ALL.values()) if (mapping.key == key) out.add(mapping);
        return out;
    }

    // ---- state ---------------------------------------------------------------------

    public boolean isDown() {
        return isDown && conflictContext.isActive();
    }

    public void setDown(boolean down) {
        isDown = down;
    }

    /** Takes one queued click, if any. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    private void release() {
        clickCount = 0;
        isDown = false;
    }

    /** Whether a key event with these codes is this mapping's key. */
    public boolean matches(int keyCode, int scanCode) {
        if (keyCode == InputConstants.UNKNOWN.getValue())
            return key.getType() == InputConstants.Type.SCANCODE && key.getValue() == scanCode;
        return key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keyCode;
    }

    public boolean matchesMouse(int button) {
        return key.getType() == InputConstants.Type.MOUSE && key.getValue() == button;
    }

    // ---- description ---------------------------------------------------------------

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public InputConstants.Key getDefaultKey() {
        return defaultKey;
    }

    /**
     * The new key takes effect at once, because on() scans every mapping; in Minecraft the key
     * lookup sees the new key only after KeyMapping.resetMapping().
     */
    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    public boolean isDefault() {
        return key.equals(defaultKey);
    }

    public boolean isUnbound() {
        return key.equals(InputConstants.UNKNOWN);
    }

    public IKeyConflictContext getKeyConflictContext() {
        return conflictContext;
    }

    /** The bound key's name as shown to the player, such as "P". */
    public Component getTranslatedKeyMessage() {
        return key.getDisplayName();
    }

    public String saveString() {
        return key.getName();
    }

    @Override
    public int compareTo(KeyMapping other) {
        // Sorts by the raw category and name strings, whereas Minecraft orders categories by their
        // registered sort order and names by their translated text.
        return category.equals(other.category) ? name.compareTo(other.name) : category.compareTo(other.category);
    }
}
