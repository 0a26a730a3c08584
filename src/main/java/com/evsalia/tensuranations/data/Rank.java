/*
 * Six ranks, each with a display title and chat colour, plus permission checks on top. canLead
 * follows declaration order, so only RULER and CO_RULER pass. canManage and canWar are fixed sets,
 * so WARLORD may war but not manage, and STEWARD the reverse.
 */
package com.evsalia.tensuranations.data;

import net.minecraft.ChatFormatting;

/**
 * The ladder inside a nation, top to bottom.
 *
 * <p>Unknown names read as {@link #CITIZEN}.
 */
public enum Rank {
    RULER("Ruler", ChatFormatting.GOLD),
    CO_RULER("Co-Ruler", ChatFormatting.YELLOW),
    GENERAL("General", ChatFormatting.RED),
    STEWARD("Steward", ChatFormatting.AQUA),
    WARLORD("Warlord", ChatFormatting.DARK_RED),
    CITIZEN("Citizen", ChatFormatting.WHITE);

    public final String title;
    public final ChatFormatting color;

    Rank(String title, ChatFormatting color) {
        this.title = title;
        this.color = color;
    }

    /** Ordinal is rank, so smaller is more senior. */
    public boolean atLeast(Rank other) {
        // GENERAL.atLeast(STEWARD) compares 2 <= 3 and is true; reordering the constants changes
        // every result.
        return ordinal() <= other.ordinal();
    }

    public boolean canLead() {
        return atLeast(CO_RULER);
    }

    public boolean canManage() {
        return this == RULER || this == CO_RULER || this == GENERAL || this == STEWARD;
    }

    public boolean canWar() {
        return this == RULER || this == CO_RULER || this == GENERAL || this == WARLORD;
    }

    public boolean canTrade() {
        return canManage();
    }

    public static Rank byName(String name) {
        for (Rank rank : values()) {
            // Accepts the constant name or the title in any case, so both co_ruler and co-ruler
            // match CO_RULER; null matches nothing.
            if (rank.name().equalsIgnoreCase(name) || rank.title.equalsIgnoreCase(name)) {
                return rank;
            }
        }
        return CITIZEN;
    }
}
