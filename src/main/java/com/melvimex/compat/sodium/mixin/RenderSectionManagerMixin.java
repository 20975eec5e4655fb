/*
 * Keeps VoxelRenderer's per-section data in step with Sodium's meshing decisions by checking the
 * result of each rebuild-task request.
 */
package com.melvimex.compat.sodium.mixin;

import com.melvimex.client.render.VoxelRenderer;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderMeshingTask;
import net.minecraft.core.SectionPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Discards a section's voxel data when Sodium creates no rebuild task for it. */
@Mixin(RenderSectionManager.class)
abstract class RenderSectionManagerMixin {
    @Inject(method = "createRebuildTask", at = @At("RETURN"))
    private void melvimex$dropEmptySection(final RenderSection section, final int frame, final boolean blocking, final CallbackInfoReturnable<ChunkBuilderMeshingTask> cir) {
        // A null result means no meshing task was created for this section.
        if (cir.getReturnValue() == null) {
            // The key is SectionPos.asLong over the section's chunk x, y and z, the same packed
            // section coordinate used to identify the voxel data.
            VoxelRenderer.discard(SectionPos.asLong(section.getChunkX(), section.getChunkY(), section.getChunkZ()));
        }
    }
}
