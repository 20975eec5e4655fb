#version 330
// The lit replacement for the game's core/item (fragment stage).

#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:fog.glsl>
#moj_import <melvimex:common.glsl>
#moj_import <melvimex:frame.glsl>
#moj_import <melvimex:lighting.glsl>

uniform sampler2D Sampler0;
uniform sampler2D ShadowMap;

in float vertexDistance;
in vec4 vertexColor;
in vec2 texCoord0;
in vec3 relPos;
in vec3 normal;
in vec2 light;
in float flicker;

out vec4 fragColor;

void main() {
    vec4 color = texture(Sampler0, texCoord0) * vertexColor * ColorModulator;
#ifdef ALPHA_CUTOUT
    if (color.a < 0.1) {
        discard;
    }
#endif
    vec3 n = normalize(normal);
    vec3 radiance = color.rgb * surfaceLight(n, shadowAt(ShadowMap, relPos, n), torchCurve(light.x) * flicker, light.y, 1.0);
    fragColor = vec4(encodeScene(fogToSky(radiance, fog_amount(vertexDistance))), color.a);
}
