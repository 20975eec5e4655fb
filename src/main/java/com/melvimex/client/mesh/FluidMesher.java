/*
 * Builds fluid surface quads for one chunk section from a sample grid that reaches one sample past
 * each side, in one pass per distinct fluid. mesh collects the fluids present. For each one, build
 * classifies every sample as open, liquid, wall or clear and gives it a signed value that is
 * positive inside the liquid. emitAll then walks the 16×16×16 interior and emits a quad wherever
 * that sign changes across a face. Each quad joins four cell vertices that cell places on edge
 * zero crossings and caches in a shared CellVertices, and face then tints, shades, maps UVs and
 * writes the vertices. All scratch state lives in instance fields, so an instance handles one mesh
 * call at a time.
 */
package com.melvimex.client.mesh;

import com.melvimex.world.BlockClass;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.ARGB;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.AddSectionGeometryEvent;

final class FluidMesher {
    /**
     * Sample kinds: OPEN has no matching liquid and neither flag, LIQUID holds the fluid being
     * meshed, WALL is OPAQUE, and CLEAR is FULL but not OPAQUE.
     */
    private static final byte OPEN = 0;
    private static final byte LIQUID = 1;
    private static final byte WALL = 2;
    private static final byte CLEAR = 3;
    private static final Direction[] DIRECTIONS = Direction.values();
    /**
     * Same-layer neighbour offsets. The code treats SampleGrid.DY as one step up, so ±1 and ±24 are the
     * four horizontal neighbours and CORNERS are the four horizontal diagonals.
     */
    private static final int[] SIDES = {-1, 1, -24, 24};
    private static final int[] CORNERS = {-25, -23, 23, 25};

    /**
     * One entry per sample of the grid.
     */
    private final byte[] kind = new byte[SampleGrid.SIZE];
    /**
     * Signed surface value per sample, where above zero counts as inside the liquid; -0.5 marks
     * plain outside and 0.5 marks forced inside.
     */
    private final float[] value = new float[SampleGrid.SIZE];
    /**
     * For wall and clear samples, the liquid neighbour whose value was copied, or -1; face reads
     * it to colour shore tops.
     */
    private final int[] source = new int[SampleGrid.SIZE];
    private final CellVertices cells = new CellVertices();
    private final SurfaceFace face = new SurfaceFace();
    private final float[] normal = new float[3];
    private final float[] sum = new float[3];
    /**
     * Pass-two edge positions along each edge's own axis; cell averages them per axis and resets
     * the counts, so they are zero again on the next call.
     */
    private final float[] pinnedSum = new float[3];
    private final int[] pinnedCount = new int[3];
    /**
     * Texture coordinates for the four face corners, filled by mapUvs just before face writes the
     * vertices.
     */
    private final float[] u = new float[4];
    private final float[] v = new float[4];
    private final List<Fluid> fluids = new ArrayList<>();
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
    private final BlockPos.MutableBlockPos neighborPos = new BlockPos.MutableBlockPos();

    void mesh(
        final SampleGrid grid,
        final AddSectionGeometryEvent.SectionRenderingContext context,
        final SectionPlan plan
    ) {
        // Flowing variants are folded into their source fluid, so still and flowing water mesh
        // together in one pass; the list keeps first-seen order.
        this.fluids.clear();
        for (int y = -1; y <= 16; y++) {
            for (int z = -1; z <= 16; z++) {
                for (int x = -1; x <= 16; x++) {
                    final int i = SampleGrid.index(x, y, z);
                    if ((grid.flags[i] & SampleGrid.FLUID) == 0) {
                        continue;
                    }
                    final Fluid fluid = canonical(grid.states[i].getFluidState().getType());
                    if (!this.fluids.contains(fluid)) {
                        this.fluids.add(fluid);
                    }
                }
            }
        }

        final CardinalLighting cardinalLighting = grid.region.cardinalLighting();
        // build overwrites kind, value, source and the cell cache, so each fluid must be fully
        // emitted before the next one is built.
        for (final Fluid fluid : this.fluids) {
            this.build(grid, fluid);
            this.emitAll(grid, context, plan, cardinalLighting);
        }
    }

    private static Fluid canonical(final Fluid fluid) {
        return fluid instanceof FlowingFluid flowing ? flowing.getSource() : fluid;
    }

