// Stand-in for net.minecraft.core.particles.ParticleOptions (Minecraft): what a particle to send is (its type and any parameters).
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
