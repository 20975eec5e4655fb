package com.melvimex.client.material;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * One material: the sprite codes of its six faces, its flags, its detail
 * parameters and meshes, and its tint.
 */
public final class Material {
    public final int id;
    final int[] codes;
    public final boolean detailed;
    public final boolean emissive;
    public final boolean foliage;

    public final float blendWeight;

    public final DetailParams params;
    public final @Nullable DetailMeshes detailMeshes;

    /**
     * The displacement of the six faces: faces with the main sprite get
     * the displacement, all others the end displacement.
     */
    private final float[] displacement = new float[6];

    /**
     * Whether the material is detailed and any face has a displacement.
     */
    public final boolean hasRelief;

    final int tintIndex;
    final BlockState state;

    private final MaterialRegistry registry;

    /**
     * codes needs at least six entries, one per face, and is stored without copying.
     */
    Material(int id, int[] codes, boolean detailed, boolean emissive, boolean foliage, float blendWeight,
             DetailParams params, @Nullable DetailMeshes detailMeshes, int tintIndex, BlockState state,
             MaterialRegistry registry) {
        this.id = id;
        this.codes = codes;
        this.detailed = detailed;
        this.emissive = emissive;
        this.foliage = foliage;
        this.blendWeight = blendWeight;
        this.params = params;
        this.detailMeshes = detailMeshes;
        this.tintIndex = tintIndex;
        this.state = state;
        this.registry = registry;

        // The main sprite is the most common one among the faces.
        int mainSprite = mainSprite(codes);
        boolean relief = false;
        for (int face = 0; face < 6; face++) {
            // Only the low 12 bits, the sprite, are compared. Example: one sprite on four faces
            // and another on two gives the four faces the displacement and the two the end
            // displacement.
            displacement[face] = (codes[face] & 0xFFF) == mainSprite
                    ? params.displacement() : params.endDisplacement();
            relief |= displacement[face] > 0;
        }
        // relief() checks only the displacement, not detailed.
        this.hasRelief = detailed && relief;
    }

    /**
     * Ties go to the earliest face, since only a strictly larger count replaces the best. Sprites
     * A,A,B,B,C,D give A.
     */
    private static int mainSprite(int[] codes) {
        int best = codes[0] & 0xFFF, bestCount = 0;
        for (int i = 0; i < 6; i++) {
            int count = 0;
            for (int j = 0; j < 6; j++) {
                if ((codes[i] & 0xFFF) == (codes[j] & 0xFFF)) count++;
            }
            if (count > bestCount) {
                best = codes[i] & 0xFFF;
                bestCount = count;
            }
        }
        return best;
    }

    /**
     * The orientation of a face, taken from its sprite code.
     *
     * @param face the face
     * @return the three orientation bits
     */
    public int orientation(int face) {
        // Bits 12 to 14 of the code, giving 0..7.
        return (codes[face] >> 12) & 7;
    }

    public float displacement(int face) {
        return displacement[face];
    }

    /**
     * Whether the material has a tint index.
     *
     * @return whether
     */
    public boolean tinted() {
        // A negative index means untinted.
        return tintIndex >= 0;
    }

    /**
     * The relief of a face from the registry.
     *
     * @param face the face
     * @param resolution the resolution of the relief
     * @return the relief, or {@code null} when the face has no displacement
     */
    public Relief relief(int face, int resolution) {
        // Null whenever this face's displacement is not positive, whatever the other faces hold.
        if (displacement[face] <= 0) return null;
        // The relief depends on the sprite, the resolution and the material's parameters.
        return registry.relief(codes[face] & 0xFFF, resolution, params);
    }

    /**
     * The tint colour of the material at a position.
     *
     * @param level the level
     * @param pos the position
     * @param colors the block colors
     * @return the colour, or -1 when the material is not tinted
     */
    public int tint(BlockAndTintGetter level, BlockPos pos, BlockColors colors) {
        // -1 has all bits set, so read as ARGB it is opaque white. It is also returned when the
        // state has no tint source for the index.
        if (tintIndex < 0) return -1;
        BlockTintSource source = colors.getTintSource(state, tintIndex);
        return source == null ? -1 : source.colorInWorld(state, level, pos);
    }
}
