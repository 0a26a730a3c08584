// Stand-in for net.neoforged.neoforge.client.settings.IKeyConflictContext (NeoForge): when a key mapping is live.
package net.neoforged.neoforge.client.settings;

public interface IKeyConflictContext {
    boolean isActive();

    boolean conflicts(IKeyConflictContext other);
}
