package com.melvimex.world;

/**
 * Per-state caches that every {@code BlockState} carries, added to the block state base by
 * {@code BlockStateBaseMixin}. Each value holds a generation stamp next to its payload, so a cache
 * goes stale by bumping the generation rather than by walking every state.
 */
public interface BlockClassHolder {
    /** {@code MaterialRegistry}'s cached material: generation in the high 16 bits, code in the low 16; 0 when never set. */
    int melvimex$materialInfo();

    void melvimex$setMaterialInfo(int info);

    /** {@link BlockClass}'s cached class: generation in the high 24 bits, kind and fill in the low 8; 0 when never set. */
    int melvimex$blockClass();

    void melvimex$setBlockClass(int info);
}
