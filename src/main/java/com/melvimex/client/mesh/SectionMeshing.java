package com.melvimex.client.mesh;

import com.melvimex.client.ClientConfig;
import com.melvimex.client.material.MaterialRegistry;
import com.melvimex.client.render.CasterBuilder;
import com.melvimex.client.render.DetailInstances;
import com.melvimex.client.render.MeshBuilder;
import com.melvimex.client.render.VoxelRenderer;
import com.melvimex.client.shader.Shaders;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.FluidStateModelSet;
import net.minecraft.client.renderer.chunk.RenderRegionCache;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.AddSectionGeometryEvent;

import org.jspecify.annotations.Nullable;

/** Wires the meshers into NeoForge's section-compile pipeline. */
public final class SectionMeshing {
    /**
     * Liquids and surfaces keep separate per-thread workspaces, so the two paths never share a
     * grid or builder, even on one thread.
     */
    private static final ThreadLocal<LiquidWorkspace> LIQUIDS = ThreadLocal.withInitial(LiquidWorkspace::new);
    private static final ThreadLocal<SurfaceWorkspace> SURFACES = ThreadLocal.withInitial(SurfaceWorkspace::new);

    /** Region reader shared by one frame's mesh jobs, drained at {@link #onFrameStart} */
    private static @Nullable RenderRegionCache regionCache;

    private SectionMeshing() {
    }

    /**
     * Fired per dirty section. Registers a plan that draws the section's liquids and, when any surface feature is on, queues the
     * section's surface meshing by distance from the camera.
     */
    public static void onAddSectionGeometry(AddSectionGeometryEvent event) {
        boolean terrain = ClientConfig.smoothTerrain;
        boolean liquids = ClientConfig.smoothLiquids;
        boolean detail = ClientConfig.detailedBlocks;
        boolean casters = Shaders.enabled();
        boolean scatter = ClientConfig.detailMeshes;
        // With every feature off, no plan is registered and the section is left entirely to
        // vanilla.
        if (!terrain && !liquids && !detail && !casters && !scatter) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        ModelManager models = minecraft.getModelManager();
        // The plan outlives the event, so it keeps an immutable copy of the origin.
        BlockPos origin = event.getSectionOrigin().immutable();
        // The arithmetic shift floors negative coordinates. Example: block -1 >> 4 = section -1.
        long section = SectionPos.asLong(origin.getX() >> 4, origin.getY() >> 4, origin.getZ() >> 4);
        // Config and models are snapshotted here, so a later settings change cannot affect this
        // section's job.
        SectionPlan plan = new SectionPlan(origin, section, VoxelRenderer.nextRevision(), terrain, liquids,
                minecraft.options.ambientOcclusion().get(), DetailLod.resolutionFor(section), MaterialRegistry.current(),
                models.getBlockStateModelSet(), models.getFluidStateModelSet(), minecraft.getBlockColors(), casters,
                DetailLod.detailMeshesFor(section));
        event.addRenderer(plan);

        // Liquids alone queue no job, because they are drawn through the plan's render callback.
        if ((terrain || detail || casters || scatter) && event.getLevel() instanceof ClientLevel level) {
            RenderRegionCache cache = regionCache;
            // The cache is shared only by main-thread calls within one frame. Calls from other
            // threads get a private cache that is never stored.
            if (cache == null || !minecraft.isSameThread()) {
                cache = new RenderRegionCache();
                if (minecraft.isSameThread()) {
                    regionCache = cache;
                }
            }
            BlockAndTintGetter region = cache.createRegion(level, section);
            // Jobs are prioritised by squared distance from the camera to the section centre.
            Vec3 camera = minecraft.gameRenderer.getMainCamera().position();
            // +8 targets the section centre.
            double dx = origin.getX() + 8 - camera.x;
            double dy = origin.getY() + 8 - camera.y;
            double dz = origin.getZ() + 8 - camera.z;
            // Squared distance orders jobs the same as distance, without a square root.
            MeshExecutor.submit(plan, region, dx * dx + dy * dy + dz * dz);
        }
    }

