// Stand-in for the host, Minecraft: colour and alpha blend factors of a pipeline.
package com.mojang.blaze3d.pipeline;

public record BlendFunction(Factor sourceColor, Factor destColor, Factor sourceAlpha, Factor destAlpha) {
    public enum Factor {
        ONE,
        SRC_ALPHA,
        ONE_MINUS_SRC_ALPHA
    }

    public static final BlendFunction ADDITIVE = new BlendFunction(Factor.ONE, Factor.ONE, Factor.ONE, Factor.ONE);
    public static final BlendFunction TRANSLUCENT =
        new BlendFunction(Factor.SRC_ALPHA, Factor.ONE_MINUS_SRC_ALPHA, Factor.ONE, Factor.ONE_MINUS_SRC_ALPHA);
}
