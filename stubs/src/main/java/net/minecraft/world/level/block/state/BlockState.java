// Stand-in for the host, Minecraft: one state of a block (the block plus its property values).
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

public class BlockState extends BlockBehaviour.BlockStateBase {
    public BlockState(Block owner, StateDefinition<Block, BlockState> definition, int index, Comparable<?>[] values) {
        super(owner, definition, index, values);
    }

    @Override
    protected BlockState asState() {
        return this;
    }
}