    private void build(final SampleGrid grid, final Fluid fluid) {
        // Cached cell vertices depend on this fluid's values, so they cannot carry over from the
        // previous fluid.
        this.cells.reset();
        final BlockAndTintGetter region = grid.region;

        for (int i = 0; i < SampleGrid.SIZE; i++) {
            final int flags = grid.flags[i];
            byte kind = OPEN;
            float value = -0.5f;
            if ((flags & SampleGrid.FLUID) != 0
                && grid.states[i].getFluidState().getType().isSame(fluid)) {
                kind = LIQUID;
                // The value comes from the fluid's own height through BlockClass.density, so a
                // shallow liquid sample can sit lower on the signed scale than a full one.
                value = BlockClass.density(grid.states[i].getFluidState().getHeight(
                    region,
                    grid.pos(i, this.cursor)
                ));
            } else if ((flags & SampleGrid.OPAQUE) != 0) {
                kind = WALL;
            } else if ((flags & SampleGrid.FULL) != 0) {
                kind = CLEAR;
            }

            this.kind[i] = kind;
            this.value[i] = value;
            this.source[i] = -1;
        }

        // Walls and clear blocks borrow values from nearby liquid so the surface can meet and run
        // over them. Otherwise they would stay at -0.5 and always read as outside.
        for (int y = -1; y <= 16; y++) {
            for (int z = -1; z <= 16; z++) {
                for (int x = -1; x <= 16; x++) {
                    final int i = SampleGrid.index(x, y, z);
                    final byte kind = this.kind[i];
                    if (kind != WALL && kind != CLEAR) {
                        continue;
                    }
                    // Liquid directly above makes the sample inside. source stays -1 here, so such
                    // a sample never counts as a shore top.
                    if (this.kind[i + SampleGrid.DY] == LIQUID) {
                        this.value[i] = 0.5f;
                        continue;
                    }

                    // Side neighbours win over diagonals. For example, sides at 0.2 and 0.4 make
                    // source the 0.4 sample and the value 0.4.
                    int source = this.highestLiquid(i, SIDES);
                    if (source < 0) {
                        source = this.highestLiquid(i, CORNERS);
                    }
                    if (source >= 0) {
                        this.value[i] = this.value[source];
                    } else {
                        boolean open = false;
                        for (final int side : SIDES) {
                            open |= this.kind[i + side] == OPEN;
                        }
                        // With no liquid nearby, a sample touching open space at its sides reads
                        // outside; a sample boxed in by solids reads inside, so no face is made
                        // against it.
                        this.value[i] = open ? -0.5f : 0.5f;
                    }
                    this.source[i] = source;
                }
            }
        }
    }

    /**
     * Returns the LIQUID sample among i plus each offset with the largest value, the first one on
     * ties, or -1 when none is liquid.
     */
    private int highestLiquid(final int i, final int[] offsets) {
        int best = -1;
        for (final int offset : offsets) {
            final int n = i + offset;
            if (this.kind[n] == LIQUID && (best < 0 || this.value[n] > this.value[best])) {
                best = n;
            }
        }
        return best;
    }

