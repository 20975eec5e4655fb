package com.melvimex.client.shader;

import com.melvimex.client.ClientConfig;
import com.melvimex.client.render.VoxelRenderer;
import com.melvimex.compat.sodium.SodiumCompat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

import org.joml.Matrix4fc;
import org.jspecify.annotations.Nullable;

public final class Shaders {
    private Shaders() {
    }

    /**
     * Whether the shader path is enabled at all: Sodium must be loaded and the shaders option on.
     */
    public static boolean enabled() {
        return SodiumCompat.LOADED && ClientConfig.shaders;
    }

    /**
     * The shaded path covers only levels with the overworld {@link DimensionType.Skybox}, so modded
     * dimensions follow the same rule as the built-in ones.
     */
    public static boolean activeFor(@Nullable Level level) {
        return enabled() && level != null && level.dimensionType().skybox() == DimensionType.Skybox.OVERWORLD;
    }

    /** The shaded path for the level being rendered right now. */
    public static boolean active() {
        return activeFor(Minecraft.getInstance().level);
    }

    /**
     * Before the level is drawn: prepare the targets, then update the frame uniforms, compute the
     * sky-view table and build the shadow map.
     */
    public static void beforeLevel(CameraRenderState cameraState, Matrix4fc projection, float partialTick) {
        if (!enabled()) {
            return;
        }
        // EntityShading.begin runs only when enabled, but afterLevel calls end with no check.
        EntityShading.begin();
        ShadowRenderer.ensureTextures();
        PostRenderer.ensureTextures();
        SkyRenderer.lutView();
        // Textures and the table view are made before this check, so their views exist even in
        // levels outside the shaded path.
        if (!active()) {
            FrameUniforms.updateInactive();
            return;
        }
        // This must come first: the sky table and the shadow map both read FrameUniforms.buffer
        // and FrameUniforms' shadow fields.
        FrameUniforms.update(cameraState, projection, partialTick);
        SkyRenderer.renderTable();
        VoxelRenderer.prepare();
        ShadowRenderer.render();
    }

    /** Draws the sky after the opaque terrain. */
    public static void afterOpaque() {
        if (active()) {
            SkyRenderer.drawSky();
        }
    }

    /**
     * Before water: copies the opaque scene for the water pass, so it must run before the
     * translucent chunks are drawn.
     */
    public static void beforeTranslucent() {
        if (active()) {
            PostRenderer.copyForWater();
        }
    }

    /** Composites the scene and adds bloom. */
    public static void afterLevel() {
        // This runs whether or not the shaded path is active.
        EntityShading.end();
        if (active()) {
            PostRenderer.composite();
            PostRenderer.bloom();
        }
    }
}
