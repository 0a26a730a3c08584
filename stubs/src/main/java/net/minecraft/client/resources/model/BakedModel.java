// Stand-in for net.minecraft.client.resources.model.BakedModel (Minecraft): a block's model, as the block renderer hands it out; it has no geometry here.
package net.minecraft.client.resources.model;

public interface BakedModel {
}
