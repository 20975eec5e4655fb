package com.melvimex.client.mesh;

import static org.junit.jupiter.api.Assertions.*;

import com.melvimex.InGame;
import com.melvimex.client.render.DetailMeshPipeline;
import com.melvimex.client.render.VoxelPipeline;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.*;

import net.minecraft.client.main.Scene;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.CompiledSectionMesh;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowyDirtBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.TagsUpdatedEvent;

import org.junit.jupiter.api.Test;

class SectionMeshingTest {
    /** Ground over 3 x 3 chunks, top at y 7: flat up to x 35, then rising east; grass up to z 24, stone to 32, snowy grass beyond. */
    private static Scene ground() throws Exception {
        Scene scene = new Scene();
        BlockState snowy = Blocks.GRASS_BLOCK.defaultBlockState().setValue(SnowyDirtBlock.SNOWY, true);
        for (int x = 0; x < 48; x++) {
            for (int z = 0; z < 48; z++) {
                int h = x < 34 ? 6 : 6 + (x - 34) / 2;
                for (int y = -2; y <= h; y++) {
                    scene.server.setBlock(new BlockPos(x, y, z), y < h ? Blocks.DIRT.defaultBlockState()
                            : z < 24 ? Blocks.GRASS_BLOCK.defaultBlockState() : z < 32 ? Blocks.STONE.defaultBlockState() : snowy, 2);
                }
            }
        }
        return scene;
    }

    /** The mod's draws of the last frame with a pipeline, by section. */
    private static Map<Long, List<RenderPass.DrawCall>> draws(RenderPipeline pipeline) {
        Map<Long, List<RenderPass.DrawCall>> out = new HashMap<>();
        for (RenderPass pass : RenderSystem.getDevice().passes()) {
            for (RenderPass.DrawCall draw : pass.draws()) {
                if (draw.pipeline() != pipeline) continue;
                GpuBufferSlice slice = draw.uniforms().get("ChunkSection");
                ByteBuffer b = slice.buffer().contents();
                int at = (int) slice.offset() + 80; // ChunkPosition in the std140 block
                out.computeIfAbsent(SectionPos.asLong(b.getInt(at) >> 4, b.getInt(at + 4) >> 4, b.getInt(at + 8) >> 4),
                        k -> new ArrayList<>()).add(draw);
            }
        }
        return out;
    }

    private static RenderPass.DrawCall voxels(int x, int y, int z) {
        var list = draws(VoxelPipeline.PIPELINE).get(SectionPos.asLong(x, y, z));
        return list == null ? null : list.get(0);
    }

    private static CompiledSectionMesh compiled(Scene scene, int x, int y, int z) {
        return scene.minecraft.levelRenderer.getSections().stream()
                .filter(s -> s.getRenderOrigin().equals(new BlockPos(x << 4, y << 4, z << 4))).findFirst().orElseThrow().getCompiled();
    }

    @Test
    void smoothTerrainAndDetailMeshes() throws Throwable {
        if (InGame.relaunch(this, "smoothTerrainAndDetailMeshes")) return;
        Scene scene = ground();
        scene.show(24, 26, -6, 0, 25);
        scene.settle();
        // The terrain cubes are left out of the compiler's mesh and drawn by the mod.
        CompiledSectionMesh mesh = compiled(scene, 1, 0, 1);
        assertEquals(0, mesh.quads(ChunkSectionLayer.SOLID));
        assertEquals(16 * 16 * 7, mesh.claimedBlocks());
        // Flat ground: a closed flat surface at the top, two triangles a block, facing up.
        assertEquals(16 * 16 * 6, voxels(1, 0, 1).count());
        ByteBuffer v = voxels(1, 0, 1).vertexBuffer().contents();
        int blended = 0;
        for (int i = 0; i < v.capacity(); i += 40) {
            assertEquals(7f, v.getFloat(i + 4));
            assertEquals(127, v.get(i + 21));
            // Blended vertices (two weights) lie on the material borders: grass | stone, stone | snowy grass.
            if (v.get(i + 32) != 0 && v.get(i + 33) != 0) {
                blended++;
                float z = v.getFloat(i + 8);
                assertTrue(z == 8 || z == 16, "blend at z " + z);
            }
        }
        assertTrue(blended > 16);
        // The slope rising east faces west and up.
        v = voxels(2, 0, 1).vertexBuffer().contents();
        int slanted = 0;
        for (int i = 0; i < v.capacity(); i += 40) {
            // The world ends at x 48, where the ground drops off.
            if (v.get(i + 21) > 0 && v.get(i + 21) < 127 && v.getFloat(i) < 14) {
                slanted++;
                assertTrue(v.get(i + 20) < 0, "normal x " + v.get(i + 20));
            }
        }
        assertTrue(slanted > 100);
        // Tufts on grass, none on snowy grass.
        Map<Long, List<RenderPass.DrawCall>> details = draws(DetailMeshPipeline.PIPELINE);
        assertTrue(details.get(SectionPos.asLong(1, 0, 0)).stream().mapToInt(RenderPass.DrawCall::instanceCount).sum() > 256);
        assertNull(details.get(SectionPos.asLong(1, 0, 2)));
    }

