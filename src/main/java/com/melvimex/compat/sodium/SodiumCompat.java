package com.melvimex.compat.sodium;

import net.neoforged.fml.ModList;

/**
 * The entry point to the Sodium integration.
 */
public final class SodiumCompat {
    /**
     * Read once, when this class is first loaded.
     */
    public static final boolean LOADED = ModList.get().isLoaded("sodium");

    private SodiumCompat() {}

    /** Whether Sodium's frustum culler thinks a 16^3 section is visible. True when Sodium has no world renderer. */
    public static boolean isSectionVisible(final int sectionX, final int sectionY, final int sectionZ) {
        // Delegating keeps Sodium's classes unresolved until this call, so callers check LOADED
        // first.
        return SodiumBridge.isSectionVisible(sectionX, sectionY, sectionZ);
    }
}
