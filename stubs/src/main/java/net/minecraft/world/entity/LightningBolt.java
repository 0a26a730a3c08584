// Stand-in for net.minecraft.world.entity.LightningBolt (Minecraft): a lightning strike entity; it exists and can be visual-only, with no fire or damage here.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    private boolean visualOnly;
    private ServerPlayer cause;
    private int life = 2;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    public boolean isVisualOnly() {
        return visualOnly;
    }

    public void setVisualOnly(boolean visualOnly) {
        this.visualOnly = visualOnly;
    }

    public ServerPlayer getCause() {
        return cause;
    }

    public void setCause(ServerPlayer cause) {
        this.cause = cause;
    }

    /** A bolt lasts a couple of ticks, then is gone. */
    @Override
    public void tick() {
        super.tick();
        // The game's bolt may flash again a few times before it goes, but this one always goes on
        // its third tick (life 2, then 1, 0, -1).
        if (--life < 0) {
            discard();
        }
    }
}
