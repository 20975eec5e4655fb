#version 330 core
// Sodium's block program (served by SodiumShaders.source for blocks/block_layer_opaque.vsh, so every terrain pass
// uses it), lit by the frame's lights. Inputs and uniforms are Sodium's own.

#import <melvimex:include/common.glsl>
#import <melvimex:include/frame.glsl>

in vec3 a_Position;   // section-local; + u_RegionOffset = camera-relative
in vec4 a_Color;      // tint times shade
in vec2 a_TexCoord;
in ivec2 a_Light;     // block and sky light levels, 0..15
in uint a_Material;   // Sodium's material bits plus WavingPlants' (waving at bit 3, 32 emissive)

layout(std140) uniform CameraMatrices {
    mat4 ModelViewMat;
    mat4 ProjMat;
};

uniform vec3 u_RegionOffset;

out vec4 v_Color;
out vec2 v_TexCoord;
out vec2 v_Light;
out vec3 v_RelPos;
out float v_Distance;
flat out uint v_Material;

void main() {
    vec3 rel = a_Position + u_RegionOffset;
    // WavingPlants: 1 plants, 2 upper halves of double plants, 3 leaves. The program sees no block origin, so a
    // plant sways as a whole, and both halves of a double plant sway alike and stay joined; leaves only shiver.
    uint waving = (a_Material >> 3u) & 3u;
    if (waving != 0u) {
        vec3 world = rel + CameraWrapped.xyz;
        rel += wave(world, CameraWrapped.w) * (waving == 3u ? 0.35 : 1.0);
    }
    vec4 view = ModelViewMat * vec4(rel, 1.0);
    gl_Position = ProjMat * view;
    v_Color = a_Color;
    v_TexCoord = a_TexCoord;
    v_Light = clamp(vec2(a_Light) / 15.0, 0.0, 1.0);
    v_RelPos = rel;
    v_Distance = length(view.xyz);
    v_Material = a_Material;
}
