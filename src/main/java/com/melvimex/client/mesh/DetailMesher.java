/*
 * Turns one 16-block section of classified cells into a detailed, smoothed surface mesh, one brick
 * at a time. mesh() first classifies every grid cell and marks class boundaries. For each brick
 * that the block surface cuts through, it builds a BrickMesh or reuses a cached one, appends it
 * with light, tint and directional shade applied at append time, and hands its triangles to the
 * scatter. A BrickBuilder samples a clamped signed distance field of the blocks and blurs it per
 * material rounding level. It then adds displacement, edge wear and noise near the surface, places
 * one vertex per crossed cell (several at creases), and emits a quad for each sign-changing edge
 * the section owns. Cached meshes hold only geometry, shading masks and material sets, and the
 * instance fields are per-call scratch, so one instance serves one mesh call at a time.
 */
package com.melvimex.client.mesh;

import com.melvimex.client.material.Material;
import com.melvimex.client.material.Projection;
import com.melvimex.client.render.MeshBuilder;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.levelgen.synth.ImprovedNoise;

/**
 * Instance state is overwritten by each mesh call and read by the nested BrickBuilder through its
 * ctx reference. The brick cache and the noise are static, so every instance shares them.
 */
final class DetailMesher {
    // brick edge length in detail cells; a brick spans BRICK_CELLS / resolution blocks
    private static final int BRICK_CELLS = 32;
    /**
     * Blend radius in blocks for the material vote in computeDetail. A cube only votes when the
     * sample lies within this distance of it: at 0.15, a point 0.1 block from a cube gets weight
     * (1 - 0.1 / 0.15)^2 ≈ 0.11 from it.
     */
    private static final float BLEND_RADIUS = 0.15F;
    // largest blur level we generate; caps the work per brick
    private static final int MAX_LEVEL = 6;
    // blur level that drives the surface normal and convexity of the fine field
    private static final int WEAR_LEVEL = 2;
    // crossing normals closer than this share a cluster; creases keep separate per-face normals
    private static final float CREASE_COS = 0.82F;
    // outside this distance from the coarse surface the fine field is just the coarse one
    private static final float BAND = 0.25F;
    // how much the surface may first be pushed OUT by blur or displacement.
    // this bounds how far material can extend past the shape grid.
    private static final float MAX_OUTSIDE = 0.1F;
    // how much influence from outside the section we keep for seams
    private static final int MARGIN = 3;

    // piece classes for the classifying grid over one section plus its margin
    private static final byte EMPTY = 0;       // nothing occupying these coordinates
    private static final byte CUBE = 1;        // an owned shape cube
    private static final byte FOREIGN = 2;     // occupied, but not an owned shape cube

    // cell conventions: corner offsets and the edges between them
    private static final int[][] CORNERS = {{0, 0, 0}, {1, 0, 0}, {0, 1, 0}, {1, 1, 0}, {0, 0, 1}, {1, 0, 1}, {0, 1, 1}, {1, 1, 1}};
    /**
     * Corner k sits at offset (k & 1, (k >> 1) & 1, (k >> 2) & 1), so bit 0 is x, bit 1 is y and
     * bit 2 is z. Edges 0-3 run along x, 4-7 along y and 8-11 along z, each group ordered by its
     * two transverse bits. vertexFor relies on this order to turn a cell offset into an edge id.
     */
    private static final int[][] EDGES = {{0, 1}, {2, 3}, {4, 5}, {6, 7}, {0, 2}, {1, 3}, {4, 6}, {5, 7}, {0, 4}, {1, 5}, {2, 6}, {3, 7}};
    /**
     * Distances in blocks at which extract probes the coarse field along the projection normal for
     * occlusion. The weights on the next line add up to 1, so the summed occlusion stays within 0
     * to 1.
     */
    private static final float[] OCCLUSION_STEPS = {0.25F, 0.6F, 1.2F};
    private static final float[] OCCLUSION_WEIGHTS = {0.55F, 0.3F, 0.15F};

    /**
     * A fixed seed makes the same world position always give the same wear and waviness noise. A
     * rebuilt brick therefore matches a cached one, even though the cache key holds no noise
     * state.
     */
    private static final ImprovedNoise NOISE = new ImprovedNoise(RandomSource.create(30792301880373875L));

    // brick meshes keyed by their inputs, shared across rebuilds, bounded by total triangle count
    private static final BrickCache CACHE = new BrickCache(1_500_000);

    // per-call state of the section being meshed
    private SampleGrid grid;
    /**
     * Set at the start of mesh and cleared at its end, so methods that read plan or grid only work
     * during a mesh call.
     */
    private SectionPlan plan;
    /**
     * resolution is detail cells per block and cell is their edge length in blocks; resolution 8
     * gives cell 0.125.
     */
    private int resolution;
    private float cell;
    /**
     * One entry per grid cell from -4 to 19 on each axis. The neighbour steps used
     * here (dx, dz * DZ, dy * DY) assume SampleGrid.index is x fastest, then z, then y.
     */
    private final byte[] piece = new byte[SampleGrid.SIZE];   // class per cell
    /**
     * Filled only for -3..18 on each axis, and the outer ring of the grid stays false. coarseAt
     * never looks up a cell outside that range.
     */
    private final boolean[] boundary = new boolean[SampleGrid.SIZE];   // some 3x3x3 neighbour has another class

    private final float[] planeScratch = new float[3];   // out-param for projection coordinates
    /**
     * Scratch output of materialWeights, holding at most four distinct materials. Callers read
     * entries 0 to count-1 before the next call overwrites them.
     */
    private final MaterialWeight[] weights = {new MaterialWeight(), new MaterialWeight(), new MaterialWeight(), new MaterialWeight()};
    /**
     * Scratch that finish() refills for every triangle with its three vertices' material sets.
     */
    private final MaterialSplit split = new MaterialSplit();
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();   // tint position, reused per vertex
    /**
     * Filled for each triangle in scatter() and passed on, so their contents change with the next
     * triangle.
     */
    private final float[] scatterCorners = new float[9];    // three positions, per-triangle, reused
    private final float[] scatterNormals = new float[9];
    private DetailMeshScatter scatter;

    /**
     * One slot of a material vote; entries past the returned count keep stale values from earlier
     * calls.
     */
    private static final class MaterialWeight {
        Material material;
        float weight;
    }

    // append the detail surface for one section, brick by brick through the brick cache
    void mesh(SampleGrid grid, MeshBuilder out, SectionPlan plan, DetailMeshScatter scatter) {
        this.grid = grid;
        this.plan = plan;
        this.scatter = scatter;
        resolution = plan.detailResolution;
        cell = 1.0F / resolution;

        classify();
        // Brick edge in blocks. At resolution 8 it is 32 / 8 = 4, so the loops visit origins 0, 4,
        // 8 and 12 on each axis, 64 bricks in all.
        int brick = BRICK_CELLS / resolution;
        // Fetched once; every brick's append uses it for the directional shade term.
        CardinalLighting lighting = grid.region.cardinalLighting();
        for (int y = 0; y < 16; y += brick) {
            for (int z = 0; z < 16; z += brick) {
                for (int x = 0; x < 16; x += brick) {
                    // Bricks that hold no surface of this section are skipped before hashing, so
                    // neither the key nor a build is spent on them.
                    if (!brickActive(x, y, z, brick)) continue;
                    long key = brickKey(x, y, z, brick);
                    // On a miss the brick is built and stored. get and put lock separately, so two
                    // threads missing on one key may both build it, and the later put replaces the
                    // earlier entry.
                    BrickMesh mesh = CACHE.get(key);
                    if (mesh == null) {
                        mesh = new BrickBuilder(this, x, y, z, brick).build();
                        CACHE.put(key, mesh);
                    }
                    // Light, tint and shade are applied here rather than stored, so a cached mesh
                    // stays usable when only the light or tint inputs around it change; the key
                    // does not include them.
                    append(mesh, out, lighting);
                    scatter(mesh);
                }
            }
        }
        // Releases the section's grid, plan and scatter between calls. piece and boundary keep
        // their contents until the next classify() rebuilds them.
        this.grid = null;            // drop references to the per-call inputs
        this.plan = null;
        this.scatter = null;
    }

    // dress each triangle with detail meshes when its first vertex's material has any
    private void scatter(BrickMesh mesh) {
        // Walks the indices three at a time. Only the first vertex's slot-0 material decides
        // whether, and with which detail meshes, the whole triangle is dressed, even when the
        // other two vertices carry other materials.
        for (int t = 0; t < mesh.indices.length; t += 3) {
            int first = mesh.indices[t];
            Material material = this.plan.materials.byId(mesh.materials[4 * first]);
            if (material == null || material.detailMeshes == null) continue;
            // Copies the triangle's three positions and normals into the reused 9-float scratch,
            // vertex k at offsets 3k to 3k+2.
            for (int k = 0; k < 3; k++) {
                int v = mesh.indices[t + k];
                for (int axis = 0; axis < 3; axis++) {
                    this.scatterCorners[3 * k + axis] = mesh.positions[3 * v + axis];
                    this.scatterNormals[3 * k + axis] = mesh.normals[3 * v + axis];
                }
            }
            // Light and the anchor block come from the first vertex alone.
            float x = mesh.positions[3 * first], y = mesh.positions[3 * first + 1], z = mesh.positions[3 * first + 2];
            float nx = mesh.normals[3 * first], ny = mesh.normals[3 * first + 1], nz = mesh.normals[3 * first + 2];
            // light sampled half a block out along the normal
            int light = lightAt(this.grid, x + nx * 0.5F, y + ny * 0.5F, z + nz * 0.5F);
            // Anchor block: step BAND (0.25) back along the normal and floor. A vertex at y = 5.02
            // with normal (0, 1, 0) gives 4.77, so by = 4, the block the surface rests on.
            int bx = Mth.floor(x - nx * BAND), by = Mth.floor(y - ny * BAND), bz = Mth.floor(z - nz * BAND);
            // Mixes the anchor's world block coordinates by multiply and xor, then scales by 4096
            // and adds t, the triangle's offset in indices. Triangles anchored on the same block
            // therefore get distinct seeds while t stays below 4096.
            long seed = ((this.plan.origin.getX() + bx) * 73856093L ^ (this.plan.origin.getY() + by) * 19349663L ^ (this.plan.origin.getZ() + bz) * 83492791L)
                    * 4096L + t;
            // bx, by and bz are passed section-relative, while the seed was built from world
            // coordinates.
            this.scatter.triangle(material.detailMeshes, this.scatterCorners, this.scatterNormals, light, bx, by, bz, seed);
        }
    }

