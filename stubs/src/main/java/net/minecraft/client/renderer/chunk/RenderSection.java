// Stand-in for the host, Minecraft: one 16x16x16 section the level renderer keeps: its compiled mesh and GPU buffers.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.IRenderableSection;

import org.jspecify.annotations.Nullable;

public final class RenderSection implements IRenderableSection {
    /** A layer's uploaded geometry: quads as vertices plus two triangles a quad. */
    public record LayerBuffers(GpuBuffer vertices, GpuBuffer indices, int indexCount) {
    }

    private final BlockPos origin;
    private boolean dirty = true;
    private @Nullable CompiledSectionMesh compiled;
    private final Map<ChunkSectionLayer, LayerBuffers> buffers = new EnumMap<>(ChunkSectionLayer.class);

    public RenderSection(int sectionX, int sectionY, int sectionZ) {
        this.origin = new BlockPos(sectionX << 4, sectionY << 4, sectionZ << 4);
    }

    @Override
    public BlockPos getRenderOrigin() {
        return origin;
    }

    public AABB getBoundingBox() {
        return new AABB(origin.getX(), origin.getY(), origin.getZ(), origin.getX() + 16, origin.getY() + 16, origin.getZ() + 16);
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty() {
        dirty = true;
    }

    public @Nullable CompiledSectionMesh getCompiled() {
        return compiled;
    }

    public @Nullable LayerBuffers getBuffers(ChunkSectionLayer layer) {
        return buffers.get(layer);
    }

    /** Takes a fresh compile result and uploads its layers, replacing the old buffers. */
    public void upload(CompiledSectionMesh mesh) {
        close();
        compiled = mesh;
        dirty = false;
        GpuDevice device = RenderSystem.getDevice();
        mesh.vertices().forEach((layer, data) -> {
            int quads = mesh.quads(layer);
            // The game shares one generated quad index buffer across sections; here each layer of
            // each section builds and owns its own, six indices (two triangles) a quad, so 10
            // quads give 60 ints.
            ByteBuffer indices = ByteBuffer.allocate(quads * 6 * 4).order(ByteOrder.nativeOrder());
            for (int q = 0; q < quads; q++) {
                int base = q * 4;
                indices.putInt(base).putInt(base + 1).putInt(base + 2).putInt(base).putInt(base + 2).putInt(base + 3);
            }
            indices.flip();
            String label = "Section " + origin.getX() + "," + origin.getY() + "," + origin.getZ() + " " + layer;
            GpuBuffer vertexBuffer = device.createBuffer(() -> label, GpuBuffer.USAGE_VERTEX, data);
            GpuBuffer indexBuffer = device.createBuffer(() -> label + " indices", GpuBuffer.USAGE_INDEX, indices);
            buffers.put(layer, new LayerBuffers(vertexBuffer, indexBuffer, quads * 6));
        });
    }

    public void close() {
        buffers.values().forEach(b -> {
            b.vertices().close();
            b.indices().close();
        });
        buffers.clear();
    }
}
