// Stand-in for the host, Sodium: its level renderer, which replaces the game's section compiling and drawing.
package net.caffeinemc.mods.sodium.client.render;

import java.util.ArrayList;
import java.util.List;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.caffeinemc.mods.sodium.client.render.chunk.ShaderChunkRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import net.caffeinemc.mods.sodium.client.util.FogParameters;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4fc;
import org.jspecify.annotations.Nullable;

public final class SodiumWorldRenderer {
    private static @Nullable SodiumWorldRenderer instance;

    private final RenderSectionManager sections;
    private final ShaderChunkRenderer chunkRenderer = new ShaderChunkRenderer();
    private @Nullable Frustum frustum;
    private Vec3 camera = Vec3.ZERO;

    public SodiumWorldRenderer(ClientLevel level) {
        this.sections = new RenderSectionManager(level);
        instance = this;
    }

    public static @Nullable SodiumWorldRenderer instanceNullable() {
        return instance;
    }

    public void close() {
        this.sections.destroy();
        if (instance == this) instance = null;
    }

    public void scheduleRebuild(int x, int y, int z, boolean important) {
        this.sections.scheduleRebuild(x, y, z, important);
    }

    /** Per frame, before drawing: takes the camera and builds the dirty sections. */
    public void setupTerrain(Frustum frustum, Vec3 camera) {
        this.frustum = frustum;
        this.camera = camera;
        this.chunkRenderer.draws.clear();
        this.sections.updateChunks(false);
    }

    /** Builds the dirty sections and waits for every build. */
    public void finishAllBuilds() {
        this.sections.updateChunks(true);
    }

    /** Whether the box is in the current frame's frustum (any box is before the first frame). */
    public boolean isBoxVisible(double x1, double y1, double z1, double x2, double y2, double z2) {
        return this.frustum == null || this.frustum.isVisible(new AABB(x1, y1, z1, x2, y2, z2));
    }

    public void drawChunkLayer(ChunkSectionLayer layer, Matrix4fc modelView, Matrix4fc projection) {
        List<RenderSection> visible = new ArrayList<>();
        for (RenderSection section : this.sections.getSections()) {
            int x = section.getChunkX() << 4, y = section.getChunkY() << 4, z = section.getChunkZ() << 4;
            if (this.isBoxVisible(x, y, z, x + 16, y + 16, z + 16)) visible.add(section);
        }
        // Environmental fog over the last tenth of the render distance.
        float end = Minecraft.getInstance().options.getEffectiveRenderDistance() * 16.0F;
        this.chunkRenderer.render(TerrainRenderPass.forLayer(layer), visible, this.camera, modelView, projection,
                new FogParameters(1.0F, 1.0F, 1.0F, 1.0F, end * 0.9F, end));
    }

    public RenderSectionManager getRenderSectionManager() {
        return this.sections;
    }

    public ShaderChunkRenderer getChunkRenderer() {
        return this.chunkRenderer;
    }
}
