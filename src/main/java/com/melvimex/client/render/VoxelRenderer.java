package com.melvimex.client.render;

import com.melvimex.client.material.MaterialRegistry;
import com.melvimex.client.mesh.DetailLod;
import com.melvimex.compat.sodium.SodiumCompat;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.vertex.VertexFormat;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DynamicUniforms;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.IRenderableSection;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;

/**
 * Draws terrain sections on the opaque stage. Meshes are built by {@link MeshBuilder}, queued,
 * uploaded here and drawn with {@code ChunkSection} dynamic uniforms.
 */
public final class VoxelRenderer {
    private static final ConcurrentLinkedQueue<Upload> PENDING = new ConcurrentLinkedQueue<>();
    private static final AtomicLong REVISIONS = new AtomicLong();

    private static final Long2ObjectOpenHashMap<GpuMesh> MESHES = new Long2ObjectOpenHashMap<>();

    /** Separate caster geometry for the block shadow pass, drawn only within
     *  {@link #BLOCK_CASTER_DISTANCE}. */
    private static final Long2ObjectOpenHashMap<GpuMesh> CASTERS = new Long2ObjectOpenHashMap<>();

    /** Detail instance buffers per section, kept until that section changes or unloads. */
    private static final Long2ObjectOpenHashMap<List<GpuDetails>> DETAILS = new Long2ObjectOpenHashMap<>();

    /** Latest applied revision per section; older uploads for it are dropped. */
    private static final Long2LongOpenHashMap APPLIED = new Long2LongOpenHashMap();

    private static @Nullable GpuBuffer spriteTable;
    private static @Nullable GpuBuffer materialTable;

    /** The {@link MaterialRegistry#tableVersion} currently in the table buffers; -1 forces the
     *  first upload. */
    private static int uploadedTableVersion = -1;

    private static int registryGeneration;
    private static long clearedAt;
    private static @Nullable GpuSampler atlasSampler;
    private static final float BLOCK_CASTER_DISTANCE = 72.0F;

    /** A finished mesh waiting for upload: opaque data, optional shadow casters and detail
     *  instance batches. {@code hasDetailed} and {@code hasDetailMeshes} are reported to
     *  {@link DetailLod} when the upload is applied. */
    private record Upload(long section, long revision, int generation, MeshBuilder.@Nullable Data data,
                          MeshBuilder.@Nullable Data casters, List<DetailInstances.Batch> details,
                          boolean hasDetailed, boolean hasDetailMeshes) {
        void free() {
            if (data != null) data.free();
            if (casters != null) casters.free();
            for (DetailInstances.Batch batch : details) batch.free();
        }
    }

    private record GpuMesh(GpuBuffer vertices, GpuBuffer indices, int indexCount) {
        void close() {
            vertices.close();
            indices.close();
        }
    }

    private record GpuDetails(DetailInstances.ModelKey model, GpuBuffer instances, int count) {
        static void close(List<GpuDetails> details) {
            for (GpuDetails batch : details) batch.instances.close();
        }
    }

    private VoxelRenderer() {}

    /** Next value of the revision counter that orders section uploads. */
    public static long nextRevision() {
        // This counter is atomic and PENDING is a concurrent queue, so revisions and submits may
        // come from any thread. Only the main-thread drain touches the maps.
        return REVISIONS.incrementAndGet();
    }

    /** Queues a finished mesh for upload; ownership of the buffers transfers here. Anything
     *  stale when polled is freed rather than uploaded. */
    public static void submit(long section, long revision, int generation, MeshBuilder.@Nullable Data data,
                              MeshBuilder.@Nullable Data casters, List<DetailInstances.Batch> details,
                              boolean hasDetailed, boolean hasDetailMeshes) {
        PENDING.add(new Upload(section, revision, generation, data, casters, details, hasDetailed, hasDetailMeshes));
    }

    /** Queues an empty upload that removes the section's geometry and supersedes older uploads. */
    public static void discard(long section) {
        // A fresh revision here is newer than any already queued for this section, so this removal
        // wins over builds submitted before it. It carries the current registry generation, so a
        // generation change before it is polled drops it too.
        PENDING.add(new Upload(section, nextRevision(), registryGeneration, null, null, List.of(), false, false));
    }

