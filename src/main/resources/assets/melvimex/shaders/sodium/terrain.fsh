#version 330 core
// Sodium's block program, fragment stage: the frame's lights and shadow map on the block texture; in the
// translucent pass, water shows the scene beneath it (the copy Shaders.beforeTranslucent made), absorbed by
// its depth, and mirrors the sky.

#import <melvimex:include/common.glsl>
#import <melvimex:include/frame.glsl>
#import <melvimex:include/lighting.glsl>
#import <melvimex:include/sky.glsl>

uniform sampler2D u_BlockTex;
uniform sampler2D u_LightTex;
uniform vec4 u_FogColor;
uniform float u_FogStart;
uniform float u_FogEnd;
uniform sampler2D ShadowMap;
uniform sampler2D SkyLut;
uniform sampler2D WaterSceneColor;
uniform sampler2D WaterSceneDepth;

in vec4 v_Color;
in vec2 v_TexCoord;
in vec2 v_Light;
in vec3 v_RelPos;
in float v_Distance;
flat in uint v_Material;

out vec4 fragColor;

bool inSprite(vec2 uv, vec4 rect) {
    return all(greaterThanEqual(uv, rect.xy)) && all(lessThanEqual(uv, rect.zw));
}

void main() {
    vec4 color = texture(u_BlockTex, v_TexCoord);
#ifdef USE_FRAGMENT_DISCARD
    // Material bits 0-1: alpha cutoff 0 none, 1 at 0.1, 2 at 0.5.
    uint cutoff = v_Material & 3u;
    if ((cutoff == 1u && color.a < 0.1) || (cutoff == 2u && color.a < 0.5)) {
        discard;
    }
#endif
    color.rgb *= v_Color.rgb;
    // Block faces are flat: the normal comes from the position's screen derivatives, turned toward the eye.
    // Plants are lit like the ground they stand on.
    vec3 n = normalize(cross(dFdx(v_RelPos), dFdy(v_RelPos)));
    if (dot(n, v_RelPos) > 0.0) n = -n;
    uint waving = (v_Material >> 3u) & 3u;
    if (waving == 1u || waving == 2u) n = vec3(0.0, 1.0, 0.0);

    // The lightmap's full torch corner carries the game's torch flicker.
    float torch = torchCurve(v_Light.x) * texture(u_LightTex, vec2(15.5, 0.5) / 16.0).r;
    vec3 radiance = color.rgb * surfaceLight(n, shadowAt(ShadowMap, v_RelPos, n), torch, v_Light.y, 1.0);
    bool lava = inSprite(v_TexCoord, LavaStill) || inSprite(v_TexCoord, LavaFlow);
    if ((v_Material & 32u) != 0u || lava) radiance += color.rgb * EMISSION;
    radiance += wetSheen(SkyLut, v_RelPos, n, v_Light.y);

#ifdef TRANSLUCENT_PASS
    if (inSprite(v_TexCoord, WaterStill) || inSprite(v_TexCoord, WaterFlow)) {
        vec2 screen = gl_FragCoord.xy * ScreenParams.zw;
        vec3 behind = screenToRel(screen, texture(WaterSceneDepth, screen).r);
        float thickness = max(length(behind) - length(v_RelPos), 0.0);
        // Red is absorbed first; light scattered in the water (the tinted texture) fills in what is lost.
        vec3 through = exp(-vec3(0.35, 0.09, 0.06) * thickness);
        vec3 body = decodeScene(texture(WaterSceneColor, screen).rgb) * through + radiance * 0.3 * (1.0 - through);
        vec3 dir = normalize(v_RelPos);
        float fresnel = 0.02 + 0.98 * pow(1.0 - abs(dot(dir, n)), 5.0);
        radiance = mix(body, skyLookup(SkyLut, reflect(dir, n)) * v_Light.y, fresnel);
        color.a = 1.0;
    }
#endif

    // Sodium's fog still hides the edge of the loaded world, fading into the sky behind.
    float edge = smoothstep(u_FogStart, u_FogEnd, v_Distance) * u_FogColor.a;
    radiance = mix(radiance, skyLookup(SkyLut, normalize(v_RelPos)), edge);
    fragColor = vec4(encodeScene(radiance), color.a);
}
