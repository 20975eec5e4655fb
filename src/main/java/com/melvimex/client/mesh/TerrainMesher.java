package com.melvimex.client.mesh;

import com.melvimex.client.material.Material;
import com.melvimex.client.render.MeshBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.level.CardinalLighting;

/**
 * Contours the terrain density field into triangles with one vertex per cell. Each cell the field crosses gets a single vertex at the average of the linear zero
 * crossings along its twelve edges. For every face between a terrain sample and a non-terrain neighbour, the four cells around that face are joined into a quad,
 * split into two triangles along the flatter diagonal. A face is skipped when any of its four cells has no vertex.
 * <p>
 * Everything a vertex shares is computed once per cell: position, normal, light, occlusion and blended materials in {@link CellVertices}; materials are split per
 * triangle in {@link MaterialSplit}. A triangle whose corners all agree on a single material reuses one shared vertex per corner; a mixed triangle writes its own
 * vertices with the split encoding.
 */
final class TerrainMesher {
  private static final Direction[] DIRECTIONS = Direction.values();

  /** Cell-local lattice linear offset of each corner, indexed by the local corner index x + 2y + 4z. */
  static final int[] CORNER = new int[8];

  /** The 12 edges of a cube, each as two corner local indices. */
  static final int[] EDGE_FROM = {0, 2, 4, 6, 0, 1, 4, 5, 0, 1, 2, 3};
  static final int[] EDGE_TO = {1, 3, 5, 7, 2, 3, 6, 7, 4, 5, 6, 7};

  private static final float BLEND_RADIUS = 1.5F;
  private static final float OCCLUSION_RADIUS = 1.5F;

  /** Sample range covered by surface marking, reaching past the section on every side. */
  private static final int SURFACE_LO = -3;
  /**
   * The blend walk clamps its box to this range, so surface flags outside it are never read.
   */
  private static final int SURFACE_HI = 18;

  private final CellVertices cells = new CellVertices();
  private final SurfaceFace face = new SurfaceFace();
  private final MaterialSplit split = new MaterialSplit();
  /**
   * One flag per lattice sample, indexed like SampleGrid, and rebuilt on every mesh call.
   */
  private final boolean[] surface = new boolean[SampleGrid.SIZE];

  private final float[] density = new float[8];
  private final float[] normal = new float[3];

  private final int[] blendIds = new int[8];
  private final float[] blendWeights = new float[8];
  private final int[] quad = new int[4];
  private final int[] corners = new int[3];
  private final int[] uniformSet = new int[4];
  private final int[] keptIds = new int[3];
  private final float[] keptWeights = new float[3];
  private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
  private final float[] scatterCorners = new float[9];
  private final float[] scatterNormals = new float[9];

  private SampleGrid grid;
  private SectionPlan plan;
  private MeshBuilder out;
  private DetailMeshScatter scatter;
  private CardinalLighting lighting;

  static {
    // Lattice strides are 1 for x, 576 for y and 24 for z, matching the neighbour offsets in
    // markSurface; corner 3 (x=1, y=1) is 577 and corner 5 (x=1, z=1) is 25.
    for (int k = 0; k < 8; k++) CORNER[k] = (k & 1) * SampleGrid.DX + ((k >> 1) & 1) * SampleGrid.DY + ((k >> 2) & 1) * SampleGrid.DZ;
  }

  /** Contours the section sampled in {@code grid} into {@code out}, handing detail-mesh triangles to {@code scatter}. */
  void mesh(SampleGrid grid, MeshBuilder out, SectionPlan plan, DetailMeshScatter scatter) {
    this.grid = grid;
    this.plan = plan;
    this.out = out;
    this.scatter = scatter;
    lighting = grid.region.cardinalLighting();
    cells.reset();
    // Surface flags must be complete before the first cell is placed, because blend reads them.
    markSurface();

    // The loop order keeps x innermost, which is the stride-1 axis.
    for (int y = 0; y < 16; y++)
      for (int z = 0; z < 16; z++)
        for (int x = 0; x < 16; x++) {
          int i = SampleGrid.index(x, y, z);
          // Faces are emitted only from a terrain sample toward a non-terrain neighbour, so each
          // boundary face is met once.
          if (grid.terrain[i] <= 0) continue;
          for (Direction direction : DIRECTIONS)
            if (grid.terrain[i + SampleGrid.step(direction)] <= 0) this.face(x, y, z, direction);
        }

    // The per-call references are dropped so the mesher holds no section data between calls.
    this.grid = null;
    this.plan = null;
    this.out = null;
    this.scatter = null;
  }

