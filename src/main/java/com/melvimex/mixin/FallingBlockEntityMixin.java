package com.melvimex.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.melvimex.world.BlockFalls;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Where {@link BlockFalls} owns a level's falls, a block that starts to fall stays a real block:
 * {@code fall} neither clears its slot nor adds the ghost entity to the level, and hands the ghost
 * to {@code BlockFalls}, which moves the block down step by step.
 */
@Mixin(FallingBlockEntity.class)
abstract class FallingBlockEntityMixin {
    @WrapOperation(method = "fall", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/Level;setBlock(Lnet/minecraft/core/BlockPos;"
                    + "Lnet/minecraft/world/level/block/state/BlockState;I)Z"))
    private static boolean melvimex$keepBlock(Level level, BlockPos pos, BlockState state, int flags,
            Operation<Boolean> original) {
        // The block stays in its slot until BlockFalls moves it; reported as placed.
        return BlockFalls.handles(level) || original.call(level, pos, state, flags);
    }

    @WrapOperation(method = "fall", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/Level;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z"))
    private static boolean melvimex$trackGhost(Level level, Entity ghost, Operation<Boolean> original) {
        if (!BlockFalls.handles(level)) return original.call(level, ghost);
        // The ghost stays out of the level: it only carries the block's state and fall settings.
        // A block that is asked to fall again while still tracked brings a second ghost for the
        // same spot, which BlockFalls folds into the faller already there.
        BlockFalls.track((ServerLevel) level, (FallingBlockEntity) ghost);
        return true;
    }
}
