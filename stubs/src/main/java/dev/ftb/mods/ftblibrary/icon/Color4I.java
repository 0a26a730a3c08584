// Stand-in for dev.ftb.mods.ftblibrary.icon.Color4I (FTB Library): an RGBA colour value.
package dev.ftb.mods.ftblibrary.icon;

/** An immutable colour with red, green, blue and alpha from 0 to 255. */
public final class Color4I {
    private final int red, green, blue, alpha;

    private Color4I(int red, int green, int blue, int alpha) {
        this.red = red & 255;
        this.green = green & 255;
        this.blue = blue & 255;
        this.alpha = alpha & 255;
    }

    /** Opaque colour from 0xRRGGBB (higher bits ignored). */
    public static Color4I rgb(int rgb) {
        return new Color4I(rgb >> 16, rgb >> 8, rgb, 255);
    }

    public static Color4I rgb(int red, int green, int blue) {
        return new Color4I(red, green, blue, 255);
    }

    public static Color4I rgba(int red, int green, int blue, int alpha) {
        return new Color4I(red, green, blue, alpha);
    }

    /** Colour from 0xAARRGGBB. */
    public static Color4I rgba(int argb) {
        return new Color4I(argb >> 16, argb >> 8, argb, argb >>> 24);
    }

    public int redi() { return red; }
    public int greeni() { return green; }
    public int bluei() { return blue; }
    public int alphai() { return alpha; }

    /** 0xRRGGBB. */
    public int rgb() { return red << 16 | green << 8 | blue; }

    /** 0xAARRGGBB. */
    public int rgba() { return alpha << 24 | rgb(); }

    public Color4I withAlpha(int alpha) {
        return new Color4I(red, green, blue, alpha);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Color4I c && c.rgba() == rgba();
    }

    @Override
    public int hashCode() {
        return rgba();
    }

    /** "#RRGGBB", or "#AARRGGBB" when not opaque. */
    @Override
    public String toString() {
        return alpha == 255 ? String.format("#%06X", rgb()) : String.format("#%08X", rgba());
    }
}