  /** Flags each sample the blend walk can consider: flagged smooth, and either partially filled or next to a non-smooth sample along some lattice axis. */
  private void markSurface() {
    SampleGrid g = grid;
    for (int y = SURFACE_LO; y <= SURFACE_HI; y++)
      for (int z = SURFACE_LO; z <= SURFACE_HI; z++)
        for (int x = SURFACE_LO; x <= SURFACE_HI; x++) {
          int i = SampleGrid.index(x, y, z);
          boolean smooth = (g.flags[i] & SampleGrid.SMOOTH) != 0;
          boolean exposed =
              g.fill[i] < 1
                  || (g.flags[i + SampleGrid.DX] & SampleGrid.SMOOTH) == 0
                  || (g.flags[i - SampleGrid.DX] & SampleGrid.SMOOTH) == 0
                  || (g.flags[i + SampleGrid.DY] & SampleGrid.SMOOTH) == 0
                  || (g.flags[i - SampleGrid.DY] & SampleGrid.SMOOTH) == 0
                  || (g.flags[i + SampleGrid.DZ] & SampleGrid.SMOOTH) == 0
                  || (g.flags[i - SampleGrid.DZ] & SampleGrid.SMOOTH) == 0;
          surface[i] = smooth && exposed;
        }
  }

  /** Meshes the terrain boundary on {@code direction} of the terrain sample at {@code (x, y, z)}, if all four cells around the face have a vertex. */
  private void face(int x, int y, int z, Direction direction) {
    boolean positive = direction.getAxisDirection() == Direction.AxisDirection.POSITIVE;
    int axis = direction.getAxis().ordinal();
    // For a negative direction the face is described from the neighbour, so that face.set always
    // receives the lower of the two samples.
    int lx = positive ? x : x + direction.getStepX();
    int ly = positive ? y : y + direction.getStepY();
    int lz = positive ? z : z + direction.getStepZ();

    SurfaceFace face = this.face;
    face.set(lx, ly, lz, axis, positive);
    // The cells are placed lazily and memoized, so a cell shared by several faces is computed
    // once.
    for (int k = 0; k < 4; k++) if (!this.cell(face.cellX[k], face.cellY[k], face.cellZ[k])) return;
    face.normal(cells, normal);

    int[] q = quad;
    for (int k = 0; k < 4; k++) q[k] = face.cell[k];
    boolean first = splitAlongFirstDiagonal(cells, q);
    if (first) {
      this.triangle(q[0], q[1], q[2]);
      this.triangle(q[0], q[2], q[3]);
    } else {
      this.triangle(q[1], q[2], q[3]);
      this.triangle(q[1], q[3], q[0]);
    }
    scatterFace(x, y, z, direction, q, first);
  }

  /** Scatters the face's detail meshes across its two split triangles - none over material-less or snow-covered terrain, none when the face is covered. */
  private void scatterFace(int x, int y, int z, Direction direction, int[] q, boolean first) {
    int i = SampleGrid.index(x, y, z);
    Material material = grid.materials[i];
    if (material == null || material.detailMeshes == null || DetailMeshScatter.coveredBySnow(grid.states[i])) return;
    if (DetailMeshScatter.covered(grid, i + SampleGrid.step(direction), direction, cursor)) return;
    // The seed comes from the world position, so the detail meshes are the same on every rebuild;
    // the second triangle uses seed + 1 so its candidates differ from the first.
    long seed = DetailMeshScatter.seed(plan.origin.getX() + x, plan.origin.getY() + y, plan.origin.getZ() + z, direction);
    if (first) {
      scatterTriangle(material, q[0], q[1], q[2], x, y, z, seed);
      scatterTriangle(material, q[0], q[2], q[3], x, y, z, seed + 1);
    } else {
      scatterTriangle(material, q[1], q[2], q[3], x, y, z, seed);
      scatterTriangle(material, q[1], q[3], q[0], x, y, z, seed + 1);
    }
  }

