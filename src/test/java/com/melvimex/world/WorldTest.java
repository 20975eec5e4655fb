/*
 * Checks, in a relaunched game, how the mod changes the world. It compares blocks falling cell by
 * cell under the configured gravity against the game's falling entity, and checks what happens
 * when falling blocks land. It also checks slope collision for terrain only, the registration and
 * tint of leaves detail blocks, and that tag updates recompute the block class cached on a state.
 * The field `s` holds the scene that `floor` creates, and `put`, `find` and `mob` all act on
 * `s.server`, so a test must call `floor` before using them.
 */
package com.melvimex.world;

import static org.junit.jupiter.api.Assertions.*;

import com.melvimex.InGame;
import com.melvimex.MelvimexConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.main.Scene;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.*;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.*;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import org.junit.jupiter.api.Test;

class WorldTest {
    /**
     * Stays null until `floor` runs. The last two tests never use it.
     */
    private Scene s;

    private void put(int x, int y, int z, Block block) {
        s.server.setBlock(new BlockPos(x, y, z), block.defaultBlockState(), 3);
    }

    /** A fresh world, stone at y 0 under x, z < 16. */
    private void floor() {
        s = new Scene();
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) put(x, 0, z, Blocks.STONE);
    }

    /** The heights of the block in a column, top down. */
    private List<Integer> find(int x, int z, Block block) {
        List<Integer> ys = new ArrayList<>();
        for (int y = 40; y >= -64; y--) if (s.server.getBlockState(new BlockPos(x, y, z)).is(block)) ys.add(y);
        return ys;
    }

    private Mob mob(double x, double y, double z) {
        Mob mob = new Mob(s.server);
        mob.setPos(x, y, z);
        s.server.addFreshEntity(mob);
        return mob;
    }

    @Test
    void blocksFallAtTheConfiguredGravity() throws Throwable {
        if (InGame.relaunch(this, "blocksFallAtTheConfiguredGravity")) return;
        floor();
        // At 16 the block keeps to the cell nearest the game's falling entity (0.04 a tick, 0.98 drag).
        MelvimexConfig.GRAVITY.set(16.0);
        // With block falling off, the game's falling entity moves the sand, and its height each
        // tick becomes the reference for the second run.
        MelvimexConfig.BLOCK_FALLING.set(false);
        put(2, 20, 2, Blocks.SAND);
        List<Double> game = new ArrayList<>();
        for (int t = 0; t < 50; t++) {
            s.server.tick(() -> true);
            var ghost = s.server.getAllEntities();
            // The game's entity carries the block, off the grid.
            if (t == 10) assertEquals(List.of(), find(2, 2, Blocks.SAND));
            // While the entity exists, its y is recorded; once it has landed and is gone, the
            // sand's grid height is recorded instead. `get(0)` assumes the falling sand is the
            // only entity.
            game.add(ghost.isEmpty() ? find(2, 2, Blocks.SAND).get(0) : ghost.get(0).getY());
        }
        // The sand rests on the stone floor at y 0, so its final height is 1.
        assertEquals(1.0, game.get(49));
        MelvimexConfig.BLOCK_FALLING.set(true);
        put(4, 20, 4, Blocks.SAND);
        for (int t = 0; t < 50; t++) {
            s.server.tick(() -> true);
            assertTrue(s.server.getAllEntities().isEmpty());
            // The mod's block must sit in the cell nearest the game's height at each tick. For
            // example, a game y of 17.6 gives `floor(18.1)`, which is 18. No entity may exist at
            // any point.
            assertEquals(List.of((int) Math.floor(game.get(t) + 0.5)), find(4, 4, Blocks.SAND), "tick " + t);
        }
        // Gravity is reset at the end of the test body, not in a finally block.
        MelvimexConfig.GRAVITY.set(MelvimexConfig.GRAVITY.getDefault());
    }

    @Test
    void fallenBlocksLand() throws Throwable {
        if (InGame.relaunch(this, "fallenBlocksLand")) return;
        floor();
        // A three-high gravel column whose count stays 3 on every tick, so none is lost or merged
        // during the fall.
        for (int y = 20; y < 23; y++) put(1, y, 1, Blocks.GRAVEL);
        // An anvil hurts by 2 a block fallen past the first; from 21 blocks up it always wears.
        put(3, 9, 3, Blocks.ANVIL);
        // This anvil falls from 22 down to 1 in the next column and must end as a chipped anvil.
        put(3, 22, 5, Blocks.ANVIL);
        Mob mob = mob(3.5, 1, 3.5);
        // The powder falls into the water column at y 1 to 3 and hardens in the top water cell, y
        // 3.
        for (int y = 1; y < 4; y++) put(7, y, 7, Blocks.WATER);
        put(7, 12, 7, Blocks.WHITE_CONCRETE_POWDER);
        // `canSurvive` always returns false, so this block cannot stay anywhere it lands.
        Block weak = new FallingBlock(BlockBehaviour.Properties.of()) {
            @Override
            protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
                return false;
            }
        };
        // The item is kept so the dropped stack can be matched by identity.
        Item item = new BlockItem(weak, new Item.Properties());
        put(9, 8, 9, weak);
        // At x, z = 20 there is no floor under the sand, which lies outside the 16 × 16 stone
        // square.
        put(20, -60, 20, Blocks.SAND);
        for (int t = 0; t < 80; t++) {
            s.server.tick(() -> true);
            assertEquals(3, find(1, 1, Blocks.GRAVEL).size());
        }
        assertEquals(List.of(3, 2, 1), find(1, 1, Blocks.GRAVEL));
        assertEquals(List.of(1), find(3, 5, Blocks.CHIPPED_ANVIL));
        assertEquals(20 - 14, mob.getHealth());
        // Powder that falls into water hardens there.
        assertEquals(List.of(3), find(7, 7, Blocks.WHITE_CONCRETE));
        // A block that can't stay where it lands breaks and drops its item.
        assertEquals(List.of(), find(9, 9, weak));
        assertEquals(1, s.server.getAllEntities().stream().filter(e -> e instanceof ItemEntity i && i.getItem().getItem() == item).count());
        // Off the floor a block falls out of the world.
        assertEquals(List.of(), find(20, 20, Blocks.SAND));
    }

    @Test
    void slopesAreSmoothForTerrainOnly() throws Throwable {
        if (InGame.relaunch(this, "slopesAreSmoothForTerrainOnly")) return;
        floor();
        // A stone step down to the east at x = 8, with bricks on its edge at z = 2.
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) for (int y = 1; y <= (x < 8 ? 4 : 3); y++)
            put(x, y, z, z == 2 && y == 4 ? Blocks.BRICKS : Blocks.STONE);
        BlockPos brick = new BlockPos(7, 4, 2);
        // The brick on the step edge keeps a full-cube collision box, because only terrain is
        // smoothed.
        assertEquals(List.of(new AABB(0, 0, 0, 1, 1, 1)),
                s.server.getBlockState(brick).getCollisionShape(s.server, brick, CollisionContext.empty()).toAabbs());
        // A mob at the foot of the step rests on the slope, or on the cubes with smoothCollision off.
        for (boolean on : new boolean[] {false, true}) {
            // Runs off first, then on; the option is left on afterwards.
            MelvimexConfig.smoothCollision = on;
            // The mob drops from y 7 just east of the step edge and has 40 ticks to settle.
            Mob mob = mob(8.35, 7, 8.5);
            for (int t = 0; t < 40; t++) s.server.tick(() -> true);
            // Removed so the next run's mob does not land on it.
            mob.discard();
            double y = mob.getY() - 4;
            // The offset is measured from the low top face at y 4. With cubes the mob rests at
            // exactly 0; on the slope it rests strictly between 0 and 1.
            assertTrue(on ? y > 0 && y < 1 : y == 0, "rests at " + y);
        }
    }

    private static int tint(Block block) {
        BlockTintSource tint = Minecraft.getInstance().getBlockColors().getTintSource(block.defaultBlockState(), 0);
        // Tint index 0. A block with no tint source gives -1, so two untinted blocks still compare
        // equal.
        return tint == null ? -1 : tint.color(block.defaultBlockState());
    }

    @Test
    void leavesDetailsFollowTheirLeaves() throws Throwable {
        if (InGame.relaunch(this, "leavesDetailsFollowTheirLeaves")) return;
        List<Item> tab = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(CreativeModeTabs.NATURAL_BLOCKS.identifier())
                .getDisplayItems().stream().map(ItemStack::getItem).toList();
        assertEquals(11, LeavesDetails.ALL.size());
        for (LeavesDetails.Entry entry : LeavesDetails.ALL) {
            Block leaves = entry.leaves().get(), detail = entry.block().get();
            // For example, `oak_leaves` must map to `melvimex:oak_leaves_detail`.
            assertEquals("melvimex:" + BuiltInRegistries.BLOCK.getKey(leaves).getPath() + "_detail", BuiltInRegistries.BLOCK.getKey(detail).toString());
            // The detail's item must come directly after its leaves in the natural blocks tab. If
            // the leaves are absent, `indexOf` gives -1 and the detail is expected at 0.
            assertEquals(tab.indexOf(leaves.asItem()) + 1, tab.indexOf(entry.item().get()));
            assertEquals(tint(leaves), tint(detail));
        }
    }

    @Test
    void tagUpdatesRefreshBlockClasses() throws Throwable {
        if (InGame.relaunch(this, "tagUpdatesRefreshBlockClasses")) return;
        BlockState grass = Blocks.GRASS_BLOCK.defaultBlockState();
        // The cached class lives on the block state itself and is reached through this interface.
        BlockClassHolder cache = (BlockClassHolder) grass;
        for (TagsUpdatedEvent update : List.of(new TagsUpdatedEvent.ServerDataLoad(), new TagsUpdatedEvent.ClientPacketReceived())) {
            assertEquals(BlockClass.TERRAIN_KIND, BlockClass.kind(grass));
            // As if grass had been cached before it joined #melvimex:terrain.
            cache.melvimex$setBlockClass(cache.melvimex$blockClass() & ~0xFF | BlockClass.OTHER << 5);
            assertEquals(BlockClass.OTHER, BlockClass.kind(grass));
            // Posting either event variant must recompute the cached class, restoring the terrain
            // kind.
            NeoForge.EVENT_BUS.post(update);
            assertEquals(BlockClass.TERRAIN_KIND, BlockClass.kind(grass));
        }
    }
}
