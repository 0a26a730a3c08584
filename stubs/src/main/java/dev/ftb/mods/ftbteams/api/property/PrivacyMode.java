// Stand-in for dev.ftb.mods.ftbteams.api.property.PrivacyMode (FTB Teams): who a team setting lets in.
package dev.ftb.mods.ftbteams.api.property;

public enum PrivacyMode {
    /** The team and its allies. */
    ALLIES,
    /** Only the team's members. */
    PRIVATE,
    /** Everyone. */
    PUBLIC
}
