// Stand-in for the host, Minecraft: the brightness factor of faces looking along each of the six directions.
package net.minecraft.world.level;

import net.minecraft.core.Direction;

public record CardinalLighting(float down, float up, float north, float south, float west, float east) {
    /** The overworld's face shading: tops full, sides dimmer, bottoms darkest. */
    public static final CardinalLighting DEFAULT = new CardinalLighting(0.5F, 1.0F, 0.8F, 0.8F, 0.6F, 0.6F);
    /** The shading of dimensions lit from all sides alike (the nether's constant ambient). */
    public static final CardinalLighting NETHER = new CardinalLighting(0.9F, 0.9F, 0.8F, 0.8F, 0.6F, 0.6F);

    public float byFace(Direction direction) {
        return switch (direction) {
            case DOWN -> down;
            case UP -> up;
            case NORTH -> north;
            case SOUTH -> south;
            case WEST -> west;
            case EAST -> east;
        };
    }
}
