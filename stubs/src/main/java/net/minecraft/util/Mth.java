// Stand-in for the host, Minecraft: math helpers.
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    /**
     * Exact, unlike Minecraft's sin and cos, which read a lookup table.
     */
    public static float sin(double x) {
        return (float) Math.sin(x);
    }

    public static float cos(double x) {
        return (float) Math.cos(x);
    }

    public static double atan2(double y, double x) {
        return Math.atan2(y, x);
    }

    public static int floor(float x) {
        return (int) Math.floor(x);
    }

    public static int floor(double x) {
        return (int) Math.floor(x);
    }

    public static int ceil(float x) {
        return (int) Math.ceil(x);
    }

    public static int ceil(double x) {
        return (int) Math.ceil(x);
    }

    public static int clamp(int x, int min, int max) {
        return Math.min(Math.max(x, min), max);
    }

    public static float clamp(float x, float min, float max) {
        return x < min ? min : Math.min(x, max);
    }

    public static float lerp(float t, float a, float b) {
        return a + t * (b - a);
    }

    public static double lerp(double t, double a, double b) {
        return a + t * (b - a);
    }

    public static double positiveModulo(double x, double m) {
        return (x % m + m) % m;
    }

    /** A hash of a position, for per-position randomness (model variants, plant offsets). */
    public static long getSeed(int x, int y, int z) {
        // Multiplies x as a long, while Minecraft multiplies it as an int, so seeds differ for
        // large x.
        long seed = (x * 3129871L) ^ z * 116129781L ^ y;
        seed = seed * seed * 42317861L + seed * 11L;
        return seed >> 16;
    }

}
