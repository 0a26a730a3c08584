// Stand-in for net.neoforged.neoforge.capabilities.ICapabilityProvider (NeoForge): gives an object's capability (e.g. a block entity's), or null.
package net.neoforged.neoforge.capabilities;

@FunctionalInterface
public interface ICapabilityProvider<O, C, T> {
    T getCapability(O object, C context);
}
