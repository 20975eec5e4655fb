package com.melvimex;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Gameplay settings (server config). */
public final class MelvimexConfig {
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.BooleanValue BLOCK_FALLING;
    public static final ModConfigSpec.DoubleValue GRAVITY;
    /** See {@link #smoothCollision}. */
    public static final ModConfigSpec.BooleanValue SMOOTH_COLLISION;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        BLOCK_FALLING = b.comment(
                "Falling blocks (sand, gravel, anvils, concrete powder, ...) stay real blocks and step down",
                "the grid one cell at a time, instead of turning into falling block entities.")
                .define("blockFalling", true);
        GRAVITY = b.comment(
                "Gravity for falling blocks, in blocks per second squared.",
                "9.81 is real gravity; vanilla falling block entities use 16.")
                .defineInRange("gravity", 9.81, 0.5, 100.0);
        SMOOTH_COLLISION = b.comment(
                "Players, mobs and items collide with natural ground (the #melvimex:terrain tag) as the smooth",
                "surface the smooth terrain mesher draws, instead of as block cubes: they walk up and down hills on the",
                "slope, not on steps.")
                .define("smoothCollision", true);

        SPEC = b.build();
    }

    /** Resolved from {@link #SMOOTH_COLLISION} whenever the config loads or reloads. Defaults on until then. */
    public static volatile boolean smoothCollision = true;

    private MelvimexConfig() {}

    /**
     * Copies the config value into a volatile field so readers on any thread see the latest
     * setting. Called by the Loading and Reloading listeners in Melvimex.
     */
    static void refresh() {
        smoothCollision = SMOOTH_COLLISION.getAsBoolean();
    }
}
