// Stand-in for the host, Sodium: the per-pass quad lists a section build writes into.
package net.caffeinemc.mods.sodium.client.render.chunk.compile;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.material.Material;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;

public final class ChunkBuildBuffers {
    /**
     * Quads are kept as BuiltQuad objects per pass, whereas Sodium encodes vertices into native
     * per-pass buffers in its own vertex format.
     */
    private final Map<TerrainRenderPass, List<BuiltQuad>> meshes = new LinkedHashMap<>();
    private final Map<ChunkSectionLayer, QuadConsumer> consumers = new EnumMap<>(ChunkSectionLayer.class);

    public void push(BuiltQuad quad) {
        this.meshes.computeIfAbsent(quad.pass(), pass -> new ArrayList<>()).add(quad);
    }

    /** A layer's vertex sink for NeoForge's additional section renderers: every 4 vertices make a quad. */
    public VertexConsumer vertexConsumer(ChunkSectionLayer layer) {
        return this.consumers.computeIfAbsent(layer, key -> new QuadConsumer(Material.forLayer(key)));
    }

    /** The quads per pass; call once the build is done. */
    public Map<TerrainRenderPass, List<BuiltQuad>> finish() {
        this.consumers.values().forEach(QuadConsumer::flush);
        return this.meshes;
    }

    private final class QuadConsumer implements VertexConsumer {
        private final Material material;
        private float[] positions = new float[12];
        private float[] uvs = new float[8];
        private int[] colors = new int[4];
        private int[] lights = new int[4];
        private int vertex = -1;

        QuadConsumer(Material material) {
            this.material = material;
        }

        /** A vertex's attributes follow addVertex, so a quad is complete when the next one starts. */
        void flush() {
            if (this.vertex < 3) return;
            push(new BuiltQuad(this.material.pass, null, null, null, this.positions, this.uvs, this.colors, this.lights, this.material.bits()));
            this.positions = new float[12];
            this.uvs = new float[8];
            this.colors = new int[4];
            this.lights = new int[4];
            this.vertex = -1;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            this.flush();
            this.vertex++;
            this.positions[this.vertex * 3] = x;
            this.positions[this.vertex * 3 + 1] = y;
            this.positions[this.vertex * 3 + 2] = z;
            this.colors[this.vertex] = -1;
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            this.colors[this.vertex] = alpha << 24 | red << 16 | green << 8 | blue;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            this.uvs[this.vertex * 2] = u;
            this.uvs[this.vertex * 2 + 1] = v;
            return this;
        }

        /** Terrain vertices have no overlay and no normal. */
        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            this.lights[this.vertex] = u | v << 16;
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }
    }
}
