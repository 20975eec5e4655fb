// Stand-in for the host, Minecraft: a render pipeline (shaders, uniforms, samplers, defines, vertex format, fixed state).
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.textures.TextureFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * This stub keeps the vertex mode, depth-stencil state, colour target state and cull flag but
 * gives no getter for the vertex mode or cull flag, which the game's RenderPipeline exposes to its
 * backend.
 */
public final class RenderPipeline {
    private final Identifier location;
    private final Identifier vertexShader;
    private final Identifier fragmentShader;
    private final List<UniformDescription> uniforms;
    private final List<String> samplers;
    private final Set<String> shaderDefines;
    private final VertexFormat vertexFormat;
    private final VertexFormat.Mode vertexFormatMode;
    private final Optional<DepthStencilState> depthStencilState;
    private final ColorTargetState colorTargetState;
    private final boolean cull;

    private RenderPipeline(Builder b) {
        this.location = require(b.location, "location", b);
        this.vertexShader = require(b.vertexShader, "vertex shader", b);
        this.fragmentShader = require(b.fragmentShader, "fragment shader", b);
        this.vertexFormat = require(b.vertexFormat, "vertex format", b);
        this.vertexFormatMode = b.vertexFormatMode;
        this.uniforms = List.copyOf(b.uniforms);
        this.samplers = List.copyOf(b.samplers);
        this.shaderDefines = Set.copyOf(b.shaderDefines);
        this.depthStencilState = b.depthStencilState == null ? Optional.of(DepthStencilState.DEFAULT) : b.depthStencilState;
        this.colorTargetState = b.colorTargetState == null ? ColorTargetState.DEFAULT : b.colorTargetState;
        this.cull = b.cull == null || b.cull;
    }

    private static <T> T require(@Nullable T value, String what, Builder b) {
        if (value == null) {
            throw new IllegalStateException("Render pipeline " + b.location + " has no " + what);
        }
        return value;
    }

    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        for (Snippet snippet : snippets) {
            builder.apply(snippet.builder);
        }
        return builder;
    }

    /** A builder holding everything this pipeline was built from. */
    public Builder toBuilder() {
        Builder b = new Builder();
        b.location = this.location;
        b.vertexShader = this.vertexShader;
        b.fragmentShader = this.fragmentShader;
        b.uniforms.addAll(this.uniforms);
        b.samplers.addAll(this.samplers);
        b.shaderDefines.addAll(this.shaderDefines);
        b.vertexFormat = this.vertexFormat;
        b.vertexFormatMode = this.vertexFormatMode;
        b.depthStencilState = this.depthStencilState;
        b.colorTargetState = this.colorTargetState;
        b.cull = this.cull;
        return b;
    }

    public Identifier getLocation() {
        return this.location;
    }

    public Identifier getVertexShader() {
        return this.vertexShader;
    }

    public Identifier getFragmentShader() {
        return this.fragmentShader;
    }

    public List<UniformDescription> getUniforms() {
        return this.uniforms;
    }

    public List<String> getSamplers() {
        return this.samplers;
    }

    public Set<String> getShaderDefines() {
        return this.shaderDefines;
    }

    public VertexFormat getVertexFormat() {
        return this.vertexFormat;
    }

    @Override
    public String toString() {
        return this.location.toString();
    }

    public record UniformDescription(String name, UniformType type, Optional<TextureFormat> textureFormat) {
    }

    /** Shared parts of pipelines: applied first by {@link RenderPipeline#builder(Snippet...)}. */
    public record Snippet(Builder builder) {
    }

    public static final class Builder {
        private @Nullable Identifier location;
        private @Nullable Identifier vertexShader;
        private @Nullable Identifier fragmentShader;
        private final List<UniformDescription> uniforms = new ArrayList<>();
        private final List<String> samplers = new ArrayList<>();
        private final Set<String> shaderDefines = new LinkedHashSet<>();
        private @Nullable VertexFormat vertexFormat;
        private VertexFormat.Mode vertexFormatMode = VertexFormat.Mode.QUADS;
        private @Nullable Optional<DepthStencilState> depthStencilState;
        private @Nullable ColorTargetState colorTargetState;
        private @Nullable Boolean cull;

        private Builder() {
        }

        private void apply(Builder s) {
            if (s.location != null) this.location = s.location;
            if (s.vertexShader != null) this.vertexShader = s.vertexShader;
            if (s.fragmentShader != null) this.fragmentShader = s.fragmentShader;
            this.uniforms.addAll(s.uniforms);
            this.samplers.addAll(s.samplers);
            this.shaderDefines.addAll(s.shaderDefines);
            if (s.vertexFormat != null) {
                this.vertexFormat = s.vertexFormat;
                this.vertexFormatMode = s.vertexFormatMode;
            }
            if (s.depthStencilState != null) this.depthStencilState = s.depthStencilState;
            if (s.colorTargetState != null) this.colorTargetState = s.colorTargetState;
            if (s.cull != null) this.cull = s.cull;
        }

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(Identifier shader) {
            this.vertexShader = shader;
            return this;
        }

        public Builder withFragmentShader(Identifier shader) {
            this.fragmentShader = shader;
            return this;
        }

        public Builder withUniform(String name, UniformType type) {
            if (type == UniformType.TEXEL_BUFFER) {
                throw new IllegalArgumentException("Texel buffer " + name + " needs a texture format");
            }
            return addUniform(new UniformDescription(name, type, Optional.empty()));
        }

        public Builder withUniform(String name, UniformType type, TextureFormat format) {
            if (type != UniformType.TEXEL_BUFFER) {
                throw new IllegalArgumentException("Only texel buffers take a texture format: " + name);
            }
            return addUniform(new UniformDescription(name, type, Optional.of(format)));
        }

        private Builder addUniform(UniformDescription uniform) {
            if (this.uniforms.stream().anyMatch(u -> u.name().equals(uniform.name()))) {
                throw new IllegalStateException("Uniform " + uniform.name() + " declared twice in " + this.location);
            }
            this.uniforms.add(uniform);
            return this;
        }

        public Builder withSampler(String name) {
            if (this.samplers.contains(name)) {
                throw new IllegalStateException("Sampler " + name + " declared twice in " + this.location);
            }
            this.samplers.add(name);
            return this;
        }

        public Builder withShaderDefine(String flag) {
            this.shaderDefines.add(flag);
            return this;
        }

        public Builder withVertexFormat(VertexFormat format, VertexFormat.Mode mode) {
            this.vertexFormat = format;
            this.vertexFormatMode = mode;
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            this.depthStencilState = Optional.of(state);
            return this;
        }

        public Builder withDepthStencilState(Optional<DepthStencilState> state) {
            this.depthStencilState = state;
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            this.colorTargetState = state;
            return this;
        }

        public Builder withCull(boolean cull) {
            this.cull = cull;
            return this;
        }

        public RenderPipeline build() {
            return new RenderPipeline(this);
        }

        public Snippet buildSnippet() {
            Builder copy = new Builder();
            copy.apply(this);
            return new Snippet(copy);
        }
    }
}