    /* ---- rendering --------------------------------------------------------------------------- */

    public static void onAfterOpaqueBlocks(RenderLevelStageEvent.AfterOpaqueBlocks event) {
        // prepare() runs first and always drains the queue, even on frames with nothing to draw.
        if (!prepare() || (MESHES.isEmpty() && DETAILS.isEmpty())) return;
        draw(event);
    }

    /** Drains pending uploads and refreshes the material tables. Returns false while no
     *  material registry is available. */
    public static boolean prepare() {
        var registry = MaterialRegistry.peek();
        if (registry == null) return false;
        // A generation change invalidates every stored mesh, because their sprite and material
        // indices refer to the old tables. Queued uploads from the old generation are dropped in
        // applyUploads by the generation check.
        if (registry.generation != registryGeneration) {
            clear(); // the sprite/material table indices changed meaning
            registryGeneration = registry.generation;
        }

        applyUploads();

        // The tables are only refreshed while opaque meshes exist, so sections that have only
        // details do not trigger a table upload.
        if (!MESHES.isEmpty()) uploadTables(registry);
        return true;
    }

    /** Lowest heightmap sample of a chunk column, taken at its four corners and its centre. */
    private static int lowestGround(ClientLevel level, int x, int z) {
        int lowest = Integer.MAX_VALUE;
        // k = 0..3 samples the corners (0,0), (15,0), (0,15), (15,15) from the column origin, and
        // k = 4 samples the centre (8,8). The result is the minimum of the five.
        for (int k = 0; k < 5; k++) {
            int bx = x + (k == 4 ? 8 : (k & 1) * 15);
            int bz = z + (k == 4 ? 8 : (k >> 1) * 15);
            lowest = Math.min(lowest, level.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz));
        }
        return lowest;
    }

    /** Sections lying more than this many blocks below their column's lowest ground cast no
     *  shadow. */
    private static final int BURIED_MARGIN = 24;

    /** @param draws one draw per section, each uploading its {@code ChunkSection} uniform
     *         at its draw index.
     *  @param sections the frame-local UBO slices for those draws. */
    public record DrawBatch(List<RenderPass.Draw<GpuBufferSlice[]>> draws, GpuBufferSlice[] sections) {
        public void draw(RenderPass shadowPass) {
            shadowPass.drawMultipleIndexed(draws, null, null, List.of("ChunkSection"), sections);
        }
    }

    /** Opaque sections inside the shadow frustum — null when none contribute. */
    public static @Nullable DrawBatch shadowCasters(Matrix4f shadowProjView, Vec3 camera,
                                                    float horizontalScale, float depthScale) {
        return shadowBatch(MESHES, shadowProjView, camera, horizontalScale, depthScale, Float.MAX_VALUE);
    }

    /** Block shadow casters inside the shadow frustum and within {@link #BLOCK_CASTER_DISTANCE}
     *  of the camera — null when none contribute. */
    public static @Nullable DrawBatch blockShadowCasters(Matrix4f shadowProjView, Vec3 camera,
                                                         float horizontalScale, float depthScale) {
        return shadowBatch(CASTERS, shadowProjView, camera, horizontalScale, depthScale,
                BLOCK_CASTER_DISTANCE);
    }

    /** @param section index of the {@code ChunkSection} UBO slice to bind for this draw. */
    public record DetailDraw(int section, DetailModels.Mesh mesh, GpuBuffer instances, int count) {}

    /** Instanced detail-model draws, one per model batch. */
    public record DetailDraws(List<DetailDraw> draws, GpuBufferSlice[] sections) {
        public void draw(RenderPass pass) {
            for (DetailDraw detail : draws) {
                pass.setUniform("ChunkSection", sections[detail.section()]);
                pass.setUniform("DetailInstances", detail.instances());
                pass.setVertexBuffer(0, detail.mesh().vertices());
                pass.setIndexBuffer(detail.mesh().indices(), VertexFormat.IndexType.INT);
                pass.drawIndexed(0, 0, detail.mesh().indexCount(), detail.count());
            }
        }
    }

    /** Detail-model draws for the shadow pass: sections within a fixed horizontal reach of the
     *  camera and inside the shadow frustum — null when none contribute. */
    public static @Nullable DetailDraws detailShadowCasters(Matrix4f shadowProjView, Vec3 camera,
                                                            float horizontalScale, float depthScale) {
        if (DETAILS.isEmpty()) return null;

        float marginXY = 15f / horizontalScale;
        float marginZ = 15f / depthScale;
        // The horizontal reach is 84 blocks, the same as the 72-block block-caster limit plus the
        // 12-block pad in shadowBatch.
        final float reach = BLOCK_CASTER_DISTANCE + 12f;
        Vector4f center = new Vector4f();
        Matrix4f identity = new Matrix4f();
        List<DynamicUniforms.ChunkSectionInfo> infos = new ArrayList<>();
        List<DetailDraw> draws = new ArrayList<>();
        for (var entry : DETAILS.long2ObjectEntrySet()) {
            long key = entry.getLongKey();
            int x = SectionPos.x(key) << 4;
            int y = SectionPos.y(key) << 4;
            int z = SectionPos.z(key) << 4;
            double dx = x + 8 - camera.x;
            double dz = z + 8 - camera.z;
            if ((dx * dx) + (dz * dz) > reach * reach) continue;

            center.set((float) dx, (float) (y + 8 - camera.y), (float) dz, 1f);
            center.mul(shadowProjView);
            if (Math.abs(center.x) > 1f + marginXY || Math.abs(center.y) > 1f + marginXY
                    || Math.abs(center.z) > 1f + marginZ) continue;

            int before = draws.size();
            // The section's uniform index is the size of infos before its entry is added. The
            // entry is only added when at least one model mesh resolved, so indices stay dense and
            // aligned with the draws.
            addDetailDraws(draws, infos.size(), entry.getValue());
            if (draws.size() > before) {
                // Detail entries carry detailReach() in the slot where mesh sections pass 1f.
                infos.add(new DynamicUniforms.ChunkSectionInfo(identity, x, y, z, detailReach(), 1, 1));
            }
        }

        if (draws.isEmpty()) return null;
        var sections = RenderSystem.getDynamicUniforms()
                .writeChunkSections(infos.toArray(DynamicUniforms.ChunkSectionInfo[]::new));
        return new DetailDraws(draws, sections);
    }

    /** Detail mesh draw distance from the client config. */
    private static float detailReach() {
        return com.melvimex.client.ClientConfig.detailMeshDistance;
    }

    private static void addDetailDraws(List<DetailDraw> draws, int section, List<GpuDetails> details) {
        for (GpuDetails batch : details) {
            DetailModels.Mesh mesh = DetailModels.get(batch.model());
            // Batches whose model has no mesh are skipped without drawing.
            if (mesh == null) continue;
            draws.add(new DetailDraw(section, mesh, batch.instances(), batch.count()));
        }
    }

    private static @Nullable DrawBatch shadowBatch(Long2ObjectOpenHashMap<GpuMesh> source,
                                                   Matrix4f shadowProjView, Vec3 camera,
                                                   float horizontalScale, float depthScale,
                                                   float maxDistance) {
        var level = Minecraft.getInstance().level;
        if (source.isEmpty() || level == null) return null;

        // Clip-space margins so a section whose centre lies just outside the shadow volume still
        // counts as inside.
        float marginXY = 15f / horizontalScale;
        float marginZ = 15f / depthScale;
        // Twelve blocks are added beyond maxDistance. With Float.MAX_VALUE the sum stays
        // MAX_VALUE, and squaring it in double (about 1.16e77) stays finite, so every section
        // passes this test.
        final float reach = maxDistance + 12f;
        Vector4f center = new Vector4f();
        Matrix4f identity = new Matrix4f();
        List<DynamicUniforms.ChunkSectionInfo> infos = new ArrayList<>();
        List<GpuMesh> meshes = new ArrayList<>();
        Long2IntOpenHashMap ground = new Long2IntOpenHashMap();

        for (var entry : source.long2ObjectEntrySet()) {
            long key = entry.getLongKey();
            int sx = SectionPos.x(key);
            int sz = SectionPos.z(key);
            int x = sx << 4;
            int y = SectionPos.y(key) << 4;
            int z = sz << 4;

            // Reject far sections by horizontal distance before the frustum and heightmap tests.
            double dx = x + 8 - camera.x;
            double dz = z + 8 - camera.z;
            if ((dx * dx) + (dz * dz) > (double) reach * reach) continue;

            // The centre is camera-relative before projection; only the centre is tested, which is
            // why the margins above are needed.
            center.set((float) dx, (float) (y + 8 - camera.y), (float) dz, 1f);
            center.mul(shadowProjView);
            if (Math.abs(center.x) > 1f + marginXY || Math.abs(center.y) > 1f + marginXY
                    || Math.abs(center.z) > 1f + marginZ) continue;

            // Sections buried well below their column's ground don't cast.
            long column = ChunkPos.pack(sx, sz);
            // The ground height is cached per column, so the five heightmap reads happen once per
            // column rather than once per section.
            int lowest = ground.containsKey(column)
                    ? ground.get(column) : lowestGround(level, x, z);
            ground.put(column, lowest);
            // This tests the section's top. With lowest ground at 64, a section at y = 16 (top 32
            // < 40) is skipped, while y = 32 (top 48) still casts.
            if (y + 16 < lowest - BURIED_MARGIN) continue;

            infos.add(new DynamicUniforms.ChunkSectionInfo(identity, x, y, z, 1f, 1, 1));
            meshes.add(entry.getValue());
        }
        if (meshes.isEmpty()) return null;

        var sections = RenderSystem.getDynamicUniforms()
                .writeChunkSections(infos.toArray(DynamicUniforms.ChunkSectionInfo[]::new));
        List<RenderPass.Draw<GpuBufferSlice[]>> draws = new ArrayList<>(meshes.size());
        for (int i = 0; i < meshes.size(); i++) {
            GpuMesh mesh = meshes.get(i);
            // The slice index must match this mesh's position in infos, since both lists grow
            // together in the same order.
            final int index = i;
            draws.add(new RenderPass.Draw<>(0, mesh.vertices, mesh.indices, VertexFormat.IndexType.INT,
                    0, mesh.indexCount, 0,
                    (slices, uploader) -> uploader.upload("ChunkSection", slices[index])));
        }
        return new DrawBatch(draws, sections);
    }

    /* ---- main-thread upload and drawing ------------------------------------------------------ */

    private static void applyUploads() {
        var device = RenderSystem.getDevice();
        var level = Minecraft.getInstance().level;

        // Uploads from an older registry generation, from before the last clear, older than the
        // applied revision, or for unloaded chunks are freed without touching the GPU maps.
        Upload upload;
        while ((upload = PENDING.poll()) != null) {
            // An upload is dropped when its registry generation is stale, when it was revisioned
            // at or before the last reset, when it is older than what this section already shows,
            // when there is no level, or when its chunk is gone. An equal revision still passes,
            // so a repeated revision is applied again. Dropped uploads are freed here because the
            // queue owns their buffers.
            boolean stale = upload.generation != registryGeneration
                    || upload.revision <= clearedAt
                    || upload.revision < APPLIED.getOrDefault(upload.section, 0L)
                    || level == null
                    || !level.getChunkSource().hasChunk(SectionPos.x(upload.section), SectionPos.z(upload.section));
            if (stale) {
                upload.free();
                continue;
            }
            // The revision is recorded before the GPU work, so a later, older upload for this
            // section is rejected even if a replace below throws.
            APPLIED.put(upload.section, upload.revision);
            DetailLod.report(upload.section, upload.hasDetailed, upload.hasDetailMeshes);
            try {
                replace(MESHES, upload.section, upload.data, device);
                replace(CASTERS, upload.section, upload.casters, device);
                replaceDetails(upload.section, upload.details, device);
            } finally {
                upload.free();
            }
        }
    }

    /** Replaces one section's detail instance buffers, closing whatever it had before. An empty
     *  list leaves the section without details. */
    private static void replaceDetails(long key, List<DetailInstances.Batch> batches, GpuDevice device) {
        var old = DETAILS.remove(key);
        if (old != null) GpuDetails.close(old);
        if (batches.isEmpty()) return;

        List<GpuDetails> retained = new ArrayList<>(batches.size());
        for (DetailInstances.Batch batch : batches) {
            GpuBuffer buffer = device.createBuffer(() -> "Melvimex detail mesh instances", GpuBuffer.USAGE_UNIFORM_TEXEL_BUFFER, batch.data());
            retained.add(new GpuDetails(batch.model(), buffer, batch.count()));
        }
        DETAILS.put(key, retained);
    }

    private static void replace(Long2ObjectOpenHashMap<GpuMesh> map, long key, MeshBuilder.@Nullable Data data, GpuDevice device) {
        var old = map.remove(key);
        if (old != null) old.close();
        if (data == null) return;

        GpuBuffer vertices = device.createBuffer(() -> "Melvimex section vertices",
                GpuBuffer.USAGE_VERTEX, data.vertices());
        GpuBuffer indices = device.createBuffer(() -> "Melvimex section indices",
                GpuBuffer.USAGE_INDEX, data.indices());
        map.put(key, new GpuMesh(vertices, indices, data.indexCount()));
    }

    private static void uploadTables(MaterialRegistry registry) {
        var device = RenderSystem.getDevice();
        int usage = GpuBuffer.USAGE_UNIFORM_TEXEL_BUFFER | GpuBuffer.USAGE_COPY_DST;
        // Both tables are allocated once, at a fixed 65536 bytes. At 16 bytes per entry, each
        // holds 4096 entries.
        if (spriteTable == null) {
            spriteTable = device.createBuffer(() -> "Melvimex sprite table", usage, 65536L);
            materialTable = device.createBuffer(() -> "Melvimex material table", usage, 65536L);
        }

        // Skip when the registry's tables haven't changed since the last upload.
        int version = registry.tableVersion();
        if (version == uploadedTableVersion) return;
        // The version is recorded before writing, so a count of zero below leaves the previous
        // contents in place and still counts as uploaded.
        uploadedTableVersion = version;

        var encoder = device.createCommandEncoder();
        int sprites = registry.spriteCount();
        int materials = registry.materialCount();
        if (sprites > 0) {
            var atlas = Minecraft.getInstance().getTextureManager()
                    .getTexture(TextureAtlas.LOCATION_BLOCKS).getTextureView();
            // This memory is off-heap and must be released by memFree; the finally block does that
            // even if writing or the buffer write throws.
            ByteBuffer data = MemoryUtil.memAlloc(sprites * MaterialRegistry.SPRITE_BYTES);
            try {
                registry.writeSprites(data, sprites, atlas.getWidth(0), atlas.getHeight(0));
                // flip() limits the buffer to what the registry wrote, and that length sizes the
                // slice.
                data.flip();
                encoder.writeToBuffer(spriteTable.slice(0, data.remaining()), data);
            } finally {
                MemoryUtil.memFree(data);
            }
        }
        if (materials > 0) {
            ByteBuffer data = MemoryUtil.memAlloc(materials * 16);
            try {
                registry.writeMaterials(data, materials);
                data.flip();
                encoder.writeToBuffer(materialTable.slice(0, data.remaining()), data);
            } finally {
                MemoryUtil.memFree(data);
            }
        }
    }

    /** A visible section with its mesh and/or details, at its block origin. */
    private record Visible(@Nullable GpuMesh mesh, @Nullable List<GpuDetails> details, int x, int y, int z) {}

    private static List<Visible> visibleSections(RenderLevelStageEvent.AfterOpaqueBlocks event) {
        List<Visible> visible = new ArrayList<>();
        if (SodiumCompat.LOADED) {
            // With Sodium, test the owned section keys against the camera frustum and Sodium's
            // own section visibility.
            var frustum = event.getLevelRenderState().cameraRenderState.cullFrustum;
            // Sodium supplies no section list here, so the owned keys are walked instead.
            // Detail-only keys are added in a second loop, skipping those already covered by
            // MESHES so no section appears twice.
            for (long key : MESHES.keySet()) addIfVisible(visible, frustum, key);
            for (long key : DETAILS.keySet()) {
                if (!MESHES.containsKey(key)) addIfVisible(visible, frustum, key);
            }
            return visible;
        }

        for (IRenderableSection section : event.getRenderableSections()) {
            BlockPos origin = section.getRenderOrigin();
            // The render origin is in blocks; shifting by 4 gives section coordinates, e.g. origin
            // x 48 becomes section 3.
            long key = SectionPos.asLong(origin.getX() >> 4, origin.getY() >> 4, origin.getZ() >> 4);
            GpuMesh mesh = MESHES.get(key);
            List<GpuDetails> details = DETAILS.get(key);
            if (mesh == null && details == null) continue;
            visible.add(new Visible(mesh, details, origin.getX(), origin.getY(), origin.getZ()));
        }
        return visible;
    }

    /** Adds the section if its box, inflated by one block, intersects the frustum and Sodium
     *  reports it visible. */
    private static void addIfVisible(List<Visible> visible, Frustum frustum, long key) {
        int sx = SectionPos.x(key);
        int sy = SectionPos.y(key);
        int sz = SectionPos.z(key);
        // The box spans -1 to +17 blocks from the section origin, so geometry reaching one block
        // past the section edge is not culled.
        AABB bounds = new AABB(sx * 16 - 1, sy * 16 - 1, sz * 16 - 1,
                sx * 16 + 17, sy * 16 + 17, sz * 16 + 17);
        if (!frustum.isVisible(bounds) || !SodiumCompat.isSectionVisible(sx, sy, sz)) return;
        visible.add(new Visible(MESHES.get(key), DETAILS.get(key), sx * 16, sy * 16, sz * 16));
    }

    private static void draw(RenderLevelStageEvent.AfterOpaqueBlocks event) {
        List<Visible> visible = visibleSections(event);
        if (visible.isEmpty()) return;

        // The matrix is copied so each ChunkSectionInfo holds a value not shared with the event.
        Matrix4f modelView = new Matrix4f(event.getModelViewMatrix());

        var minecraft = Minecraft.getInstance();
        var atlas = minecraft.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS).getTextureView();
        int atlasWidth = atlas.getWidth(0);
        int atlasHeight = atlas.getHeight(0);

        // One write for every section's uniforms; the per-draw upload callbacks pick their slice.
        List<DynamicUniforms.ChunkSectionInfo> infos = new ArrayList<>(visible.size());
        List<RenderPass.Draw<GpuBufferSlice[]>> draws = new ArrayList<>(visible.size());
        for (Visible section : visible) {
            // Sections with only details take no slot here, so mesh draws use uniform indices
            // 0..n-1.
            if (section.mesh == null) continue;
            int index = infos.size();
            infos.add(new DynamicUniforms.ChunkSectionInfo(modelView, section.x, section.y, section.z,
                    1f, atlasWidth, atlasHeight));
            GpuMesh mesh = section.mesh;
            draws.add(new RenderPass.Draw<>(0, mesh.vertices, mesh.indices,
                    VertexFormat.IndexType.INT, 0, mesh.indexCount, 0,
                    (slices, uploader) -> uploader.upload("ChunkSection", slices[index])));
        }

        // Detail sections get their own uniform entries, appended after the mesh sections.
        List<DetailDraw> detailDraws = new ArrayList<>();
        for (Visible section : visible) {
            if (section.details == null) continue;
            int before = detailDraws.size();
            addDetailDraws(detailDraws, infos.size(), section.details);
            if (detailDraws.size() > before) {
                infos.add(new DynamicUniforms.ChunkSectionInfo(modelView, section.x, section.y, section.z,
                        detailReach(), atlasWidth, atlasHeight));
            }
        }
        // When every visible section lacked a mesh and all its detail models failed to resolve,
        // nothing is written or drawn.
        if (infos.isEmpty()) return;

        GpuBufferSlice[] sections = RenderSystem.getDynamicUniforms()
                .writeChunkSections(infos.toArray(DynamicUniforms.ChunkSectionInfo[]::new));

        // The atlas sampler is created once and reused across frames.
        if (atlasSampler == null) {
            atlasSampler = RenderSystem.getDevice().createSampler(
                    AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE,
                    FilterMode.LINEAR, FilterMode.LINEAR,
                    1, OptionalDouble.empty());
        }

        boolean shaders = com.melvimex.client.shader.Shaders.active();
        RenderTarget target = minecraft.getMainRenderTarget();
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "Melvimex voxels", target.getColorTextureView(), OptionalInt.empty(),
                target.getDepthTextureView(), OptionalDouble.empty())) {
            RenderSystem.bindDefaultUniforms(pass);
            pass.bindTexture("Sampler0", atlas, atlasSampler);
            // The lit pipelines read frame uniforms, the shadow map and the sky lookup; the unlit
            // ones read the lightmap instead. The pipeline chosen below must match these bindings.
            if (shaders) {
                pass.setUniform("MelvimexFrame", com.melvimex.client.shader.FrameUniforms.buffer());
                pass.bindTexture("ShadowMap", com.melvimex.client.shader.ShadowRenderer.depthView(),
                        RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
                pass.bindTexture("SkyLut",
                        com.melvimex.client.shader.SkyRenderer.lutView(),
                        RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
            } else {
                // The unlit pipelines use the vanilla lightmap.
                pass.bindTexture("Sampler2", minecraft.gameRenderer.lightmap(),
                        RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
            }

            if (!draws.isEmpty()) {
                pass.setPipeline(shaders ? VoxelPipeline.LIT : VoxelPipeline.PIPELINE);
                pass.setUniform("MelvimexMaterials", materialTable);
                pass.setUniform("MelvimexSprites", spriteTable);
                pass.drawMultipleIndexed(draws, null, null, List.of("ChunkSection"), sections);
            }

            if (!detailDraws.isEmpty()) {
                pass.setPipeline(shaders ? DetailMeshPipeline.LIT : DetailMeshPipeline.PIPELINE);
                new DetailDraws(detailDraws, sections).draw(pass);
            }
        }
    }

    /* ---- lifecycle --------------------------------------------------------------------------- */

    public static void onChunkUnload(ChunkEvent.Unload event) {
        // Only the client holds mesh buffers.
        if (!event.getLevel().isClientSide()) return;

        // Drop every section of the chunk's column on the render thread.
        var chunk = event.getChunk();
        ChunkPos pos = chunk.getPos();
        // The section range is read here, before the task is deferred; the task itself only uses
        // these captured values and the chunk position.
        int minY = event.getLevel().getMinSectionY();
        int maxY = event.getLevel().getMaxSectionY();
        // The maps are plain fastutil maps, so every change happens on the main thread. Uploads
        // still queued for this column are rejected later by the hasChunk test.
        Minecraft.getInstance().execute(() -> {
            for (int y = minY; y <= maxY; y++) {
                long key = SectionPos.asLong(pos.x(), y, pos.z());
                var mesh = MESHES.remove(key);
                if (mesh != null) mesh.close();
                var casters = CASTERS.remove(key);
                if (casters != null) casters.close();
                var details = DETAILS.remove(key);
                if (details != null) GpuDetails.close(details);
                // The applied revision is forgotten, so a later reload of the chunk accepts any
                // revision newer than the last reset.
                APPLIED.remove(key);
                DetailLod.forget(key);
            }
        });
    }

    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel().isClientSide()) {
            Minecraft.getInstance().execute(() -> {
                // clearedAt is set inside the same task as clear(), so every revision handed out
                // before this task runs is rejected, including ones queued after the unload event
                // fired.
                clear();
                // Uploads queued for the leaving world must not populate the next one.
                clearedAt = REVISIONS.get();
            });
        }
    }

    /** Drops all GPU sections and rejects every upload revisioned so far. */
    public static void reset() {
        clear();
        // Unlike clear() alone, this also rejects queued uploads whose revisions were already
        // handed out.
        clearedAt = REVISIONS.get();
    }

    public static void clear() {
        // Buffers are closed before the maps are cleared; clearing first would leak them. Queued
        // uploads and clearedAt are left as they are.
        MESHES.values().forEach(GpuMesh::close);
        CASTERS.values().forEach(GpuMesh::close);
        DETAILS.values().forEach(GpuDetails::close);
        MESHES.clear();
        CASTERS.clear();
        DETAILS.clear();
        APPLIED.clear();
    }

}
