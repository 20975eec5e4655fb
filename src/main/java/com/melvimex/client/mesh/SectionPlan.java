package com.melvimex.client.mesh;

import com.melvimex.client.material.MaterialRegistry;
import com.melvimex.world.BlockClass;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.FluidStateModelSet;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.event.AddSectionGeometryEvent;

import org.jspecify.annotations.Nullable;

/**
 * The options one section is meshed with, captured when the section is compiled. As an
 * {@link AddSectionGeometryEvent.AdditionalSectionRenderer} it also tells NeoForge which blocks and fluids this mod draws itself
 * and contributes the smoothed fluid surface through {@link #render}.
 */
public final class SectionPlan implements AddSectionGeometryEvent.AdditionalSectionRenderer {

    /** The plan of the section being compiled on the current thread, if any. */
    public static final ThreadLocal<@Nullable SectionPlan> COMPILING = new ThreadLocal<>();

    /**
     * All fields are final and set once, so a plan is fixed after it is compiled. Models, colours
     * and the registry are stored as the references given.
     */
    final BlockPos origin;
    final long section;
    final long revision;

    final boolean terrain;
    final boolean liquids;
    final boolean ambientOcclusion;
    public final int detailResolution;
    /** The material registry this section is meshed against, bound when the plan is built. */
    final MaterialRegistry materials;
    /** The world's block models, bound with {@link #materials}. */
    final BlockStateModelSet blockModels;
    /** The world's fluid models, bound with {@link #materials}. */
    final FluidStateModelSet fluidModels;
    final BlockColors blockColors;
    final boolean shadowCasters;
    final boolean detailMeshes;

    SectionPlan(BlockPos origin, long section, long revision, boolean terrain, boolean liquids,
            boolean ambientOcclusion, int detailResolution, MaterialRegistry materials, BlockStateModelSet blockModels,
            FluidStateModelSet fluidModels, BlockColors blockColors, boolean shadowCasters,
            boolean detailMeshes) {
        this.origin = origin;
        this.section = section;
        this.revision = revision;
        this.terrain = terrain;
        this.liquids = liquids;
        this.ambientOcclusion = ambientOcclusion;
        this.detailResolution = detailResolution;
        this.materials = materials;
        this.blockModels = blockModels;
        this.fluidModels = fluidModels;
        this.blockColors = blockColors;
        this.shadowCasters = shadowCasters;
        this.detailMeshes = detailMeshes;
    }

    @Override
    public boolean drawsBlock(BlockGetter level, BlockPos pos, BlockState state) {
        // Returning true claims the block for this mod. Smoothed terrain is claimed only when
        // terrain is on, and detailed blocks only when detailResolution is positive, the block is
        // of kind 1 and the registry marks it detailed.
        if (terrain && BlockClass.isSmoothed(level, pos, state)) {
            return true;
        }
        return detailResolution > 0 && BlockClass.kind(state) == BlockClass.OTHER && materials.isDetailed(state);
    }

    @Override
    public boolean drawsFluids() {
        // Mirrors plan.liquids, the same flag meshLiquids checks before drawing anything.
        return liquids;
    }

    @Override
    public void render(AddSectionGeometryEvent.SectionRenderingContext context) {
        // Called on the section build thread. It loads its own grid from the context's region.
        SectionMeshing.meshLiquids(this, context);
    }
}
