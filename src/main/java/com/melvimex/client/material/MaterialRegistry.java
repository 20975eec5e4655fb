package com.melvimex.client.material;

import com.melvimex.world.BlockClass;
import com.melvimex.world.BlockClassHolder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Resolves what every face of a block state looks like from its baked model and
 * caches the result as a {@link Material}, together with the sprite table the
 * materials refer to.
 *
 * <p>A registry is tied to one {@link BlockStateModelSet}; {@link #current} builds a
 * new one whenever the model set changes or after {@link #invalidate}.</p>
 *
 * <p>Both tables have a fixed capacity ({@link #MAX_MATERIALS}, {@link #MAX_SPRITES});
 * materials past the budget resolve to no material, sprites past it to sprite 0.</p>
 */
public final class MaterialRegistry {

    /**
     * Blocks with this tag copy their top face code onto the four horizontal sides in resolve.
     */
    public static final TagKey<Block> UNIFORM_TERRAIN = TagKey.create(Registries.BLOCK,
            Identifier.fromNamespaceAndPath("melvimex", "uniform_terrain"));
    /**
     * Tagged terrain gets PROMINENT_BLEND instead of 1 as its blend weight.
     */
    public static final TagKey<Block> PROMINENT_TERRAIN = TagKey.create(Registries.BLOCK,
            Identifier.fromNamespaceAndPath("melvimex", "prominent_terrain"));

    /** Blend weight of terrain tagged {@link #PROMINENT_TERRAIN}. */
    private static final float PROMINENT_BLEND = 3f;

    /** Table ceilings; overflow resolves to "no material". */
    public static final int MAX_MATERIALS = 4096;
    /**
     * Sprite ids must fit the 12-bit sprite field of a face code: 4096 values, 0..4095.
     */
    public static final int MAX_SPRITES = 4096;

    /** Target size, per axis, of the downsampled atlas pixel snapshot. */
    private static final int HEIGHT_RESOLUTION = 32;

    /**
     * Cached so the per-face loops don't allocate a fresh copy from values() on every call.
     */
    private static final Direction[] DIRECTIONS = Direction.values();

    /**
     * Read and replaced without a lock. Two threads that see a stale value may both build a
     * registry, and the last write wins.
     */
    private static volatile @Nullable MaterialRegistry current;

    /** The generation of the last registry built, so successive generations keep climbing. */
    private static int lastGeneration;

    /**
     * The registry's identity, nonzero and reissued on rebuild. Cached material
     * info on a block state is only valid for the generation it was stored with.
     */
    public final int generation;

    private final BlockStateModelSet models;
    private final BlockColors colors;
    private final DetailProfiles profiles;

    private final AtomicReferenceArray<Material> materials = new AtomicReferenceArray<>(MAX_MATERIALS);
    private final AtomicReferenceArray<TextureAtlasSprite> sprites = new AtomicReferenceArray<>(MAX_SPRITES);
    private final Map<TextureAtlasSprite, Integer> spriteIds = new ConcurrentHashMap<>();
    private final Map<MaterialKey, Material> byLook = new ConcurrentHashMap<>();
    private final AtomicInteger materialCount = new AtomicInteger();
    private final AtomicInteger spriteCount = new AtomicInteger();
    private final AtomicInteger tableVersion = new AtomicInteger();

    /**
     * Filled once by snapshot in the constructor and only read afterwards.
     */
    private final Map<TextureAtlasSprite, Pixels> pixels;
    private final Map<HeightKey, float[]> heights = new ConcurrentHashMap<>();
    private final Map<ReliefKey, Relief> reliefs = new ConcurrentHashMap<>();
    private final Object lock = new Object();

    /**
     * Everything a material's look depends on; block states with equal keys share
     * one material.
     */
    private record MaterialKey(List<Integer> codes, boolean detailed, boolean emissive, boolean foliage,
                               float blendWeight, DetailParams params, @Nullable DetailMeshes detailMeshes,
                               int tintIndex, Block tintBlock) {}

    private record Pixels(int[] argb, int width, int height) {}
    private record HeightKey(int sprite, float coverage) {}
    private record ReliefKey(int sprite, int resolution, DetailParams params) {}

    private MaterialRegistry(BlockStateModelSet models, BlockColors colors, TextureAtlas atlas, DetailProfiles profiles) {
        // Wraps within 16 bits and skips 0, so a state whose info is still 0 never matches a
        // generation. Example: after 0xFFFF, next is 0x10000 & 0xFFFF = 0, so 1 is used.
        int next = lastGeneration + 1 & 0xFFFF;
        this.generation = lastGeneration = next == 0 ? 1 : next;
        this.models = models;
        this.colors = colors;
        this.profiles = profiles;
        this.pixels = snapshot(atlas);
    }

    /** The current registry, rebuilt when the block-state model set behind it changes. */
    public static MaterialRegistry current() {
        Minecraft minecraft = Minecraft.getInstance();
        BlockStateModelSet models = minecraft.getModelManager().getBlockStateModelSet();
        MaterialRegistry registry = current;
        if (registry == null || registry.models != models) {
            var atlas = (TextureAtlas) minecraft.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS);
            registry = new MaterialRegistry(models, minecraft.getBlockColors(),
                    atlas,
                    DetailProfiles.load(minecraft.getResourceManager()));
            current = registry;
        }
        return registry;
    }

    /** Drop the cache; the next {@link #current} rebuilds from the live model set. */
    public static void invalidate() {
        current = null;
    }

    /** The live registry, if one has been built, without building one. */
    public static @Nullable MaterialRegistry peek() {
        return current;
    }

    /** Null: neither terrain nor a solid model cube, or the material table is full. */
    public @Nullable Material material(BlockState state) {
        BlockClassHolder holder = (BlockClassHolder) state;
        int info = holder.melvimex$materialInfo();
        // info holds the generation in the high 16 bits and the code in the low 16 bits. The
        // unsigned shift keeps generations above 0x7FFF comparable after the sign bit is set.
        if (info >>> 16 == generation) {
            int code = info & 0xFFFF;
            // Code 0 means the state resolved to no material. The 0xFFF mask strips the 0x4000
            // marker and leaves the id.
            return code == 0 ? null : materials.get(code & 0xFFF);
        }
        // Resolution is deterministic, so a racing write stores the same value.
        Material material = resolve(state);
        // The 0x4000 marker keeps material id 0 distinct from "no material". A null from a full
        // table is cached too, so the state stays without a material until the next generation.
        // Example: generation 3, id 7 gives 0x00034007.
        holder.melvimex$setMaterialInfo((generation << 16) | (material == null ? 0 : 0x4000 | material.id));
        return material;
    }

    /** Whether the state resolves to a material marked detailed. */
    public boolean isDetailed(BlockState state) {
        Material material = material(state);
        return material != null && material.detailed;
    }

    /** The material behind an id; null for an unassigned id. */
    public Material byId(int id) {
        return materials.get(id);
    }

    /** Bumps whenever a sprite or a material is appended to the tables. */
    public int tableVersion() {
        return tableVersion.get();
    }

    private @Nullable Material resolve(BlockState state) {
        int kind = BlockClass.kind(state);
        // Kind 2 is treated as terrain and kind 1 as a model block. Any other kind gets no
        // material.
        boolean terrain = kind == BlockClass.TERRAIN_KIND;
        // Besides terrain, only solid-rendering model blocks get a material.
        if (!terrain && !(kind == BlockClass.OTHER && state.isSolidRender()
                && state.getRenderShape() == RenderShape.MODEL)) {
            return null;
        }
        BlockStateModel model = models.get(state);
        // A fixed seed picks the same variant every time. A full cube has exactly
        // one quad per face, covering that face, and no unculled quads.
        List<BlockStateModelPart> parts = new ArrayList<>();
        model.collectParts(RandomSource.create(42L), parts);
        int[] codes = new int[6];
        int tintIndex = -1;
        // Terrain starts out as a non-cube, so it is never marked detailed.
        boolean cube = !terrain;
        for (Direction direction : DIRECTIONS) {
            BakedQuad face = null;
            int count = 0;
            for (BlockStateModelPart part : parts) {
                for (BakedQuad quad : part.getQuads(direction)) {
                    if (face == null) {
                        face = quad;
                    }
                    count++;
                }
                if (!part.getQuads(null).isEmpty()) {
                    cube = false;
                }
            }
            // More than one quad on a face, even across several parts, rules out a cube.
            if (face == null || count != 1
                    // Only the solid layer counts as a cube face.
                    || face.materialInfo().layer() != ChunkSectionLayer.SOLID
                    || !coversFace(face, direction)) {
                cube = false;
            }
            if (face == null) {
                // A face without a quad takes the particle sprite, with orientation 0 and no tint.
                codes[direction.ordinal()] = spriteId(model.particleMaterial().sprite());
            } else {
                int sprite = spriteId(face.materialInfo().sprite());
                // Code layout: bits 0-11 sprite, 12-14 orientation (0..7), bit 15 tint. Example:
                // sprite 5, orientation 3, tinted gives 5 | 0x3000 | 0x8000 = 0xB005.
                int code = sprite | (orientationOf(face, direction) << 12);
                if (face.materialInfo().tintIndex() >= 0) {
                    code |= 0x8000;
                    // When several faces are tinted, the last one's index is kept.
                    tintIndex = face.materialInfo().tintIndex();
                }
                codes[direction.ordinal()] = code;
            }
        }
        // Uniform terrain wears its top face on the sides as well.
        if (terrain && state.is(UNIFORM_TERRAIN)) {
            // This copies the whole code, including the top face's orientation and tint bit.
            int top = codes[Direction.UP.ordinal()];
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                codes[direction.ordinal()] = top;
            }
        }
        boolean detailed = !terrain && cube && !state.hasBlockEntity();
        boolean emissive = state.emissiveRendering(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        boolean foliage = state.is(BlockTags.LEAVES);
        float blendWeight = terrain && state.is(PROMINENT_TERRAIN) ? PROMINENT_BLEND : 1f;
        DetailParams params = detailed ? profiles.of(state.getBlock()) : DetailParams.DEFAULT;
        DetailMeshes detailMeshes = profiles.detailMeshesOf(state.getBlock());
        // Boxed into a List so the record compares codes by value. An int[] component would
        // compare by identity, and no two keys would ever match.
        List<Integer> codeList = Arrays.stream(codes).boxed().toList();
        // The block is part of the key only when tinted, so untinted states of different blocks
        // can share a material.
        MaterialKey key = new MaterialKey(codeList, detailed, emissive, foliage, blendWeight, params, detailMeshes, tintIndex, tintIndex >= 0 ? state.getBlock() : null);
        // Lock-free fast path. The lookup is repeated under the lock before anything is appended.
        Material existing = byLook.get(key);
        if (existing != null) {
            return existing;
        }
        synchronized (lock) {
            existing = byLook.get(key);
            if (existing != null) {
                return existing;
            }
            int id = materialCount.get();
            // When the table is full, this and every later new look resolves to null.
            if (id >= MAX_MATERIALS) {
                return null;
            }
            Material material = new Material(id, codes, detailed, emissive, foliage, blendWeight, params, detailMeshes, tintIndex, state, this);
            materials.set(id, material);
            // The count is published after the slot is filled.
            materialCount.set(id + 1);
            // Registered only after the slot and count are set, so a material found through byLook
            // always has its table slot filled.
            byLook.put(key, material);
            // Tells consumers of the tables that new entries need writing out.
            tableVersion.incrementAndGet();
            return material;
        }
    }

    private int spriteId(TextureAtlasSprite sprite) {
        Integer id = spriteIds.get(sprite);
        if (id != null) {
            return id;
        }
        synchronized (lock) {
            id = spriteIds.get(sprite);
            if (id != null) {
                return id;
            }
            int next = spriteCount.get();
            // Overflow ids come back as 0, so those faces show whichever sprite got slot 0.
            if (next >= MAX_SPRITES) {
                return 0;
            }
            sprites.set(next, sprite);
            spriteCount.set(next + 1);
            spriteIds.put(sprite, next);
            tableVersion.incrementAndGet();
            return next;
        }
    }

    /** Whether this quad lies on its face's plane and spans the whole face. */
    private static boolean coversFace(BakedQuad quad, Direction direction) {
        // Axis ordinals are x=0, y=1, z=2. Positive faces lie on the plane 1, negative faces on 0.
        int axis = direction.getAxis().ordinal();
        float plane = direction.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1f : 0f;
        float minU = Float.MAX_VALUE;
        float maxU = -Float.MAX_VALUE;
        float minV = Float.MAX_VALUE;
        float maxV = -Float.MAX_VALUE;
        for (int k = 0; k < 4; k++) {
            Vector3fc p = quad.position(k);
            if (Math.abs(component(p, axis) - plane) > 1e-3f) {
                return false;
            }
            // The two in-plane axes follow cyclically. For the y axis, u is z and v is x.
            float u = component(p, (axis + 1) % 3);
            float v = component(p, (axis + 2) % 3);
            minU = Math.min(minU, u);
            maxU = Math.max(maxU, u);
            minV = Math.min(minV, v);
            maxV = Math.max(maxV, v);
        }
        // Both in-plane extents must reach 0 and 1 within 1e-3.
        return minU < 1e-3f && minV < 1e-3f && maxU > 0.999f && maxV > 0.999f;
    }

    /**
     * The one of eight orientations (flip plus quarter turns) of the planar
     * projection whose texture coordinates best match the quad's own UVs.
     */
    private static int orientationOf(BakedQuad quad, Direction direction) {
        TextureAtlasSprite sprite = quad.materialInfo().sprite();
        float u0 = sprite.getU0();
        float du = sprite.getU1() - u0;
        float v0 = sprite.getV0();
        float dv = sprite.getV1() - v0;
        int face = direction.ordinal();
        int best = 0;
        float bestError = Float.MAX_VALUE;
        // Least-squares match over all eight orientations. The strict comparison keeps the lowest
        // orientation on ties.
        for (int orientation = 0; orientation < 8; orientation++) {
            float error = 0f;
            for (int k = 0; k < 4; k++) {
                // Nudge the corner toward the centre so it never sits exactly on
                // a block boundary, where frac would wrap.
                Vector3fc p = quad.position(k);
                // Example: 1 becomes 0.9995 and 0 becomes 0.0005, so frac returns 0.9995 rather
                // than wrapping to 0.
                float x = 0.5f + (p.x() - 0.5f) * 0.999f;
                float y = 0.5f + (p.y() - 0.5f) * 0.999f;
                float z = 0.5f + (p.z() - 0.5f) * 0.999f;
                // Negated axes wrap here. On NORTH, x = 0.9995 gives frac(-0.9995) = 0.0005.
                float s = frac((float) Projection.planeU(face, x, y, z));
                float t = frac((float) Projection.planeV(face, x, y, z));
                long uv = quad.packedUV(k);
                // The atlas UVs are rescaled to the sprite's own 0..1 range to compare with the
                // projection.
                float u = (UVPair.unpackU(uv) - u0) / du;
                float v = (UVPair.unpackV(uv) - v0) / dv;
                float eu = Projection.orientU(s, t, orientation) - u;
                float ev = Projection.orientV(s, t, orientation) - v;
                error += eu * eu + ev * ev;
            }
            if (error < bestError) {
                bestError = error;
                best = orientation;
            }
        }
        return best;
    }

    private static float frac(float value) {
        return value - (float) Math.floor(value);
    }

    private static float component(Vector3fc p, int axis) {
        return axis == 0 ? p.x() : axis == 1 ? p.y() : p.z();
    }

    /** The cached relief for a sprite at a resolution; null if the sprite has no pixels. */
    Relief relief(int sprite, int resolution, DetailParams params) {
        ReliefKey key = new ReliefKey(sprite, resolution, params);
        var relief = reliefs.get(key);
        if (relief != null) {
            return relief;
        }
        // Height fields are keyed without the resolution, so every resolution of a sprite shares
        // one.
        float[] height = height(sprite, params.jointCoverage());
        if (height == null) {
            return null;
        }
        // Not null here, because a height field exists only for sprites with pixels.
        Pixels source = pixels.get(sprites.get(sprite));
        // Snapshot pixels per relief cell.
        float cellPx = (float) source.width / resolution;
        relief = Relief.build(height, source.width, source.height, cellPx, params.jointSharpness(), params.jointCoverage());
        // When two threads race, each returns the relief it built, and only the first is stored.
        reliefs.putIfAbsent(key, relief);
        return relief;
    }

    /** The cached height field of a sprite; null if the sprite has no pixels. */
    private float @Nullable [] height(int sprite, float coverage) {
        HeightKey key = new HeightKey(sprite, coverage);
        var height = heights.get(key);
        if (height == null) {
            Pixels source = pixels.get(sprites.get(sprite));
            if (source == null) {
                return null;
            }
            height = TextureHeight.fromPixels(source.argb, source.width, source.height, coverage);
            heights.putIfAbsent(key, height);
        }
        return height;
    }

    /**
     * Copies a downsampled version of frame 0 of every sprite in the atlas. Sprites
     * whose pixels cannot be read are left out.
     */
    private static Map<TextureAtlasSprite, Pixels> snapshot(TextureAtlas atlas) {
        var out = new IdentityHashMap<TextureAtlasSprite, Pixels>();
        for (TextureAtlasSprite sprite : atlas.getTextures().values()) {
            var contents = sprite.contents();
            int w = contents.width();
            int h = contents.height();
            // At most about 32 samples per axis. Examples: 16x16 keeps step 1 and 16x16; 64x64
            // gives step 2 and 32x32; 512x16 gives step 16 and 32x1.
            int step = Math.max(1, Math.max(w, h) / HEIGHT_RESOLUTION);
            int sw = Math.max(1, w / step);
            int sh = Math.max(1, h / step);
            var argb = new int[sw * sh];
            try {
                for (int y = 0; y < sh; y++) {
                    for (int x = 0; x < sw; x++) {
                        // Samples the centre of each step-sized block from frame 0 only.
                        argb[y * sw + x] = sprite.getPixelRGBA(0, x * step + step / 2, y * step + step / 2);
                    }
                }
                out.put(sprite, new Pixels(argb, sw, sh));
            } catch (RuntimeException ignored) {
                // Unreadable sprite: no pixels for it.
            }
        }
        return out;
    }

    public int spriteCount() {
        return spriteCount.get();
    }

    public int materialCount() {
        return materialCount.get();
    }

    /** Bytes per sprite slot written by {@link #writeSprites}. */
    public static final int SPRITE_BYTES = 16;

    /**
     * Writes {@code count} sprite slots, little-endian:
     * <pre>
     * ushort x y width height              // atlas pixels
     * ubyte  meanLuma min(1, 4 * stdLuma) 0 0
     * ubyte  meanR meanG meanB 0xFF
     * </pre>
     * Empty slots are written as zeros.
     */
    public void writeSprites(ByteBuffer out, int count, int atlasWidth, int atlasHeight) {
        // count may exceed spriteCount. The buffer needs count * SPRITE_BYTES bytes remaining.
        for (int i = 0; i < count; i++) {
            TextureAtlasSprite sprite = sprites.get(i);
            if (sprite == null) {
                out.putLong(0L).putLong(0L);
                continue;
            }
            // Example: u0 = 0.25 on a 1024-wide atlas gives x = 256.
            int x0 = Math.round(sprite.getU0() * atlasWidth);
            int y0 = Math.round(sprite.getV0() * atlasHeight);
            int x1 = Math.round(sprite.getU1() * atlasWidth);
            int y1 = Math.round(sprite.getV1() * atlasHeight);
            putShort(out, x0);
            putShort(out, y0);
            putShort(out, x1 - x0);
            putShort(out, y1 - y0);
            // Recomputed from the snapshot on every write; nothing is cached.
            float[] stats = brightness(sprite);
            out.put((byte) Math.round(stats[0] * 255f));
            // Example: a deviation of 0.1 gives 0.4, written as 102. Anything from 0.25 up
            // saturates at 255.
            out.put((byte) Math.round(Math.min(1f, stats[1] * 4f) * 255f));
            out.put((byte) 0);
            out.put((byte) 0);
            out.put((byte) Math.round(stats[2] * 255f));
            out.put((byte) Math.round(stats[3] * 255f));
            out.put((byte) Math.round(stats[4] * 255f));
            out.put((byte) 0xFF);
        }
    }

    /**
     * Mean luminance, luminance standard deviation and mean red, green, blue, each
     * 0..1. Only pixels with alpha of at least 128 count, unless there are none,
     * in which case all pixels do.
     */
    private float[] brightness(TextureAtlasSprite sprite) {
        var source = pixels.get(sprite);
        if (source == null) {
            return new float[]{0.5f, 0.1f, 0.5f, 0.5f, 0.5f};
        }
        double sum = 0;
        double sumSq = 0;
        double r = 0;
        double g = 0;
        double b = 0;
        int n = 0;
        // The second pass runs only if the first counted nothing. Snapshots hold at least one
        // pixel, so n ends up above 0.
        for (int pass = 0; pass < 2 && n == 0; pass++) {
            for (int argb : source.argb) {
                // The top byte is read as alpha and bits 16-23 as red.
                if (pass == 0 && argb >>> 24 < 128) {
                    continue;
                }
                int rr = argb >> 16 & 0xFF;
                int gg = argb >> 8 & 0xFF;
                int bb = argb & 0xFF;
                // Rec. 709 luma weights.
                float y = (0.2126f * rr + 0.7152f * gg + 0.0722f * bb) / 255f;
                sum += y;
                sumSq += y * y;
                r += rr;
                g += gg;
                b += bb;
                n++;
            }
        }
        double mean = sum / n;
        // Clamped because rounding can push the variance slightly below 0. Example: lumas 0 and 1
        // give mean 0.5, variance 0.25, deviation 0.5.
        double variance = Math.max(0, sumSq / n - mean * mean);
        return new float[]{(float) mean, (float) Math.sqrt(variance), (float) (r / n / 255f), (float) (g / n / 255f), (float) (b / n / 255f)};
    }

    /**
     * Writes {@code count} material slots of 16 bytes: six little-endian face-code
     * shorts (bits 0-11 sprite, 12-14 orientation, 15 tinted), a flag byte
     * (1 foliage, 2 emissive) and three bytes of padding. Empty slots are zeros.
     */
    public void writeMaterials(ByteBuffer out, int count) {
        for (int i = 0; i < count; i++) {
            Material material = materials.get(i);
            for (int face = 0; face < 6; face++) {
                // Face codes are written unchanged, in the bit layout built by resolve.
                putShort(out, material == null ? 0 : material.codes[face]);
            }
            int flags = material == null ? 0 : (material.foliage ? 1 : 0) | (material.emissive ? 2 : 0);
            out.put((byte) flags).put((byte) 0).put((byte) 0).put((byte) 0);
        }
    }

    private static void putShort(ByteBuffer out, int value) {
        // Little-endian; bits above 16 are dropped.
        out.put((byte) (value & 0xFF));
        out.put((byte) ((value >> 8) & 0xFF));
    }
}
