// Stand-in for the host, Minecraft: the two light channels.
package net.minecraft.world.level;

public enum LightLayer {
    SKY, BLOCK
}
