/*
 * Tags each quad of a rendered block with that block's WavingPlants bits. The head of renderModel
 * stores the bits for the current state in a field. Every Material.bits() call inside bufferQuad
 * then reads that field, so classification has to happen before the quads it covers.
 */
package com.melvimex.compat.sodium.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.melvimex.compat.sodium.WavingPlants;

import net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.material.Material;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Adds the {@link WavingPlants} bits of the block being rendered to each quad's material bits. */
@Mixin(value = BlockRenderer.class, remap = false)
abstract class BlockRendererMixin {
    /**
     * Holds the bits of the block most recently passed to renderModel and is overwritten on each
     * call.
     */
    @Unique private int melvimex$bits;

    @Inject(method = "renderModel", at = @At("HEAD"))
    private void melvimex$classify(final BlockStateModel model, final BlockState state, final BlockPos pos, final BlockPos origin, final CallbackInfo ci) {
        this.melvimex$bits = WavingPlants.bits(state);
    }

    /** ORs the current block's bits into {@code material.bits()}. */
    @WrapOperation(
        method = "bufferQuad",
        at = @At(value = "INVOKE", target = "Lnet/caffeinemc/mods/sodium/client/render/chunk/terrain/material/Material;bits()I")
    )
    private int melvimex$markWaving(final Material material, final Operation<Integer> original) {
        // OR keeps Sodium's own material bits intact. For example, a non-emissive leaves block
        // adds 3 << 3 = 24, and an emissive one adds 24 | 32 = 56.
        return original.call(material) | this.melvimex$bits;
    }
}
