// Stand-in for net.minecraft.world.DifficultyInstance (Minecraft): the difficulty at a place and time (what mob spawning is handed); here the world's difficulty as it is.
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty base;
    private final long levelTime;
    private final long chunkInhabitedTime;
    private final float moonBrightness;

    public DifficultyInstance(Difficulty base, long levelTime, long chunkInhabitedTime, float moonBrightness) {
        this.base = base;
        this.levelTime = levelTime;
        this.chunkInhabitedTime = chunkInhabitedTime;
        this.moonBrightness = moonBrightness;
    }

    public Difficulty getDifficulty() {
        return base;
    }

    public long getLevelTime() {
        return levelTime;
    }

    public long getChunkInhabitedTime() {
        return chunkInhabitedTime;
    }

    public float getMoonBrightness() {
        return moonBrightness;
    }

    /** Whether the difficulty is harder than the given one. */
    public boolean isHarderThan(float than) {
        // Compares the bare id; the game compares an effective value also raised by world time,
        // chunk inhabited time and moon brightness.
        return base.getId() > than;
    }
}
