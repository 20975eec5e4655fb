// The MelvimexFrame block in FrameUniforms.update's std140 order: 5 mat4, then 21 vec4 (slot = 16-byte index).
// Positions are camera-relative world space; directions point toward the light; irradiances are relative to
// the sun's above the atmosphere.
layout(std140) uniform MelvimexFrame {
    mat4 ShadowMat;          // 0: camera-relative position -> shadow clip space (ortho along the light)
    mat4 FrameView;          // 4: the camera's view rotation
    mat4 FrameProj;          // 8
    mat4 FrameInvView;       // 12
    mat4 FrameInvProj;       // 16
    vec4 SunDir;             // 20: w = sun height
    vec4 MoonDir;            // 21: w = lit fraction of the moon
    vec4 LightDir;           // 22: the shadow caster (sun, else moon); w = 1 for the sun
    vec4 DirectLight;        // 23: direct irradiance after fading and weather; w = shadows on
    vec4 SunIrradiance;      // 24
    vec4 MoonIrradiance;     // 25
    vec4 SkyIrradiance;      // 26: on an upward surface; w = rain
    vec4 GroundIrradiance;   // 27: bounce from below; w = thunder
    vec4 TorchLight;         // 28: torch colour; w = minimum light
    vec4 CameraWrapped;      // 29: camera position mod 2048; w = seconds (wrapped to an hour)
    vec4 CameraState;        // 30: camera y, under water, other fog (lava, snow, blindness), night vision
    vec4 ShadowParams;       // 31: half extent (blocks), resolution, distortion, shadows on
    vec4 ScreenParams;       // 32: width, height, 1 / width, 1 / height
    vec4 ViewParams;         // 33: render distance (blocks), haze density, exposure, star brightness
    vec4 WaterStill;         // 34: sprite rect u0 v0 u1 v1 in the block atlas
    vec4 WaterFlow;          // 35
    vec4 CloudParams;        // 36: coverage, layer y, offset x, offset z
    vec4 SkyParams;          // 37: star angle, moon phase, path tilt, moon power
    vec4 WeatherParams;      // 38: 1, wetness
    vec4 LavaStill;          // 39
    vec4 LavaFlow;           // 40
};

// Shadow clip space, distorted radially so texels crowd near the camera; every shadow pass draws with it and
// every lookup reads with it. Points inside [-1, 1] stay inside, so the Java side's culling still holds.
vec3 shadowProject(vec3 rel) {
    vec3 p = (ShadowMat * vec4(rel, 1.0)).xyz;
    p.xy /= 1.0 - ShadowParams.z + ShadowParams.z * length(p.xy);
    return p;
}

// Camera-relative position of a screen point (0..1) at a depth-buffer value.
vec3 screenToRel(vec2 screen, float depth) {
    vec4 view = FrameInvProj * vec4(vec3(screen, depth) * 2.0 - 1.0, 1.0);
    return mat3(FrameInvView) * (view.xyz / view.w);
}
