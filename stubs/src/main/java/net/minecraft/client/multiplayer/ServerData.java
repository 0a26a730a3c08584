// Stand-in for net.minecraft.client.multiplayer.ServerData (Minecraft): the name and address of the server the client joined.
package net.minecraft.client.multiplayer;

public class ServerData {
    public String name;
    public String ip;
    private final Type type;

    public ServerData(String name, String ip, Type type) {
        this.name = name;
        this.ip = ip;
        this.type = type;
    }

    public Type type() {
        return type;
    }

    public boolean isLan() {
        return type == Type.LAN;
    }

    public enum Type {
        LAN,
        REALM,
        OTHER
    }
}
