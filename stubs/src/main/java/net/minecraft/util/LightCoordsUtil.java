// Stand-in for the host, Minecraft: packed light coordinates, block light in the low 16 bits and sky light in the high 16 bits, each as level*16 (0..240).
package net.minecraft.util;

public final class LightCoordsUtil {

    private LightCoordsUtil() {
    }

    /** Packs light levels given in sixteenths (0..240), e.g. averaged lights. */
    public static int smoothPack(int block, int sky) {
        return (block & 0xFF) | (sky & 0xFF) << 16;
    }

    public static int block(int packed) {
        return packed >> 4 & 0xF;
    }

    public static int sky(int packed) {
        return packed >>> 20 & 0xF;
    }

    /** The brighter of two packed lights, channel by channel. */
    public static int max(int a, int b) {
        return Math.max(a & 0xFFFF, b & 0xFFFF) | Math.max(a >>> 16, b >>> 16) << 16;
    }
}
