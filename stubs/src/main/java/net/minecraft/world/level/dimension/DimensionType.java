// Stand-in for the host, Minecraft: a dimension's fixed properties (height range, sky light, sky kind).
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasSkyLight, int minY, int height, Skybox skybox) {
    public static final DimensionType OVERWORLD = new DimensionType(true, -64, 384, Skybox.OVERWORLD);
    public static final DimensionType NETHER = new DimensionType(false, 0, 256, Skybox.NONE);

    public enum Skybox {
        NONE, OVERWORLD, END
    }
}
