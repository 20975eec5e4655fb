// Stand-in for the host, Minecraft: whether a block state is drawn from its model.
package net.minecraft.world.level.block;

public enum RenderShape {
    INVISIBLE, MODEL
}
