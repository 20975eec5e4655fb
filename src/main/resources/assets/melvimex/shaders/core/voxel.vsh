#version 330
// Smoothed terrain (VoxelVertexFormat). Without MELVIMEX_SHADERS it is lit like the game's terrain, by the
// lightmap; with it, by the frame's lights (core/voxel.fsh).

#moj_import <minecraft:globals.glsl>
#moj_import <minecraft:projection.glsl>
#moj_import <minecraft:fog.glsl>
#moj_import <melvimex:common.glsl>
#moj_import <melvimex:chunk_section.glsl>

in vec3 Position;      // section-local
in vec4 Color;         // rgb tint, a shade times occlusion
in ivec2 UV2;          // packed block and sky light, 0..240
in vec4 ProjNormal;    // normal of the triplanar texture projection
in uvec4 Materials;    // material table ids
in vec4 Weights;       // weights of the first three materials; the fourth takes the rest
in vec4 Masks;         // crease, wear, octahedral shading normal

#ifndef MELVIMEX_SHADERS
uniform sampler2D Sampler2;
#endif

out vec3 localPos;
out vec3 relPos;
out vec3 projNormal;
out vec3 normal;
out vec4 tint;
out vec4 weights;
out vec2 light;
out vec2 masks;
out vec4 lightmap;
out float vertexDistance;
flat out uvec4 materials;

void main() {
    relPos = Position + vec3(ChunkPosition - CameraBlockPos) - CameraOffset;
    gl_Position = ProjMat * ModelViewMat * vec4(relPos, 1.0);
    // Only the fraction of a position picks texels, and ChunkPosition is whole, so section-local is enough.
    localPos = Position;
    projNormal = ProjNormal.xyz;
    normal = octDecode(Masks.zw);
    tint = Color;
    weights = vec4(Weights.xyz, max(1.0 - Weights.x - Weights.y - Weights.z, 0.0));
    light = clamp(vec2(UV2) / 240.0, 0.0, 1.0);
    masks = Masks.xy;
    materials = Materials;
    vertexDistance = length(relPos);
#ifdef MELVIMEX_SHADERS
    lightmap = vec4(1.0);
#else
    lightmap = texelFetch(Sampler2, UV2 / 16, 0);
#endif
}
