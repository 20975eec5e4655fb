// Stand-in for the host, Minecraft: a voxel shape with explicit cell boundaries per axis.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;

public final class ArrayVoxelShape extends VoxelShape {
    private final double[] xs, ys, zs;

    ArrayVoxelShape(DiscreteVoxelShape shape, double[] xs, double[] ys, double[] zs) {
        super(shape);
        this.xs = xs;
        this.ys = ys;
        this.zs = zs;
    }

    @Override
    protected double[] getCoords(Direction.Axis axis) {
        return axis == Direction.Axis.X ? xs : axis == Direction.Axis.Y ? ys : zs;
    }
}