  /** Gathers one triangle's corners (cell-local) into the scatter's input arrays and dispatches its candidates. */
  private void scatterTriangle(Material material, int c0, int c1, int c2, int x, int y, int z, long seed) {
    CellVertices cells = this.cells;
    int[] corner = {c0, c1, c2};
    for (int k = 0; k < 3; k++) {
      int c = corner[k];
      scatterCorners[3 * k] = cells.x[c];
      scatterCorners[3 * k + 1] = cells.y[c];
      scatterCorners[3 * k + 2] = cells.z[c];
      boolean none = cells.normalX[c] == 0 && cells.normalY[c] == 0 && cells.normalZ[c] == 0;
      scatterNormals[3 * k] = none ? normal[0] : cells.normalX[c];
      scatterNormals[3 * k + 1] = none ? normal[1] : cells.normalY[c];
      scatterNormals[3 * k + 2] = none ? normal[2] : cells.normalZ[c];
    }
    // Light is taken from the first corner only.
    scatter.triangle(material.detailMeshes, scatterCorners, scatterNormals, cells.light[c0], x, y, z, seed);
  }

  /** Splits a quad along the diagonal whose two triangles bend least against each other, or the shorter one when both bends are nearly equal. */
  static boolean splitAlongFirstDiagonal(CellVertices v, int[] q) {
    // The first diagonal runs from q[0] to q[2]; a larger dot product means the two triangles bend
    // less against each other.
    float da = normalDot(v, q[0], q[1], q[2], q[0], q[2], q[3]);
    float db = normalDot(v, q[1], q[2], q[3], q[1], q[3], q[0]);
    // NEARLY EQUAL BENDS - THE SHORTER DIAGONAL BREAKS THE TIE
    if (Math.abs(da - db) < 1.0E-3F) return distanceSquared(v, q[0], q[2]) <= distanceSquared(v, q[1], q[3]);
    return da > db;
  }

  private static float normalDot(CellVertices v, int a0, int b0, int c0, int a1, int b1, int c1) {
    float ux = v.x[b0] - v.x[a0], uy = v.y[b0] - v.y[a0], uz = v.z[b0] - v.z[a0];
    float wx = v.x[c0] - v.x[a0], wy = v.y[c0] - v.y[a0], wz = v.z[c0] - v.z[a0];
    float n0x = uy * wz - uz * wy, n0y = uz * wx - ux * wz, n0z = ux * wy - uy * wx;
    float ux1 = v.x[b1] - v.x[a1], uy1 = v.y[b1] - v.y[a1], uz1 = v.z[b1] - v.z[a1];
    float wx1 = v.x[c1] - v.x[a1], wy1 = v.y[c1] - v.y[a1], wz1 = v.z[c1] - v.z[a1];
    float n1x = uy1 * wz1 - uz1 * wy1, n1y = uz1 * wx1 - ux1 * wz1, n1z = ux1 * wy1 - uy1 * wx1;
    float l0 = (float) Math.sqrt(n0x * n0x + n0y * n0y + n0z * n0z);
    float l1 = (float) Math.sqrt(n1x * n1x + n1y * n1y + n1z * n1z);
    // A degenerate triangle counts as perfectly flat, which favours its diagonal unless the other
    // one is within the tie tolerance.
    if (l0 < 1.0E-9F || l1 < 1.0E-9F) return 1;
    return (n0x * n1x + n0y * n1y + n0z * n1z) / (l0 * l1);
  }

  private static float distanceSquared(CellVertices v, int a, int b) {
    float dx = v.x[a] - v.x[b], dy = v.y[a] - v.y[b], dz = v.z[a] - v.z[b];
    return dx * dx + dy * dy + dz * dz;
  }

  /** Splits one triangle per its corners' blend sets and emits it. */
  private void triangle(int c0, int c1, int c2) {
    CellVertices cells = this.cells;
    MaterialSplit split = this.split;

    int[] corner = corners;
    corner[0] = c0;
    corner[1] = c1;
    corner[2] = c2;
    for (int k = 0; k < 3; k++) {
      int c = corner[k];
      split.counts[k] = cells.materialCount[c];
      split.materials[4 * k] = cells.material0[c];
      split.materials[4 * k + 1] = cells.material1[c];
      split.materials[4 * k + 2] = cells.material2[c];
      split.weights[4 * k] = cells.weight0[c];
      split.weights[4 * k + 1] = cells.weight1[c];
      split.weights[4 * k + 2] = cells.weight2[c];
    }

    int v0;
    int v1;
    int v2;
    // A uniform triangle can reuse per-cell shared vertices, since its split encoding does not
    // depend on the other corners.
    if (split.uniform()) {
      v0 = sharedVertex(c0);
      v1 = sharedVertex(c1);
      v2 = sharedVertex(c2);
    } else {
      split.split();
      v0 = vertex(c0, split.set, split.bytes[0], split.bytes[1], split.bytes[2]);
      v1 = vertex(c1, split.set, split.bytes[3], split.bytes[4], split.bytes[5]);
      v2 = vertex(c2, split.set, split.bytes[6], split.bytes[7], split.bytes[8]);
    }
    out.triangle(v0, v1, v2);
  }

