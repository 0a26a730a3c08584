// Stand-in for net.minecraft.server.level.ClientInformation (Minecraft): the settings a client sends (language, view distance).
package net.minecraft.server.level;

/**
 * Only language and view distance; the game's record also carries chat, skin and main-hand
 * settings.
 */
public record ClientInformation(String language, int viewDistance) {

    public static ClientInformation createDefault() {
        return new ClientInformation("en_us", 2);
    }
}
