/*
 * Runs in a game relaunched with `--sodium` and checks what Sodium still meshes once the mod takes
 * over terrain. Most tests build a `Scene`, wait for it to settle, then inspect the quads Sodium
 * built: `quads` gathers them from every render section, and `at` narrows them to one block. Other
 * tests check the size of a section's level slice, which source Sodium's shader loader hands out
 * when shaders are on and off, and that the voxel draw disappears when its section empties. Client
 * options changed by a test are set back at its end.
 */
package com.melvimex.compat.sodium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvimex.InGame;
import com.melvimex.world.BlockClass;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.caffeinemc.mods.sodium.client.gl.shader.ShaderLoader;
import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.BuiltQuad;
import net.caffeinemc.mods.sodium.client.world.LevelSlice;
import net.minecraft.client.main.Scene;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.junit.jupiter.api.Test;

class SodiumCompatTest {
    /**
     * Flattens every mesh of every render section into one list; each call rebuilds it from the
     * current sections.
     */
    private static List<BuiltQuad> quads() {
        List<BuiltQuad> all = new ArrayList<>();
        for (RenderSection section : SodiumWorldRenderer.instanceNullable().getRenderSectionManager().getSections()) {
            section.getMeshes().values().forEach(all::addAll);
        }
        return all;
    }

    private static List<BuiltQuad> at(BlockPos pos) {
        // Quads whose `pos` is null never match, because `pos.equals(null)` is false.
        return quads().stream().filter(q -> pos.equals(q.pos())).toList();
    }

    private static int waving(BuiltQuad quad) {
        // `>>` binds tighter than `&`, so this takes the two bits starting at `SHIFT`, giving 0 to
        // 3.
        return quad.materialBits() >> WavingPlants.SHIFT & 3;
    }

    private static void place(Scene scene, BlockPos pos, Block block) {
        // Flag 3 combines neighbour updates (1) with sending the change to clients (2).
        scene.server.setBlock(pos, block.defaultBlockState(), 3);
    }

    @Test
    void meshesTheExampleScene() throws Throwable {
        if (InGame.relaunch(this, "meshesTheExampleScene", "--sodium")) return;
        Scene scene = new Scene();
        scene.build();
        scene.settle();
        List<BuiltQuad> quads = quads();
        // The mod draws the terrain; Sodium keeps the grass tufts, which wave.
        assertTrue(quads.stream().noneMatch(q -> q.state() != null && BlockClass.kind(q.state()) == 2));
        List<BuiltQuad> tufts = quads.stream().filter(q -> q.state() != null && q.state().is(Blocks.SHORT_GRASS)).toList();
        // Without this, `allMatch` below would pass vacuously on an empty list.
        assertFalse(tufts.isEmpty());
        assertTrue(tufts.stream().allMatch(q -> waving(q) == 1));
    }

    @Test
    void meshingRules() throws Throwable {
        if (InGame.relaunch(this, "meshingRules", "--sodium")) return;
        Scene scene = new Scene();
        // With detailed blocks off, the bricks are meshed by Sodium, so their quads can be
        // inspected here.
        scene.setClient("detailedBlocks", "false");
        // Dirt lies east of the brick and cobblestone west, giving one smoothed-terrain neighbour
        // and one plain-cube neighbour. The poppy stands on dirt, and the lily pad sits on water.
        BlockPos brick = new BlockPos(4, 4, 4), dirt = brick.east(), flower = new BlockPos(8, 4, 4), pad = new BlockPos(10, 4, 4);
        place(scene, brick, Blocks.BRICKS);
        place(scene, dirt, Blocks.DIRT);
        place(scene, brick.west(), Blocks.COBBLESTONE);
        place(scene, flower.below(), Blocks.DIRT);
        place(scene, flower, Blocks.POPPY);
        place(scene, pad.below(), Blocks.WATER);
        place(scene, pad, Blocks.LILY_PAD);
        scene.show(8, 10, -8, 0, 30);
        scene.settle();
        // Bricks: the face against smoothed terrain is drawn, the one against a plain cube culled.
        List<Direction> faces = at(brick).stream().map(BuiltQuad::cullFace).toList();
        assertTrue(faces.contains(Direction.EAST), faces::toString);
        assertFalse(faces.contains(Direction.WEST), faces::toString);
        // The flower waves, the lily pad does not.
        assertFalse(at(flower).isEmpty() || at(pad).isEmpty());
        assertTrue(at(flower).stream().allMatch(q -> waving(q) == 1));
        assertTrue(at(pad).stream().allMatch(q -> waving(q) == 0));
        // Claimed terrain and water are left out of Sodium's mesh; the plan's render adds the water surface.
        assertTrue(at(dirt).isEmpty() && at(pad.below()).isEmpty());
        // The added water-surface quads are the ones with no block position.
        assertTrue(quads().stream().anyMatch(q -> q.pos() == null));
        // The slice reaches two blocks past the section on every side.
        BoundingBox box = LevelSlice.prepare(scene.client, SectionPos.of(1, 0, 1)).volume();
        // Section (1, 0, 1) covers x and z 16 to 31 and y 0 to 15. Two blocks beyond that on each
        // side gives 14 to 33 and -2 to 17.
        assertEquals(List.of(14, -2, 14, 33, 17, 33), List.of(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ()));
        scene.setClient("detailedBlocks", "true");
    }

    @Test
    void opaqueProgramFollowsShaders() throws Throwable {
        if (InGame.relaunch(this, "opaqueProgramFollowsShaders", "--sodium")) return;
        Identifier vertex = Identifier.fromNamespaceAndPath("sodium", "blocks/block_layer_opaque.vsh");
        // Sodium's packaged shader text, read straight from the classpath to compare with what the
        // loader serves.
        String own = new String(getClass().getResourceAsStream("/assets/sodium/shaders/" + vertex.getPath()).readAllBytes(),
                StandardCharsets.UTF_8);
        String ours = ShaderLoader.getShaderSource(vertex);
        // With shaders on, the loader serves `SodiumShaders.source`, and the next line checks that
        // this differs from the packaged text.
        assertEquals(SodiumShaders.source(vertex), ours);
        assertFalse(ours.equals(own));
        Scene scene = new Scene();
        scene.setClient("shaders", "false");
        // With shaders off, the loader falls back to the packaged source. The option is restored
        // afterwards.
        assertEquals(own, ShaderLoader.getShaderSource(vertex));
        scene.setClient("shaders", "true");
    }

    @Test
    void emptiedSectionDropsItsVoxels() throws Throwable {
        if (InGame.relaunch(this, "emptiedSectionDropsItsVoxels", "--sodium")) return;
        Scene scene = new Scene();
        BlockPos dirt = new BlockPos(4, 4, 4);
        place(scene, dirt, Blocks.DIRT);
        scene.show(8, 10, -8, 0, 30);
        scene.settle();
        // Exactly one lit voxel draw for the section holding the dirt.
        assertEquals(1, voxelDraws());
        // Sodium builds no task for the now empty section, so no mesh job replaces the old one.
        place(scene, dirt, Blocks.AIR);
        scene.settle();
        assertEquals(0, voxelDraws());
    }

    private static long voxelDraws() {
        // Counts, across every recorded pass, the draws whose pipeline path is
        // `pipeline/voxel_lit`.
        return RenderSystem.getDevice().passes().stream().flatMap(p -> p.draws().stream())
                .filter(d -> d.pipeline().getLocation().getPath().equals("pipeline/voxel_lit")).count();
    }
}
