// Stand-in for the host, Minecraft: the level renderer. It keeps the loaded sections, recompiles the dirty ones (SectionCompiler, which posts NeoForge's AddSectionGeometryEvent) and draws a frame in the game's order: compile, opaque layers, AfterOpaqueBlocks, AfterTranslucentFeatures, translucent layer. With Sodium loaded, Sodium's renderer compiles and draws the sections instead.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.OptionalInt;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.CompiledSectionMesh;
import net.minecraft.client.renderer.chunk.RenderSection;
import net.minecraft.client.renderer.chunk.SectionCompiler;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.AddSectionGeometryEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.jspecify.annotations.Nullable;

public class LevelRenderer {
    private static final ChunkSectionLayer[] OPAQUE = {ChunkSectionLayer.SOLID, ChunkSectionLayer.CUTOUT};

    private final Minecraft minecraft;
    private final Long2ObjectLinkedOpenHashMap<RenderSection> sections = new Long2ObjectLinkedOpenHashMap<>();
    private final List<RenderSection> visibleSections = new ArrayList<>();
    private @Nullable ClientLevel level;
    private @Nullable SodiumWorldRenderer sodium;
    private int compiledSections;

    public LevelRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void setLevel(@Nullable ClientLevel level) {
        sections.values().forEach(RenderSection::close);
        sections.clear();
        visibleSections.clear();
        if (sodium != null) {
            sodium.close();
            sodium = null;
        }
        this.level = level;
        if (level != null) {
            if (ModList.get().isLoaded("sodium")) {
                sodium = new SodiumWorldRenderer(level);
            }
            allChanged();
        }
    }

    /** Marks every loaded section dirty. */
    public void allChanged() {
        if (level == null) {
            return;
        }
        for (LevelChunk chunk : level.getLoadedChunks()) {
            onChunkLoaded(chunk.getPos());
        }
    }

    public void onChunkLoaded(ChunkPos pos) {
        if (level == null) {
            return;
        }
        for (int y = level.getMinSectionY(); y <= level.getMaxSectionY(); y++) {
            setSectionDirty(pos.x(), y, pos.z());
        }
    }

    public void onChunkUnloaded(ChunkPos pos) {
        if (level == null) {
            return;
        }
        for (int y = level.getMinSectionY(); y <= level.getMaxSectionY(); y++) {
            RenderSection section = sections.remove(SectionPos.asLong(pos.x(), y, pos.z()));
            if (section != null) {
                section.close();
                visibleSections.remove(section);
            }
        }
    }

    public void setSectionDirty(int sectionX, int sectionY, int sectionZ) {
        if (level == null || sectionY < level.getMinSectionY() || sectionY > level.getMaxSectionY()
                || !level.hasChunk(sectionX, sectionZ)) {
            return;
        }
        if (sodium != null) {
            sodium.scheduleRebuild(sectionX, sectionY, sectionZ, false);
            return;
        }
        sections.computeIfAbsent(SectionPos.asLong(sectionX, sectionY, sectionZ),
                key -> new RenderSection(sectionX, sectionY, sectionZ)).setDirty();
    }

    /** A block changed: its section and any section touching the block are recompiled (faces and light reach across). */
    public void blockChanged(BlockGetter level, BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        // This stub ignores the flags argument. In Minecraft, one of these flags makes the touched
        // sections rebuild at once on the main thread instead of later.
        for (int sy = (pos.getY() - 1) >> 4; sy <= (pos.getY() + 1) >> 4; sy++) {
            for (int sz = (pos.getZ() - 1) >> 4; sz <= (pos.getZ() + 1) >> 4; sz++) {
                for (int sx = (pos.getX() - 1) >> 4; sx <= (pos.getX() + 1) >> 4; sx++) {
                    setSectionDirty(sx, sy, sz);
                }
            }
        }
    }

