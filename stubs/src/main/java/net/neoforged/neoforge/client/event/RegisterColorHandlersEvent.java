// Stand-in for the host, NeoForge: fired on the mod bus so mods register their block tint sources.
package net.neoforged.neoforge.client.event;

import java.util.List;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.Event;

public abstract class RegisterColorHandlersEvent extends Event {
    public static class BlockTintSources extends RegisterColorHandlersEvent {
        private final BlockColors blockColors;

        public BlockTintSources(BlockColors blockColors) {
            this.blockColors = blockColors;
        }

        public BlockColors getBlockColors() {
            return blockColors;
        }

        /** The blocks get these tint sources (list index = tint index). */
        public void register(List<BlockTintSource> sources, Block... blocks) {
            blockColors.register(sources, blocks);
        }
    }
}