    /** classify each grid cell as cube / empty / foreign cube, and mark the boundary cells. */
    private void classify() {
        SampleGrid g = this.grid;
        for (int i = 0; i < this.piece.length; i++) {
            int flags = g.flags[i];
            // DETAILED alone makes a cube, whatever the other bits say. FOREIGN needs OPAQUE set
            // and SMOOTH clear.
            if ((flags & SampleGrid.DETAILED) != 0) this.piece[i] = CUBE;
            else if ((flags & SampleGrid.OPAQUE) != 0 && (flags & SampleGrid.SMOOTH) == 0) this.piece[i] = FOREIGN;
            else this.piece[i] = EMPTY;
        }
        // Boundary flags are computed only for -3..18, so every 3x3x3 probe below stays inside the
        // grid's -4..19 range.
        int lo = -MARGIN, hi = 16 + MARGIN - 1;
        Arrays.fill(this.boundary, false);
        for (int y = lo; y <= hi; y++) {
            for (int z = lo; z <= hi; z++) {
                for (int x = lo; x <= hi; x++) {
                    int i = SampleGrid.index(x, y, z);
                    byte own = this.piece[i];
                    boolean differs = false;
                    // The scan stops at the first neighbour of a different class. A FOREIGN cell
                    // next to a CUBE counts as a difference even though both are solid, so such
                    // cells take coarseAt's slow path and come back as ±1 there.
                    for (int dy = -1; dy <= 1 && !differs; dy++) {
                        for (int dz = -1; dz <= 1 && !differs; dz++) {
                            for (int dx = -1; dx <= 1 && !differs; dx++) {
                                // Neighbour offsets use the grid strides, so this index arithmetic
                                // is only valid while x, y and z stay within -3..18.
                                differs = this.piece[i + dx + dy * SampleGrid.DY + dz * SampleGrid.DZ] != own;
                            }
                        }
                    }
                    this.boundary[i] = differs;
                }
            }
        }
    }

    // piece class at a grid coordinate; outside the grid counts as empty
    private byte pieceAt(int x, int y, int z) {
        // The bounds match the grid's -4..19 range on every axis, so callers may probe one cell
        // past the classified region without their own check.
        if (x < -4 || y < -4 || z < -4 || x >= 20 || y >= 20 || z >= 20) return EMPTY;
        return this.piece[SampleGrid.index(x, y, z)];
    }

    /**
     * No bounds check. Every caller reaches this only after pieceAt returned CUBE, which already
     * placed the coordinates inside the grid.
     */
    private Material materialAt(int x, int y, int z) {
        return this.grid.materials[SampleGrid.index(x, y, z)];
    }

    // a brick gets meshed only when the block cuts through it: cubes on both sides and own material
    private boolean brickActive(int x0, int y0, int z0, int brick) {
        // Scans the brick's blocks plus a one-block ring around them, so a surface lying exactly
        // on a brick face still activates the brick. Example: an all-air brick whose ring holds
        // one owned cube below it is active, because solid, empty and owner are all set.
        boolean solid = false, empty = false, owner = false;
        for (int y = y0 - 1; y <= y0 + brick; y++) {
            for (int z = z0 - 1; z <= z0 + brick; z++) {
                for (int x = x0 - 1; x <= x0 + brick; x++) {
                    byte p = pieceAt(x, y, z);
                    if (p == EMPTY) empty = true;
                    else {
                        solid = true;
                        // Only a CUBE inside the section sets owner. FOREIGN cells and cubes in
                        // the margin set solid but not owner.
                        owner |= p == CUBE && SampleGrid.inSection(x, y, z);
                    }
                }
            }
        }
        return solid && empty && owner;
    }

    // cache key over everything the brick mesh reads, including origin: positions must match too
    private long brickKey(int x0, int y0, int z0, int brick) {
        // Seeds the hash with the material generation and the resolution. It then folds in the
        // brick's world origin, with x in the high 32 bits and z in the low bits of one long.
        long h = mix(this.plan.materials.generation, this.resolution);
        h = mix(h, ((long) (this.grid.originX + x0) << 32) ^ (this.grid.originZ + z0));
        h = mix(h, this.grid.originY + y0);
        // Then covers every grid cell of the brick plus MARGIN blocks on each side. Each cell
        // contributes its class in the low two bits and material id + 1 above them, so a null
        // material (0) differs from id 0 (1). Example: a CUBE of material 5 gives 1 | (6 << 2) =
        // 25.
        for (int y = y0 - MARGIN; y < y0 + brick + MARGIN; y++) {
            for (int z = z0 - MARGIN; z < z0 + brick + MARGIN; z++) {
                long row = 0L;
                for (int x = x0 - MARGIN; x < x0 + brick + MARGIN; x++) {
                    int i = SampleGrid.index(x, y, z);
                    Material material = this.grid.materials[i];
                    row = mix(row, this.piece[i] | ((material == null ? 0 : material.id + 1) << 2));
                }
                // Each row is hashed on its own and then folded in, so the key depends on cell
                // order both within and across rows.
                h = mix(h, row);
            }
        }
        return h;
    }

    /**
     * Hash combine: xors v, a constant and shifted copies of h into h, multiplies, then folds the
     * high 33 bits down so that input bits spread over the whole key.
     */
    private static long mix(long h, long v) {
        h ^= v + 0x9e3779b97f4a7c15L + (h << 6) + (h >>> 2);
        h *= 0xff51afd7ed558ccdL;
        return h ^ (h >>> 33);
    }

    private int levelOf(Material m) {
        // s is the material's rounding measured in detail cells, and the blur level grows with its
        // square. Rounding 0.1 at resolution 8 gives s = 0.8 and round(1.28) = 1. Rounding 0.25
        // gives s = 2 and 8, which is clamped to 6. Level 0 means the unblurred coarse field.
        float s = m.params.rounding() / this.cell;
        return Mth.clamp(Math.round(2.0F * s * s), 0, MAX_LEVEL);
    }

    // ---- the shape as a distance field --------------------------------------------------------

    // distance from a local cell coordinate to the unit block
    private static float boxDistance(float qx, float qy, float qz) {
        // Distance from a point, given relative to a unit box's minimum corner, to that box; zero
        // anywhere inside or on it.
        return (float) Math.sqrt(boxDistanceSquared(qx, qy, qz));
    }