  /** The uniform corner's cached vertex, writing it on first use. */
  private int sharedVertex(int cell) {
    int index = cells.sharedVertex(cell);
    if (index < 0) {
      int[] set = uniformSet;
      // All four slots hold the one material, and the weights 255, 0, 0 put the full weight on the
      // first slot.
      set[3] = set[2] = set[1] = set[0] = cells.material0[cell];
      index = vertex(cell, set, 255, 0, 0);
      cells.setSharedVertex(cell, index);
    }
    return index;
  }

  /** Writes one vertex from a cell and its split encoding; a cell without a normal falls back to the face normal. */
  private int vertex(int cell, int[] materials, int w0, int w1, int w2) {
    CellVertices cells = this.cells;
    float nx = cells.normalX[cell], ny = cells.normalY[cell], nz = cells.normalZ[cell];
    // A zero normal is what cell stores when the gradient is too small.
    if (nx == 0 && ny == 0 && nz == 0) {
      nx = normal[0];
      ny = normal[1];
      nz = normal[2];
    }
    // The shade is computed from the final normal, so fallback vertices are shaded as the face.
    float brightness = SurfaceFace.shade(lighting, nx, ny, nz) * cells.occlusion[cell];
    // EMISSIVE VERTICES USE FULL-BRIGHT PACKED LIGHT
    int light = cells.emissive[cell] ? 15728880 : cells.light[cell];
    return out.vertex(
        cells.x[cell],
        cells.y[cell],
        cells.z[cell],
        cells.tint[cell],
        brightness,
        light,
        nx, ny, nz,
        materials[0], materials[1], materials[2], materials[3],
        w0, w1, w2, 0, 0,
        nx, ny, nz);
  }

  /** Places the cell's vertex at the average of its edge crossings with normal, light, occlusion and blend, once per cell; {@code false} when the field does not cross it (memoized too). */
  private boolean cell(int cx, int cy, int cz) {
    CellVertices cells = this.cells;
    SampleGrid grid = this.grid;
    int ci = CellVertices.index(cx, cy, cz);
    int known = cells.known(ci);
    // The memo is positive when the cell has a vertex, negative when it has none, and 0 when it
    // has not been computed yet.
    if (known != 0) return known > 0;

    int base = SampleGrid.index(cx, cy, cz);
    float[] cornerValues = density;
    for (int k = 0; k < 8; k++) cornerValues[k] = grid.terrain[base + CORNER[k]];

    float sx = 0, sy = 0, sz = 0;
    int crossings = 0;
    for (int e = 0; e < 12; e++) {
      int a = EDGE_FROM[e];
      int b = EDGE_TO[e];
      float da = cornerValues[a], db = cornerValues[b];
      if ((da > 0) == (db > 0)) continue;
      // FIELD VANISHES LINEARLY ALONG THE EDGE BETWEEN ITS ENDPOINT CORNERS
      float t = da / (da - db);
      sx += (a & 1) + t * ((b & 1) - (a & 1));
      sy += ((a >> 1) & 1) + t * (((b >> 1) & 1) - ((a >> 1) & 1));
      sz += ((a >> 2) & 1) + t * (((b >> 2) & 1) - ((a >> 2) & 1));
      crossings++;
    }
    if (crossings == 0) {
      cells.set(ci, false);
      return false;
    }
    float fx = sx / crossings, fy = sy / crossings, fz = sz / crossings;

    // Samples sit at cell centres, so the cell spans cx + 0.5 to cx + 1.5 on each axis.
    float px = cx + 0.5F + fx, py = cy + 0.5F + fy, pz = cz + 0.5F + fz;
    cells.x[ci] = px;
    cells.y[ci] = py;
    cells.z[ci] = pz;

    // NORMAL IS THE NEGATED GRADIENT OF THE TRILINEAR FIELD, POINTING TOWARD LOWER DENSITY
    float gx = 0, gy = 0, gz = 0;
    // The gradient of the trilinear field is evaluated at the vertex's fractional position, not at
    // the cell centre.
    for (int k = 0; k < 8; k++) {
      float wx = (k & 1) != 0 ? fx : 1 - fx;
      float wy = ((k >> 1) & 1) != 0 ? fy : 1 - fy;
      float wz = ((k >> 2) & 1) != 0 ? fz : 1 - fz;
      gx += ((k & 1) != 0 ? cornerValues[k] : -cornerValues[k]) * wy * wz;
      gy += (((k >> 1) & 1) != 0 ? cornerValues[k] : -cornerValues[k]) * wx * wz;
      gz += (((k >> 2) & 1) != 0 ? cornerValues[k] : -cornerValues[k]) * wx * wy;
    }
    float length = (float) Math.sqrt(gx * gx + gy * gy + gz * gz);
    if (length > 1.0E-5F) {
      cells.normalX[ci] = -gx / length;
      cells.normalY[ci] = -gy / length;
      cells.normalZ[ci] = -gz / length;
    } else {
      cells.normalX[ci] = 0;
      cells.normalY[ci] = 0;
      cells.normalZ[ci] = 0;
    }

    // LIGHT AVERAGED OVER THE CELL CORNERS NOT FLAGGED SOLID
    int open = 0, sky = 0, block = 0;
    for (int k = 0; k < 8; k++) {
      int si = base + CORNER[k];
      if ((grid.flags[si] & SampleGrid.OPAQUE) != 0) continue;
      int light = grid.light(si);
      sky += LightCoordsUtil.sky(light);
      block += LightCoordsUtil.block(light);
      open++;
    }
    // When every corner is solid the light is 0.
    cells.light[ci] = open == 0 ? 0 : LightCoordsUtil.smoothPack(block * 16 / open, sky * 16 / open);
    // With ambient occlusion off, the brightness factor is a neutral 1.
    cells.occlusion[ci] = plan.ambientOcclusion ? TerrainMesher.occlusion(grid, cx, cy, cz, fx, fy, fz) : 1;

    blend(ci, base, px, py, pz);
    cells.set(ci, true);
    return true;
  }

