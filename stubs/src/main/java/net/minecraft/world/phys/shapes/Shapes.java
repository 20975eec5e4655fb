// Stand-in for the host, Minecraft: voxel shape factories and unions.
package net.minecraft.world.phys.shapes;

import java.util.List;
import java.util.TreeSet;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape BLOCK;
    private static final VoxelShape EMPTY = new ArrayVoxelShape(new BitSetDiscreteVoxelShape(0, 0, 0), new double[]{0}, new double[]{0}, new double[]{0});

    static {
        BitSetDiscreteVoxelShape full = new BitSetDiscreteVoxelShape(1, 1, 1);
        full.fill(0, 0, 0);
        BLOCK = new CubeVoxelShape(full);
    }

    private Shapes() {
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    /** A box in block units (0..1 for a full cube). */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        // Returns the empty shape when a min is above its max, unlike Minecraft, which throws
        // IllegalArgumentException.
        return create(x1, y1, z1, x2, y2, z2);
    }

    public static VoxelShape create(AABB box) {
        return create(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
    }

    public static VoxelShape create(double x1, double y1, double z1, double x2, double y2, double z2) {
        if (x2 - x1 < 1.0E-7 || y2 - y1 < 1.0E-7 || z2 - z1 < 1.0E-7) return EMPTY;
        if (x1 == 0 && y1 == 0 && z1 == 0 && x2 == 1 && y2 == 1 && z2 == 1) return BLOCK;
        BitSetDiscreteVoxelShape cell = new BitSetDiscreteVoxelShape(1, 1, 1);
        cell.fill(0, 0, 0);
        // Always builds a one-cell ArrayVoxelShape, unlike Minecraft, which makes a CubeVoxelShape
        // when every bound lies on a power-of-two grid of at most eight steps.
        return new ArrayVoxelShape(cell, new double[]{x1, x2}, new double[]{y1, y2}, new double[]{z1, z2});
    }

    /** The union of boxes: a grid over all their boundaries, a cell filled when a box covers it. */
    static VoxelShape union(List<AABB> boxes) {
        double[] xs = coords(boxes, Direction.Axis.X), ys = coords(boxes, Direction.Axis.Y), zs = coords(boxes, Direction.Axis.Z);
        if (xs.length < 2) return EMPTY;
        if (xs.length == 2 && ys.length == 2 && zs.length == 2) return create(xs[0], ys[0], zs[0], xs[1], ys[1], zs[1]);
        BitSetDiscreteVoxelShape cells = new BitSetDiscreteVoxelShape(xs.length - 1, ys.length - 1, zs.length - 1);
        for (int i = 0; i < xs.length - 1; i++) {
            for (int j = 0; j < ys.length - 1; j++) {
                for (int k = 0; k < zs.length - 1; k++) {
                    double x = (xs[i] + xs[i + 1]) / 2, y = (ys[j] + ys[j + 1]) / 2, z = (zs[k] + zs[k + 1]) / 2;
                    for (AABB box : boxes) {
                        if (box.contains(x, y, z)) {
                            cells.fill(i, j, k);
                            break;
                        }
                    }
                }
            }
        }
        return new ArrayVoxelShape(cells, xs, ys, zs);
    }

    private static double[] coords(List<AABB> boxes, Direction.Axis axis) {
        TreeSet<Double> set = new TreeSet<>();
        for (AABB box : boxes) {
            if (box.getXsize() > 1.0E-7 && box.getYsize() > 1.0E-7 && box.getZsize() > 1.0E-7) {
                set.add(box.min(axis));
                set.add(box.max(axis));
            }
        }
        return set.stream().mapToDouble(Double::doubleValue).toArray();
    }

    /** Whether the shape fills the whole unit cube. */
    public static boolean isFullBlock(VoxelShape shape) {
        List<AABB> boxes = shape.toAabbs();
        return boxes.size() == 1 && boxes.get(0).equals(new AABB(0, 0, 0, 1, 1, 1));
    }
}
