// Stand-in for the host, Minecraft: a voxel shape whose cells evenly divide the unit cube.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;

public final class CubeVoxelShape extends VoxelShape {
    private final double[] xs, ys, zs;

    protected CubeVoxelShape(DiscreteVoxelShape shape) {
        super(shape);
        this.xs = steps(shape.getXSize());
        this.ys = steps(shape.getYSize());
        this.zs = steps(shape.getZSize());
    }

    private static double[] steps(int n) {
        double[] out = new double[n + 1];
        for (int i = 0; i <= n; i++) out[i] = (double) i / n;
        return out;
    }

    @Override
    protected double[] getCoords(Direction.Axis axis) {
        return axis == Direction.Axis.X ? xs : axis == Direction.Axis.Y ? ys : zs;
    }
}
