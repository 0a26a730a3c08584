// Stand-in for net.blay09.mods.waystones.api.error.WaystoneTeleportError (Waystones): why a waystone teleport can't happen.
package net.blay09.mods.waystones.api.error;

import net.minecraft.network.chat.Component;

/** A refused teleport; {@link #getComponent()} is the message, or null when there is none. */
public class WaystoneTeleportError {
    private final Component component;

    public WaystoneTeleportError(Component component) {
        this.component = component;
    }

    public Component getComponent() {
        return component;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + (component == null ? "" : ": " + component.getString());
    }

    /** The waystone was removed. */
    public static class InvalidWaystone extends WaystoneTeleportError {
        public InvalidWaystone() {
            super(Component.literal("That waystone is gone."));
        }
    }

    /** The destination's dimension isn't loaded. */
    public static class DimensionNotFound extends WaystoneTeleportError {
        public DimensionNotFound() {
            super(Component.literal("The waystone's dimension doesn't exist."));
        }
    }

    /** The player can't pay the cost. */
    public static class NotEnoughXp extends WaystoneTeleportError {
        public NotEnoughXp() {
            super(Component.literal("You don't have enough experience levels."));
        }
    }

    /** The entity isn't on the server side. */
    public static class NotOnServer extends WaystoneTeleportError {
        public NotOnServer() {
            super(null);
        }
    }
}
