// Stand-in for net.minecraft.world.Clearable (Minecraft): something whose contents can be emptied at once.
package net.minecraft.world;

public interface Clearable {
    void clearContent();

    static void tryClear(Object object) {
        if (object instanceof Clearable clearable) {
            clearable.clearContent();
        }
    }
}
