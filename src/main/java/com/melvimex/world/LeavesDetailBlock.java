package com.melvimex.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A low tuft of leaves lying on the ground, made from one kind of leaves ({@link LeavesDetails}
 * registers one per kind and tints it like its leaves). It has no collision and can be placed
 * over; the properties given by {@link LeavesDetails} say so.
 */
public class LeavesDetailBlock extends Block {
    /** A tuft smaller than its cell, so the XZ offset the properties ask for can shift it around. */
    private static final VoxelShape SHAPE = Block.box(2.0, 0.0, 2.0, 14.0, 7.0, 14.0);

    public LeavesDetailBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The outline follows the tuft to where its random offset draws it.
        Vec3 offset = state.getOffset(pos);
        return SHAPE.move(offset.x, offset.y, offset.z);
    }
}