  /** Weights the marked surface samples near the vertex by distance and material blend weight, keeps the strongest three, and derives the tint and emissive flag. */
  private void blend(int ci, int base, float px, float py, float pz) {
    SampleGrid grid = this.grid;
    CellVertices cells = this.cells;
    int[] ids = blendIds;
    float[] weights = blendWeights;
    int count = 0;

    float r2 = BLEND_RADIUS * BLEND_RADIUS;
    // SAMPLES SIT AT CELL CENTRES; WALK THE MARKED BOX AROUND THE VERTEX WITHIN THE BLEND RADIUS
    int x0 = Math.max(SURFACE_LO, Mth.floor(px - 0.5F - BLEND_RADIUS));
    int x1 = Math.min(SURFACE_HI, Mth.ceil(px - 0.5F + BLEND_RADIUS));
    int y0 = Math.max(SURFACE_LO, Mth.floor(py - 0.5F - BLEND_RADIUS));
    int y1 = Math.min(SURFACE_HI, Mth.ceil(py - 0.5F + BLEND_RADIUS));
    int z0 = Math.max(SURFACE_LO, Mth.floor(pz - 0.5F - BLEND_RADIUS));
    int z1 = Math.min(SURFACE_HI, Mth.ceil(pz - 0.5F + BLEND_RADIUS));
    for (int vy = y0; vy <= y1; vy++)
      for (int vz = z0; vz <= z1; vz++)
        for (int vx = x0; vx <= x1; vx++) {
          int i = SampleGrid.index(vx, vy, vz);
          if (!surface[i]) continue;
          float ex = px - (vx + 0.5F), ey = py - (vy + 0.5F), ez = pz - (vz + 0.5F);
          float d2 = (ex * ex + ey * ey + ez * ez) / r2;
          // Samples at or beyond the radius add nothing; a sample at the vertex adds its full
          // blendWeight.
          if (d2 >= 1) continue;
          Material material = grid.materials[i];
          // SMOOTH FALLOFF SCALED BY THE MATERIAL'S BLEND WEIGHT
          float k = (1 - d2) * (1 - d2) * material.blendWeight;
          int id = material.id;
          int j = 0;
          for (; j < count; j++) if (ids[j] == id) break;
          if (j == count) {
            // Once eight distinct materials are held, any further new material is dropped while
            // the existing ones keep accumulating.
            if (count == ids.length) continue;
            ids[j] = id;
            weights[j] = 0;
            count++;
          }
          weights[j] += k;
        }

    // Sorts the materials by descending weight, so the first three are the strongest.
    for (int a = 0; a < count; a++) for (int b = a + 1; b < count; b++) if (weights[b] > weights[a]) {
      float w = weights[a];
      weights[a] = weights[b];
      weights[b] = w;
      int id = ids[a];
      ids[a] = ids[b];
      ids[b] = id;
    }

    // THE FOURTH-STRONGEST WEIGHT IS SUBTRACTED FROM THE KEPT THREE BEFORE RENORMALISING
    float fourth = count > 3 ? weights[3] : 0;
    float total = 0;
    int kept = Math.min(count, 3);
    for (int j = 0; j < kept; j++) {
      weights[j] -= fourth;
      total += Math.max(weights[j], 0);
    }

    int n = 0;
    int[] outIds = keptIds;
    float[] outWeights = keptWeights;
    // Unused slots must read as material 0 with weight 0, because all three slots are stored
    // unconditionally.
    outIds[2] = 0;
    outIds[1] = 0;
    outIds[0] = 0;
    outWeights[2] = 0;
    outWeights[1] = 0;
    outWeights[0] = 0;
    for (int j = 0; j < kept; j++) if (weights[j] > 0 && total > 0) {
      outIds[n] = ids[j];
      outWeights[n] = weights[j] / total;
      n++;
    }
    // The cell always ends up with at least one material of weight 1.
    if (n == 0) {
      outIds[0] = firstSmoothCornerMaterial(base);
      outWeights[0] = 1;
      n = 1;
    }

    cells.materialCount[ci] = (byte) n;
    cells.material0[ci] = outIds[0];
    cells.material1[ci] = outIds[1];
    cells.material2[ci] = outIds[2];
    cells.weight0[ci] = outWeights[0];
    cells.weight1[ci] = outWeights[1];
    cells.weight2[ci] = outWeights[2];

    // A tint of -1 means no tint. Otherwise the first tinted material in descending weight order
    // supplies it, sampled at the block holding the vertex.
    cells.tint[ci] = -1;
    BlockPos pos = cursor.set(grid.originX + Mth.floor(px), grid.originY + Mth.floor(py), grid.originZ + Mth.floor(pz));
    for (int j = 0; j < n; j++) {
      Material material = plan.materials.byId(outIds[j]);
      if (material == null || !material.tinted()) continue;
      cells.tint[ci] = material.tint(grid.region, pos, plan.blockColors);
      break;
    }
    Material dominant = plan.materials.byId(outIds[0]);
    cells.emissive[ci] = dominant != null && dominant.emissive;
  }

