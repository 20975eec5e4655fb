// Stand-in for the host, Minecraft: blending and colour write mask of a pipeline's colour target.
package com.mojang.blaze3d.pipeline;

import java.util.Optional;

public record ColorTargetState(Optional<BlendFunction> blendFunction, int writeMask) {
    public static final int WRITE_ALL = 15;
    public static final ColorTargetState DEFAULT = new ColorTargetState(Optional.empty(), WRITE_ALL);

    public ColorTargetState(BlendFunction blendFunction) {
        this(Optional.of(blendFunction), WRITE_ALL);
    }
}
