// Stand-in for net.minecraft.core.particles.ParticleType (Minecraft): a registered kind of particle (nothing is drawn here).
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {
    private final boolean overrideLimiter;

    protected ParticleType(boolean overrideLimiter) {
        this.overrideLimiter = overrideLimiter;
    }

    /** Whether the particle is shown even past the client's particle limit. */
    public boolean getOverrideLimiter() {
        return overrideLimiter;
    }
}
