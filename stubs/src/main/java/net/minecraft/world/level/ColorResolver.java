// Stand-in for the host, Minecraft: computes a tint colour at a world column (the stand-in world has no biomes, so it gets the column only).
package net.minecraft.world.level;

public interface ColorResolver {
    int getColor(double x, double z);
}
