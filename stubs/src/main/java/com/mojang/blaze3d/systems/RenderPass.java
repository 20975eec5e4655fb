// Stand-in for the host, Minecraft: a render pass, recorded: its targets, the pipelines set, the bindings and each draw.
// Draws are checked as the game checks them (pipeline set, every uniform and sampler it names bound, buffers usable).
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.function.BiConsumer;

import org.jspecify.annotations.Nullable;

/**
 * In this stub, draws and bindings are only checked and kept in lists. Nothing reaches the GPU,
 * and clearColor and clearDepth are only stored. In the game, a pass clears its attachments with
 * those values when it begins.
 */
public class RenderPass implements AutoCloseable {
    private final CommandEncoder encoder;
    private final String label;
    private final GpuTextureView colorTarget;
    private final OptionalInt clearColor;
    private final @Nullable GpuTextureView depthTarget;
    private final OptionalDouble clearDepth;
    private final List<RenderPipeline> pipelines = new ArrayList<>();
    private final List<DrawCall> draws = new ArrayList<>();
    private final Map<String, GpuBufferSlice> uniforms = new LinkedHashMap<>();
    private final Map<String, GpuTextureView> textures = new LinkedHashMap<>();
    private final Map<String, GpuSampler> samplers = new LinkedHashMap<>();
    private @Nullable RenderPipeline pipeline;
    private @Nullable GpuBuffer vertexBuffer;
    private @Nullable GpuBuffer indexBuffer;
    private VertexFormat.@Nullable IndexType indexType;
    private boolean closed;

    RenderPass(CommandEncoder encoder, String label, GpuTextureView colorTarget, OptionalInt clearColor,
               @Nullable GpuTextureView depthTarget, OptionalDouble clearDepth) {
        this.encoder = encoder;
        this.label = label;
        this.colorTarget = colorTarget;
        this.clearColor = clearColor;
        this.depthTarget = depthTarget;
        this.clearDepth = clearDepth;
    }

    /** One section or model of a {@link #drawMultipleIndexed} call. */
    public record Draw<T>(int slot, GpuBuffer vertexBuffer, @Nullable GpuBuffer indexBuffer, VertexFormat.@Nullable IndexType indexType,
                          int firstIndex, int indexCount, int baseVertex,
                          @Nullable BiConsumer<T, UniformUploader> uniformUploaderConsumer) {
    }

    public interface UniformUploader {
        void upload(String name, GpuBufferSlice slice);
    }

    /** A recorded draw: the pipeline in use and what was bound when it was issued. {@code first} is the first
     *  index (indexed) or vertex; {@code count} the index or vertex count. */
    public record DrawCall(RenderPipeline pipeline, boolean indexed, int first, int count, int baseVertex, int instanceCount,
                           @Nullable GpuBuffer vertexBuffer, @Nullable GpuBuffer indexBuffer,
                           Map<String, GpuBufferSlice> uniforms, Map<String, GpuTextureView> textures) {
        @Override
        public String toString() {
            return (this.indexed ? "drawIndexed " : "draw ") + this.pipeline.getLocation() + " " + this.count
                + (this.indexed ? " indices" : " vertices") + (this.instanceCount != 1 ? " x" + this.instanceCount + " instances" : "")
                + " uniforms " + this.uniforms.keySet() + " textures " + this.textures.keySet();
        }
    }

    /** The pipeline is passed through the pipeline modifiers pushed on {@link RenderSystem}; a pipeline's shaders are
     *  checked the first time it is used. */
    public void setPipeline(RenderPipeline pipeline) {
        RenderPipeline used = RenderSystem.applyPipelineModifiers(pipeline);
        GpuDevice.precompilePipeline(used);
        this.pipeline = used;
        this.pipelines.add(used);
    }

    public void bindTexture(String name, @Nullable GpuTextureView texture, @Nullable GpuSampler sampler) {
        if (texture == null || sampler == null) {
            this.textures.remove(name);
            this.samplers.remove(name);
            return;
        }
        this.textures.put(name, texture);
        this.samplers.put(name, sampler);
    }

    public void setUniform(String name, GpuBuffer buffer) {
        this.uniforms.put(name, buffer.slice());
    }

    public void setUniform(String name, GpuBufferSlice slice) {
        this.uniforms.put(name, slice);
    }

    public void setVertexBuffer(int slot, GpuBuffer buffer) {
        if (slot != 0) {
            throw new IllegalArgumentException("Only vertex buffer slot 0 exists");
        }
        this.vertexBuffer = buffer;
    }

    public void setIndexBuffer(GpuBuffer buffer, VertexFormat.IndexType type) {
        this.indexBuffer = buffer;
        this.indexType = type;
    }

    public void draw(int firstVertex, int vertexCount) {
        RenderPipeline used = ready();
        if (!used.getVertexFormat().getElements().isEmpty()) {
            GpuBuffer vertices = buffer(this.vertexBuffer, GpuBuffer.USAGE_VERTEX, "vertex");
            if ((long) (firstVertex + vertexCount) * used.getVertexFormat().getVertexSize() > vertices.size()) {
                throw new IllegalStateException("Pass " + this.label + ": vertices " + firstVertex + "+" + vertexCount + " beyond " + vertices);
            }
        }
        record(new DrawCall(used, false, firstVertex, vertexCount, 0, 1, this.vertexBuffer, null,
            copy(this.uniforms), copy(this.textures)));
    }

    public void drawIndexed(int baseVertex, int firstIndex, int indexCount, int instanceCount) {
        RenderPipeline used = ready();
        checkIndexed(used, this.indexBuffer, this.indexType, firstIndex, indexCount);
        record(new DrawCall(used, true, firstIndex, indexCount, baseVertex, instanceCount, this.vertexBuffer, this.indexBuffer,
            copy(this.uniforms), copy(this.textures)));
    }