    /** Compiles every dirty section now, nearest to the camera first. */
    public void compileSections() {
        if (level == null) {
            return;
        }
        if (sodium != null) {
            sodium.finishAllBuilds();
            return;
        }
        // This stub compiles every dirty section synchronously within the frame. Minecraft hands
        // most rebuilds to background workers and uploads their results over later frames.
        Vec3 camera = minecraft.gameRenderer.getMainCamera().position();
        List<RenderSection> dirty = new ArrayList<>();
        for (RenderSection section : sections.values()) {
            if (section.isDirty()) {
                dirty.add(section);
            }
        }
        dirty.sort(Comparator.comparingDouble(s -> s.getBoundingBox().getCenter().distanceToSqr(camera)));
        var models = minecraft.getModelManager();
        SectionCompiler compiler = new SectionCompiler(models.getBlockStateModelSet(), models.getFluidStateModelSet(),
                minecraft.getBlockColors());
        for (RenderSection section : dirty) {
            section.upload(compiler.compile(level, section.getRenderOrigin()));
            compiledSections++;
        }
    }

    /**
     * Draws the level. The camera state, the projection and the partial tick are what the mod's shaders read before the
     * level is drawn (Shaders.beforeLevel at the head of this method, Shaders.afterLevel at its return).
     */
    public void renderLevel(CameraRenderState cameraState, Matrix4fc modelViewMatrix, Matrix4fc projectionMatrix,
                            float partialTick) {
        if (level == null) {
            return;
        }
        LevelRenderState renderState = minecraft.gameRenderer.getGameRenderState().levelRenderState;
        Vec3 camera = cameraState.pos;
        cameraState.cullFrustum.prepare(camera.x, camera.y, camera.z);
        if (sodium != null) {
            sodium.setupTerrain(cameraState.cullFrustum, camera);
            for (ChunkSectionLayer layer : OPAQUE) {
                sodium.drawChunkLayer(layer, modelViewMatrix, projectionMatrix);
            }
            // Sodium keeps its own sections; none are handed to the stage events.
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent.AfterOpaqueBlocks(this, renderState, modelViewMatrix, List.of()));
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent.AfterTranslucentFeatures(this, renderState, modelViewMatrix, List.of()));
            sodium.drawChunkLayer(ChunkSectionLayer.TRANSLUCENT, modelViewMatrix, projectionMatrix);
            return;
        }
        // This stub draws only block sections. Minecraft's level render also draws the sky,
        // entities, block entities, particles, weather and clouds.
        compileSections();
        visibleSections.clear();
        // Here visibility is only a frustum test of each compiled section. Minecraft instead uses
        // a section occlusion graph, walked outward from the camera's section.
        for (RenderSection section : sections.values()) {
            if (section.getCompiled() != null && cameraState.cullFrustum.isVisible(section.getBoundingBox())) {
                visibleSections.add(section);
            }
        }
        List<RenderSection> renderable = List.copyOf(visibleSections);
        drawLayers(OPAQUE, modelViewMatrix, "Opaque sections");
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent.AfterOpaqueBlocks(this, renderState, modelViewMatrix, renderable));
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent.AfterTranslucentFeatures(this, renderState, modelViewMatrix, renderable));
        // This stub draws translucent sections in map order, with their quads unsorted. Minecraft
        // sorts translucent geometry back to front relative to the camera.
        drawLayers(new ChunkSectionLayer[]{ChunkSectionLayer.TRANSLUCENT}, modelViewMatrix, "Translucent sections");
    }

    /** One pass: for each layer, the visible sections that have geometry in it, each with its ChunkSection uniform. */
    private void drawLayers(ChunkSectionLayer[] layers, Matrix4fc modelView, String label) {
        RenderTarget target = minecraft.getMainRenderTarget();
        GpuTextureView atlas = minecraft.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS).getTextureView();
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(() -> label,
                target.getColorTextureView(), OptionalInt.empty(), target.getDepthTextureView(), OptionalDouble.empty())) {
            RenderSystem.bindDefaultUniforms(pass);
            pass.bindTexture("Sampler0", atlas, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
            pass.bindTexture("Sampler2", minecraft.gameRenderer.lightmap(),
                    RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
            for (ChunkSectionLayer layer : layers) {
                List<RenderSection.LayerBuffers> draws = new ArrayList<>();
                List<DynamicUniforms.ChunkSectionInfo> infos = new ArrayList<>();
                for (RenderSection section : visibleSections) {
                    RenderSection.LayerBuffers buffers = section.getBuffers(layer);
                    if (buffers == null) {
                        continue;
                    }
                    BlockPos origin = section.getRenderOrigin();
                    draws.add(buffers);
                    infos.add(new DynamicUniforms.ChunkSectionInfo(new Matrix4f(modelView), origin.getX(), origin.getY(),
                            origin.getZ(), 1.0F, atlas.getWidth(0), atlas.getHeight(0)));
                }
                if (draws.isEmpty()) {
                    continue;
                }
                var slices = RenderSystem.getDynamicUniforms()
                        .writeChunkSections(infos.toArray(DynamicUniforms.ChunkSectionInfo[]::new));
                pass.setPipeline(layer.pipeline());
                for (int i = 0; i < draws.size(); i++) {
                    RenderSection.LayerBuffers buffers = draws.get(i);
                    pass.setUniform("ChunkSection", slices[i]);
                    pass.setVertexBuffer(0, buffers.vertices());
                    pass.setIndexBuffer(buffers.indices(), VertexFormat.IndexType.INT);
                    pass.drawIndexed(0, 0, buffers.indexCount(), 1);
                }
            }
        }
    }

    /** Packed light of a position: block light in bits 4-7, sky light in bits 20-23 (lit blocks count as their own light). */
    public static int getLightCoords(BlockAndTintGetter level, BlockPos pos) {
        int sky = level.getBrightness(LightLayer.SKY, pos);
        int block = Math.max(level.getBrightness(LightLayer.BLOCK, pos), level.getBlockState(pos).getLightEmission());
        return sky << 20 | block << 4;
    }

    public Collection<RenderSection> getSections() {
        return sections.values();
    }

    /** What the compiler made of the sections that hold anything: quads per layer, the renderers and what they wrote. */
    public String report() {
        StringBuilder out = new StringBuilder();
        int drawn = 0;
        for (RenderSection section : sections.values()) {
            CompiledSectionMesh mesh = section.getCompiled();
            if (mesh == null || mesh.isEmpty() && mesh.claimedBlocks() == 0 && mesh.claimedFluids() == 0) {
                continue;
            }
            drawn++;
            BlockPos o = section.getRenderOrigin();
            out.append("section ").append(o.getX() >> 4).append(',').append(o.getY() >> 4).append(',').append(o.getZ() >> 4)
                    .append(": quads");
            for (ChunkSectionLayer layer : ChunkSectionLayer.values()) {
                out.append(' ').append(layer.name().toLowerCase()).append(' ').append(mesh.quads(layer));
            }
            out.append("; claimed blocks ").append(mesh.claimedBlocks()).append(", fluids ").append(mesh.claimedFluids());
            for (int i = 0; i < mesh.renderers().size(); i++) {
                AddSectionGeometryEvent.AdditionalSectionRenderer renderer = mesh.renderers().get(i);
                String name = renderer.getClass().getSimpleName();
                out.append("; renderer ").append(name.isEmpty() ? renderer.getClass().getName() : name).append(" wrote");
                Map<ChunkSectionLayer, Integer> written = mesh.rendererVertices().get(i);
                if (written.isEmpty()) {
                    out.append(" nothing");
                }
                written.forEach((layer, vertices) -> out.append(' ').append(layer.name().toLowerCase()).append(' ')
                        .append(vertices / 4).append(" quads"));
            }
            out.append('\n');
        }
        out.append(sections.size()).append(" sections, ").append(drawn).append(" with geometry, ")
                .append(visibleSections.size()).append(" visible, ").append(compiledSections).append(" compiles");
        return out.toString();
    }
}
