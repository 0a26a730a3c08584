// Stand-in for com.mojang.blaze3d.platform.Window (Minecraft): the window's size in pixels and its GUI scale; no real window is opened.
package com.mojang.blaze3d.platform;

public final class Window {
    private int width;
    private int height;
    private double guiScale;

    /** A window of {@code width} x {@code height} pixels with the given GUI scale. */
    public Window(int width, int height, double guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    /** The handle GLFW would give; there is no native window, so 0. */
    public long getWindow() {
        return 0L;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    public double getGuiScale() {
        return guiScale;
    }

    public void setGuiScale(double scale) {
        guiScale = scale;
    }

    /** The width in GUI pixels, rounded up. */
    public int getGuiScaledWidth() {
        int scaled = (int) (width / guiScale);
        return width / guiScale > scaled ? scaled + 1 : scaled;
    }

    public int getGuiScaledHeight() {
        int scaled = (int) (height / guiScale);
        return height / guiScale > scaled ? scaled + 1 : scaled;
    }

    /** Stand-in for the user resizing the window. */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
