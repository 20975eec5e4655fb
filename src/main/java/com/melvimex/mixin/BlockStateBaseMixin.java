package com.melvimex.mixin;

import com.melvimex.world.BlockClassHolder;
import com.melvimex.world.SmoothCollision;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gives every block state the mod's per-state caches, and smooths the collision of natural ground
 * where the state is asked for it within a level.
 */
@Mixin(BlockBehaviour.BlockStateBase.class)
abstract class BlockStateBaseMixin implements BlockClassHolder {
    /**
     * Both start at 0, which no generation stamp matches. Plain ints: racing threads write the
     * same value, and an int is never torn.
     */
    @Unique private int melvimex$materialInfo;
    @Unique private int melvimex$blockClass;

    @Override
    public int melvimex$materialInfo() {
        return melvimex$materialInfo;
    }

    @Override
    public void melvimex$setMaterialInfo(int info) {
        melvimex$materialInfo = info;
    }

    @Override
    public int melvimex$blockClass() {
        return melvimex$blockClass;
    }

    @Override
    public void melvimex$setBlockClass(int info) {
        melvimex$blockClass = info;
    }

    /**
     * Only a getter that can look up neighbouring chunks can give the neighbourhood the smoothed
     * shape needs; any other getter (a lone block, an empty getter) keeps the block's own shape.
     */
    @Inject(method = "getCollisionShape(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;"
            + "Lnet/minecraft/world/phys/shapes/CollisionContext;)Lnet/minecraft/world/phys/shapes/VoxelShape;",
            at = @At("RETURN"), cancellable = true)
    private void melvimex$smoothCollision(BlockGetter level, BlockPos pos, CollisionContext context,
            CallbackInfoReturnable<VoxelShape> cir) {
        if (level instanceof CollisionGetter getter) {
            cir.setReturnValue(SmoothCollision.shape(cir.getReturnValue(), (BlockState) (Object) this, getter, pos));
        }
    }
}
