package com.melvimex.client;

import com.melvimex.world.LeavesDetails;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;

import org.jspecify.annotations.Nullable;

/**
 * Re-tints detail leaf blocks to look like their source leaves.
 *
 * A detail block is its own block, so the tint sources registered for the source leaves do not apply to it.
 */
final class LeavesDetailTints {
    private LeavesDetailTints() {}

    static void register(RegisterColorHandlersEvent.BlockTintSources event) {
        BlockColors colors = event.getBlockColors();
        for (LeavesDetails.Entry entry : LeavesDetails.ALL) {
            // One tint source per detail block, bound to that block's source leaves.
            event.register(List.of(new LeavesTint(colors, entry.leaves())), entry.block().get());
        }
    }

    /**
     * Delegates to the first tint source of the source leaves' default state; untinted (white) when
     * the leaves have none.
     */
    private record LeavesTint(BlockColors colors, Supplier<Block> leaves) implements BlockTintSource {
        /**
         * All bits set, so a white tint leaves the texture colors unchanged.
         */
        private static final int WHITE = -1;

        /**
         * Looked up on every call, not cached, so the result follows whatever tint source the
         * leaves have at that time. Only tint index 0 is consulted.
         */
        private @Nullable BlockTintSource source() {
            return colors.getTintSource(leaves.get().defaultBlockState(), 0);
        }

        @Override
        public int color(BlockState state) {
            BlockTintSource source = source();
            // The source receives the leaves' default state, not the detail block's state. The
            // detail state's properties therefore never affect the color.
            return source == null ? WHITE : source.color(leaves.get().defaultBlockState());
        }

        @Override
        public int colorInWorld(BlockState state, BlockAndTintGetter level, BlockPos pos) {
            BlockTintSource source = source();
            return source == null ? WHITE : source.colorInWorld(leaves.get().defaultBlockState(), level, pos);
        }

        @Override
        public int colorAsTerrainParticle(BlockState state, BlockAndTintGetter level, BlockPos pos) {
            BlockTintSource source = source();
            return source == null ? WHITE : source.colorAsTerrainParticle(leaves.get().defaultBlockState(), level, pos);
        }
    }
}
