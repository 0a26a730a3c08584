// Stand-in for net.neoforged.neoforgespi.language.IModInfo (NeoForge SPI): the id and display name of a loaded mod.
package net.neoforged.neoforgespi.language;

/**
 * Has only two of NeoForge's methods; getVersion and the rest are absent.
 */
public interface IModInfo {
    String getModId();

    String getDisplayName();
}
