// Stand-in for net.minecraft.util.datafix.DataFixTypes (Minecraft): kinds of saved data the game can upgrade; no upgrading happens here.
package net.minecraft.util.datafix;

public enum DataFixTypes {
    LEVEL,
    PLAYER,
    CHUNK,
    STRUCTURE,
    SAVED_DATA_COMMAND_STORAGE,
    SAVED_DATA_FORCED_CHUNKS,
    SAVED_DATA_MAP_DATA,
    SAVED_DATA_RAIDS,
    SAVED_DATA_SCOREBOARD
}
