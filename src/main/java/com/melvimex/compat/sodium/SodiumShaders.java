package com.melvimex.compat.sodium;

import com.melvimex.client.shader.FrameUniforms;
import com.melvimex.client.shader.PostRenderer;
import com.melvimex.client.shader.Shaders;
import com.melvimex.client.shader.ShadowRenderer;
import com.melvimex.client.shader.SkyRenderer;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.opengl.GlSampler;
import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL33C;

/** Shader sources, bindings and texture units shared by the Sodium mixins. */
public final class SodiumShaders {
    /** Uniform-buffer binding for the frame uniforms. */
    public static final int FRAME_BINDING = 5;

    /** Texture units for the near-shadow map and the sky LUT. */
    public static final int SHADOW_UNIT = 3;
    public static final int SKY_UNIT = 4;

    /** Texture units for the water scene color and depth. */
    public static final int WATER_COLOR_UNIT = 5;
    public static final int WATER_DEPTH_UNIT = 6;

    private SodiumShaders() {}

    /**
     * Replacement source for a Sodium shader, or one of ours; null when shaders are off or nothing
     * replaces it.
     */
    public static @Nullable String source(final Identifier name) {
        // With shaders off, every program, including Sodium's, keeps its original source.
        if (!Shaders.enabled()) return null;
        if (name.getNamespace().equals("sodium")) {
            return switch (name.getPath()) {
                // Only the opaque block layer shaders are replaced; other Sodium shaders keep
                // their own source.
                case "blocks/block_layer_opaque.vsh" -> read("sodium/terrain.vsh");
                case "blocks/block_layer_opaque.fsh" -> read("sodium/terrain.fsh");
                default -> null;
            };
        }
        // Our namespace maps straight to a file under assets/melvimex/shaders, and a missing file
        // throws instead of returning null.
        if (name.getNamespace().equals("melvimex")) return read(name.getPath());
        return null;
    }

    private static String read(final String path) {
        try (final InputStream in = SodiumShaders.class.getResourceAsStream("/assets/melvimex/shaders/" + path)) {
            // getResourceAsStream reports a missing resource as null, not as an exception.
            if (in == null) throw new IllegalStateException("Missing shader source " + path);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The shared frame UBO, bound to {@link #FRAME_BINDING}. */
    public static GpuBuffer frame() {
        return FrameUniforms.buffer();
    }

    /**
     * Binds the shadow map, sky LUT and water scene color and depth to their texture units, then makes
     * unit 0 active again.
     */
    public static void bindTextures() {
        // The shadow map and water textures use nearest filtering; only the sky LUT is filtered
        // linearly.
        final GpuSampler nearest = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        final GpuSampler linear = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        bind(SHADOW_UNIT, ShadowRenderer.depthView(), nearest);
        bind(SKY_UNIT, SkyRenderer.lutView(), linear);
        bind(WATER_COLOR_UNIT, PostRenderer.waterColorView(), nearest);
        bind(WATER_DEPTH_UNIT, PostRenderer.waterDepthView(), nearest);
        // Resets the active unit, so later code that binds without selecting a unit changes unit
        // 0, not unit 6.
        GlStateManager._activeTexture(GL13C.GL_TEXTURE0);
    }

    /** Binds a texture view and sampler to a unit, limiting the texture's mip range to the view's. */
    private static void bind(final int unit, final GpuTextureView view, final GpuSampler sampler) {
        // Casting through Object compiles whatever the declared type is, but fails at runtime
        // unless the texture is a GlTexture.
        final GlTexture texture = (GlTexture) (Object) view.texture();
        GlStateManager._activeTexture(GL13C.GL_TEXTURE0 + unit);
        GlStateManager._bindTexture(texture.glId());
        // The base and max levels change the texture itself, so other users see this mip range
        // too. For example, a view starting at level 2 with 4 levels samples levels 2 to 5.
        GlStateManager._texParameter(GL11C.GL_TEXTURE_2D, GL12C.GL_TEXTURE_BASE_LEVEL, view.baseMipLevel());
        GlStateManager._texParameter(GL11C.GL_TEXTURE_2D, GL12C.GL_TEXTURE_MAX_LEVEL, view.baseMipLevel() + view.mipLevels() - 1);
        // A sampler object bound to the unit overrides the texture's own filter and wrap
        // parameters.
        GL33C.glBindSampler(unit, ((GlSampler) (Object) sampler).getId());
    }
}
