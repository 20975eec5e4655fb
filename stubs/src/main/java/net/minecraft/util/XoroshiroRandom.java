// Stand-in for the host, Minecraft: the xoroshiro128++ generator behind RandomSource, seeded through splitmix64.
package net.minecraft.util;

final class XoroshiroRandom implements RandomSource {
    private long lo, hi;

    XoroshiroRandom(long seed) {
        setSeed(seed);
    }

    private static long mix(long z) {
        z = (z ^ z >>> 30) * 0xBF58476D1CE4E5B9L;
        z = (z ^ z >>> 27) * 0x94D049BB133111EBL;
        return z ^ z >>> 31;
    }

    @Override
    public void setSeed(long seed) {
        // Minecraft's xoroshiro source expands the seed differently, so equal seeds give different
        // numbers there.
        lo = mix(seed + 0x9E3779B97F4A7C15L);
        hi = mix(seed + 2 * 0x9E3779B97F4A7C15L);
        if ((lo | hi) == 0) lo = 0x9E3779B97F4A7C15L;
    }

    @Override
    public long nextLong() {
        long l = lo, h = hi;
        long result = Long.rotateLeft(l + h, 17) + l;
        h ^= l;
        lo = Long.rotateLeft(l, 49) ^ h ^ h << 21;
        hi = Long.rotateLeft(h, 28);
        return result;
    }

}
