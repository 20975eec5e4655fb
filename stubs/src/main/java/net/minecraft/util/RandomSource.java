// Stand-in for the host, Minecraft: a seeded pseudo-random source.
package net.minecraft.util;

public interface RandomSource {
    /**
     * Both factories give xoroshiro here, while Minecraft's give its legacy linear congruential
     * source, so seeded numbers differ.
     */
    static RandomSource create() {
        return new XoroshiroRandom(System.nanoTime() ^ Thread.currentThread().getId() * 0x9E3779B97F4A7C15L);
    }

    static RandomSource create(long seed) {
        return new XoroshiroRandom(seed);
    }

    void setSeed(long seed);

    long nextLong();

    /** Uniform in 0..bound-1, without modulo bias. */
    default int nextInt(int bound) {
        if (bound <= 0) throw new IllegalArgumentException("Bound must be positive");
        long r = (nextLong() >>> 32) * bound;
        long low = r & 0xFFFFFFFFL;
        if (low < bound) {
            long threshold = (-bound & 0xFFFFFFFFL) % bound;
            while (low < threshold) {
                r = (nextLong() >>> 32) * bound;
                low = r & 0xFFFFFFFFL;
            }
        }
        return (int) (r >>> 32);
    }

    default float nextFloat() {
        return (nextLong() >>> 40) * 0x1.0p-24f;
    }

    default double nextDouble() {
        return (nextLong() >>> 11) * 0x1.0p-53;
    }

}