    @Test
    void smoothLiquids() throws Throwable {
        if (InGame.relaunch(this, "smoothLiquids")) return;
        Scene scene = ground();
        for (int x = 20; x < 28; x++) {
            for (int z = 18; z < 24; z++) {
                scene.server.setBlock(new BlockPos(x, 6, z), Blocks.WATER.defaultBlockState(), 2);
                scene.server.setBlock(new BlockPos(x, 5, z), Blocks.WATER.defaultBlockState(), 2);
            }
        }
        scene.show(24, 26, -6, 0, 25);
        scene.settle();
        // The compiler leaves the water out; all translucent quads are the plan's.
        CompiledSectionMesh mesh = compiled(scene, 1, 0, 1);
        assertEquals(96, mesh.claimedFluids());
        assertEquals(4 * mesh.quads(ChunkSectionLayer.TRANSLUCENT), mesh.rendererVertices().get(0).get(ChunkSectionLayer.TRANSLUCENT));
        // A top surface at the fluid height (8/9 of the block), rising a little at the shore.
        ByteBuffer v = mesh.vertices().get(ChunkSectionLayer.TRANSLUCENT).order(ByteOrder.nativeOrder());
        int flat = 0;
        for (int i = 0; i < v.limit(); i += 32) {
            float y = v.getFloat(i + 4);
            assertTrue(y > 6.888f && y < 7, "y " + y);
            if (v.get(i + 29) == 127 && v.get(i + 28) == 0 && v.get(i + 30) == 0) {
                flat++;
                assertEquals(6 + 8 / 9f, y, 1e-5);
            }
        }
        assertTrue(flat >= 48);
        // Off: the compiler draws the water itself.
        scene.setClient("smoothLiquids", "false");
        scene.settle();
        mesh = compiled(scene, 1, 0, 1);
        scene.setClient("smoothLiquids", "true");
        assertEquals(0, mesh.claimedFluids());
        assertTrue(mesh.rendererVertices().get(0).isEmpty());
        assertTrue(mesh.quads(ChunkSectionLayer.TRANSLUCENT) > 0);
    }

    @Test
    void detailedBlocksByRing() throws Throwable {
        if (InGame.relaunch(this, "detailedBlocksByRing")) return;
        Scene scene = new Scene();
        scene.server.setBlock(new BlockPos(8, 8, 8), Blocks.BRICKS.defaultBlockState(), 2);
        scene.show(8.5, 8.5, -10, 0, 0);
        // The camera moves through the rings (20, 40, 72 blocks from the section), past the last and back.
        int[] indices = new int[5], distances = {10, 30, 60, 80, 10};
        for (int i = 0; i < 5; i++) {
            scene.minecraft.gameRenderer.getMainCamera().setPosition(8.5, 8.5, -distances[i]);
            scene.settle();
            indices[i] = voxels(0, 0, 0) == null ? 0 : voxels(0, 0, 0).count();
            // Past the last ring the cube is the compiler's.
            if (i == 3) assertEquals(6, compiled(scene, 0, 0, 0).quads(ChunkSectionLayer.SOLID));
        }
        assertTrue(indices[0] > indices[1] && indices[1] > indices[2] && indices[2] > 0, Arrays.toString(indices));
        assertEquals(0, indices[3]);
        assertEquals(indices[0], indices[4]);
    }

    @Test
    void remeshAndCleanup() throws Throwable {
        if (InGame.relaunch(this, "remeshAndCleanup")) return;
        Scene scene = ground();
        scene.show(24, 26, -6, 0, 25);
        scene.settle();
        // A tag update remeshes every section.
        CompiledSectionMesh before = compiled(scene, 1, 0, 1);
        NeoForge.EVENT_BUS.post(new TagsUpdatedEvent.ClientPacketReceived());
        scene.settle();
        assertNotSame(before, compiled(scene, 1, 0, 1));
        // Smooth terrain off: the terrain goes back to the compiler.
        scene.setClient("smoothTerrain", "false");
        scene.settle();
        CompiledSectionMesh off = compiled(scene, 1, 0, 1);
        assertNull(voxels(1, 0, 1));
        // Detail meshes end at detailMeshDistance (the nearest section is 11 blocks away).
        scene.setClient("smoothTerrain", "true");
        scene.setClient("detailMeshDistance", "8");
        scene.settle();
        assertTrue(draws(DetailMeshPipeline.PIPELINE).isEmpty());
        scene.setClient("detailMeshDistance", "40");
        scene.settle();
        assertEquals(0, off.claimedBlocks());
        assertEquals(16 * 16, off.quads(ChunkSectionLayer.SOLID));
        // Unloading a chunk, then the level, frees the section buffers.
        var column = voxels(1, 0, 1).vertexBuffer();
        var other = voxels(1, 0, 0).vertexBuffer();
        scene.client.unloadChunk(1, 1);
        scene.minecraft.tick();
        assertTrue(column.isClosed());
        assertFalse(other.isClosed());
        // DetailLod forgets the unloaded column's sections and keeps tracking the loaded ones.
        for (String name : new String[] {"ISSUED", "TRACKED"}) {
            Field field = DetailLod.class.getDeclaredField(name);
            field.setAccessible(true);
            Set<Long> sections = ((Map<Long, ?>) field.get(null)).keySet();
            assertTrue(sections.contains(SectionPos.asLong(1, 0, 0))
                    && sections.stream().noneMatch(k -> SectionPos.x(k) == 1 && SectionPos.z(k) == 1), name + " " + sections);
        }
        scene.minecraft.setLevel(null);
        scene.minecraft.tick();
        assertTrue(other.isClosed());
    }
}
