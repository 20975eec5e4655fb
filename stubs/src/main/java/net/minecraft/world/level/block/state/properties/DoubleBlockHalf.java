// Stand-in for the host, Minecraft: which half of a two-block-tall block a state is.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;

public enum DoubleBlockHalf implements StringRepresentable {
    UPPER(Direction.DOWN), LOWER(Direction.UP);

    private final Direction otherHalf;

    DoubleBlockHalf(Direction otherHalf) {
        this.otherHalf = otherHalf;
    }

    /** The direction from this half to the other one. */
    public Direction getDirectionToOther() {
        return otherHalf;
    }

    @Override
    public String getSerializedName() {
        return this == UPPER ? "upper" : "lower";
    }
}
