#version 330
// Detail meshes (grass tufts and the like): one block model (DetailModels.FORMAT) drawn once per instance of
// the DetailInstances table. Plain: lit by the lightmap; MELVIMEX_SHADERS: by the frame's lights;
// MELVIMEX_SHADOW_PASS: into the shadow map.

#moj_import <minecraft:globals.glsl>
#moj_import <melvimex:common.glsl>
#moj_import <melvimex:chunk_section.glsl>
#if defined(MELVIMEX_SHADERS) || defined(MELVIMEX_SHADOW_PASS)
#moj_import <melvimex:frame.glsl>
#endif
#ifndef MELVIMEX_SHADOW_PASS
#moj_import <minecraft:projection.glsl>
#endif

in vec3 Position;   // model space, centred on x and z, standing on y = 0
in vec2 UV0;
in vec4 Color;      // tinted flag, height factor (0 at the base, 1 at the top), shade, 1

// 16 bytes per instance (DetailInstances.put): position as unorm16 over section-local [-8, 24), octahedral
// normal, tint rgb, turn, block and sky light (0..240), scale.
uniform samplerBuffer DetailInstances;
#if !defined(MELVIMEX_SHADERS) && !defined(MELVIMEX_SHADOW_PASS)
uniform sampler2D Sampler2;
#endif

out vec2 texCoord;
out vec4 tint;
out vec3 relPos;
out vec3 normal;
out vec2 light;
out vec4 lightmap;
out float vertexDistance;

void main() {
    int base = gl_InstanceID * 4;
    vec4 t0 = texelFetch(DetailInstances, base);
    vec4 t1 = texelFetch(DetailInstances, base + 1);
    vec4 t2 = texelFetch(DetailInstances, base + 2);
    vec4 t3 = texelFetch(DetailInstances, base + 3);
    vec3 site = vec3(u16(t0.xy), u16(t0.zw), u16(t1.xy)) / 65535.0 * 32.0 - 8.0;
    vec3 n = octDecode(t1.zw);
    float turn = t2.a * (255.0 / 256.0) * 2.0 * PI;
    vec3 siteRel = site + vec3(ChunkPosition - CameraBlockPos) - CameraOffset;
    // Instances shrink away over the last fifth of the detail mesh distance, so they do not pop.
    float scale = (0.1 + 1.8 * t3.z) * (1.0 - smoothstep(0.8 * ChunkVisibility, ChunkVisibility, length(siteRel)));

    // The model stands halfway between straight up and the surface normal, turned about that axis.
    vec3 up = normalize(vec3(0.0, 1.0, 0.0) + n);
    vec3 side = normalize(cross(up, abs(up.z) < 0.9 ? vec3(0.0, 0.0, 1.0) : vec3(1.0, 0.0, 0.0)));
    vec3 ahead = cross(side, up);
    vec3 p = Position * scale;
    float c = cos(turn);
    float s = sin(turn);
    vec3 offset = side * (c * p.x - s * p.z) + up * p.y + ahead * (s * p.x + c * p.z);
    // Tops sway, bases stay put. The world position is wrapped to keep the phase's float small.
    offset += wave(vec3(ChunkPosition & 1023) + site, GameTime * 1200.0) * Color.g * scale;
    relPos = siteRel + offset;

    texCoord = UV0;
    tint = vec4(Color.r > 0.5 ? t2.rgb : vec3(1.0), Color.b);
    normal = n;
    light = min(t3.xy * (255.0 / 240.0), 1.0);
    vertexDistance = length(relPos);
#ifdef MELVIMEX_SHADOW_PASS
    gl_Position = vec4(shadowProject(relPos), 1.0);
#else
    gl_Position = ProjMat * ModelViewMat * vec4(relPos, 1.0);
#endif
#if !defined(MELVIMEX_SHADERS) && !defined(MELVIMEX_SHADOW_PASS)
    lightmap = texelFetch(Sampler2, ivec2(round(t3.xy * 255.0)) / 16, 0);
#else
    lightmap = vec4(1.0);
#endif
}
