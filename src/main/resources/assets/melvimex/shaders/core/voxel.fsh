#version 330
// Blends up to four materials by the vertex weights. Each material face is a sprite projected along the axes
// (weights n^8, as Projection.weights), placed and turned as MaterialRegistry recorded for that face.

#moj_import <minecraft:fog.glsl>
#moj_import <melvimex:common.glsl>
#moj_import <melvimex:chunk_section.glsl>
#ifdef MELVIMEX_SHADERS
#moj_import <melvimex:frame.glsl>
#moj_import <melvimex:lighting.glsl>
#moj_import <melvimex:sky.glsl>
#endif

uniform sampler2D Sampler0;
// 16 bytes per material: six face codes (bits 0-11 sprite, 12-14 orientation, 15 tinted), then flags
// (1 foliage, 2 emissive). 16 bytes per sprite: x, y, width, height in atlas pixels, then its statistics.
uniform samplerBuffer MelvimexMaterials;
uniform samplerBuffer MelvimexSprites;
#ifdef MELVIMEX_SHADERS
uniform sampler2D ShadowMap;
uniform sampler2D SkyLut;
#endif

in vec3 localPos;
in vec3 relPos;
in vec3 projNormal;
in vec3 normal;
in vec4 tint;
in vec4 weights;
in vec2 light;
in vec2 masks;
in vec4 lightmap;
in float vertexDistance;
flat in uvec4 materials;

out vec4 fragColor;

int faceCode(uint material, int face) {
    vec4 texel = texelFetch(MelvimexMaterials, int(material) * 4 + face / 2);
    return u16((face & 1) == 0 ? texel.xy : texel.zw);
}

// Projection.planeU / planeV per face (DOWN, UP, NORTH, SOUTH, WEST, EAST); also maps derivatives.
vec2 planar(int face, vec3 p) {
    if (face == 0) return vec2(p.x, -p.z);
    if (face == 1) return vec2(p.x, p.z);
    if (face == 2) return vec2(-p.x, -p.y);
    if (face == 3) return vec2(p.x, -p.y);
    if (face == 4) return vec2(p.z, -p.y);
    return vec2(-p.z, -p.y);
}

// Projection.orientU / orientV: a flip (bit 2), then quarter turns (u, v) -> (v, 1 - u).
vec2 orient(vec2 st, int orientation) {
    if ((orientation & 4) != 0) st.x = 1.0 - st.x;
    for (int i = 0; i < (orientation & 3); i++) st = vec2(st.y, 1.0 - st.x);
    return st;
}

// The same turn for a derivative, which has no offset.
vec2 orientDelta(vec2 d, int orientation) {
    if ((orientation & 4) != 0) d.x = -d.x;
    for (int i = 0; i < (orientation & 3); i++) d = vec2(d.y, -d.x);
    return d;
}

// A sprite's texel at (s, t) in 0..1, kept half a texel inside it so filtering never reads a neighbour.
// Gradients come from the unwrapped coordinates, so the mip level does not jump at block edges.
vec3 spriteColor(int sprite, vec2 st, vec2 dx, vec2 dy) {
    vec4 a = texelFetch(MelvimexSprites, sprite * 4);
    vec4 b = texelFetch(MelvimexSprites, sprite * 4 + 1);
    vec2 origin = vec2(u16(a.xy), u16(a.zw));
    vec2 size = vec2(u16(b.xy), u16(b.zw));
    vec2 atlas = vec2(TextureSize);
    vec2 pixel = origin + clamp(st * size, vec2(0.5), max(size - 0.5, vec2(0.5)));
    return textureGrad(Sampler0, pixel / atlas, dx * size / atlas, dy * size / atlas).rgb;
}

void main() {
    vec3 n8 = pow(abs(projNormal), vec3(8.0));
    float sum = n8.x + n8.y + n8.z;
    vec3 axes = sum < 1e-8 ? vec3(0.0, 1.0, 0.0) : n8 / sum;
    vec3 dpdx = dFdx(localPos);
    vec3 dpdy = dFdy(localPos);

    vec3 albedo = vec3(0.0);
    float emissive = 0.0;
    for (int m = 0; m < 4; m++) {
        float weight = weights[m];
        if (weight < 0.004) continue;
        uint material = materials[m];
        for (int axis = 0; axis < 3; axis++) {
            if (axes[axis] < 0.002) continue;
            bool positive = projNormal[axis] > 0.0;
            int face = axis == 0 ? (positive ? 5 : 4) : axis == 1 ? (positive ? 1 : 0) : (positive ? 3 : 2);
            int code = faceCode(material, face);
            int orientation = (code >> 12) & 7;
            vec2 st = orient(fract(planar(face, localPos)), orientation);
            vec3 color = spriteColor(code & 0xFFF, st, orientDelta(planar(face, dpdx), orientation),
                orientDelta(planar(face, dpdy), orientation));
            if ((code & 0x8000) != 0) color *= tint.rgb;
            albedo += weight * axes[axis] * color;
        }
        int flags = int(round(texelFetch(MelvimexMaterials, int(material) * 4 + 3).x * 255.0));
        emissive += (flags & 2) != 0 ? weight : 0.0;
    }
    // Creases sit in shadow; worn edges show lighter.
    float occlusion = tint.a * (1.0 - 0.5 * masks.x);
    albedo *= 1.0 + 0.2 * masks.y;

#ifdef MELVIMEX_SHADERS
    vec3 n = normalize(normal);
    vec3 radiance = albedo * surfaceLight(n, shadowAt(ShadowMap, relPos, n), torchCurve(light.x), light.y, occlusion);
    radiance += albedo * emissive * EMISSION + wetSheen(SkyLut, relPos, n, light.y);
    // The game's distance fog still hides the edge of the loaded world, fading into the sky behind.
    radiance = mix(radiance, skyLookup(SkyLut, normalize(relPos)), fog_amount(vertexDistance));
    fragColor = vec4(encodeScene(radiance), 1.0);
#else
    fragColor = apply_fog(vec4(albedo * occlusion, 1.0) * lightmap, vertexDistance);
#endif
}
