#version 330
// Detail meshes: cut-out texels dropped, the rest lit like the ground the instance stands on.

#ifndef MELVIMEX_SHADOW_PASS
#moj_import <minecraft:fog.glsl>
#endif
#ifdef MELVIMEX_SHADERS
#moj_import <melvimex:common.glsl>
#moj_import <melvimex:frame.glsl>
#moj_import <melvimex:lighting.glsl>
#endif

uniform sampler2D Sampler0;
#ifdef MELVIMEX_SHADERS
uniform sampler2D ShadowMap;
#endif

in vec2 texCoord;
in vec4 tint;
in vec3 relPos;
in vec3 normal;
in vec2 light;
in vec4 lightmap;
in float vertexDistance;

out vec4 fragColor;

void main() {
    vec4 color = texture(Sampler0, texCoord);
    if (color.a < 0.5) {
        discard;
    }
#ifdef MELVIMEX_SHADOW_PASS
    fragColor = vec4(1.0);
#elif defined(MELVIMEX_SHADERS)
    vec3 n = normalize(normal);
    vec3 albedo = color.rgb * tint.rgb;
    vec3 radiance = albedo * surfaceLight(n, shadowAt(ShadowMap, relPos, n), torchCurve(light.x), light.y, tint.a);
    fragColor = vec4(encodeScene(fogToSky(radiance, fog_amount(vertexDistance))), 1.0);
#else
    fragColor = apply_fog(vec4(color.rgb * tint.rgb * tint.a, 1.0) * lightmap, vertexDistance);
#endif
}
