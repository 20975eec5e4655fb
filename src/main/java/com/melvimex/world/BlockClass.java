package com.melvimex.world;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * What the mod makes of a block state: its kind (air, terrain or any other block) and, for terrain,
 * how full its cube is. Both are read for every cell of every meshed section and every collision
 * query, so they are cached on the state itself ({@link BlockClassHolder}) until
 * {@link #invalidate} says the tags changed.
 */
public final class BlockClass {
    /** Natural ground, drawn and collided with as one smooth surface. */
    public static final TagKey<Block> TERRAIN = TagKey.create(Registries.BLOCK,
            Identifier.fromNamespaceAndPath("melvimex", "terrain"));

    public static final int AIR = 0;
    public static final int OTHER = 1;
    public static final int TERRAIN_KIND = 2;
    /** The fill of a full block, in sixteenths of its height. */
    public static final int FULL = 16;

    /**
     * Stamped into each cached class; a cache with another stamp is stale. Starts at 1 because a
     * state's field starts at 0, which must never match. It wraps within 24 bits.
     */
    private static volatile int generation = 1;

    private BlockClass() {}

    /** 0 air, 1 any other block, 2 terrain (tag {@code #melvimex:terrain}). */
    public static int kind(BlockState state) {
        return info(state) >> 5 & 3;
    }

    /**
     * How full the cube is, 0..16: 16 for a full terrain block, less for layered terrain (snow: two
     * per layer), 0 for anything that is not terrain.
     */
    public static int fill(BlockState state) {
        return info(state) & 31;
    }

    /**
     * The field value at a sample centre for a cube filled to {@code fill} (0..1) with an empty
     * cell (-0.5) above and a full one (0.5) below: the linear crossing towards the emptier
     * neighbour then lies exactly at the fill height. Full gives 0.5, half gives 0, empty -0.5.
     */
    public static float density(float fill) {
        if (fill >= 0.5f) {
            // Crossing between this sample (y + 0.5) and the empty one above at y + fill.
            return 0.5f * (fill - 0.5f) / (1.5f - fill);
        }
        // Crossing between the full sample below (y - 0.5) and this one at y + fill.
        return 0.5f - 0.5f / (fill + 0.5f);
    }

    /**
     * Whether the block is part of the smooth surface: full terrain, or partial terrain standing on
     * full terrain (a snow layer on a hill, not one on a fence).
     */
    public static boolean isSmoothed(BlockGetter level, BlockPos pos, BlockState state) {
        int info = info(state);
        if ((info >> 5 & 3) != TERRAIN_KIND) return false;
        int fill = info & 31;
        if (fill == FULL) return true;
        if (fill == 0) return false;
        BlockState below = level.getBlockState(pos.below());
        return kind(below) == TERRAIN_KIND && fill(below) == FULL;
    }

    /** Every cached class goes stale, e.g. after the block tags changed. */
    public static synchronized void invalidate() {
        int next = generation + 1 & 0xFFFFFF;
        generation = next == 0 ? 1 : next;
    }

    private static int info(BlockState state) {
        BlockClassHolder holder = (BlockClassHolder) state;
        int cached = holder.melvimex$blockClass();
        int stamp = generation;
        if (cached >>> 8 == stamp) return cached & 0xFF;
        // Classifying is deterministic, so threads racing here store the same value.
        int info = classify(state);
        holder.melvimex$setBlockClass(stamp << 8 | info);
        return info;
    }

    /** Kind in bits 5-6, fill in bits 0-4. */
    private static int classify(BlockState state) {
        if (state.isAir()) return AIR << 5;
        if (!state.is(TERRAIN)) return OTHER << 5;
        int fill = state.hasProperty(BlockStateProperties.LAYERS)
                ? Math.min(FULL, 2 * state.getValue(BlockStateProperties.LAYERS)) : FULL;
        return TERRAIN_KIND << 5 | fill;
    }
}
