// Stand-in for the host, Minecraft: packed 0xAARRGGBB colour helpers.
package net.minecraft.util;

public final class ARGB {
    private ARGB() {
    }

    public static int alpha(int color) {
        return color >>> 24;
    }

    public static int red(int color) {
        return color >> 16 & 0xFF;
    }

    public static int green(int color) {
        return color >> 8 & 0xFF;
    }

    public static int blue(int color) {
        return color & 0xFF;
    }

    public static int color(int alpha, int red, int green, int blue) {
        return (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
    }

    /** Scales the colour channels by a factor, keeping alpha. */
    public static int scaleRGB(int color, float scale) {
        return color(alpha(color), clamp8(red(color) * scale), clamp8(green(color) * scale), clamp8(blue(color) * scale));
    }

    private static int clamp8(float value) {
        return Math.max(0, Math.min(255, (int) value));
    }
}
