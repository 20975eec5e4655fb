/*
 * Enlarges the block volume Sodium gathers when preparing a level slice. It intercepts the
 * BoundingBox construction in prepare and passes adjusted bounds to the original constructor.
 */
package com.melvimex.compat.sodium.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.caffeinemc.mods.sodium.client.world.LevelSlice;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/** Widens the sliced volume by {@code EXTRA} blocks on every side. */
@Mixin(LevelSlice.class)
abstract class LevelSliceMixin {
    /**
     * On one axis, a box from 0 to 15 becomes -2 to 17, which is 20 blocks instead of 16.
     */
    @Unique private static final int EXTRA = 2;

    @WrapOperation(
        method = "prepare",
        at = @At(value = "NEW", target = "net/minecraft/world/level/levelgen/structure/BoundingBox")
    )
    private static BoundingBox melvimex$widenVolume(
        final int minX, final int minY, final int minZ, final int maxX, final int maxY, final int maxZ,
        final Operation<BoundingBox> original
    ) {
        // Every minimum shrinks and every maximum grows by the same amount, so the box stays
        // centered on the original.
        return original.call(
            minX - EXTRA, minY - EXTRA, minZ - EXTRA, maxX + EXTRA, maxY + EXTRA, maxZ + EXTRA
        );
    }
}
