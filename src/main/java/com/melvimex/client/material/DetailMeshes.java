package com.melvimex.client.material;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melvimex.Melvimex;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.jspecify.annotations.Nullable;

/**
 * The meshes a block is filled with, and how they are placed.
 */
public record DetailMeshes(List<BlockState> blocks, float density, Matrix4fc transform,
        float randomScale, float minUp) {
    /**
     * Builds the meshes from the JSON.
     *
     * @param json the {@code detail_meshes} object
     * @return the meshes, or {@code null} when no listed block is known
     */
    static @Nullable DetailMeshes read(JsonObject json) {
        // Unknown ids are logged and skipped, not fatal. A missing "blocks" array throws instead
        // of returning null.
        List<BlockState> blocks = new ArrayList<>();
        for (JsonElement element : json.getAsJsonArray("blocks")) {
            Identifier id = Identifier.parse(element.getAsString());
            BuiltInRegistries.BLOCK.get(id).map(Holder::value).ifPresentOrElse(
                    block -> blocks.add(block.defaultBlockState()),
                    () -> Melvimex.LOGGER.warn("Unknown block {} in detail_meshes", id));
        }
        // If every listed block is unknown, the result is the same as having no meshes at all.
        if (blocks.isEmpty()) {
            return null;
        }
        // Density is clamped to 0..64 and defaults to 8. random_scale is clamped to 0..0.9 and
        // defaults to 0.15.
        float density = json.has("density") ? Math.max(0, Math.min(64, json.get("density").getAsFloat())) : 8;
        float randomScale = json.has("random_scale")
                ? Math.max(0, Math.min(0.9f, json.get("random_scale").getAsFloat()))
                : 0.15f;
        // The steepest slope, in degrees from straight up, turned into the
        // smallest allowed upward cosine of the face normal.
        float maxSlope = json.has("max_slope")
                ? Math.max(0, Math.min(180, json.get("max_slope").getAsFloat()))
                : 105;
        // The epsilon lets a face exactly at the limit pass despite rounding. The default 105°
        // gives cos ≈ -0.2588, so minUp ≈ -0.2589 and faces slightly past vertical still pass. 90°
        // gives -0.0001. 180° gives -1.0001, which lets every face pass.
        float minUp = (float) Math.cos(Math.toRadians(maxSlope)) - 0.0001f;
        // Translation, then rotation in degrees, then scale.
        Matrix4f transform = new Matrix4f();
        // Without "transform" the matrix stays the identity.
        if (json.has("transform")) {
            JsonObject t = json.getAsJsonObject("transform");
            float[] translation = vector(t, "translation", 0);
            float[] rotation = vector(t, "rotation", 0);
            float[] scale = vector(t, "scale", 1);
            // JOML post-multiplies, so the result is T·R·S. Points are scaled first, then rotated,
            // then translated.
            transform.translate(translation[0], translation[1], translation[2])
                    .rotateXYZ((float) Math.toRadians(rotation[0]), (float) Math.toRadians(rotation[1]),
                            (float) Math.toRadians(rotation[2]))
                    .scale(scale[0], scale[1], scale[2]);
        }
        // The list is copied, so the record's block list cannot be modified.
        return new DetailMeshes(List.copyOf(blocks), density, transform, randomScale, minUp);
    }

    /**
     * An absent key gives the fallback on all three axes. A single number applies to all three. An
     * array uses its first three entries, and a shorter array throws.
     */
    private static float[] vector(JsonObject json, String key, float fallback) {
        if (!json.has(key)) {
            return new float[]{fallback, fallback, fallback};
        }
        JsonElement value = json.get(key);
        if (value.isJsonArray()) {
            JsonArray array = value.getAsJsonArray();
            return new float[]{array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat()};
        }
        float v = value.getAsFloat();
        return new float[]{v, v, v};
    }
}
