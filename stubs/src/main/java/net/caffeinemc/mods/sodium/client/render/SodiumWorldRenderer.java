// Stand-in for the host, Sodium: its level renderer, which replaces the game's section compiling and drawing.
package net.caffeinemc.mods.sodium.client.render;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.caffeinemc.mods.sodium.client.render.chunk.ShaderChunkRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import net.caffeinemc.mods.sodium.client.util.FogParameters;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.SectionPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4fc;
import org.jspecify.annotations.Nullable;

public final class SodiumWorldRenderer {
    private static @Nullable SodiumWorldRenderer instance;

    private final ClientLevel level;
    private final RenderSectionManager sections;
    private final ShaderChunkRenderer chunkRenderer = new ShaderChunkRenderer();
    /** The sections drawn this frame: those in the frustum. */
    private final Set<RenderSection> visible = new LinkedHashSet<>();
    private Vec3 camera = Vec3.ZERO;

    public SodiumWorldRenderer(ClientLevel level) {
        this.level = level;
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

    /** Per frame, before drawing: takes the camera, builds the dirty sections and keeps those in the frustum. */
    public void setupTerrain(Frustum frustum, Vec3 camera) {
        this.camera = camera;
        this.chunkRenderer.draws.clear();
        this.sections.updateChunks(false);
        this.visible.clear();
        for (RenderSection section : this.sections.getSections()) {
            int x = section.getChunkX() << 4, y = section.getChunkY() << 4, z = section.getChunkZ() << 4;
            if (frustum.isVisible(new AABB(x, y, z, x + 16, y + 16, z + 16))) this.visible.add(section);
        }
    }

    /** Builds the dirty sections and waits for every build. */
    public void finishAllBuilds() {
        this.sections.updateChunks(true);
    }

    /**
     * Whether any section the box touches, grown by half a block on each side, is drawn this frame. Parts of the box above
     * or below the level's height count as visible.
     */
    public boolean isBoxVisible(double x1, double y1, double z1, double x2, double y2, double z2) {
        for (int y = SectionPos.blockToSectionCoord(y1 - 0.5); y <= SectionPos.blockToSectionCoord(y2 + 0.5); y++) {
            if (y < this.level.getMinSectionY() || y > this.level.getMaxSectionY()) return true;
            for (int z = SectionPos.blockToSectionCoord(z1 - 0.5); z <= SectionPos.blockToSectionCoord(z2 + 0.5); z++) {
                for (int x = SectionPos.blockToSectionCoord(x1 - 0.5); x <= SectionPos.blockToSectionCoord(x2 + 0.5); x++) {
                    if (this.visible.contains(this.sections.getSection(x, y, z))) return true;
                }
            }
        }
        return false;
    }

    public void drawChunkLayer(ChunkSectionLayer layer, Matrix4fc modelView, Matrix4fc projection) {
        // Environmental fog over the last tenth of the render distance.
        float end = Minecraft.getInstance().options.getEffectiveRenderDistance() * 16.0F;
        this.chunkRenderer.render(TerrainRenderPass.forLayer(layer), List.copyOf(this.visible), this.camera, modelView, projection,
                new FogParameters(1.0F, 1.0F, 1.0F, 1.0F, end * 0.9F, end));
    }

    public RenderSectionManager getRenderSectionManager() {
        return this.sections;
    }

    public ShaderChunkRenderer getChunkRenderer() {
        return this.chunkRenderer;
    }
}
