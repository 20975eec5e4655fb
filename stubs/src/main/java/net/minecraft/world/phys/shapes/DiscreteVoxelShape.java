// Stand-in for the host, Minecraft: a grid of filled/empty cells behind a voxel shape.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;

public abstract class DiscreteVoxelShape {
    protected final int xSize, ySize, zSize;

    protected DiscreteVoxelShape(int xSize, int ySize, int zSize) {
        this.xSize = xSize;
        this.ySize = ySize;
        this.zSize = zSize;
    }

    public abstract boolean isFull(int x, int y, int z);

    public abstract void fill(int x, int y, int z);

    public int getXSize() {
        return xSize;
    }

    public int getYSize() {
        return ySize;
    }

    public int getZSize() {
        return zSize;
    }

    public int getSize(Direction.Axis axis) {
        return axis.choose(xSize, ySize, zSize);
    }

    public boolean isEmpty() {
        for (int x = 0; x < xSize; x++) {
            for (int y = 0; y < ySize; y++) {
                for (int z = 0; z < zSize; z++) {
                    if (isFull(x, y, z)) return false;
                }
            }
        }
        return true;
    }

    /** Lowest cell index along the axis that has a filled cell, or the axis size when empty. */
    public int firstFull(Direction.Axis axis) {
        int first = getSize(axis);
        for (int x = 0; x < xSize; x++) {
            for (int y = 0; y < ySize; y++) {
                for (int z = 0; z < zSize; z++) {
                    if (isFull(x, y, z)) first = Math.min(first, axis.choose(x, y, z));
                }
            }
        }
        return first;
    }

    /** One past the highest filled cell index along the axis, or 0 when empty. */
    public int lastFull(Direction.Axis axis) {
        int last = 0;
        for (int x = 0; x < xSize; x++) {
            for (int y = 0; y < ySize; y++) {
                for (int z = 0; z < zSize; z++) {
                    if (isFull(x, y, z)) last = Math.max(last, axis.choose(x, y, z) + 1);
                }
            }
        }
        return last;
    }

    public interface IntLineConsumer {
        void consume(int x1, int y1, int z1, int x2, int y2, int z2);
    }

    /**
     * Visits filled cells merged greedily into boxes (cell index ranges, upper bounds exclusive):
     * each box grows along z, then y, then x while the cells it takes in are filled and unclaimed.
     */
    public void forAllBoxes(IntLineConsumer consumer) {
        boolean[] taken = new boolean[xSize * ySize * zSize];
        for (int x = 0; x < xSize; x++) {
            for (int y = 0; y < ySize; y++) {
                for (int z = 0; z < zSize; z++) {
                    if (!free(taken, x, y, z)) continue;
                    int z2 = z + 1;
                    while (z2 < zSize && free(taken, x, y, z2)) z2++;
                    int y2 = y + 1;
                    while (y2 < ySize && freeBox(taken, x, x + 1, y2, y2 + 1, z, z2)) y2++;
                    int x2 = x + 1;
                    while (x2 < xSize && freeBox(taken, x2, x2 + 1, y, y2, z, z2)) x2++;
                    for (int i = x; i < x2; i++) {
                        for (int j = y; j < y2; j++) {
                            for (int k = z; k < z2; k++) taken[(i * ySize + j) * zSize + k] = true;
                        }
                    }
                    consumer.consume(x, y, z, x2, y2, z2);
                }
            }
        }
    }

    private boolean free(boolean[] taken, int x, int y, int z) {
        return isFull(x, y, z) && !taken[(x * ySize + y) * zSize + z];
    }

    private boolean freeBox(boolean[] taken, int x1, int x2, int y1, int y2, int z1, int z2) {
        for (int x = x1; x < x2; x++) {
            for (int y = y1; y < y2; y++) {
                for (int z = z1; z < z2; z++) {
                    if (!free(taken, x, y, z)) return false;
                }
            }
        }
        return true;
    }
}