  /** Fallback material for a vertex whose blend found nothing: the first cell corner with a material that is flagged smooth. */
  private int firstSmoothCornerMaterial(int base) {
    for (int k = 0; k < 8; k++) {
      Material material = grid.materials[base + CORNER[k]];
      if (material != null && (grid.flags[base + CORNER[k]] & SampleGrid.SMOOTH) != 0) return material.id;
    }
    // 0 is returned when no corner qualifies.
    return 0;
  }

  /** Ambient occlusion from the distance-weighted share of solid or full samples around the vertex, as a brightness factor in {@code [0.25, 1]}. */
  static float occlusion(SampleGrid grid, int cx, int cy, int cz, float fx, float fy, float fz) {
    float solid = 0, total = 0;
    // The walk covers a 4x4x4 block from one sample below the cell origin to two above it, which
    // spans the whole radius around any vertex inside the cell.
    for (int dy = -1; dy <= 2; dy++)
      for (int dz = -1; dz <= 2; dz++)
        for (int dx = -1; dx <= 2; dx++) {
          float ex = dx - fx, ey = dy - fy, ez = dz - fz;
          // For example, a vertex at (0.5, 0.5, 0.5) gives sample (0, 0, 0) a weight of 1 -
          // 0.75/2.25 ≈ 0.67, while sample (-1, 0, 0) at 2.75/2.25 gets a negative weight and is
          // skipped.
          float weight = 1 - (ex * ex + ey * ey + ez * ez) / (OCCLUSION_RADIUS * OCCLUSION_RADIUS);
          if (weight <= 0) continue;
          total += weight;
          int i = SampleGrid.index(cx + dx, cy + dy, cz + dz);
          if ((grid.flags[i] & SampleGrid.OPAQUE) != 0 || grid.fill[i] >= 1) solid += weight;
        }
    // For example, 75% solid gives 1 - 1.6 × 0.25 = 0.6, and anything at or below half solid gives
    // 1 after clamping.
    float excess = total > 0 ? solid / total - 0.5F : 0;
    // MORE THAN HALF SOLID DARKENS THE VERTEX, CLAMPED TO [0.25, 1]
    return Mth.clamp(1 - 1.6F * excess, 0.25F, 1);
  }
}
