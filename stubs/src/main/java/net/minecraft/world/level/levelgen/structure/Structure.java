// Stand-in for net.minecraft.world.level.levelgen.structure.Structure (Minecraft): a kind of generated structure; none generate here, so chunks never reference one.
package net.minecraft.world.level.levelgen.structure;

public abstract class Structure {
    protected Structure() {
    }
}
