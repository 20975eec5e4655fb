// Stand-in for the host, Minecraft: per-draw uniform blocks (ChunkSection, DynamicTransforms) written into this
// frame's uniform buffers; reset() at the end of a frame releases them.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4fc;
import org.joml.Vector3fc;
import org.joml.Vector4fc;

public final class DynamicUniforms {
    /** std140: mat4 ModelViewMat; float ChunkVisibility; ivec2 TextureSize; ivec3 ChunkPosition; */
    public static final int CHUNK_SECTION_SIZE = 96;
    /** std140: mat4 ModelViewMat; vec4 ColorModulator; vec3 ModelOffset; mat4 TextureMat; */
    public static final int TRANSFORM_SIZE = 160;
    /** Uniform buffer offset alignment: each block starts on it. */
    private static final int ALIGNMENT = 256;

    private final List<GpuBuffer> buffers = new ArrayList<>();

    /** ChunkSection of one section draw: its model-view, its block origin x/y/z (world coordinates), a visibility
     *  value and the block atlas size in pixels. */
    public record ChunkSectionInfo(Matrix4fc modelView, int x, int y, int z, float visibility, int textureAtlasWidth,
                                   int textureAtlasHeight) {
    }

    public GpuBufferSlice[] writeChunkSections(ChunkSectionInfo... sections) {
        GpuBufferSlice[] slices = write("ChunkSection", CHUNK_SECTION_SIZE, sections.length, (b, i) -> {
            ChunkSectionInfo s = sections[i];
            b.putMat4f(s.modelView()).putFloat(s.visibility()).putIVec2(s.textureAtlasWidth(), s.textureAtlasHeight())
                .putIVec3(s.x(), s.y(), s.z());
        });
        return slices;
    }

    public GpuBufferSlice writeTransform(Matrix4fc modelView, Vector4fc colorModulator, Vector3fc modelOffset, Matrix4fc textureMatrix) {
        return write("DynamicTransforms", TRANSFORM_SIZE, 1, (b, i) ->
            b.putMat4f(modelView).putVec4(colorModulator).putVec3(modelOffset).putMat4f(textureMatrix))[0];
    }

    /** Releases the buffers written since the last reset; call once per frame. */
    public synchronized void reset() {
        this.buffers.forEach(GpuBuffer::close);
        this.buffers.clear();
    }

    private interface Writer {
        void write(Std140Builder builder, int index);
    }

    private synchronized GpuBufferSlice[] write(String name, int size, int count, Writer writer) {
        GpuBufferSlice[] slices = new GpuBufferSlice[count];
        if (count == 0) {
            return slices;
        }
        ByteBuffer data = ByteBuffer.allocate(ALIGNMENT * count).order(ByteOrder.nativeOrder());
        for (int i = 0; i < count; i++) {
            data.position(i * ALIGNMENT);
            writer.write(Std140Builder.intoBuffer(data), i);
        }
        data.clear();
        GpuBuffer buffer = RenderSystem.getDevice().createBuffer(() -> "Dynamic " + name, GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST,
            (long) ALIGNMENT * count);
        RenderSystem.getDevice().createCommandEncoder().writeToBuffer(buffer.slice(), data);
        this.buffers.add(buffer);
        for (int i = 0; i < count; i++) {
            slices[i] = buffer.slice((long) i * ALIGNMENT, size);
        }
        return slices;
    }
}
