/*
 * Client-only entry point for the mod. It registers the client config and its settings screen, the
 * render pipelines and the tint sources for detail leaves. It then hooks meshing, drawing and
 * cache clearing into the game's section, frame, render-stage, unload, tick and tag events.
 * remeshAll is the one path that throws away all generated geometry. It runs after a config change
 * that affects meshing, and after new client tags, because those can change materials.
 */
package com.melvimex.client;

import com.melvimex.Melvimex;
import com.melvimex.client.gui.MelvimexConfigScreen;
import com.melvimex.client.material.MaterialRegistry;
import com.melvimex.client.mesh.DetailLod;
import com.melvimex.client.mesh.MeshExecutor;
import com.melvimex.client.mesh.SectionMeshing;
import com.melvimex.client.render.DetailMeshPipeline;
import com.melvimex.client.render.VoxelPipeline;
import com.melvimex.client.render.VoxelRenderer;
import com.melvimex.client.shader.EntityShading;
import com.melvimex.client.shader.ShaderPipelines;
import com.melvimex.client.shader.Shaders;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.client.event.AddSectionGeometryEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.pipeline.RegisterPipelineModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

@Mod(value = Melvimex.MODID, dist = Dist.CLIENT)
public final class MelvimexClient {
    public MelvimexClient(IEventBus modBus, ModContainer container) {
        container.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC);
        // The cast makes the method reference implement IConfigScreenFactory, the type under which
        // the extension point is registered.
        container.registerExtensionPoint(IConfigScreenFactory.class, (IConfigScreenFactory) MelvimexConfigScreen::create);

        // Load and reload both go through onConfig, which ignores every spec other than
        // ClientConfig.SPEC, including the server config that the shared mod class registers.
        modBus.addListener((ModConfigEvent.Loading event) -> onConfig(event.getConfig()));
        modBus.addListener((ModConfigEvent.Reloading event) -> onConfig(event.getConfig()));

        // Pipelines have to be registered in this event to be usable when drawing. This adds the
        // voxel and detail-mesh pipelines plus every entry of ShaderPipelines.ALL.
        modBus.addListener(RegisterRenderPipelinesEvent.class, event -> {
            event.registerPipeline(VoxelPipeline.PIPELINE);
            event.registerPipeline(VoxelPipeline.LIT);
            event.registerPipeline(DetailMeshPipeline.PIPELINE);
            event.registerPipeline(DetailMeshPipeline.LIT);
            event.registerPipeline(DetailMeshPipeline.SHADOW);
            ShaderPipelines.ALL.forEach(event::registerPipeline);
        });
        modBus.addListener(RegisterPipelineModifiersEvent.class, EntityShading::register);
        modBus.addListener(RegisterColorHandlersEvent.BlockTintSources.class, LeavesDetailTints::register);

        NeoForge.EVENT_BUS.addListener(AddSectionGeometryEvent.class, SectionMeshing::onAddSectionGeometry);
        NeoForge.EVENT_BUS.addListener(RenderFrameEvent.Pre.class, event -> SectionMeshing.onFrameStart());
        // The voxel geometry is drawn first in this stage, so Shaders.afterOpaque runs once that
        // geometry is already in place.
        NeoForge.EVENT_BUS.addListener(RenderLevelStageEvent.AfterOpaqueBlocks.class, event -> {
            VoxelRenderer.onAfterOpaqueBlocks(event);
            Shaders.afterOpaque();
        });
        // Shaders.beforeTranslucent runs at the AfterTranslucentFeatures stage, later in the frame
        // than the afterOpaque call above.
        NeoForge.EVENT_BUS.addListener(RenderLevelStageEvent.AfterTranslucentFeatures.class,
                event -> Shaders.beforeTranslucent());

        NeoForge.EVENT_BUS.addListener(ChunkEvent.Unload.class, VoxelRenderer::onChunkUnload);
        // Every level unload reaches VoxelRenderer. The mesh executor and DetailLod are cleared
        // only when a client-side level unloads, so a server level unloading on an integrated
        // server leaves client meshing state alone.
        NeoForge.EVENT_BUS.addListener(LevelEvent.Unload.class, event -> {
            VoxelRenderer.onLevelUnload(event);
            if (event.getLevel().isClientSide()) {
                MeshExecutor.clear();
                DetailLod.clear();
            }
        });
        // DetailLod advances once per client tick, after that tick's game logic.
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> DetailLod.tick());
        // New tags change materials: render data computed before has to be recomputed
        NeoForge.EVENT_BUS.addListener(TagsUpdatedEvent.ClientPacketReceived.class, event -> {
            // remeshAll defers its work to the client thread, so the material registry is always
            // invalidated before the rebuild starts.
            MaterialRegistry.invalidate();
            remeshAll();
        });
    }

    private static void onConfig(ModConfig config) {
        // The && short-circuits, so refresh runs only for the client spec. A remesh follows only
        // when refresh reports a change in a setting that affects geometry.
        if (config.getSpec() == ClientConfig.SPEC && ClientConfig.refresh()) {
            remeshAll();
        }
    }

    /** Throw away all generated geometry and remesh the world. */
    public static void remeshAll() {
        Minecraft minecraft = Minecraft.getInstance();
        // With no client instance yet, there is nothing to reset, so the method returns without
        // queuing anything.
        if (minecraft == null) {
            return;
        }
        // The reset is handed to the client's main thread rather than run on whichever thread
        // raised the config or tag event.
        minecraft.execute(() -> {
            // Pending mesh jobs, stored voxel geometry and detail LOD state are all cleared before
            // any section is marked changed, so the rebuild starts from empty state.
            MeshExecutor.clear();
            VoxelRenderer.reset();
            DetailLod.clear();
            // Sections are marked changed only when a level is loaded. Without a level, clearing
            // the caches is all that is needed.
            if (minecraft.level != null) {
                minecraft.levelRenderer.allChanged();
            }
        });
    }
}
