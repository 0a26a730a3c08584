// Stand-in for dev.ftb.mods.ftblibrary.math.XZ (FTB Library): a pair of integer coordinates, used as a map key.
package dev.ftb.mods.ftblibrary.math;

public record XZ(int x, int z) {

    public static XZ of(int x, int z) {
        return new XZ(x, z);
    }

    public XZ offset(int dx, int dz) {
        return new XZ(x + dx, z + dz);
    }
}
