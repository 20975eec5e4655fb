// Stand-in for the host, Sodium: the block being rendered and its face culling.
package net.caffeinemc.mods.sodium.client.render.model;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public abstract class AbstractBlockRenderContext {
    protected BlockAndTintGetter level;
    protected BlockPos pos;
    private final BlockPos.MutableBlockPos neighbor = new BlockPos.MutableBlockPos();

    protected AbstractBlockRenderContext(BlockAndTintGetter level) {
        this.level = level;
        this.pos = BlockPos.ZERO;
    }

    /** A face is hidden when the neighbour on its side is a full opaque block. */
    public boolean shouldDrawSide(Direction facing) {
        return !this.level.getBlockState(this.neighbor.setWithOffset(this.pos, facing)).isSolidRender();
    }
}