    /** Each draw binds its buffers and uploads its dynamic uniforms through its consumer, then draws indexed. */
    public <T> void drawMultipleIndexed(Collection<Draw<T>> draws, @Nullable GpuBuffer defaultIndexBuffer,
                                        VertexFormat.@Nullable IndexType defaultIndexType, Collection<String> dynamicUniforms, T userData) {
        for (Draw<T> draw : draws) {
            for (String name : dynamicUniforms) {
                this.uniforms.remove(name);
            }
            if (draw.uniformUploaderConsumer() != null) {
                draw.uniformUploaderConsumer().accept(userData, this.uniforms::put);
            }
            setVertexBuffer(draw.slot(), draw.vertexBuffer());
            GpuBuffer indices = draw.indexBuffer() != null ? draw.indexBuffer() : defaultIndexBuffer;
            VertexFormat.IndexType type = draw.indexType() != null ? draw.indexType() : defaultIndexType;
            if (indices == null || type == null) {
                throw new IllegalStateException("Pass " + this.label + ": a draw has no index buffer");
            }
            setIndexBuffer(indices, type);
            drawIndexed(draw.baseVertex(), draw.firstIndex(), draw.indexCount(), 1);
        }
    }

    private void checkIndexed(RenderPipeline used, @Nullable GpuBuffer indices, VertexFormat.@Nullable IndexType type, int first, int count) {
        if (!used.getVertexFormat().getElements().isEmpty()) {
            buffer(this.vertexBuffer, GpuBuffer.USAGE_VERTEX, "vertex");
        }
        GpuBuffer index = buffer(indices, GpuBuffer.USAGE_INDEX, "index");
        if ((long) (first + count) * type.bytes > index.size()) {
            throw new IllegalStateException("Pass " + this.label + ": indices " + first + "+" + count + " beyond " + index);
        }
    }

    private GpuBuffer buffer(@Nullable GpuBuffer buffer, int usage, String what) {
        if (buffer == null || buffer.isClosed() || (buffer.usage() & usage) == 0) {
            throw new IllegalStateException("Pass " + this.label + ": no usable " + what + " buffer bound (" + buffer + ")");
        }
        return buffer;
    }

    private RenderPipeline ready() {
        if (this.closed) {
            throw new IllegalStateException("Pass " + this.label + " is closed");
        }
        RenderPipeline used = this.pipeline;
        if (used == null) {
            throw new IllegalStateException("Pass " + this.label + ": draw without a pipeline");
        }
        for (RenderPipeline.UniformDescription uniform : used.getUniforms()) {
            GpuBufferSlice slice = this.uniforms.get(uniform.name());
            int usage = uniform.type() == UniformType.UNIFORM_BUFFER ? GpuBuffer.USAGE_UNIFORM : GpuBuffer.USAGE_UNIFORM_TEXEL_BUFFER;
            if (slice == null) {
                throw new IllegalStateException("Pass " + this.label + ", pipeline " + used + ": missing uniform " + uniform.name());
            }
            buffer(slice.buffer(), usage, "uniform " + uniform.name());
        }
        for (String sampler : used.getSamplers()) {
            GpuTextureView view = this.textures.get(sampler);
            if (view == null) {
                throw new IllegalStateException("Pass " + this.label + ", pipeline " + used + ": missing sampler " + sampler);
            }
            if (view.isClosed() || (view.texture().usage() & GpuTexture.USAGE_TEXTURE_BINDING) == 0) {
                throw new IllegalStateException("Pass " + this.label + ": " + view.texture() + " can't be bound as " + sampler);
            }
        }
        return used;
    }

    private static <V> Map<String, V> copy(Map<String, V> map) {
        return Collections.unmodifiableMap(new LinkedHashMap<>(map));
    }

    private void record(DrawCall draw) {
        this.draws.add(draw);
    }

    @Override
    public void close() {
        if (!this.closed) {
            this.closed = true;
            this.encoder.passClosed(this);
        }
    }

    public String label() {
        return this.label;
    }

    public GpuTextureView colorTarget() {
        return this.colorTarget;
    }

    public OptionalDouble clearDepth() {
        return this.clearDepth;
    }

    /** The pipelines set, in order, as used (after the pipeline modifiers). */
    public List<RenderPipeline> pipelines() {
        return Collections.unmodifiableList(this.pipelines);
    }

    public List<DrawCall> draws() {
        return Collections.unmodifiableList(this.draws);
    }

    /** What is bound now (at the end of a closed pass: what was bound last). */
    public Map<String, GpuBufferSlice> uniforms() {
        return Collections.unmodifiableMap(this.uniforms);
    }

    public Map<String, GpuTextureView> textures() {
        return Collections.unmodifiableMap(this.textures);
    }

    @Override
    public String toString() {
        int indexed = 0;
        long indices = 0;
        long vertices = 0;
        for (DrawCall draw : this.draws) {
            if (draw.indexed()) {
                indexed++;
                indices += (long) draw.count() * draw.instanceCount();
            } else {
                vertices += (long) draw.count() * draw.instanceCount();
            }
        }
        return "pass \"" + this.label + "\" -> " + this.colorTarget + (this.depthTarget != null ? " + " + this.depthTarget : "")
            + ", pipelines " + this.pipelines.stream().map(p -> p.getLocation().toString()).distinct().toList()
            + ", " + this.draws.size() + " draws (" + indexed + " indexed, " + indices + " indices; "
            + (this.draws.size() - indexed) + " plain, " + vertices + " vertices)";
    }
}