    /** Per-frame hook, drops the cached region readers so a new frame never reuses the last. */
    public static void onFrameStart() {
        regionCache = null;
    }

    /** Whether a fluid state is drawn by its fluid model rather than by a custom renderer. */
    public static boolean drawsFluid(FluidState state) {
        return drawsFluid(Minecraft.getInstance().getModelManager().getFluidStateModelSet(), state);
    }

    /** Whether a fluid state is drawn by its fluid model rather than by a custom renderer. */
    static boolean drawsFluid(FluidStateModelSet fluidModels, FluidState state) {
        // A fluid counts as model-drawn only when its model has no custom renderer.
        return fluidModels.get(state).customRenderer() == null;
    }

    /** Contributes the smoothed fluid surface. Runs on a build thread through {@link SectionPlan#render}. */
    static void meshLiquids(SectionPlan plan, AddSectionGeometryEvent.SectionRenderingContext context) {
        if (!plan.liquids) {
            return;
        }
        LiquidWorkspace workspace = LIQUIDS.get();
        SampleGrid grid = workspace.grid;
        try {
            grid.load(context.getRegion(), plan);
            if (grid.hasFluid) {
                workspace.fluids.mesh(grid, context, plan);
            }
        } finally {
            grid.release();
        }
    }

    /**
     * Meshes one section's terrain, detailed blocks, shadow-caster copies and detail-mesh placement and submits the finished
     * geometry. Sections with no detailed blocks skip the catalogue and sections with no terrain skip the isosurface.
     */
    static void meshSurfaces(SectionPlan plan, BlockAndTintGetter region) {
        SurfaceWorkspace workspace = SURFACES.get();
        SampleGrid grid = workspace.grid;
        MeshBuilder out = workspace.builder;
        // Starts from an empty builder regardless of what an earlier run left.
        out.reset();
        try {
            grid.load(region, plan);
            workspace.scatter.begin(plan, region);
            if (plan.terrain && grid.hasTerrain) {
                workspace.terrain.mesh(grid, out, plan, workspace.scatter);
            }
            if (plan.detailResolution > 0 && grid.hasDetailed) {
                workspace.detail.mesh(grid, out, plan, workspace.scatter);
            }
            workspace.scatter.blockFaces(grid);
            // Stays null when shadow casters are off.
            MeshBuilder.Data casters = null;
            if (plan.shadowCasters) {
                workspace.casters.mesh(region, plan, workspace.casterBuilder);
                casters = workspace.casterBuilder.finish();
            }
            List<DetailInstances.Batch> details = workspace.scatter.finish();
            // Submits the plan's revision and the registry generation captured when the plan was
            // built.
            VoxelRenderer.submit(plan.section, plan.revision, plan.materials.generation, out.finish(), casters, details,
                    grid.hasDetailed, workspace.scatter.found);
        } finally {
            // Both builders are reset even on failure, so the next section on this thread starts
            // empty.
            out.reset();
            workspace.casterBuilder.reset();
            grid.release();
        }
    }

    /**
     * Reusable per thread mesh-building workspace, one per build thread, so a rebuild allocates nothing.
     */
    private static final class LiquidWorkspace {
        final SampleGrid grid = new SampleGrid();
        final FluidMesher fluids = new FluidMesher();
    }

    private static final class SurfaceWorkspace {
        final SampleGrid grid = new SampleGrid();
        final MeshBuilder builder = new MeshBuilder();
        final TerrainMesher terrain = new TerrainMesher();
        final DetailMesher detail = new DetailMesher();
        final CasterMesher casters = new CasterMesher();
        final CasterBuilder casterBuilder = new CasterBuilder();
        final DetailMeshScatter scatter = new DetailMeshScatter();
    }
}
