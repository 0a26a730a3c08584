// Stand-in for dev.ftb.mods.ftbranks.api.Rank (FTB Ranks): a rank with an id, a name, a power and the players added to it.
package dev.ftb.mods.ftbranks.api;

import com.mojang.authlib.GameProfile;

public interface Rank {

    String getId();

    String getName();

    /** Higher power ranks come first. */
    int getPower();

    /** Adds the player; false if already added. */
    boolean add(GameProfile profile);

    /** Removes the player; false if not added. */
    boolean remove(GameProfile profile);

    /** Whether the player was added to this rank (conditions aside). */
    boolean isAdded(GameProfile profile);
}
