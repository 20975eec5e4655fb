// Stand-in for the host, NeoForge: a compiled section the level renderer draws this frame.
package net.neoforged.neoforge.client;

import net.minecraft.core.BlockPos;

public interface IRenderableSection {
    /** The section's origin in blocks. */
    BlockPos getRenderOrigin();
}