    private void emitAll(
        final SampleGrid grid,
        final AddSectionGeometryEvent.SectionRenderingContext context,
        final SectionPlan plan,
        final CardinalLighting lighting
    ) {
        // Only the interior is emitted; the outer ring of samples just feeds neighbour lookups and
        // cell corners.
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    final int i = SampleGrid.index(x, y, z);
                    final byte kind = this.kind[i];
                    if (kind == LIQUID) {
                        for (final Direction direction : DIRECTIONS) {
                            // faceFrom gives 0 for no face, or the axis sign the face points
                            // along.
                            final int outward = this.faceFrom(i, i + SampleGrid.step(direction), direction);
                            if (outward != 0) {
                                this.face(grid, context, plan, lighting, x, y, z, i, direction, outward > 0, false);
                            }
                        }
                    } else if (kind == WALL && this.isShoreTop(grid, i)) {
                        // A shore top is always emitted as an upward face pointing positive.
                        this.face(grid, context, plan, lighting, x, y, z, i, Direction.UP, true, true);
                    }
                }
            }
        }
    }

    /**
     * A wall gets a top face when it took an inside value from adjacent liquid, is flagged SMOOTH,
     * and has an open sample above it. This lets the surface reach over the shore.
     */
    private boolean isShoreTop(final SampleGrid grid, final int i) {
        return this.source[i] >= 0
            && this.value[i] > 0.0f
            && (grid.flags[i] & SampleGrid.SMOOTH) != 0
            && this.kind[i + SampleGrid.DY] == OPEN;
    }

    /**
     * Decides whether a quad separates liquid sample i from neighbour j, returning 0 or the sign
     * it faces. Walls block only side faces. A clear neighbour gets a side or bottom face whenever
     * i is inside. A face toward a liquid neighbour that is inside is skipped, because that
     * neighbour's own check emits it, so each pair yields one quad.
     */
    private int faceFrom(final int i, final int j, final Direction direction) {
        final byte kj = this.kind[j];
        final float vi = this.value[i];
        final boolean vertical = direction.getAxis() == Direction.Axis.Y;
        final int step = direction.getAxisDirection().getStep();

        if (kj == WALL && !vertical) {
            return 0;
        }
        if (kj == CLEAR && direction != Direction.UP) {
            return vi > 0.0f ? step : 0;
        }

        // A clear block above counts as outside, so liquid under it still gets a top face.
        final float vj = kj == CLEAR ? -0.5f : this.value[j];
        if ((vi > 0.0f) == (vj > 0.0f)) {
            return 0;
        }
        if (kj == LIQUID && vj > 0.0f) {
            return 0;
        }
        // For example, i at 0.3 with an open sample below (DOWN, -0.5) returns -1, a downward
        // face.
        return vi > 0.0f ? step : -step;
    }

    /**
     * Returns the fraction along edge a to b where the linear blend of the two values reaches
     * zero, or NaN when there is no crossing. Side edges that touch walls or clear samples never
     * cross. On vertical edges, liquid then clear treats the clear end as outside, while clear
     * then liquid yields none. Differing signs keep va - vb nonzero. Example: 0.3 and -0.5 give
     * 0.3 / 0.8 = 0.375.
     */
    private float crossing(final int a, final int b, final boolean vertical) {
        final byte ka = this.kind[a];
        final byte kb = this.kind[b];
        float va = this.value[a];
        float vb = this.value[b];
        if (vertical) {
            if (ka == LIQUID && kb == CLEAR) {
                vb = -0.5f;
            } else if (ka == CLEAR && kb == LIQUID) {
                return Float.NaN;
            }
        } else if (ka == WALL || ka == CLEAR || kb == WALL || kb == CLEAR) {
            return Float.NaN;
        }
        if ((va > 0.0f) == (vb > 0.0f)) {
            return Float.NaN;
        }
        return va / (va - vb);
    }

    /**
     * Fallback points for cells with no real crossing. An inside liquid sample next to a clear one
     * gets a point just short of the edge midpoint on the liquid's side: 0.499 from a when a is
     * liquid, 0.501 when b is.
     */
    private float pinned(final int a, final int b, final boolean vertical) {
        final byte ka = this.kind[a];
        final byte kb = this.kind[b];
        if (ka == LIQUID && kb == CLEAR && !vertical && this.value[a] > 0.0f) {
            return 0.499f;
        }
        if (kb == LIQUID && ka == CLEAR && this.value[b] > 0.0f) {
            return 0.501f;
        }
        return Float.NaN;
    }

    /**
     * Finds the vertex of the cell anchored at sample (cx, cy, cz) once per fluid pass and returns
     * whether it has one. The known flag caches both outcomes, so the up to four faces sharing a
     * cell reuse one result.
     */
    private boolean cell(final SampleGrid grid, final int cx, final int cy, final int cz) {
        final int ci = CellVertices.index(cx, cy, cz);
        final int known = this.cells.known(ci);
        if (known != 0) {
            return known > 0;
        }

        final int base = SampleGrid.index(cx, cy, cz);
        final float[] sum = this.sum;
        final int[] pinnedCount = this.pinnedCount;
        final float[] pinnedSum = this.pinnedSum;
        sum[0] = sum[1] = sum[2] = 0.0f;
        int crossings = 0;

        // The pinned pass runs only when the interpolated pass found no crossing at all.
        for (int pass = 0; pass < 2 && crossings == 0; pass++) {
            for (int e = 0; e < 12; e++) {
                final int a = TerrainMesher.EDGE_FROM[e];
                final int b = TerrainMesher.EDGE_TO[e];
                // Corner indices are three bits, one per axis, so an edge's a ^ b is 1, 2 or 4,
                // and the shift maps it to axis 0, 1 or 2.
                final int axis = (a ^ b) >> 1;
                final int sa = base + TerrainMesher.CORNER[a];
                final int sb = base + TerrainMesher.CORNER[b];
                final float t = pass == 0 ? this.crossing(sa, sb, axis == 1) : this.pinned(sa, sb, axis == 1);
                if (Float.isNaN(t)) {
                    continue;
                }

                for (int k = 0; k < 3; k++) {
                    final int from = a >> k & 1;
                    // Position inside the cell along axis k, from 0 to 1; bit k of a corner index
                    // is its offset on that axis.
                    final float coordinate = from + t * ((b >> k & 1) - from);
                    sum[k] += coordinate;
                    if (pass == 1 && k == axis) {
                        if (pinnedCount[k]++ == 0) {
                            pinnedSum[k] = 0.0f;
                        }
                        pinnedSum[k] += coordinate;
                    }
                }
                crossings++;
            }
        }

        if (crossings == 0) {
            this.cells.set(ci, false);
            return false;
        }

        for (int k = 0; k < 3; k++) {
            if (pinnedCount[k] > 0) {
                // On an axis with pinned hits, the mean of those hits alone replaces the overall
                // mean. It is multiplied by crossings so the division below returns it.
                sum[k] = pinnedSum[k] * crossings / pinnedCount[k];
                pinnedCount[k] = 0;
            }
        }

        // Sample x sits at x + 0.5 in section space. For example, one crossing at t 0.375 on an x
        // edge starting at x bit 0 puts the vertex at cx + 0.875.
        this.cells.x[ci] = cx + 0.5f + sum[0] / crossings;
        this.cells.y[ci] = cy + 0.5f + sum[1] / crossings;
        this.cells.z[ci] = cz + 0.5f + sum[2] / crossings;

        // Takes the brightest corner that is not a wall (OPAQUE). If every corner is a wall, the
        // light stays 0.
        int light = 0;
        for (int k = 0; k < 8; k++) {
            final int si = base + TerrainMesher.CORNER[k];
            if ((grid.flags[si] & SampleGrid.OPAQUE) == 0) {
                light = LightCoordsUtil.max(light, grid.light(si));
            }
        }

        this.cells.light[ci] = light;
        this.cells.set(ci, true);
        return true;
    }

    private void face(
        final SampleGrid grid,
        final AddSectionGeometryEvent.SectionRenderingContext context,
        final SectionPlan plan,
        final CardinalLighting cardinalLighting,
        final int x,
        final int y,
        final int z,
        final int i,
        final Direction direction,
        final boolean outwardPositive,
        final boolean shoreTop
    ) {
        // A face on the negative side of sample i belongs to the cell ring anchored one step back,
        // so the anchor moves only for negative directions.
        final boolean positive = direction.getAxisDirection() == Direction.AxisDirection.POSITIVE;
        final int axis = direction.getAxis().ordinal();
        final int lx = positive ? x : x + direction.getStepX();
        final int ly = positive ? y : y + direction.getStepY();
        final int lz = positive ? z : z + direction.getStepZ();

        final SurfaceFace face = this.face;
        face.set(lx, ly, lz, axis, outwardPositive);
        for (int k = 0; k < 4; k++) {
            // All four surrounding cells need a vertex; if any lacks one, the quad is dropped.
            if (!this.cell(grid, face.cellX[k], face.cellY[k], face.cellZ[k])) {
                return;
            }
        }

        face.chooseDiagonal(this.cells);
        face.normal(this.cells, this.normal);

        // Shore tops borrow the fluid state, position and tint of the liquid sample recorded in
        // source, which isShoreTop ensures is set.
        final int src = shoreTop ? this.source[i] : i;
        final BlockAndTintGetter region = grid.region;
        final BlockState state = grid.states[src];
        final FluidState fluid = state.getFluidState();
        final BlockPos pos = grid.pos(src, this.cursor);
        // The FluidModel comes from the plan's per-state map, so every fluid state meshed here
        // needs an entry there.
        final FluidModel model = plan.fluidModels.get(fluid);

        // -1 has every ARGB channel full, so an untinted fluid keeps only the shade factor.
        final int tint = model.fluidTintSource() != null
            ? model.fluidTintSource().colorInWorld(fluid, state, region, pos)
            : -1;
        final Direction outward = Direction.fromAxisAndDirection(
            direction.getAxis(),
            outwardPositive ? Direction.AxisDirection.POSITIVE : Direction.AxisDirection.NEGATIVE
        );
        // The neighbour across the face, used by mapUvs to choose the overlay sprite on side
        // faces.
        final int neighbor = i + SampleGrid.step(direction);
        this.mapUvs(grid, model, fluid, pos, outward, neighbor);

        final float shade = SurfaceFace.shade(cardinalLighting, this.normal[0], this.normal[1], this.normal[2]);
        final int color = ARGB.scaleRGB(tint, shade);
        final VertexConsumer out = context.getOrCreateChunkBuffer(model.layer());
        final CellVertices cells = this.cells;

        for (int m = 0; m < 4; m++) {
            // face.corner gives the drawing order from chooseDiagonal, so the quad splits along
            // the chosen diagonal.
            final int k = face.corner(m);
            final int cell = face.cell[k];
            out.addVertex(
                cells.x[cell],
                cells.y[cell],
                cells.z[cell],
                color,
                this.u[k],
                this.v[k],
                OverlayTexture.NO_OVERLAY,
                cells.light[cell],
                this.normal[0],
                this.normal[1],
                this.normal[2]
            );
        }

        // Translucent liquid surfaces also get a back face so they are visible from inside
        if (!shoreTop && model.layer().translucent()) {
            // The reversed order with a negated normal flips the winding. Shore tops get no back
            // face.
            for (int m = 3; m >= 0; m--) {
                final int k = face.corner(m);
                final int cell = face.cell[k];
                out.addVertex(
                    cells.x[cell],
                    cells.y[cell],
                    cells.z[cell],
                    color,
                    this.u[k],
                    this.v[k],
                    OverlayTexture.NO_OVERLAY,
                    cells.light[cell],
                    -this.normal[0],
                    -this.normal[1],
                    -this.normal[2]
                );
            }
        }
    }

    private void mapUvs(
        final SampleGrid grid,
        final FluidModel model,
        final FluidState fluid,
        final BlockPos pos,
        final Direction outward,
        final int neighbor
    ) {
        final SurfaceFace face = this.face;

        if (outward == Direction.UP) {
            // Top faces with no horizontal flow use the whole still sprite, with corner bits t and
            // s choosing its edges.
            final Vec3 flow = fluid.getFlow(grid.region, pos);
            if (flow.x == 0.0 && flow.z == 0.0) {
                final TextureAtlasSprite sprite = model.stillMaterial().sprite();
                for (int k = 0; k < 4; k++) {
                    this.u[k] = face.t[k] == 0 ? sprite.getU0() : sprite.getU1();
                    this.v[k] = face.s[k] == 0 ? sprite.getV0() : sprite.getV1();
                }
                return;
            }

            final TextureAtlasSprite sprite = model.flowingMaterial().sprite();
            // Corners at plus or minus 1, scaled by 0.25 and rotated by the flow angle, give a
            // square centred in the flowing sprite. For example, flow along +z gives angle 0, sin
            // 0 and cos 0.25, so u and v each take 0.25 or 0.75.
            final float angle = (float) Mth.atan2(flow.z, flow.x) - 1.5707964f;
            final float sin = Mth.sin(angle) * 0.25f;
            final float cos = Mth.cos(angle) * 0.25f;
            for (int k = 0; k < 4; k++) {
                final float px = face.t[k] == 0 ? -1.0f : 1.0f;
                final float pz = face.s[k] == 0 ? -1.0f : 1.0f;
                this.u[k] = sprite.getU(0.5f + px * cos + pz * sin);
                this.v[k] = sprite.getV(0.5f + pz * cos - px * sin);
            }
            return;
        }

        if (outward == Direction.DOWN) {
            final TextureAtlasSprite sprite = model.stillMaterial().sprite();
            for (int k = 0; k < 4; k++) {
                this.u[k] = face.t[k] == 0 ? sprite.getU0() : sprite.getU1();
                this.v[k] = face.s[k] == 0 ? sprite.getV0() : sprite.getV1();
            }
            return;
        }

        TextureAtlasSprite sprite = model.flowingMaterial().sprite();
        // Side faces switch to the overlay sprite when the model has one and the non-wall
        // neighbour asks for it.
        if (model.overlayMaterial() != null && this.kind[neighbor] != WALL) {
            final BlockState neighborState = grid.states[neighbor];
            if (neighborState.shouldDisplayFluidOverlay(
                grid.region,
                grid.pos(neighbor, this.neighborPos),
                fluid
            )) {
                sprite = model.overlayMaterial().sprite();
            }
        }

        final boolean xAxis = outward.getAxis() == Direction.Axis.X;
        for (int k = 0; k < 4; k++) {
            final int along = xAxis ? face.t[k] : face.s[k];
            final int up = xAxis ? face.s[k] : face.t[k];
            // Side faces use a half-by-half square of the sprite, with v at 0 on the upper edge
            // (up bit 1) and 0.5 on the lower.
            this.u[k] = sprite.getU(0.5f * along);
            this.v[k] = sprite.getV(0.5f * (1 - up));
        }
    }

}
