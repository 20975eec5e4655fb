package com.melvimex.compat.sodium.mixin;

import com.melvimex.client.ClientConfig;
import com.melvimex.world.BlockClass;

import net.caffeinemc.mods.sodium.client.render.model.AbstractBlockRenderContext;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * With smooth terrain on, keeps a block's faces that border smoothed terrain, since the smoothed
 * neighbor no longer fills its block space.
 */
@Mixin(AbstractBlockRenderContext.class)
abstract class AbstractBlockRenderContextMixin {
    @Shadow protected BlockAndTintGetter level;
    @Shadow protected BlockPos pos;

    /**
     * One position per render context, overwritten on each call instead of allocating a new one.
     */
    @Unique private final BlockPos.MutableBlockPos melvimex$neighbor = new BlockPos.MutableBlockPos();

    @Inject(method = "shouldDrawSide(Lnet/minecraft/core/Direction;)Z", at = @At("HEAD"), cancellable = true)
    private void melvimex$showFacesAgainstTerrain(final Direction facing, final CallbackInfoReturnable<Boolean> cir) {
        // Returning without a value leaves Sodium's own culling decision in place.
        if (!ClientConfig.smoothTerrain) return;
        final BlockPos neighborPos = this.melvimex$neighbor.setWithOffset(this.pos, facing);
        // This only ever forces a face to be drawn; it never hides a face Sodium would draw.
        final BlockState neighbor = this.level.getBlockState(neighborPos);
        // Kind 2 is terrain; a smoothed terrain neighbor must not cull this face.
        if (BlockClass.kind(neighbor) == BlockClass.TERRAIN_KIND
            && BlockClass.isSmoothed(this.level, neighborPos, neighbor)) cir.setReturnValue(true);
    }
}
