// Stand-in for net.minecraft.core.particles.SimpleParticleType (Minecraft): a particle type without parameters, usable directly as its own options.
package net.minecraft.core.particles;

import net.minecraft.core.registries.BuiltInRegistries;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    public SimpleParticleType(boolean overrideLimiter) {
        super(overrideLimiter);
    }

    @Override
    public SimpleParticleType getType() {
        return this;
    }

    @Override
    public String toString() {
        return "Particle[" + BuiltInRegistries.PARTICLE_TYPE.getKey(this) + "]";
    }
}
