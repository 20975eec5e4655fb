// Helpers shared by the melvimex programs (no uniforms).
const float PI = 3.14159265;

// A little-endian unsigned short from two unorm bytes of an RGBA8 texel.
int u16(vec2 bytes) {
    ivec2 b = ivec2(round(bytes * 255.0));
    return b.x | (b.y << 8);
}

// The inverse of MeshBuilder.octahedral: two unorm bytes back to a unit vector.
vec3 octDecode(vec2 e) {
    vec2 f = e * 2.0 - 1.0;
    vec3 n = vec3(f, 1.0 - abs(f.x) - abs(f.y));
    // The lower hemisphere was folded outward; unfold it.
    if (n.z < 0.0) {
        n.xy = (1.0 - abs(f.yx)) * vec2(f.x >= 0.0 ? 1.0 : -1.0, f.y >= 0.0 ? 1.0 : -1.0);
    }
    return normalize(n);
}

// The main target is RGBA8, so lit programs store radiance (0..16) on a log curve, which keeps the dark end
// precise; the composite decodes it before haze, exposure and tone mapping.
vec3 encodeScene(vec3 radiance) {
    return log2(1.0 + 256.0 * clamp(radiance, 0.0, 16.0)) / 12.0;
}

vec3 decodeScene(vec3 stored) {
    return (exp2(stored * 12.0) - 1.0) / 256.0;
}

// Torch light falls off steeply with the block light level (0..1).
float torchCurve(float blockLight) {
    return blockLight * blockLight * blockLight;
}

// Plant sway: a slow swirl whose phase runs across the world, so neighbours move alike but not in lockstep.
vec3 wave(vec3 world, float seconds) {
    float phase = seconds * 1.6 + dot(world.xz, vec2(0.37, 0.23));
    return vec3(sin(phase), 0.0, cos(phase * 0.83 + 1.3)) * 0.06;
}
