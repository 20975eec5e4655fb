package com.melvimex.client.mesh;

import com.melvimex.client.ClientConfig;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.SectionPos;
import net.minecraft.world.phys.Vec3;

/**
 * Level of detail by distance from the camera: 16, 8 or 4 relief samples per block within 20, 40
 * and 72 blocks (times {@link ClientConfig#detailDistance}), detail meshes within
 * {@link ClientConfig#detailMeshDistance}. Sections holding either are remeshed when the camera's
 * move changes their level.
 */
public final class DetailLod {
    private static final float[] RINGS = {20f, 40f, 72f};
    private static final int[] RESOLUTIONS = {16, 8, 4};
    /** A level packs the resolution in the low byte and this bit for detail meshes. */
    private static final int MESHES = 1 << 8;

    /** The level last handed to each section's plan; plans are built on compile threads. */
    private static final Map<Long, Integer> ISSUED = new ConcurrentHashMap<>();
    /** Main thread: tracked sections as (mask of the parts they have) << 16 | level shown. */
    private static final Long2IntOpenHashMap TRACKED = new Long2IntOpenHashMap();
    private static double checkedX = Double.NaN, checkedY, checkedZ;

    private DetailLod() {}

    public static int resolutionFor(long section) {
        int resolution = resolution(distance(section, camera()));
        ISSUED.merge(section, resolution, (old, value) -> (old & MESHES) | value);
        return resolution;
    }

    public static boolean detailMeshesFor(long section) {
        boolean meshes = meshes(distance(section, camera()));
        ISSUED.merge(section, meshes ? MESHES : 0, (old, value) -> (old & 0xFF) | value);
        return meshes;
    }

    /** An applied upload: tracks the section with what its plan was given, if it has either part. */
    public static void report(long section, boolean hasDetailed, boolean hasDetailMeshes) {
        Integer issued = ISSUED.get(section);
        if ((hasDetailed || hasDetailMeshes) && issued != null) {
            // Only the parts the section has count: one without detailed blocks ignores the rings.
            int mask = (hasDetailed ? 0xFF : 0) | (hasDetailMeshes ? MESHES : 0);
            TRACKED.put(section, mask << 16 | issued & mask);
            // The camera may have crossed a ring while this section was meshed: check next tick.
            if (level(section, camera(), mask) != (issued & mask)) checkedX = Double.NaN;
        } else {
            TRACKED.remove(section);
        }
    }

    /** Marks dirty the tracked sections whose level changed, once the camera moved a block. */
    public static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || TRACKED.isEmpty()) return;
        Vec3 camera = camera();
        double mx = camera.x - checkedX, my = camera.y - checkedY, mz = camera.z - checkedZ;
        // NaN fails this test too, so an unchecked state always checks.
        if (mx * mx + my * my + mz * mz < 1.0) return;
        checkedX = camera.x;
        checkedY = camera.y;
        checkedZ = camera.z;
        for (Long2IntMap.Entry entry : TRACKED.long2IntEntrySet()) {
            long section = entry.getLongKey();
            int mask = entry.getIntValue() >>> 16;
            int now = level(section, camera, mask);
            if (now != (entry.getIntValue() & 0xFFFF)) {
                // Recorded at once so the section is marked once per change.
                entry.setValue(mask << 16 | now);
                minecraft.levelRenderer.setSectionDirty(SectionPos.x(section), SectionPos.y(section), SectionPos.z(section));
            }
        }
    }

    /** The section's chunk unloaded: it is no longer planned or tracked. */
    public static void forget(long section) {
        ISSUED.remove(section);
        TRACKED.remove(section);
    }

    public static void clear() {
        ISSUED.clear();
        TRACKED.clear();
        checkedX = Double.NaN;
    }

    private static int level(long section, Vec3 camera, int mask) {
        double distance = distance(section, camera);
        return (resolution(distance) | (meshes(distance) ? MESHES : 0)) & mask;
    }

    private static int resolution(double distance) {
        if (!ClientConfig.detailedBlocks) return 0;
        for (int i = 0; i < RINGS.length; i++) {
            if (distance <= RINGS[i] * ClientConfig.detailDistance) return RESOLUTIONS[i];
        }
        return 0;
    }

    private static boolean meshes(double distance) {
        return ClientConfig.detailMeshes && distance <= ClientConfig.detailMeshDistance;
    }

    private static Vec3 camera() {
        return Minecraft.getInstance().gameRenderer.getMainCamera().position();
    }

    /** From the camera to the nearest point of the section's cube. */
    private static double distance(long section, Vec3 camera) {
        double dx = axis(camera.x, SectionPos.x(section) << 4);
        double dy = axis(camera.y, SectionPos.y(section) << 4);
        double dz = axis(camera.z, SectionPos.z(section) << 4);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static double axis(double camera, int min) {
        return camera < min ? min - camera : camera > min + 16 ? camera - min - 16 : 0;
    }
}
