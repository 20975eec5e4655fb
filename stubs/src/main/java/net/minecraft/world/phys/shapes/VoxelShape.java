// Stand-in for the host, Minecraft: a block-space shape, a grid of filled cells between per-axis coordinates.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public abstract class VoxelShape {
    protected final DiscreteVoxelShape shape;

    protected VoxelShape(DiscreteVoxelShape shape) {
        this.shape = shape;
    }

    /** The cell boundaries along an axis: size + 1 increasing values. */
    protected abstract double[] getCoords(Direction.Axis axis);

    /**
     * Indexes the double[] that getCoords returns here, unlike Minecraft, where getCoords returns
     * a fastutil DoubleList.
     */
    protected double get(Direction.Axis axis, int index) {
        return getCoords(axis)[index];
    }

    public boolean isEmpty() {
        return shape.isEmpty();
    }

    public double min(Direction.Axis axis) {
        int i = shape.firstFull(axis);
        return i >= shape.getSize(axis) ? Double.POSITIVE_INFINITY : get(axis, i);
    }

    public double max(Direction.Axis axis) {
        int i = shape.lastFull(axis);
        return i <= 0 ? Double.NEGATIVE_INFINITY : get(axis, i);
    }

    public AABB bounds() {
        if (isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape");
        return new AABB(min(Direction.Axis.X), min(Direction.Axis.Y), min(Direction.Axis.Z),
                max(Direction.Axis.X), max(Direction.Axis.Y), max(Direction.Axis.Z));
    }

    public interface DoubleLineConsumer {
        void consume(double x1, double y1, double z1, double x2, double y2, double z2);
    }

    /** Every box of the shape, filled cells merged into as few boxes as the greedy pass finds. */
    public void forAllBoxes(DoubleLineConsumer consumer) {
        double[] xs = getCoords(Direction.Axis.X), ys = getCoords(Direction.Axis.Y), zs = getCoords(Direction.Axis.Z);
        shape.forAllBoxes((x1, y1, z1, x2, y2, z2) -> consumer.consume(xs[x1], ys[y1], zs[z1], xs[x2], ys[y2], zs[z2]));
    }

    public List<AABB> toAabbs() {
        List<AABB> boxes = new ArrayList<>();
        forAllBoxes((x1, y1, z1, x2, y2, z2) -> boxes.add(new AABB(x1, y1, z1, x2, y2, z2)));
        return boxes;
    }

    /** The same volume rebuilt from its merged boxes, so its grid has as few cells as they need. */
    public VoxelShape optimize() {
        List<AABB> boxes = toAabbs();
        if (boxes.isEmpty()) return Shapes.empty();
        if (boxes.size() == 1) return Shapes.create(boxes.get(0));
        return Shapes.union(boxes);
    }

    public VoxelShape move(double dx, double dy, double dz) {
        if (isEmpty()) return Shapes.empty();
        return new ArrayVoxelShape(shape, shift(getCoords(Direction.Axis.X), dx), shift(getCoords(Direction.Axis.Y), dy),
                shift(getCoords(Direction.Axis.Z), dz));
    }

    private static double[] shift(double[] coords, double d) {
        double[] out = new double[coords.length];
        for (int i = 0; i < coords.length; i++) out[i] = coords[i] + d;
        return out;
    }

    /** Whether the point lies in a filled cell (upper faces excluded). */
    public boolean contains(double x, double y, double z) {
        int i = cell(Direction.Axis.X, x), j = cell(Direction.Axis.Y, y), k = cell(Direction.Axis.Z, z);
        return i >= 0 && j >= 0 && k >= 0 && shape.isFull(i, j, k);
    }

    /** Whether the shape covers the whole unit square of the cube face on a side. */
    public boolean isFaceFull(Direction side) {
        Direction.Axis a = side.getAxis();
        Direction.Axis b = a == Direction.Axis.X ? Direction.Axis.Y : Direction.Axis.X;
        Direction.Axis c = a == Direction.Axis.Z ? Direction.Axis.Y : Direction.Axis.Z;
        double depth = side.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 - 1.0E-7 : 1.0E-7;
        double[] us = clipped(getCoords(b)), vs = clipped(getCoords(c));
        for (int i = 0; i + 1 < us.length; i++) {
            for (int j = 0; j + 1 < vs.length; j++) {
                double u = (us[i] + us[i + 1]) / 2, v = (vs[j] + vs[j + 1]) / 2;
                double[] p = new double[3];
                p[a.ordinal()] = depth;
                p[b.ordinal()] = u;
                p[c.ordinal()] = v;
                if (!contains(p[0], p[1], p[2])) return false;
            }
        }
        return true;
    }

    /** The boundaries inside 0..1, with 0 and 1 added. */
    private static double[] clipped(double[] coords) {
        java.util.TreeSet<Double> set = new java.util.TreeSet<>(java.util.List.of(0.0, 1.0));
        for (double v : coords) {
            if (v > 0 && v < 1) set.add(v);
        }
        return set.stream().mapToDouble(Double::doubleValue).toArray();
    }

    private int cell(Direction.Axis axis, double v) {
        double[] coords = getCoords(axis);
        if (coords.length < 2 || v < coords[0] || v >= coords[coords.length - 1]) return -1;
        int lo = 0, hi = coords.length - 1;
        while (hi - lo > 1) {
            int mid = (lo + hi) >>> 1;
            if (v < coords[mid]) hi = mid;
            else lo = mid;
        }
        return lo;
    }

    @Override
    public String toString() {
        return isEmpty() ? "VoxelShape[empty]" : "VoxelShape" + toAabbs();
    }
}
