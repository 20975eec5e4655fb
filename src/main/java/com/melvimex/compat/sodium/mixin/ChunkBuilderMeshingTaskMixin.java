package com.melvimex.compat.sodium.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.melvimex.client.mesh.SectionMeshing;
import com.melvimex.client.mesh.SectionPlan;

import java.util.List;

import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildBuffers;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildOutput;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.FluidRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderMeshingTask;
import net.caffeinemc.mods.sodium.client.world.LevelSlice;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.client.event.AddSectionGeometryEvent;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * While Sodium meshes a section, publishes the section's {@link SectionPlan} in
 * {@link SectionPlan#COMPILING} and leaves what the plan draws itself out of Sodium's mesh.
 */
@Mixin(value = ChunkBuilderMeshingTask.class, remap = false)
abstract class ChunkBuilderMeshingTaskMixin {
    @Shadow @Final private LevelSlice slice;
    @Shadow @Final private List<AddSectionGeometryEvent.AdditionalSectionRenderer> additionalRenderers;

    @WrapMethod(method = "execute")
    private ChunkBuildOutput melvimex$publishPlan(final Operation<ChunkBuildOutput> original) {
        // SectionMeshing adds the plan to the section's AddSectionGeometryEvent (none with every
        // feature off).
        SectionPlan plan = null;
        for (final AddSectionGeometryEvent.AdditionalSectionRenderer renderer : this.additionalRenderers) {
            if (renderer instanceof SectionPlan found) {
                plan = found;
                break;
            }
        }
        if (plan == null) return original.call();
        // A build runs on one thread, so the thread-local scopes the plan to this section; cleared
        // even when the build throws.
        SectionPlan.COMPILING.set(plan);
        try {
            return original.call();
        } finally {
            SectionPlan.COMPILING.remove();
        }
    }

    @WrapOperation(
        method = "execute",
        at = @At(value = "INVOKE", target = "Lnet/caffeinemc/mods/sodium/client/render/chunk/compile/pipeline/BlockRenderer;renderModel(Lnet/minecraft/client/renderer/block/dispatch/BlockStateModel;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/BlockPos;)V")
    )
    private void melvimex$skipClaimedBlocks(
        final BlockRenderer renderer, final BlockStateModel model, final BlockState state, final BlockPos pos, final BlockPos origin,
        final Operation<Void> original
    ) {
        final SectionPlan plan = SectionPlan.COMPILING.get();
        // Claimed blocks (smoothed terrain, detailed blocks) are meshed by this mod.
        if (plan != null && plan.drawsBlock(this.slice, pos, state)) return;
        original.call(renderer, model, state, pos, origin);
    }

    @WrapOperation(
        method = "execute",
        at = @At(value = "INVOKE", target = "Lnet/caffeinemc/mods/sodium/client/render/chunk/compile/pipeline/FluidRenderer;render(Lnet/caffeinemc/mods/sodium/client/world/LevelSlice;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/material/FluidState;Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/BlockPos;Lnet/caffeinemc/mods/sodium/client/render/chunk/compile/ChunkBuildBuffers;)V")
    )
    private void melvimex$skipClaimedFluids(
        final FluidRenderer renderer, final LevelSlice level, final BlockState state, final FluidState fluid, final BlockPos pos,
        final BlockPos origin, final ChunkBuildBuffers buffers, final Operation<Void> original
    ) {
        final SectionPlan plan = SectionPlan.COMPILING.get();
        // The plan's render draws model-drawn fluids; those with a custom renderer stay with Sodium.
        if (plan != null && plan.drawsFluids() && SectionMeshing.drawsFluid(fluid)) return;
        original.call(renderer, level, state, fluid, pos, origin, buffers);
    }
}
