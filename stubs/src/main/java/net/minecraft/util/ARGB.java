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

    public static int color(int red, int green, int blue) {
        return color(255, red, green, blue);
    }

    public static int opaque(int color) {
        return color | 0xFF000000;
    }

    public static int white(float alpha) {
        return as8(alpha) << 24 | 0xFFFFFF;
    }

    /** Scales the colour channels by a factor, keeping alpha. */
    public static int scaleRGB(int color, float scale) {
        return color(alpha(color), clamp8(red(color) * scale), clamp8(green(color) * scale), clamp8(blue(color) * scale));
    }

    /** Channel-wise product of two colours. */
    public static int multiply(int a, int b) {
        return color(alpha(a) * alpha(b) / 255, red(a) * red(b) / 255, green(a) * green(b) / 255, blue(a) * blue(b) / 255);
    }

    private static int as8(float value) {
        return clamp8(value * 255);
    }

    private static int clamp8(float value) {
        return Math.max(0, Math.min(255, (int) value));
    }
}
