// Stand-in for the host, Minecraft: what block hooks may read of a level (blocks, fluids, light, tint, chunks).
package net.minecraft.world.level;

import net.minecraft.client.renderer.block.BlockAndTintGetter;

public interface LevelReader extends BlockAndTintGetter, CollisionGetter {
}
