package com.melvimex.compat.sodium;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;

/** Calls into Sodium's renderer. Kept separate from {@link SodiumCompat} so Sodium's classes are only
 * resolved when this class is loaded. */
final class SodiumBridge {
    private SodiumBridge() {}

    static boolean isSectionVisible(final int sectionX, final int sectionY, final int sectionZ) {
        final SodiumWorldRenderer renderer = SodiumWorldRenderer.instanceNullable();
        if (renderer == null) return true; // No Sodium world renderer: treat every section as visible
        // A section spans 16 blocks on each axis, so section 2 starts at block 32.
        final double x = sectionX * 16.0;
        final double y = sectionY * 16.0;
        final double z = sectionZ * 16.0;
        // Tests a box inset one block from every face of the section, not the section's full
        // bounds.
        return renderer.isBoxVisible(x + 1.0, y + 1.0, z + 1.0, x + 15.0, y + 15.0, z + 15.0);
    }
}
