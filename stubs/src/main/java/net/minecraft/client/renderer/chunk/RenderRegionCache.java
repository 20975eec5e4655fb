// Stand-in for the host, Minecraft: builds the region readers section meshing reads from.
package net.minecraft.client.renderer.chunk;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;

public class RenderRegionCache {
    /** A copy of the section and the blocks around it, so meshing on other threads reads a fixed picture. */
    public BlockAndTintGetter createRegion(Level level, long section) {
        return new RenderSectionRegion(level, SectionPos.x(section), SectionPos.y(section), SectionPos.z(section));
    }
}