    private static float boxDistanceSquared(float qx, float qy, float qz) {
        // Per axis, the excess beyond [0, 1], or zero within that range. Example: q = (-0.5, 0.3,
        // 1.2) gives 0.5, 0 and 0.2, so the squared distance is 0.29.
        float dx = Math.max(Math.max(-qx, qx - 1.0F), 0.0F);
        float dy = Math.max(Math.max(-qy, qy - 1.0F), 0.0F);
        float dz = Math.max(Math.max(-qz, qz - 1.0F), 0.0F);
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * The coarse shape at one point as a signed distance clamped to [-1, 1]: positive inside,
     * negative outside.
     *
     * <p>Points outside the classified range return {@code -1}.
     */
    float coarseAt(float px, float py, float pz) {
        int vx = Mth.floor(px), vy = Mth.floor(py), vz = Mth.floor(pz);
        // Outside -3..18 there is no boundary data, so such points count as fully outside.
        if (vx < -MARGIN || vy < -MARGIN || vz < -MARGIN || vx > 16 + MARGIN - 1
                || vy > 16 + MARGIN - 1 || vz > 16 + MARGIN - 1) return -1.0F;
        int i = SampleGrid.index(vx, vy, vz);
        // away from class boundaries the sign alone is the answer
        if (!this.boundary[i]) return this.piece[i] != EMPTY ? 1.0F : -1.0F;
        // q is the point's offset within its cell. The loop measures the distance to each box in
        // the 3x3x3 block and keeps the nearest one whose class is on the other side (solid versus
        // empty).
        float qx = px - vx, qy = py - vy, qz = pz - vz;
        boolean inside = this.piece[i] != EMPTY;
        float nearest = Float.MAX_VALUE;
        for (int dy = -1; dy <= 1; dy++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    boolean solid = this.piece[i + dx + dy * SampleGrid.DY + dz * SampleGrid.DZ] != EMPTY;
                    if (solid != inside) nearest = Math.min(nearest, boxDistanceSquared(qx - dx, qy - dy, qz - dz));
                }
            }
        }
        // no opposite class in the neighbourhood
        if (nearest >= 1.0e8F) return inside ? 1.0F : -1.0F;
        // Example: the centre of an empty cell whose +x neighbour is solid has q = (0.5, 0.5,
        // 0.5). That box is 0.5 away, so the result is -0.5. An opposite box reachable only
        // diagonally can be more than 1 away, hence the clamp.
        float d = (float) Math.sqrt(nearest);
        return Mth.clamp(inside ? d : -d, -1.0F, 1.0F);
    }

    /**
     * The materials' vote at a point: which are near (within blend radius) and how much.
     * Only owned cubes vote; with {@code facing}, a cube counts only along axes where the normal
     * points from it into empty space. Returns the number of filled weights.
     */
    private int materialWeights(float px, float py, float pz, float radius, float nx, float ny, float nz, boolean facing) {
        int vx = Mth.floor(px), vy = Mth.floor(py), vz = Mth.floor(pz);
        float qx = px - vx, qy = py - vy, qz = pz - vz;
        int count = 0;
        float nearest = Float.MAX_VALUE;
        Material fallback = null;
        // which neighbour cubes are close enough to vote - only those near a face of this cell
        int x0 = qx < radius ? -1 : 0, x1 = qx > 1.0F - radius ? 1 : 0;
        int y0 = qy < radius ? -1 : 0, y1 = qy > 1.0F - radius ? 1 : 0;
        int z0 = qz < radius ? -1 : 0, z1 = qz > 1.0F - radius ? 1 : 0;
        for (int dy = y0; dy <= y1; dy++) {
            for (int dz = z0; dz <= z1; dz++) {
                for (int dx = x0; dx <= x1; dx++) {
                    int x = vx + dx, y = vy + dy, z = vz + dz;
                    if (pieceAt(x, y, z) != CUBE) continue;
                    Material material = materialAt(x, y, z);
                    float facingWeight = 1.0F;
                    // With facing, a cube votes only through axes where the normal has a component
                    // of at least 0.2 and the cell beyond the cube in that direction is empty.
                    // Example: normal (0, 1, 0) with air above the cube gives weight 1. A cube
                    // with another block above it gets 0, so a covered cube cannot win the vote
                    // for a face above it.
                    if (facing) {
                        // strongest axis whose neighbour in the normal's direction is empty
                        facingWeight = 0.0F;
                        for (int a = 0; a < 3; a++) {
                            float c = a == 0 ? nx : a == 1 ? ny : nz;
                            float s = smoothStep(0.2F, 0.45F, Math.abs(c));
                            if (s <= 0.0F) continue;
                            int step = c > 0 ? 1 : -1;
                            if (pieceAt(x + (a == 0 ? step : 0), y + (a == 1 ? step : 0), z + (a == 2 ? step : 0)) == EMPTY) {
                                facingWeight = Math.max(facingWeight, s);
                            }
                        }
                    }
                    // The nearest considered cube is remembered before the weight test, so it
                    // becomes the fallback even when its distance or facing weight gives it
                    // nothing.
                    float d = boxDistance(qx - dx, qy - dy, qz - dz);
                    if (d < nearest) {
                        nearest = d;
                        fallback = material;
                    }
                    // Example: d = 0.05 with radius 0.15 gives 1 - 0.333 = 0.667, squared 0.444,
                    // which is then scaled by the facing weight. Cubes at or beyond the radius
                    // give nothing.
                    float w = 1.0F - d / radius;
                    if (w <= 0.0F) continue;
                    w *= w * facingWeight;              // quadratic blend, smoother than linear
                    if (w <= 1.0e-4F) continue;
                    // A repeated material keeps its largest weight rather than a sum. A fifth
                    // distinct material is dropped once all four slots are full.
                    int k = 0;
                    while (k < count && this.weights[k].material != material) k++;
                    if (k == count) {
                        if (count < 4) {
                            this.weights[count].material = material;
                            this.weights[count].weight = w;
                            count++;
                        }
                    } else if (w > this.weights[k].weight) {
                        this.weights[k].weight = w;
                    }
                }
            }
        }
        // Nobody voted, so this falls back to the nearest considered cube, then to
        // nearestMaterial. The single fallback gets weight 1. If no material is found at all, slot
        // 0 holds null and 0 is returned.
        if (count == 0) {
            if (fallback == null) fallback = nearestMaterial(qx, qy, qz, vx, vy, vz);
            this.weights[0].material = fallback;
            this.weights[0].weight = 1.0F;
            count = fallback == null ? 0 : 1;
        }
        return count;
    }

    // where no material's vote reaches the surface, fall back to the closest material cube
    private Material nearestMaterial(float qx, float qy, float qz, int vx, int vy, int vz) {
        // Unlike the vote, this scans the cell and all 26 neighbours and takes the cube whose box
        // is closest; ties keep the first one in scan order.
        float nearest = Float.MAX_VALUE;
        Material found = null;
        for (int dy = -1; dy <= 1; dy++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    if (pieceAt(vx + dx, vy + dy, vz + dz) != CUBE) continue;
                    float d = boxDistanceSquared(qx - dx, qy - dy, qz - dz);
                    if (d < nearest) {
                        nearest = d;
                        found = materialAt(vx + dx, vy + dy, vz + dz);
                    }
                }
            }
        }
        return found != null ? found : anyMaterialNear(vx, vy, vz);
    }

    private Material anyMaterialNear(int vx, int vy, int vz) {
        // Not the nearest: returns the first CUBE in scan order, trying the 3x3x3 block first and
        // then the 5x5x5 block, which rescans the inner cells. Returns null when no cube lies
        // within two cells.
        for (int r = 1; r <= 2; r++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    for (int dx = -r; dx <= r; dx++) {
                        if (pieceAt(vx + dx, vy + dy, vz + dz) == CUBE) {
                            return materialAt(vx + dx, vy + dy, vz + dz);
                        }
                    }
                }
            }
        }
        return null;
    }

    // true when the point is owned by one of this section's cubes: the keep rule
    private boolean ownsSurfaceAt(float mx, float my, float mz) {
        int vx = Mth.floor(mx), vy = Mth.floor(my), vz = Mth.floor(mz);
        byte own = pieceAt(vx, vy, vz);
        // Strictly inside an occupied cell, the cell itself decides. A point with any coordinate
        // on an integer plane falls through to the scan, because it also touches neighbouring
        // boxes.
        if (own != EMPTY && mx > vx && my > vy && mz > vz) return own == CUBE && SampleGrid.inSection(vx, vy, vz);
        // on faces, edges and corners the nearest occupied box decides, first in scan order on ties
        float best = Float.MAX_VALUE;
        int ox = 0, oy = 0, oz = 0;
        byte owner = EMPTY;
        // Ties keep the first box in scan order, since only a strictly smaller distance replaces
        // it. Example: a point at x = 5.0 between solid cells 4 and 5 is 0 from both; dx = -1 is
        // scanned first, so cell 4 owns it. Empty cells never own, and with no occupied neighbour
        // the result is false.
        for (int dy = -1; dy <= 1; dy++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    byte p = pieceAt(vx + dx, vy + dy, vz + dz);
                    if (p == EMPTY) continue;
                    float qx = mx - (vx + dx), qy = my - (vy + dy), qz = mz - (vz + dz);
                    float ex = Math.max(Math.max(-qx, qx - 1), 0);
                    float ey = Math.max(Math.max(-qy, qy - 1), 0);
                    float ez = Math.max(Math.max(-qz, qz - 1), 0);
                    float d = ex * ex + ey * ey + ez * ez;
                    if (d < best) {
                        best = d;
                        ox = vx + dx;
                        oy = vy + dy;
                        oz = vz + dz;
                        owner = p;
                    }
                }
            }
        }
        // A nearest box that is FOREIGN or lies outside the section makes this false, so this
        // section skips that point.
        return owner == CUBE && SampleGrid.inSection(ox, oy, oz);
    }

    // hermite smoothstep between two edges: the standard eased curve for blends
    static float smoothStep(float a, float b, float x) {
        // Example: smoothStep(0.2, 0.45, 0.325) has t = 0.5 and returns 0.5. Inputs at or below a
        // give 0, and at or above b give 1. Requires a != b.
        float t = Mth.clamp((x - a) / (b - a), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Callers pass world coordinates, so the pattern continues across bricks and sections.
     */
    private static float noise(double x, double y, double z) {
        return (float) NOISE.noise(x, y, z);
    }

    // ---- output -------------------------------------------------------------------------------

    // append one brick's vertices with light, tint and shading, then its triangles
    private void append(BrickMesh mesh, MeshBuilder out, CardinalLighting lighting) {
        // A brick's indices start at 0, so each is offset by the builder's vertex count from
        // before this brick.
        int base = out.vertexCount();
        SampleGrid g = this.grid;
        for (int v = 0; v < mesh.count; v++) {
            float x = mesh.positions[3 * v], y = mesh.positions[3 * v + 1], z = mesh.positions[3 * v + 2];
            float nx = mesh.normals[3 * v], ny = mesh.normals[3 * v + 1], nz = mesh.normals[3 * v + 2];
            int m0 = mesh.materials[4 * v];
            Material dominant = this.plan.materials.byId(m0);
            // Slot 0's material decides light. An emissive one skips sampling and uses a fixed
            // packed value. Otherwise light is sampled half a block out along the normal, in front
            // of the surface rather than in the cells behind it.
            int light = dominant != null && dominant.emissive ? 15728880 : lightAt(g, x + nx * 0.5F, y + ny * 0.5F, z + nz * 0.5F);
            int tint = -1;
            // The tint comes from the first tinted material in slot order, looked up at the block
            // BAND behind the vertex; with no tinted material, -1 is passed.
            for (int k = 0; k < 4; k++) {
                Material material = this.plan.materials.byId(mesh.materials[4 * v + k]);
                if (material != null && material.tinted()) {
                    // Grid coordinates are section-local, so the grid origin is added to reach the
                    // world block position.
                    BlockPos pos = this.cursor.set(g.originX + Mth.floor(x - nx * BAND), g.originY + Mth.floor(y - ny * BAND), g.originZ + Mth.floor(z - nz * BAND));
                    tint = material.tint(g.region, pos, this.plan.blockColors);
                    break;
                }
            }
            // Directional shade from the normal, multiplied by the builder's occlusion, which
            // already lies within 0.15 to 1.
            float brightness = SurfaceFace.shade(lighting, nx, ny, nz) * mesh.occlusion[v];
            // The first three slots' weights are unpacked from bits 0-7, 8-15 and 16-23; uniform
            // vertices carry 0xFF, i.e. 255, 0, 0. The concave and convex masks go out scaled to
            // 0-255.
            int w = mesh.weights[v];
            out.vertex(x, y, z, tint, brightness, light,
                    mesh.projections[3 * v], mesh.projections[3 * v + 1], mesh.projections[3 * v + 2],
                    m0, mesh.materials[4 * v + 1], mesh.materials[4 * v + 2], mesh.materials[4 * v + 3],
                    w & 0xFF, (w >> 8) & 0xFF, (w >> 16) & 0xFF,
                    Math.round(mesh.concave[v] * 255.0F), Math.round(mesh.convex[v] * 255.0F),
                    nx, ny, nz);
        }
        for (int t = 0; t < mesh.indices.length; t += 3) {
            out.triangle(base + mesh.indices[t], base + mesh.indices[t + 1], base + mesh.indices[t + 2]);
        }
    }

    /** trilinear light at a point from the surrounding cells that are not occupied. */
    private static int lightAt(SampleGrid g, float px, float py, float pz) {
        // Shifts by half a cell because cell centres sit at integer + 0.5, then blends the eight
        // surrounding cells. Example: (5.5, 7.5, 3.5) gives t = 0, so only cell (5, 7, 3) has
        // weight, and its light is returned as is.
        float fx = px - 0.5F, fy = py - 0.5F, fz = pz - 0.5F;
        int x0 = Mth.floor(fx), y0 = Mth.floor(fy), z0 = Mth.floor(fz);
        float tx = fx - x0, ty = fy - y0, tz = fz - z0;
        float sky = 0, block = 0, total = 0;
        int brightest = 0;
        for (int k = 0; k < 8; k++) {
            // Clamping keeps the probe inside the grid's -4..19 range; near the edge, several
            // corners may read the same cell.
            int x = Mth.clamp(x0 + (k & 1), -4, 19);
            int y = Mth.clamp(y0 + ((k >> 1) & 1), -4, 19);
            int z = Mth.clamp(z0 + ((k >> 2) & 1), -4, 19);
            int i = SampleGrid.index(x, y, z);
            // Opaque corners drop out and the remaining weights are renormalised by total, so no
            // light is taken from cells flagged opaque.
            if ((g.flags[i] & SampleGrid.OPAQUE) != 0) continue;      // inside a cube: no light
            float w = ((k & 1) != 0 ? tx : 1 - tx) * (((k >> 1) & 1) != 0 ? ty : 1 - ty) * (((k >> 2) & 1) != 0 ? tz : 1 - tz);
            int light = g.light(i);
            // brightest also includes corners with zero weight. It is the answer when every
            // weighted corner was opaque, and it is 0 if all eight were.
            brightest = LightCoordsUtil.max(brightest, light);
            if (w <= 0.0F) continue;
            sky += w * LightCoordsUtil.sky(light);
            block += w * LightCoordsUtil.block(light);
            total += w;
        }
        if (total < 1.0e-4F) return brightest;
        // sky and block light are averaged separately
        return LightCoordsUtil.smoothPack(Math.round(block / total * 16.0F), Math.round(sky / total * 16.0F));
    }

    // ---- detail cache -------------------------------------------------------------------------

    // one brick's finished geometry: position, normal, projection normal, shading masks and up to
    // four materials per vertex with their weights packed as bytes; immutable and shared through the cache
    static final class BrickMesh {
        /**
         * Vertex count. Each per-vertex array holds count, 3 × count or 4 × count entries, and
         * indices holds three vertex indices per triangle.
         */
        final int count;
        final float[] positions;    // count * 3
        final float[] normals;      // count * 3
        final float[] projections;  // count * 3
        final float[] occlusion;    // count * 1
        /**
         * Concave (crease) and convex (worn edge) masks in 0 to 1, one per vertex.
         */
        final float[] concave, convex;
        final int[] materials;      // count * 4
        /**
         * One packed int per vertex: weight bytes for material slots 0, 1 and 2 in bits 0-7, 8-15
         * and 16-23.
         */
        final int[] weights;
        final int[] indices;

        /**
         * Keeps the given arrays without copying. pack() passes freshly trimmed copies, and
         * readers must leave them unchanged because cached meshes are shared.
         */
        BrickMesh(int count, float[] positions, float[] normals, float[] projections, float[] occlusion,
                  float[] concave, float[] convex, int[] materials, int[] weights, int[] indices) {
            this.count = count;
            this.positions = positions;
            this.normals = normals;
            this.projections = projections;
            this.occlusion = occlusion;
            this.concave = concave;
            this.convex = convex;
            this.materials = materials;
            this.weights = weights;
            this.indices = indices;
        }

        /**
         * A mesh's cost against the cache budget.
         */
        int triangles() {
            return this.indices.length / 3;
        }
    }

    /**
     * Bounded cache of brick meshes under a 64-bit key. The access-ordered map moves an entry to
     * its tail on every get or put, so iteration starts at the least recently used entry. The
     * budget counts triangles, and each method holds the cache's lock for its whole body.
     */
    private static final class BrickCache {
        private final int budget;
        private int triangles;
        /**
         * The third constructor argument, true, selects access order; 256 and 0.75 are only the
         * initial capacity and load factor.
         */
        private final LinkedHashMap<Long, BrickMesh> map = new LinkedHashMap<>(256, 0.75F, true);

        BrickCache(int budget) {
            this.budget = budget;
        }

        synchronized BrickMesh get(long key) {
            return this.map.get(key);
        }

        synchronized void put(long key, BrickMesh mesh) {
            // Replacing a key first subtracts the old mesh's triangles, so the running total stays
            // the sum over the entries present.
            BrickMesh old = this.map.put(key, mesh);
            if (old != null) this.triangles -= old.triangles();
            this.triangles += mesh.triangles();
            // Evicts from the least recently used end until the total fits. It stops on reaching
            // the mesh just put, which sits at the tail, so the newest mesh is kept even when it
            // alone exceeds the budget.
            Iterator<Map.Entry<Long, BrickMesh>> iterator = this.map.entrySet().iterator();
            while (this.triangles > this.budget && iterator.hasNext()) {
                Map.Entry<Long, BrickMesh> eldest = iterator.next();
                if (eldest.getValue() == mesh) break;
                this.triangles -= eldest.getValue().triangles();
                iterator.remove();
            }
        }
    }

    // builds one brick's mesh from the owning mesher's classified grid
    private static final class BrickBuilder {
        private final DetailMesher ctx;
        /**
         * r is detail cells per block, h is the cell edge in blocks and nc is cells along a brick
         * edge; at resolution 8 with 4-block bricks, nc is 32.
         */
        private final int r;
        private final float h;
        private final int nc;
        /**
         * Brick origin in section-local blocks.
         */
        private final int bx, by, bz;

        // highest blur level in use and the patch padding it needs
        private int maxLevel;
        /**
         * A blur at level L leaves only the samples at least L inside the patch edge fully
         * blurred, so the padding must grow with the highest level in use.
         */
        private int pad;
        // extra cells on the sides of bricks that touch the section border
        private final int[] eLo = new int[3], eHi = new int[3];
        // sample patch origin and size
        private final int[] sLo = new int[3], sDim = new int[3];
        /**
         * Coarse signed distance sampled at each patch cell centre, indexed by index().
         */
        private float[] coarse;
        private float[] fine;           // detailed field: shape + displacement + wear + edge noise
        private float[] disp;           // displacement only, for darkening grooves
        private float[] convexity;      // coarse minus wear-level field, per cell
        /**
         * levels[L] is the coarse field blurred at level L, filled only where needLevel[L] is set.
         * Index 0 stays null, and levelField(0) returns coarse instead.
         */
        private final float[][] levels = new float[MAX_LEVEL + 1][];
        private final boolean[] needLevel = new boolean[MAX_LEVEL + 1];

        // temporary geometry, split and packed by finish()
        private final Vertices raw = new Vertices();
        /**
         * Triangles of the raw vertices, three indices each, as extract() emits them.
         */
        private final IntArray rawIndices = new IntArray();

        /**
         * Sizes the sample patch: nc cells per axis, ext extra cells on sides at the section
         * border, and pad cells on every side. Example: an interior brick at resolution 8 with
         * 4-block bricks and max level 2 has pad = 5, so each axis spans 32 + 2 × 5 + 1 = 43
         * samples.
         */
        BrickBuilder(DetailMesher ctx, int bx, int by, int bz, int brick) {
            this.ctx = ctx;
            this.r = ctx.resolution;
            this.h = ctx.cell;
            this.nc = brick * this.r;
            this.bx = bx;
            this.by = by;
            this.bz = bz;
            // Extra cells where the brick touches the section border, covering the MAX_OUTSIDE the
            // fine surface may rise past the coarse one, plus one. At resolution 8 this is
            // ceil(0.8) + 1 = 2 cells.
            int ext = Mth.ceil(MAX_OUTSIDE * this.r) + 1;
            int[] origin = {bx, by, bz};
            for (int a = 0; a < 3; a++) {
                this.eLo[a] = origin[a] == 0 ? ext : 0;
                this.eHi[a] = origin[a] + brick >= 16 ? ext : 0;
            }
            // blur levels used by nearby cubes; the wear level is always needed
            this.maxLevel = WEAR_LEVEL;
            this.needLevel[WEAR_LEVEL] = true;
            // Every owned cube within MARGIN blocks of the brick marks its rounding level, so
            // blurs are built only for levels that some nearby material uses.
            for (int y = by - MARGIN; y < by + brick + MARGIN; y++) {
                for (int z = bz - MARGIN; z < bz + brick + MARGIN; z++) {
                    for (int x = bx - MARGIN; x < bx + brick + MARGIN; x++) {
                        if (ctx.pieceAt(x, y, z) != CUBE) continue;
                        int level = ctx.levelOf(ctx.materialAt(x, y, z));
                        this.needLevel[level] = true;
                        this.maxLevel = Math.max(this.maxLevel, level);
                    }
                }
            }
            this.pad = this.maxLevel + 3;          // +2 for the cell neighbourhood, +1 for gradients
            int num = 1;
            for (int a = 0; a < 3; a++) {
                // The patch spans rangeLo(a, pad) to rangeHi(a, pad) inclusive, which is nc + eLo
                // + eHi + 2 × pad + 1 samples per axis.
                this.sLo[a] = -this.pad - this.eLo[a];
                this.sDim[a] = this.nc + this.eHi[a] + this.pad - this.sLo[a] + 1;
                num *= this.sDim[a];
            }
            this.coarse = new float[num];
            this.fine = new float[num];
            this.disp = new float[num];
            this.convexity = new float[num];
        }

        // flat index into the sample patch
        private int index(int x, int y, int z) {
            // x varies fastest, then y, then z. Neighbours along x, y and z are 1, sDim[0] and
            // sDim[0] × sDim[1] apart, matching the strides in pass(), gradF(), gradC() and
            // computeDetail; this differs from SampleGrid's x, z, y order.
            return (x - this.sLo[0]) + (y - this.sLo[1]) * this.sDim[0] + (z - this.sLo[2]) * this.sDim[0] * this.sDim[1];
        }

        /**
         * Sample range along axis a, widened by margin on both sides plus any border extension.
         * rangeHi is inclusive, so with margin 0 and no extension it is 0..nc, the nc + 1 sample
         * planes of the brick.
         */
        private int rangeLo(int a, int margin) {
            return -margin - this.eLo[a];
        }

        private int rangeHi(int a, int margin) {
            return this.nc + margin + this.eHi[a];
        }

        /**
         * Section-local block coordinate of sample i, at a cell centre. Example: bx = 4, h = 0.125
         * and i = 0 give 4.0625; negative i reaches into the padding before the brick.
         */
        private float pos(int a, float i) {
            int origin = a == 0 ? this.bx : a == 1 ? this.by : this.bz;
            return origin + (i + 0.5F) * this.h;
        }

        BrickMesh build() {
            // The order is fixed: blurs read coarse, detail reads the blurs, extraction reads
            // fine, disp and convexity, and finish splits what extraction produced.
            computeCoarse();
            computeBlurs();
            computeDetail();
            extract();
            return finish();
        }

        private void computeCoarse() {
            // Fills the whole padded patch, because the blurs read coarse right up to the patch
            // edge.
            for (int z = rangeLo(2, this.pad); z <= rangeHi(2, this.pad); z++) {
                for (int y = rangeLo(1, this.pad); y <= rangeHi(1, this.pad); y++) {
                    for (int x = rangeLo(0, this.pad); x <= rangeHi(0, this.pad); x++) {
                        this.coarse[index(x, y, z)] = this.ctx.coarseAt(pos(0, x), pos(1, y), pos(2, z));
                    }
                }
            }
        }

        // blur the coarse field once per rounding level in use
        private void computeBlurs() {
            for (int level = 1; level <= MAX_LEVEL; level++) {
                if (this.needLevel[level]) this.levels[level] = blur(level);
            }
        }

        // separable gaussian (per axis binomial weights), three 1D passes -> O(n * radius)
        private float[] blur(int level) {
            // The kernel holds the binomial coefficients C(2L, i), normalised by their sum 4^L.
            // Level 1 gives 1, 2, 1 over 4, and level 2 gives 1, 4, 6, 4, 1 over 16.
            float[] kernel = new float[2 * level + 1];
            float sum = 0.0F;
            for (int i = 0; i <= 2 * level; i++) {
                float v = 1.0F;
                for (int j = 0; j < i; j++) v = v * (2 * level - j) / (j + 1);
                kernel[i] = v;
                sum += v;
            }
            for (int i = 0; i < kernel.length; i++) kernel[i] /= sum;

            // After the x, y and z passes, only samples at least level in from the patch edge on
            // every axis hold the full 3D blur. pad keeps every sample read later inside that
            // zone.
            float[] ping = this.coarse.clone();
            float[] pong = new float[this.coarse.length];
            float[] dst = new float[this.coarse.length];
            pass(ping, pong, 0, level, kernel);
            pass(pong, ping, 1, level, kernel);
            pass(ping, dst, 2, level, kernel);
            return dst;
        }

        // one axis of the gaussian; shrinking bounds keep taps inside the valid region
        private void pass(float[] src, float[] out, int axis, int level, float[] kernel) {
            int stride = axis == 0 ? 1 : axis == 1 ? this.sDim[0] : this.sDim[0] * this.sDim[1];
            // Only the blurred axis is shrunk by level, so the taps at i ± level × stride never
            // leave the patch.
            for (int z = rangeLo(2, this.pad) + (axis == 2 ? level : 0); z <= rangeHi(2, this.pad) - (axis == 2 ? level : 0); z++) {
                for (int y = rangeLo(1, this.pad) + (axis == 1 ? level : 0); y <= rangeHi(1, this.pad) - (axis == 1 ? level : 0); y++) {
                    for (int x = rangeLo(0, this.pad) + (axis == 0 ? level : 0); x <= rangeHi(0, this.pad) - (axis == 0 ? level : 0); x++) {
                        int i = index(x, y, z);
                        float acc = 0.0F;
                        for (int k = -level; k <= level; k++) acc += kernel[k + level] * src[i + k * stride];
                        out[i] = acc;
                    }
                }
            }
        }

        private float[] levelField(int level) {
            return level == 0 ? this.coarse : this.levels[level];
        }

        /**
         * Build the fine field near the surface: the material-weighted blurred shape plus
         * displacement, edge wear and surface noise, never more than MAX_OUTSIDE above the
         * coarse field.
         */
        private void computeDetail() {
            // The constructor always marks the wear level, so this blur exists here.
            float[] wear = this.levels[WEAR_LEVEL];
            DetailMesher ctx = this.ctx;
            int stepY = this.sDim[0], stepZ = this.sDim[0] * this.sDim[1];
            SampleGrid g = ctx.grid;
            // Covers margin 2 around the brick cells. Extraction reads fine at cell corners up to
            // one sample out, and its gradient reads one sample further.
            for (int z = rangeLo(2, 2); z <= rangeHi(2, 2); z++) {
                for (int y = rangeLo(1, 2); y <= rangeHi(1, 2); y++) {
                    for (int x = rangeLo(0, 2); x <= rangeHi(0, 2); x++) {
                        int i = index(x, y, z);
                        float c0 = this.coarse[i];
                        // Points more than BAND (0.25 block) from the coarse surface copy the
                        // coarse value and keep disp and convexity at zero, so no vote or noise
                        // work is spent there.
                        if (Math.abs(c0) > BAND) {
                            this.fine[i] = c0;                   // outside the band the coarse value stands
                            continue;
                        }
                        float px = pos(0, x), py = pos(1, y), pz = pos(2, z);
                        // World coordinates, kept in doubles, feed displacement and noise, so
                        // adjacent bricks and sections sample one continuous pattern.
                        double wx = (double) g.originX + px, wy = (double) g.originY + py, wz = (double) g.originZ + pz;

                        // surface normal from the wear field, for the material vote and displacement
                        float gx = wear[i + 1] - wear[i - 1], gy = wear[i + stepY] - wear[i - stepY], gz = wear[i + stepZ] - wear[i - stepZ];
                        float gl = (float) Math.sqrt(gx * gx + gy * gy + gz * gz);
                        float pnx = gl > 1.0e-6F ? -gx / gl : 0.0F;
                        float pny = gl > 1.0e-6F ? -gy / gl : 1.0F;
                        float pnz = gl > 1.0e-6F ? -gz / gl : 0.0F;

                        // materials vote on the rounding level and surface parameters
                        int count = ctx.materialWeights(px, py, pz, BLEND_RADIUS, pnx, pny, pnz, true);
                        // Coarse minus the wear-level blur, in cells. It is positive where
                        // blurring lowered the field, as it does at outer edges and corners of
                        // solid where more empty samples enter the blur.
                        float convex = (c0 - wear[i]) / this.h;
                        this.convexity[i] = convex;
                        float cb = 0.0F, d = 0.0F, wearDepth = 0.0F, waviness = 0.0F, sum = 0.0F;
                        for (int k = 0; k < count; k++) {
                            Material material = ctx.weights[k].material;
                            float w = ctx.weights[k].weight;
                            // Each voting material contributes the field at its own blur level,
                            // and all sums are divided by the total weight afterwards. Example:
                            // two materials at weight 0.5 with levels 1 and 4 give the mean of
                            // those two blurred values.
                            cb += w * levelField(ctx.levelOf(material))[i];
                            // only materials with relief displace
                            if (material.hasRelief) d += w * Projection.sampleDisplacement(material, this.r, wx, wy, wz, pnx, pny, pnz, ctx.planeScratch);
                            wearDepth += w * material.params.edgeWear();
                            waviness += w * material.params.surfaceNoise();
                            sum += w;
                        }
                        // With no vote at all, the coarse value is kept.
                        if (sum <= 0.0F) {
                            this.fine[i] = c0;
                            continue;
                        }
                        cb /= sum;
                        d /= sum;
                        wearDepth /= sum;
                        waviness /= sum;
                        this.disp[i] = d;
                        float v = cb + d;
                        if (wearDepth > 0.0F) {
                            // chip convex edges with noise
                            float mask = smoothStep(0.04F, 0.3F, convex);
                            if (mask > 0.0F) {
                                float n1 = noise(wx * 4.3, wy * 4.3, wz * 4.3);
                                float n2 = noise(wx * 11.7 + 7.1, wy * 11.7, wz * 11.7 - 3.3);
                                float chip = smoothStep(0.0F, 0.22F, n1 * 0.75F + n2 * 0.35F + 0.08F);
                                v -= mask * (0.25F + 0.75F * chip) * wearDepth;
                            }
                        }
                        if (waviness > 0.0F) {          // long-wavelength: breaks up flat faces and creases alike
                            float wave = noise(wx * 1.3, wy * 1.3, wz * 1.3) * 0.7F
                                    + noise(wx * 3.7 + 3.3, wy * 3.7 + 1.7, wz * 3.7) * 0.3F;
                            v += wave * waviness;
                        }
                        // Caps outward growth. With c0 = -0.05, just outside the blocks, and v =
                        // 0.2, fine becomes 0.05, so the surface rises at most 0.1 block past the
                        // coarse one; inward moves are not limited here.
                        this.fine[i] = Math.min(v, c0 + MAX_OUTSIDE);
                    }
                }
            }
        }

        // ---- extraction -----------------------------------------------------------------------

        private float gradF(int i, int axis) {
            // Central difference scaled by r / 2 = 1 / (2h), giving a gradient per block.
            int stride = axis == 0 ? 1 : axis == 1 ? this.sDim[0] : this.sDim[0] * this.sDim[1];
            return (this.fine[i + stride] - this.fine[i - stride]) * (0.5F * this.r);
        }

        private float gradC(int i, int axis) {
            int stride = axis == 0 ? 1 : axis == 1 ? this.sDim[0] : this.sDim[0] * this.sDim[1];
            // Unscaled, because projectionNormal only needs its direction. Where coarse is flat at
            // ±1, away from block boundaries, this is zero.
            return this.coarse[i + stride] - this.coarse[i - stride];
        }

        private void extract() {
            // Cells are indexed by their lowest sample corner, from rangeLo(a, 1) to rangeHi(a,
            // 0). The extra lower cell lets pass 2 find all four cells around edges on the brick's
            // lower planes.
            int[] cLo = new int[3], cDim = new int[3];
            for (int a = 0; a < 3; a++) {
                cLo[a] = rangeLo(a, 1);
                cDim[a] = rangeHi(a, 0) - cLo[a] + 1;
            }
            int[] cellVertex = new int[cDim[0] * cDim[1] * cDim[2]];
            // -1 marks a cell without a vertex, 0 or more is a raw vertex index, and -2 - t points
            // to offset t in sharp. Example: table offset 24 is stored as -26 and decoded as -2 -
            // (-26) = 24.
            Arrays.fill(cellVertex, -1);
            // sharp cells keep a twelve-entry edge -> vertex table here; cellVertex then holds
            // -2 minus the table offset
            IntArray sharp = new IntArray();

            float[] fc = new float[8];
            // Scratch for up to 12 edge crossings: positions and normals (3 floats each), the edge
            // id and the cluster each crossing joined. rep holds up to 12 cluster direction sums.
            float[] ep = new float[36], en = new float[36];
            int[] edgeId = new int[12], cluster = new int[12];
            float[] rep = new float[36];
            float[] facing = new float[3];      // reused face normal for weighting and projections

            // pass 1: one vertex per cell the surface crosses, or one per normal cluster at creases
            for (int z = rangeLo(2, 1); z <= rangeHi(2, 0); z++) {
                for (int y = rangeLo(1, 1); y <= rangeHi(1, 0); y++) {
                    for (int x = rangeLo(0, 1); x <= rangeHi(0, 0); x++) {
                        int mask = 0;
                        for (int k = 0; k < 8; k++) {
                            fc[k] = this.fine[index(x + CORNERS[k][0], y + CORNERS[k][1], z + CORNERS[k][2])];
                            // Bit k is set when corner k is inside (fine > 0); masks 0 and 255
                            // mean the surface misses the cell.
                            mask |= fc[k] > 0.0F ? 1 << k : 0;
                        }
                        if (mask == 0 || mask == 255) continue;

                        // gather every edge crossing of the cell first
                        int cnt = 0;
                        float mx = 0, my = 0, mz = 0;
                        for (int e = 0; e < 12; e++) {
                            int a = EDGES[e][0], b = EDGES[e][1];
                            float fa = fc[a], fb = fc[b];
                            if ((fa > 0.0F) == (fb > 0.0F)) continue;
                            // Linear zero of the field along the edge: fa = 0.3 and fb = -0.1 give
                            // t = 0.75. The signs differ here, so fa - fb is never zero.
                            float t = fa / (fa - fb);
                            int ia = index(x + CORNERS[a][0], y + CORNERS[a][1], z + CORNERS[a][2]);
                            int ib = index(x + CORNERS[b][0], y + CORNERS[b][1], z + CORNERS[b][2]);
                            float gx = gradF(ia, 0) + (gradF(ib, 0) - gradF(ia, 0)) * t;
                            float gy = gradF(ia, 1) + (gradF(ib, 1) - gradF(ia, 1)) * t;
                            float gz = gradF(ia, 2) + (gradF(ib, 2) - gradF(ia, 2)) * t;
                            ep[3 * cnt] = CORNERS[a][0] + (CORNERS[b][0] - CORNERS[a][0]) * t;
                            ep[3 * cnt + 1] = CORNERS[a][1] + (CORNERS[b][1] - CORNERS[a][1]) * t;
                            ep[3 * cnt + 2] = CORNERS[a][2] + (CORNERS[b][2] - CORNERS[a][2]) * t;
                            float gl = (float) Math.sqrt(gx * gx + gy * gy + gz * gz);
                            // The outward normal is the negated gradient, because the field is
                            // positive inside; a vanishing gradient falls back to (0, 1, 0).
                            en[3 * cnt] = gl > 1.0e-6F ? -gx / gl : 0.0F;
                            en[3 * cnt + 1] = gl > 1.0e-6F ? -gy / gl : 1.0F;
                            en[3 * cnt + 2] = gl > 1.0e-6F ? -gz / gl : 0.0F;
                            edgeId[cnt] = e;
                            mx += ep[3 * cnt];
                            my += ep[3 * cnt + 1];
                            mz += ep[3 * cnt + 2];
                            cnt++;
                        }
                        // A mixed mask always has at least one crossing edge, so cnt is at least 1
                        // and this average, the mass point, is defined.
                        mx /= cnt;
                        my /= cnt;
                        mz /= cnt;

                        // cluster crossing normals by direction (greedy)
                        int clusters = 0;
                        // Each crossing joins the first cluster whose summed direction has a
                        // cosine above CREASE_COS (0.82, about 35 degrees) with it; otherwise it
                        // starts a new cluster. Example: two faces meeting at a right angle have
                        // normals with dot 0, so their crossings form two clusters.
                        for (int i = 0; i < cnt; i++) {
                            int k = 0;
                            while (k < clusters && dotNormalized(rep, k, en, i) <= CREASE_COS) k++;
                            if (k == clusters) {
                                rep[3 * clusters] = rep[3 * clusters + 1] = rep[3 * clusters + 2] = 0.0F;
                                clusters++;
                            }
                            rep[3 * k] += en[3 * i];
                            rep[3 * k + 1] += en[3 * i + 1];
                            rep[3 * k + 2] += en[3 * i + 2];
                            cluster[i] = k;
                        }
                        // the smallest dot between clusters measures how sharp the cell is
                        float minDot = 1.0F;
                        for (int k1 = 0; k1 < clusters; k1++) {
                            for (int k2 = k1 + 1; k2 < clusters; k2++) minDot = Math.min(minDot, dotReps(rep, k1, k2));
                        }

                        float lx = mx, ly = my, lz = mz;
                        // sharp cells move to the QEF solution when it stays inside the cell and on the surface
                        if (minDot < 0.5F) {
                            // The QEF point is kept only when it lies within 0.02 of the cell on
                            // every axis and the trilinear field there is within half a cell of
                            // zero; otherwise the mass point stands. Either way, the result is
                            // then clamped into the cell.
                            float[] qef = solveQef(ep, en, cnt, mx, my, mz);
                            boolean usable = qef != null;
                            for (int a = 0; usable && a < 3; a++) usable = qef[a] > -0.02F && qef[a] < 1.02F;
                            if (usable) {
                                // reject solutions off the trilinear isosurface
                                float fAt = trilinear(fc, Mth.clamp(qef[0], 0, 1), Mth.clamp(qef[1], 0, 1), Mth.clamp(qef[2], 0, 1));
                                if (Math.abs(fAt) < 0.5F * this.h) {
                                    lx = qef[0];
                                    ly = qef[1];
                                    lz = qef[2];
                                }
                            }
                        }
                        lx = Mth.clamp(lx, 0, 1);
                        ly = Mth.clamp(ly, 0, 1);
                        lz = Mth.clamp(lz, 0, 1);

                        // orientation from the gradient interpolated at the vertex
                        float gfx = 0, gfy = 0, gfz = 0;
                        // The normal comes from the fine gradient blended with the trilinear
                        // corner weights at the final vertex position, not from the crossing
                        // normals.
                        for (int k = 0; k < 8; k++) {
                            float w = weight(k, lx, ly, lz);
                            int ci = index(x + CORNERS[k][0], y + CORNERS[k][1], z + CORNERS[k][2]);
                            gfx += gradF(ci, 0) * w;
                            gfy += gradF(ci, 1) * w;
                            gfz += gradF(ci, 2) * w;
                        }
                        float gl = (float) Math.sqrt(gfx * gfx + gfy * gfy + gfz * gfz);
                        float nrx = gl > 1.0e-6F ? -gfx / gl : 0.0F;
                        float nry = gl > 1.0e-6F ? -gfy / gl : 1.0F;
                        float nrz = gl > 1.0e-6F ? -gfz / gl : 0.0F;

                        // vp* and p* are the same section-local point, both equal to b + (x + 0.5
                        // + lx) × h. The first is used for coarse-field and material sampling, the
                        // second is stored in the mesh.
                        float vpx = pos(0, x) + lx * this.h, vpy = pos(1, y) + ly * this.h, vpz = pos(2, z) + lz * this.h;
                        float px = (this.bx * this.r + x + 0.5F + lx) * this.h;
                        float py = (this.by * this.r + y + 0.5F + ly) * this.h;
                        float pz = (this.bz * this.r + z + 0.5F + lz) * this.h;

                        // ambient occlusion by stepping out along the projection normal through the coarse field
                        float[] pn = projectionNormal(x, y, z, lx, ly, lz, nrx, nry, nrz);
                        float occ = 0;
                        for (int s = 0; s < 3; s++) {
                            float step = OCCLUSION_STEPS[s];
                            // outside is the distance into air at each probe. At step 0.6 with
                            // coarse -0.3 it is 0.3, giving (0.6 - 0.3) / 0.6 = 0.5, so that probe
                            // adds 0.3 × 0.5 = 0.15. A probe lying at least its own step into air
                            // adds nothing.
                            float outside = -ctx.coarseAt(vpx + pn[0] * step, vpy + pn[1] * step, vpz + pn[2] * step);
                            occ += OCCLUSION_WEIGHTS[s] * Mth.clamp((step - outside) / step, 0.0F, 1.0F);
                        }
                        // displaced grooves darken too
                        float sunk = Mth.clamp(-trilinearField(this.disp, x, y, z, lx, ly, lz) / 0.035F, 0.0F, 1.0F);
                        // The combined occlusion is kept within 0.15 to 1, so no vertex goes fully
                        // black.
                        float ao = Mth.clamp((1.0F - occ * 0.85F) * (1.0F - 0.35F * sunk), 0.15F, 1.0F);
                        float concave = smoothStep(0.12F, 0.55F, occ);
                        // convexity is in cells; doubling and clamping make 0.5 cells or more a
                        // full worn mask.
                        float convex = Mth.clamp(2.0F * trilinearField(this.convexity, x, y, z, lx, ly, lz), 0.0F, 1.0F);

                        // a crease gets one vertex per normal cluster
                        int ci = (x - cLo[0]) + (y - cLo[1]) * cDim[0] + (z - cLo[2]) * cDim[0] * cDim[1];
                        // Smooth cells store one direct vertex index. At a crease, each cluster
                        // gets a vertex at the same position, using the cluster's mean direction
                        // as both face and shading normal, and the cell's edge table maps each
                        // crossing edge to its cluster's vertex.
                        if (clusters <= 1) {
                            cellVertex[ci] = this.raw.count;
                            emitVertex(px, py, pz, vpx, vpy, vpz, pn[0], pn[1], pn[2], nrx, nry, nrz, pn, ao, concave, convex);
                        } else {
                            int first = this.raw.count;
                            for (int k = 0; k < clusters; k++) {
                                float rl = (float) Math.sqrt(rep[3 * k] * rep[3 * k] + rep[3 * k + 1] * rep[3 * k + 1] + rep[3 * k + 2] * rep[3 * k + 2]);
                                facing[0] = rep[3 * k] / rl;
                                facing[1] = rep[3 * k + 1] / rl;
                                facing[2] = rep[3 * k + 2] / rl;
                                float[] cpn = projectionNormal(x, y, z, lx, ly, lz, facing[0], facing[1], facing[2]);
                                emitVertex(px, py, pz, vpx, vpy, vpz, facing[0], facing[1], facing[2], facing[0], facing[1], facing[2], cpn, ao, concave, convex);
                            }
                            int table = sharp.size();
                            // Edges without a crossing keep -1 in the table.
                            for (int e = 0; e < 12; e++) sharp.add(-1);
                            for (int i = 0; i < cnt; i++) sharp.set(table + edgeId[i], first + cluster[i]);
                            cellVertex[ci] = -2 - table;
                        }
                    }
                }
            }

            // pass 2: a quad per sign-changing edge this section owns, wound by the sign at its lower end
            int[] q = new int[4];
            // For each axis a, b and c are the two transverse axes in cyclic order, and along is
            // the sample stride along a.
            for (int a = 0; a < 3; a++) {
                int b = (a + 1) % 3, c = (a + 2) % 3;
                int along = a == 0 ? 1 : a == 1 ? this.sDim[0] : this.sDim[0] * this.sDim[1];
                for (int z = rangeLo(2, 0); z < rangeHi(2, 0); z++) {
                    for (int y = rangeLo(1, 0); y < rangeHi(1, 0); y++) {
                        for (int x = rangeLo(0, 0); x < rangeHi(0, 0); x++) {
                            int i0 = index(x, y, z);
                            boolean s0 = this.fine[i0] > 0.0F;
                            // Only edges whose two samples lie on opposite sides of zero produce a
                            // quad.
                            if (s0 == this.fine[i0 + along] > 0.0F) continue;
                            // only edges whose midpoint this section owns
                            float midX = pos(0, x + (a == 0 ? 0.5F : 0)), midY = pos(1, y + (a == 1 ? 0.5F : 0)), midZ = pos(2, z + (a == 2 ? 0.5F : 0));
                            if (!ctx.ownsSurfaceAt(midX, midY, midZ)) continue;

                            boolean ok = true;
                            // The four cells sharing the edge are taken in order around it, at (b,
                            // c) offsets (-1, -1), (0, -1), (0, 0) and (-1, 0). x - cx and the
                            // like tell vertexFor which of the cell's four a-parallel edges this
                            // is. A missing vertex drops the whole quad.
                            for (int k = 0; k < 4 && ok; k++) {
                                int db = k == 0 || k == 3 ? -1 : 0;
                                int dc = k == 0 || k == 1 ? -1 : 0;
                                int cx = x + (b == 0 ? db : c == 0 ? dc : 0);
                                int cy = y + (b == 1 ? db : c == 1 ? dc : 0);
                                int cz = z + (b == 2 ? db : c == 2 ? dc : 0);
                                q[k] = vertexFor(cellVertex, sharp, cLo, cDim, cx, cy, cz, a, x - cx, y - cy, z - cz);
                                ok = q[k] >= 0;
                            }
                            if (ok) addEdgeQuad(q, s0);
                        }
                    }
                }
            }
        }

        /**
         * Returns -1 outside the cell range, the stored index for ordinary cells, or, for crease
         * cells, the table entry for the edge. Example: axis 0 with cell offset (0, 1, 1) gives e
         * = 1 + 2 = 3, the edge between corners 6 and 7.
         */
        private static int vertexFor(int[] cellVertex, IntArray sharp, int[] cLo, int[] cDim, int cx, int cy, int cz, int axis, int ox, int oy, int oz) {
            if (cx < cLo[0] || cx >= cLo[0] + cDim[0] || cy < cLo[1] || cy >= cLo[1] + cDim[1] || cz < cLo[2] || cz >= cLo[2] + cDim[2]) return -1;
            int cv = cellVertex[(cx - cLo[0]) + (cy - cLo[1]) * cDim[0] + (cz - cLo[2]) * cDim[0] * cDim[1]];
            if (cv >= -1) return cv;
            // edge id on the crossing axis: the two transverse cell offsets pick which
            int e = axis == 0 ? oy + 2 * oz : axis == 1 ? 4 + ox + 2 * oz : 8 + ox + 2 * oy;
            return sharp.get(-2 - cv + e);
        }

        // two triangles along whichever diagonal of the quad is better: pick the flatter split,
        // and among equally flat ones the shorter diagonal
        private void addEdgeQuad(int[] q, boolean outwardAlongEdge) {
            Vertices v = this.raw;
            // da compares the two triangles of the split along diagonal q0-q2, and db those of the
            // split along q1-q3; the higher normal dot is the flatter split. A degenerate triangle
            // has a zero normal and a dot of 0, which steers away from that split.
            float da = v.normalDot(q[0], q[1], q[2], q[0], q[2], q[3]);
            float db = v.normalDot(q[1], q[2], q[3], q[1], q[3], q[0]);
            boolean useA = Math.abs(da - db) < 1.0e-3F ? v.distanceSquared(q[0], q[2]) <= v.distanceSquared(q[1], q[3]) : da > db;
            // Starting at q1 instead of q0 makes q1-q3 the diagonal that both triangles share.
            int s = useA ? 0 : 1;
            int qa = q[s], qb = q[s + 1], qc = q[(s + 2) % 4], qd = q[(s + 3) % 4];
            // The winding flips with the sign at the edge's lower end, so crossings in either
            // direction give faces oriented the same way relative to inside and outside.
            if (outwardAlongEdge) {
                this.rawIndices.add(qa, qb, qc);
                this.rawIndices.add(qa, qc, qd);
            } else {
                this.rawIndices.add(qa, qc, qb);
                this.rawIndices.add(qa, qd, qc);
            }
        }

        // projection normal at a vertex: the coarse-field gradient interpolated over the cell, each
        // corner's gradient oriented to agree with the given face normal; falls back to that normal
        private float[] projectionNormal(int x, int y, int z, float lx, float ly, float lz, float fx, float fy, float fz) {
            float gx = 0, gy = 0, gz = 0;
            for (int k = 0; k < 8; k++) {
                float w = weight(k, lx, ly, lz);
                int ci = index(x + CORNERS[k][0], y + CORNERS[k][1], z + CORNERS[k][2]);
                float cx = gradC(ci, 0), cy = gradC(ci, 1), cz = gradC(ci, 2);
                // Each corner's coarse gradient is flipped to oppose the face normal, so that
                // after negation it agrees with it. Where the blended result vanishes, as in the
                // flat ±1 zones of the coarse field, the face normal is returned instead.
                if (cx * fx + cy * fy + cz * fz > 0.0F) {
                    cx = -cx;
                    cy = -cy;
                    cz = -cz;
                }
                gx += cx * w;
                gy += cy * w;
                gz += cz * w;
            }
            float gl = (float) Math.sqrt(gx * gx + gy * gy + gz * gz);
            if (gl < 1.0e-6F) return new float[]{fx, fy, fz};
            return new float[]{-gx / gl, -gy / gl, -gz / gl};
        }

        /**
         * Appends one raw vertex and its material set. The vote is taken 0.6 cell behind the
         * surface along the face normal, with a radius of 0.6 cell (0.075 blocks at resolution 8);
         * weights at or below 0.004 are dropped and the rest are normalised to sum to 1.
         */
        private void emitVertex(float px, float py, float pz, float vpx, float vpy, float vpz, float faceX, float faceY, float faceZ, float shadeX, float shadeY, float shadeZ, float[] pn, float ao, float concave, float convex) {
            DetailMesher ctx = this.ctx;
            // materials vote from a point just behind the surface, along the face normal
            float back = 0.6F * this.h;
            int count = ctx.materialWeights(vpx - faceX * back, vpy - faceY * back, vpz - faceZ * back, back, faceX, faceY, faceZ, true);
            Vertices v = this.raw;
            int index = v.add(px, py, pz, shadeX, shadeY, shadeZ, pn[0], pn[1], pn[2], ao, concave, convex);
            float sum = 0;
            // best, the highest-weighted vote (the first on ties), is used only when every weight
            // was dropped. With no vote at all, the id falls to 0 with weight 1.
            int best = 0, kept = 0;
            for (int k = 0; k < count; k++) {
                if (ctx.weights[k].weight > ctx.weights[best].weight) best = k;
            }
            for (int k = 0; k < count; k++) {
                if (ctx.weights[k].weight > 0.004F) {
                    v.materials[4 * index + kept] = ctx.weights[k].material.id;
                    v.materialWeights[4 * index + kept] = ctx.weights[k].weight;
                    sum += ctx.weights[k].weight;
                    kept++;
                }
            }
            if (kept == 0) {
                v.materials[4 * index] = count > 0 ? ctx.weights[best].material.id : 0;
                v.materialWeights[4 * index] = 1.0F;
                kept = 1;
                sum = 1.0F;
            }
            for (int k = 0; k < kept; k++) v.materialWeights[4 * index + k] /= sum;
            v.materialCount[index] = kept;
        }

        /**
         * Trilinear blend of a patch field over cell (x, y, z) at offset (lx, ly, lz), each within
         * 0 to 1.
         */
        private float trilinearField(float[] values, int x, int y, int z, float lx, float ly, float lz) {
            float acc = 0.0F;
            for (int k = 0; k < 8; k++) acc += weight(k, lx, ly, lz) * values[index(x + CORNERS[k][0], y + CORNERS[k][1], z + CORNERS[k][2])];
            return acc;
        }

        // ---- finish -----------------------------------------------------------------------------

        /**
         * Split and pack the temporary geometry into the final mesh. Triangles whose vertices
         * share one material reuse vertex copies; the others get their own copies carrying the
         * split material set and packed weights.
         */
        private BrickMesh finish() {
            Vertices v = this.raw;
            int[] indices = this.rawIndices.toArray();
            MaterialSplit split = this.ctx.split;

            Vertices out = new Vertices();
            IntArray outIndices = new IntArray();
            // uniform triangles share their vertex copies
            int[] shared = new int[v.count];
            Arrays.fill(shared, -1);
            for (int t = 0; t < indices.length; t += 3) {
                for (int k = 0; k < 3; k++) {
                    int src = indices[t + k];
                    split.counts[k] = v.materialCount[src];
                    for (int q = 0; q < 4; q++) {
                        split.materials[4 * k + q] = v.materials[4 * src + q];
                        split.weights[4 * k + q] = v.materialWeights[4 * src + q];
                    }
                }
                if (split.uniform()) {
                    for (int k = 0; k < 3; k++) {
                        int src = indices[t + k];
                        if (shared[src] < 0) {
                            shared[src] = out.copy(v, src);
                            int m = v.materials[4 * src];
                            // Uniform copies carry one id in all four slots and weight bytes 0xFF,
                            // 0, 0.
                            out.setMaterialSet(shared[src], m, m, m, m, 0xFF);
                        }
                        outIndices.add(shared[src]);
                    }
                    continue;
                }
                // After split.split(), set supplies the four slot ids for all three copies, and
                // bytes[3k..3k+2] supplies vertex k's weight bytes, packed here into bits 0-23.
                split.split();
                for (int k = 0; k < 3; k++) {
                    int copy = out.copy(v, indices[t + k]);
                    out.setMaterialSet(copy, split.set[0], split.set[1], split.set[2], split.set[3],
                            split.bytes[3 * k] | (split.bytes[3 * k + 1] << 8) | (split.bytes[3 * k + 2] << 16));
                    outIndices.add(copy);
                }
            }
            // pack trims every channel to the vertex count and takes the index array as given.
            return out.pack(outIndices.toArray());
        }

        /**
         * Trilinear weight of corner k for a point at (lx, ly, lz) in the cell. The eight weights
         * add up to 1, and at the cell centre each is 0.125.
         */
        private static float weight(int k, float lx, float ly, float lz) {
            return (CORNERS[k][0] != 0 ? lx : 1 - lx) * (CORNERS[k][1] != 0 ? ly : 1 - ly) * (CORNERS[k][2] != 0 ? lz : 1 - lz);
        }

        private static float trilinear(float[] fc, float lx, float ly, float lz) {
            float acc = 0.0F;
            for (int k = 0; k < 8; k++) acc += weight(k, lx, ly, lz) * fc[k];
            return acc;
        }

        /**
         * Cosine between cluster sum k and crossing normal i. The en entries are unit length, so
         * only rep is normalised; a zero sum counts as cosine 1.
         */
        private static float dotNormalized(float[] rep, int k, float[] en, int i) {
            float rx = rep[3 * k], ry = rep[3 * k + 1], rz = rep[3 * k + 2];
            float rl = (float) Math.sqrt(rx * rx + ry * ry + rz * rz);
            if (rl < 1.0e-9F) return 1.0F;
            return (rx * en[3 * i] + ry * en[3 * i + 1] + rz * en[3 * i + 2]) / rl;
        }

        /**
         * Cosine between two cluster sums; a zero-length sum counts as 1, which never lowers
         * minDot.
         */
        private static float dotReps(float[] rep, int a, int b) {
            float al = (float) Math.sqrt(rep[3 * a] * rep[3 * a] + rep[3 * a + 1] * rep[3 * a + 1] + rep[3 * a + 2] * rep[3 * a + 2]);
            float bl = (float) Math.sqrt(rep[3 * b] * rep[3 * b] + rep[3 * b + 1] * rep[3 * b + 1] + rep[3 * b + 2] * rep[3 * b + 2]);
            if (al < 1.0e-9F || bl < 1.0e-9F) return 1.0F;
            return (rep[3 * a] * rep[3 * b] + rep[3 * a + 1] * rep[3 * b + 1] + rep[3 * a + 2] * rep[3 * b + 2]) / (al * bl);
        }

        // minimize sum (n . (p - x))^2 regularized toward the mass point; null when the system is singular
        private static float[] solveQef(float[] p, float[] n, int count, float mx, float my, float mz) {
            // lambda adds a pull toward the mass point: the system solved is (sum of n n^T +
            // lambda I) x = sum of n (n · p) + lambda m. Along directions that no crossing normal
            // constrains, only lambda acts, so the point stays at the mass point there.
            float lambda = 0.06F;
            float a00 = lambda, a01 = 0, a02 = 0, a11 = lambda, a12 = 0, a22 = lambda;
            float b0 = mx * lambda, b1 = my * lambda, b2 = mz * lambda;
            for (int i = 0; i < count; i++) {
                float nx = n[3 * i], ny = n[3 * i + 1], nz = n[3 * i + 2];
                float d = nx * p[3 * i] + ny * p[3 * i + 1] + nz * p[3 * i + 2];
                a00 += nx * nx;
                a01 += nx * ny;
                a02 += nx * nz;
                a11 += ny * ny;
                a12 += ny * nz;
                a22 += nz * nz;
                b0 += nx * d;
                b1 += ny * d;
                b2 += nz * d;
            }
            // Solves the symmetric 3x3 system with its cofactors: the inverse is the cofactor
            // matrix over the determinant. Symmetry lets c01, c02 and c12 serve both halves.
            float c00 = a11 * a22 - a12 * a12, c01 = a02 * a12 - a01 * a22, c02 = a01 * a12 - a02 * a11;
            float det = a00 * c00 + a01 * c01 + a02 * c02;
            if (Math.abs(det) < 1.0e-12F) return null;
            float c11 = a00 * a22 - a02 * a02, c12 = a01 * a02 - a00 * a12, c22 = a00 * a11 - a01 * a01;
            float inv = 1.0F / det;
            return new float[]{(c00 * b0 + c01 * b1 + c02 * b2) * inv, (c01 * b0 + c11 * b1 + c12 * b2) * inv, (c02 * b0 + c12 * b1 + c22 * b2) * inv};
        }
    }

    // growable vertex list with parallel attribute arrays
    private static final class Vertices {
        /**
         * Live vertex count. The arrays have room for more, and occlusion's length serves as the
         * capacity.
         */
        int count;
        float[] positions = new float[256 * 3];
        float[] normals = new float[256 * 3];
        float[] projections = new float[256 * 3];
        float[] occlusion = new float[256];
        float[] concave = new float[256], convex = new float[256];
        int[] materials = new int[256 * 4];
        float[] materialWeights = new float[256 * 4];
        int[] materialCount = new int[256];
        /**
         * Packed weight bytes written by setMaterialSet; raw vertices leave them unset, and pack
         * turns this array into BrickMesh.weights.
         */
        int[] weightBytes = new int[256];

        /**
         * Grows if needed, appends one vertex with its four material slots, slot weights and count
         * cleared, and returns the new index.
         */
        int add(float x, float y, float z, float nx, float ny, float nz, float px, float py, float pz, float ao, float creaseMask, float wornMask) {
            ensure(this.count + 1);
            int i = this.count++;
            this.positions[3 * i] = x;
            this.positions[3 * i + 1] = y;
            this.positions[3 * i + 2] = z;
            this.normals[3 * i] = nx;
            this.normals[3 * i + 1] = ny;
            this.normals[3 * i + 2] = nz;
            this.projections[3 * i] = px;
            this.projections[3 * i + 1] = py;
            this.projections[3 * i + 2] = pz;
            this.occlusion[i] = ao;
            this.concave[i] = creaseMask;
            this.convex[i] = wornMask;
            Arrays.fill(this.materials, 4 * i, 4 * i + 4, 0);
            Arrays.fill(this.materialWeights, 4 * i, 4 * i + 4, 0.0F);
            this.materialCount[i] = 0;
            return i;
        }

        /**
         * Only geometry and shading are copied. The material slots start empty, and setMaterialSet must
         * fill ids and weight bytes.
         */
        int copy(Vertices from, int src) {
            return add(from.positions[3 * src], from.positions[3 * src + 1], from.positions[3 * src + 2],
                    from.normals[3 * src], from.normals[3 * src + 1], from.normals[3 * src + 2],
                    from.projections[3 * src], from.projections[3 * src + 1], from.projections[3 * src + 2],
                    from.occlusion[src], from.concave[src], from.convex[src]);
        }

        /**
         * Overwrites the four slot ids and the packed weight bytes; materialWeights and
         * materialCount are left as they are.
         */
        void setMaterialSet(int i, int m0, int m1, int m2, int m3, int weights) {
            this.materials[4 * i] = m0;
            this.materials[4 * i + 1] = m1;
            this.materials[4 * i + 2] = m2;
            this.materials[4 * i + 3] = m3;
            this.weightBytes[i] = weights;
        }

        /**
         * Grows all ten arrays together, at least doubling, so indices stay aligned across
         * channels.
         */
        private void ensure(int n) {
            if (n <= this.occlusion.length) return;
            int capacity = Math.max(n, this.occlusion.length * 2);
            this.positions = Arrays.copyOf(this.positions, 3 * capacity);
            this.normals = Arrays.copyOf(this.normals, 3 * capacity);
            this.projections = Arrays.copyOf(this.projections, 3 * capacity);
            this.occlusion = Arrays.copyOf(this.occlusion, capacity);
            this.concave = Arrays.copyOf(this.concave, capacity);
            this.convex = Arrays.copyOf(this.convex, capacity);
            this.materials = Arrays.copyOf(this.materials, 4 * capacity);
            this.materialWeights = Arrays.copyOf(this.materialWeights, 4 * capacity);
            this.materialCount = Arrays.copyOf(this.materialCount, capacity);
            this.weightBytes = Arrays.copyOf(this.weightBytes, capacity);
        }

        /**
         * Cosine between the face normals of two triangles; a degenerate triangle contributes a
         * zero normal and a result of 0.
         */
        float normalDot(int a0, int b0, int c0, int a1, int b1, int c1) {
            float[] n0 = faceNormal(a0, b0, c0), n1 = faceNormal(a1, b1, c1);
            return n0[0] * n1[0] + n0[1] * n1[1] + n0[2] * n1[2];
        }

        /**
         * Unit normal from the cross product (b - a) × (c - a), so its direction follows the
         * winding.
         */
        private float[] faceNormal(int a, int b, int c) {
            float ux = this.positions[3 * b] - this.positions[3 * a], uy = this.positions[3 * b + 1] - this.positions[3 * a + 1], uz = this.positions[3 * b + 2] - this.positions[3 * a + 2];
            float wx = this.positions[3 * c] - this.positions[3 * a], wy = this.positions[3 * c + 1] - this.positions[3 * a + 1], wz = this.positions[3 * c + 2] - this.positions[3 * a + 2];
            float nx = uy * wz - uz * wy, ny = uz * wx - ux * wz, nz = ux * wy - uy * wx;
            float l = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            return l < 1.0e-12F ? new float[]{0, 0, 0} : new float[]{nx / l, ny / l, nz / l};
        }

        float distanceSquared(int a, int b) {
            float dx = this.positions[3 * a] - this.positions[3 * b], dy = this.positions[3 * a + 1] - this.positions[3 * b + 1], dz = this.positions[3 * a + 2] - this.positions[3 * b + 2];
            return dx * dx + dy * dy + dz * dz;
        }

        // trim every channel to the vertex count
        BrickMesh pack(int[] indices) {
            int n = this.count;
            return new BrickMesh(n, Arrays.copyOf(this.positions, 3 * n), Arrays.copyOf(this.normals, 3 * n),
                    Arrays.copyOf(this.projections, 3 * n), Arrays.copyOf(this.occlusion, n),
                    Arrays.copyOf(this.concave, n), Arrays.copyOf(this.convex, n),
                    Arrays.copyOf(this.materials, 4 * n), Arrays.copyOf(this.weightBytes, n), indices);
        }
    }

    /**
     * Growable int list that starts at 64 entries and doubles when full. get and set do not check
     * against size, so callers keep indices below size().
     */
    private static final class IntArray {
        private int[] values = new int[64];
        private int size;

        void add(int value) {
            if (this.size == this.values.length) this.values = Arrays.copyOf(this.values, this.size * 2);
            this.values[this.size++] = value;
        }

        void add(int a, int b, int c) {
            add(a);
            add(b);
            add(c);
        }

        int get(int i) {
            return this.values[i];
        }

        void set(int i, int value) {
            this.values[i] = value;
        }

        int size() {
            return this.size;
        }

        /**
         * Copy trimmed to size.
         */
        int[] toArray() {
            return Arrays.copyOf(this.values, this.size);
        }
    }
}
