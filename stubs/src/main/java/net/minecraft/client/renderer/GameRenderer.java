// Stand-in for the host, Minecraft: the game renderer: the main camera, the projection, the light map texture, and each frame's level render (the frame's camera and sky state extracted, then LevelRenderer.renderLevel).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public class GameRenderer {
    private static final float NEAR = 0.05F;

    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final GameRenderState gameRenderState = new GameRenderState();
    private final GpuTextureView lightmap;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
        // This stub creates the light map but never writes to it. Minecraft, by contrast, refills
        // its light map every frame from sky and block light levels.
        GpuTexture texture = RenderSystem.getDevice().createTexture(() -> "Light map",
                GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_RENDER_ATTACHMENT, TextureFormat.RGBA8, 16, 16, 1, 1);
        this.lightmap = RenderSystem.getDevice().createTextureView(texture);
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    public GameRenderState getGameRenderState() {
        return gameRenderState;
    }

    public GpuTextureView lightmap() {
        return lightmap;
    }

    private float getDepthFar() {
        return minecraft.options.getEffectiveRenderDistance() * 16 * 4.0F;
    }

    private Matrix4f getProjectionMatrix(float fov) {
        var target = minecraft.getMainRenderTarget();
        return new Matrix4f().perspective((float) Math.toRadians(fov), (float) target.width / target.height, NEAR,
                getDepthFar());
    }

    /** Night vision fades in its last ten seconds by flickering. */
    public static float getNightVisionScale(LivingEntity entity, float partialTick) {
        MobEffectInstance effect = entity.getEffect(MobEffects.NIGHT_VISION);
        if (effect == null) {
            return 0.0F;
        }
        int duration = effect.getDuration();
        return duration > 200 ? 1.0F : 0.7F + (float) Math.sin((duration - partialTick) * Math.PI * 0.2F) * 0.3F;
    }

    /** Extracts this frame's camera and sky, sets the game's frame uniforms and draws the level. */
    public void renderLevel(float partialTick) {
        ClientLevel level = minecraft.level;
        if (level == null) {
            return;
        }
        CameraRenderState camera = gameRenderState.levelRenderState.cameraRenderState;
        Matrix4f projection = getProjectionMatrix(minecraft.options.fov().get());
        camera.pos = mainCamera.position();
        camera.viewRotationMatrix = mainCamera.viewRotation();
        camera.fogType = fogType(level, camera.pos);
        camera.cullFrustum = new Frustum(camera.viewRotationMatrix, projection);
        gameRenderState.levelRenderState.skyRenderState.extract(level.getDayTime());

        var target = minecraft.getMainRenderTarget();
        RenderSystem.setProjectionMatrix(projection);
        RenderSystem.setGlobals(camera.pos.x, camera.pos.y, camera.pos.z, target.width, target.height,
                (level.getGameTime() % 24000L + partialTick) / 24000.0F);
        float far = minecraft.options.getEffectiveRenderDistance() * 16.0F;
        // In this stub the fog colour and distances are fixed. Minecraft instead derives them from
        // the biome, the time of day and any fluid around the camera.
        RenderSystem.setShaderFog(new Vector4f(0.75F, 0.85F, 1.0F, 1.0F), far * 0.9F, far);
        minecraft.levelRenderer.renderLevel(camera, camera.viewRotationMatrix, projection, partialTick);
    }

    private static FogType fogType(ClientLevel level, Vec3 pos) {
        BlockPos block = BlockPos.containing(pos);
        FluidState fluid = level.getFluidState(block);
        if (fluid.isEmpty() || pos.y >= block.getY() + fluid.getHeight(level, block)) {
            return FogType.NONE;
        }
        return fluid.is(FluidTags.LAVA) ? FogType.LAVA : fluid.is(FluidTags.WATER) ? FogType.WATER : FogType.NONE;
    }
}
