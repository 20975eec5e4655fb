/*
 * Defines the client-side rendering settings and mirrors them into volatile static fields.
 * Rendering code can read those fields without touching the config spec. refresh copies every
 * value across and reports whether any setting that affects generated geometry changed.
 * MelvimexClient calls it on each load or reload and remeshes the world only when it returns true.
 * The two shadow settings are copied but never counted as a change.
 */
package com.melvimex.client;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Client-only settings. */
public final class ClientConfig {
    /**
     * Built once in the static block below. The values behind it are read only in refresh, which
     * runs from config events after the spec has been loaded.
     */
    public static final ModConfigSpec SPEC;

    private static final ModConfigSpec.BooleanValue SMOOTH_TERRAIN;
    private static final ModConfigSpec.BooleanValue SMOOTH_LIQUIDS;
    private static final ModConfigSpec.BooleanValue DETAILED_BLOCKS;
    private static final ModConfigSpec.DoubleValue DETAIL_DISTANCE;
    private static final ModConfigSpec.BooleanValue DETAIL_MESHES;
    private static final ModConfigSpec.IntValue DETAIL_MESH_DISTANCE;
    private static final ModConfigSpec.BooleanValue SHADERS;
    private static final ModConfigSpec.IntValue SHADOW_RESOLUTION;
    private static final ModConfigSpec.IntValue SHADOW_DISTANCE;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        SMOOTH_TERRAIN = b
                .comment("Draw natural ground (blocks in the #melvimex:terrain tag) as one smooth surface, materials blending into each other.")
                .define("smoothTerrain", true);
        SMOOTH_LIQUIDS = b
                .comment("Draw water, lava and other liquids as smooth surfaces that follow their level.")
                .define("smoothLiquids", true);
        DETAILED_BLOCKS = b
                .comment("Draw building blocks near the camera with relief cut from their textures (sunken joints, bevels, worn edges).")
                .define("detailedBlocks", true);
        // Allowed range is 0.25 to 4.0. Following its own description, a value of 2.0 would move
        // the rings to 40, 80 and 144 blocks, and 0.5 to 10, 20 and 36.
        DETAIL_DISTANCE = b
                .comment("Scales the distances of the detail rings (16, 8 and 4 samples per block within 20, 40 and 72 blocks).")
                .defineInRange("detailDistance", 1.0, 0.25, 4.0);
        DETAIL_MESHES = b
                .comment("Scatter small models over block surfaces near the camera, as detail_profiles.json says (grass tufts on grass).")
                .define("detailMeshes", true);
        DETAIL_MESH_DISTANCE = b
                .comment("How far from the camera detail meshes reach, in blocks.")
                .defineInRange("detailMeshDistance", 40, 8, 160);
        SHADERS = b
                .comment("Realistic lighting with Sodium installed: sun shadows, a physically based sky with clouds, haze and light shafts, reflective water. Has no effect without Sodium.")
                .define("shaders", true);
        // The range 512 to 8192 is per side, so the default of 3072 means a map of 3072 × 3072 =
        // 9,437,184 texels.
        SHADOW_RESOLUTION = b
                .comment("Size of the shadow map in texels (each side). Larger is sharper and slower.")
                .defineInRange("shadowResolution", 3072, 512, 8192);
        SHADOW_DISTANCE = b
                .comment("How far from the camera shadows reach, in blocks.")
                .defineInRange("shadowDistance", 160, 32, 512);
        SPEC = b.build();
    }

    /**
     * These fields hold the same defaults as the spec until the first refresh, so code that reads
     * them before the config loads behaves as with a fresh config. Volatile lets threads other
     * than the one running refresh see each new value.
     */
    public static volatile boolean smoothTerrain = true;
    public static volatile boolean smoothLiquids = true;
    public static volatile boolean detailedBlocks = true;
    public static volatile double detailDistance = 1.0;
    public static volatile boolean detailMeshes = true;
    public static volatile int detailMeshDistance = 40;
    public static volatile boolean shaders = true;
    public static volatile int shadowResolution = 3072;
    public static volatile int shadowDistance = 160;

    private ClientConfig() {}

    /** Refresh resolved values; returns whether any setting that needs a remesh changed. */
    static boolean refresh() {
        boolean terrain = SMOOTH_TERRAIN.getAsBoolean();
        boolean liquids = SMOOTH_LIQUIDS.getAsBoolean();
        boolean detailed = DETAILED_BLOCKS.getAsBoolean();
        double detail = DETAIL_DISTANCE.getAsDouble();
        boolean shader = SHADERS.getAsBoolean();
        boolean meshes = DETAIL_MESHES.getAsBoolean();
        int meshDistance = DETAIL_MESH_DISTANCE.getAsInt();
        // Each new value is compared with the field it replaces, so this must run before the
        // assignments below. Seven settings count toward a remesh; the double uses exact
        // inequality. For example, turning smoothLiquids off makes changed true, and
        // MelvimexClient then calls remeshAll.
        boolean changed = terrain != smoothTerrain || liquids != smoothLiquids
                || detailed != detailedBlocks || detail != detailDistance
                || shader != shaders || meshes != detailMeshes
                || meshDistance != detailMeshDistance;
        // Each field is written on its own, with no lock around the group. A reader on another
        // thread may briefly see some settings already new and others still old.
        smoothTerrain = terrain;
        smoothLiquids = liquids;
        detailedBlocks = detailed;
        detailDistance = detail;
        shaders = shader;
        detailMeshes = meshes;
        detailMeshDistance = meshDistance;
        // The shadow settings are stored without a comparison, so changing only these returns
        // false and causes no remesh.
        shadowResolution = SHADOW_RESOLUTION.getAsInt();
        shadowDistance = SHADOW_DISTANCE.getAsInt();
        return changed;
    }
}
