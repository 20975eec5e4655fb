package com.melvimex.client.shader;

import static org.junit.jupiter.api.Assertions.*;

import com.melvimex.InGame;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.util.OptionalInt;
import java.util.regex.Pattern;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Scene;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;

class ShadedFrameTest {
    private static final String SHADOW = "\"Melvimex shadow map\"";

    private static String frame() {
        RenderSystem.getDevice().clearRecords();
        Minecraft.getInstance().runFrame(0);
        return RenderSystem.getDevice().report(false);
    }

    /** Component c of vec4 slot i of the MelvimexFrame block. */
    private static float slot(int i, int c) {
        return FrameUniforms.buffer().contents().getFloat(i * 16 + c * 4);
    }

    private static Scene scene(long dayTime) throws InterruptedException {
        Scene scene = new Scene();
        scene.build();
        scene.client.setDayTime(dayTime);
        scene.settle();
        return scene;
    }

    @Test
    void drawsALitFrame() throws Throwable {
        if (InGame.relaunch(this, "drawsALitFrame", "--sodium")) return;
        Scene scene = scene(1000);
        // Sodium's translucent draws at the water copies (AfterTranslucentFeatures) and at the end of the frame.
        var draws = SodiumWorldRenderer.instanceNullable().getChunkRenderer().draws;
        long[] translucent = {-1, 0};
        NeoForge.EVENT_BUS.addListener(RenderLevelStageEvent.AfterTranslucentFeatures.class,
                event -> translucent[0] = draws.stream().filter(d -> d.pass().translucent).count());
        // The map is redrawn every other frame (see below); a frame that draws it.
        String frame = frame();
        if (!frame.contains(SHADOW)) frame = frame();
        translucent[1] = draws.stream().filter(d -> d.pass().translucent).count();
        // The water is copied before the translucent sections are drawn, so the water pass samples the scene under it.
        assertArrayEquals(new long[] {0, 1}, translucent);
        assertTrue(Pattern.compile("(?s)\"Melvimex sky view\".*" + SHADOW + "[^\n]*voxel_shadow[^\n]*, [1-9]\\d* draws.*"
                + "\"Melvimex voxels\"[^\n]*voxel_lit.*\"Melvimex sky\".*Main colour -> Melvimex scene under water.*"
                + "\"Melvimex composite\".*bloom bright.*bloom down.*bloom up.*\"Melvimex bloom\"").matcher(frame).find(), frame);
        // Slot 20: the sun on its path tilted 22 degrees, at the angle of the level's time of day.
        SkyRenderState sky = new SkyRenderState();
        sky.extract(scene.client.getDayTime());
        double a = sky.sunAngle, tilt = Math.toRadians(22);
        assertArrayEquals(new float[] {(float) -Math.sin(a), (float) (Math.cos(a) * Math.cos(tilt)), (float) (Math.cos(a) * Math.sin(tilt))},
                new float[] {slot(20, 0), slot(20, 1), slot(20, 2)}, 1e-4f);
    }

    @Test
    void castsFacesAgainstSmoothedTerrain() throws Throwable {
        if (InGame.relaunch(this, "castsFacesAgainstSmoothedTerrain", "--sodium")) return;
        // Grass rising east a block every 4, a brick set into it at (7, 5, 8); detailed blocks off leave the brick to the game.
        Scene scene = new Scene();
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) for (int y = 0; y <= 4 + x / 4; y++)
            scene.server.setBlock(new BlockPos(x, y, z), (y < 4 + x / 4 ? Blocks.DIRT : Blocks.GRASS_BLOCK).defaultBlockState(), 2);
        scene.server.setBlock(new BlockPos(7, 5, 8), Blocks.BRICKS.defaultBlockState(), 2);
        scene.show(8, 16, -8, 0, 30);
        scene.setClient("detailedBlocks", "false");
        scene.settle();
        if (!frame().contains(SHADOW)) frame();
        scene.setClient("detailedBlocks", "true");
        // The smoothed slope no longer fills the brick's neighbours: all six faces cast, not only the top.
        assertEquals(6 * 6, RenderSystem.getDevice().passes().stream().flatMap(pass -> pass.draws().stream())
                .filter(draw -> draw.pipeline() == ShaderPipelines.SHADOW_CASTER).mapToInt(RenderPass.DrawCall::count).sum());
    }

    @Test
    void followsTheFrameRules() throws Throwable {
        if (InGame.relaunch(this, "followsTheFrameRules", "--sodium")) return;
        Scene scene = scene(6000);
        // The shadow map is redrawn every other frame, and at once when its distance changes.
        boolean first = frame().contains(SHADOW);
        assertNotEquals(first, frame().contains(SHADOW));
        if (first) frame();
        scene.setClient("shadowDistance", "48");
        assertTrue(frame().contains(SHADOW));
        assertEquals(48, slot(31, 0));
        frame();
        assertFalse(frame().contains(SHADOW));

        // Lightning lifts the sky irradiance (slot 26).
        float sky = slot(26, 0);
        scene.client.setSkyFlashTime(2);
        frame();
        assertEquals(sky + 0.6f, slot(26, 0), 1e-5f);

        // The entity modifier swaps the game's entity, item and block programs only, and binds what they read.
        RenderTarget main = scene.minecraft.getMainRenderTarget();
        EntityShading.begin();
        try {
            for (RenderPipeline game : RenderPipelines.ALL) {
                try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(() -> "test",
                        main.getColorTextureView(), OptionalInt.empty())) {
                    pass.setPipeline(game);
                    String path = game.getVertexShader().getPath();
                    boolean lit = path.matches("core/(entity|item|block)");
                    RenderPipeline used = pass.pipelines().get(0);
                    assertEquals(lit ? "melvimex:" + path : game.getFragmentShader().toString(), used.getFragmentShader().toString(), path);
                    assertEquals(lit, used != game, path);
                    assertEquals(lit, pass.uniforms().containsKey("MelvimexFrame") && pass.textures().containsKey("ShadowMap"), path);
                }
            }
        } finally {
            EntityShading.end();
        }

        // With shaders off, Sodium's level draws with the unlit pipelines and no shaded passes.
        scene.setClient("shaders", "false");
        scene.settle();
        String unlit = RenderSystem.getDevice().report(false);
        scene.setClient("shaders", "true");
        assertTrue(unlit.matches("(?s).*\"Melvimex voxels\"[^\n]*pipeline/voxel[,\\]].*") && !unlit.contains("_lit")
                && !unlit.contains("Melvimex sky"), unlit);

        // A level outside the overworld sky takes the inactive path: a zeroed block with exposure 1 (slot 33 z).
        scene.minecraft.setLevel(new ClientLevel(DimensionType.NETHER));
        assertFalse(frame().contains("Melvimex sky"));
        ByteBuffer block = FrameUniforms.buffer().contents();
        for (int i = 0; i < block.capacity(); i += 4) {
            assertEquals(i == 33 * 16 + 8 ? 1f : 0f, block.getFloat(i), "byte " + i);
        }
    }
}
