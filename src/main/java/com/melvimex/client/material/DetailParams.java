package com.melvimex.client.material;

import com.google.gson.JsonObject;

/**
 * The values that steer the detail of a material.
 */
public record DetailParams(float displacement, float endDisplacement, float jointSharpness, float jointCoverage,
                           float edgeWear, float surfaceNoise, float rounding) {
    /**
     * The order follows the record components: displacement, end, sharpness, coverage, wear,
     * noise, rounding.
     */
    public static final DetailParams DEFAULT = new DetailParams(0.015f, 0.015f, 0.4f, 0.2f, 0.01f, 0.003f, 0.03f);

    /**
     * Reads values on top of a base set; every value the JSON does not
     * give keeps the base value. Read values are clamped to their range.
     *
     * @param json the values
     * @param base the set to inherit from
     * @return the new set
     */
    public static DetailParams read(JsonObject json, DetailParams base) {
        // {"displacement": 0.5} clamps to 0.2, and the end displacement follows it to 0.2.
        // {"end_displacement": 0.05} alone keeps the base displacement.
        float displacement = get(json, "displacement", base.displacement, 0, 0.2f);
        // A set displacement without its own end displacement carries the
        // end along with it.
        float fallbackEnd = json.has("displacement") ? displacement : base.endDisplacement;
        // joint_coverage has a floor of 0.02, so it can never reach zero.
        return new DetailParams(displacement,
                get(json, "end_displacement", fallbackEnd, 0, 0.2f),
                get(json, "joint_sharpness", base.jointSharpness, 0, 1),
                get(json, "joint_coverage", base.jointCoverage, 0.02f, 0.6f),
                get(json, "edge_wear", base.edgeWear, 0, 0.1f),
                get(json, "surface_noise", base.surfaceNoise, 0, 0.05f),
                get(json, "rounding", base.rounding, 0, 0.2f));
    }

    /**
     * A value that is not a number throws. An absent key keeps the fallback unclamped.
     */
    private static float get(JsonObject json, String key, float fallback, float min, float max) {
        return json.has(key) ? Math.max(min, Math.min(max, json.get(key).getAsFloat())) : fallback;
    }
}
