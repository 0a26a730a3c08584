// Stand-in for net.neoforged.neoforge.client.model.data.ModelData (NeoForge): extra data a block hands its model; empty here.
package net.neoforged.neoforge.client.model.data;

public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {}
}
