// Diffuse lighting of the lit programs (after common.glsl and frame.glsl).

// The share of the shadow caster's light reaching a camera-relative point: 5-tap PCF over the shadow map
// (depth, sampled nearest), 1 outside the map or with shadows off.
float shadowAt(sampler2D shadowMap, vec3 rel, vec3 n) {
    if (ShadowParams.w < 0.5) {
        return 1.0;
    }
    // Push the point off the surface by about one shadow texel (larger where the distortion spreads them).
    vec2 plain = (ShadowMat * vec4(rel, 1.0)).xy;
    float texel = 2.0 * ShadowParams.x / ShadowParams.y * (1.0 - ShadowParams.z + ShadowParams.z * length(plain));
    vec3 p = shadowProject(rel + n * min(texel * 1.5, 0.5));
    if (any(greaterThan(abs(p), vec3(1.0)))) {
        return 1.0;
    }
    vec2 uv = p.xy * 0.5 + 0.5;
    float depth = p.z * 0.5 + 0.5 - 0.00005;
    float px = 1.0 / ShadowParams.y;
    float lit = 0.0;
    lit += depth <= texture(shadowMap, uv).r ? 1.0 : 0.0;
    lit += depth <= texture(shadowMap, uv + vec2(px, 0.0)).r ? 1.0 : 0.0;
    lit += depth <= texture(shadowMap, uv - vec2(px, 0.0)).r ? 1.0 : 0.0;
    lit += depth <= texture(shadowMap, uv + vec2(0.0, px)).r ? 1.0 : 0.0;
    lit += depth <= texture(shadowMap, uv - vec2(0.0, px)).r ? 1.0 : 0.0;
    return lit / 5.0;
}

// Irradiance-to-radiance factor of a diffuse surface (multiply by albedo): direct light through the shadow
// map, sky and ground bounce by sky light (0..1), torch light (0..1, already curved), the minimum light.
vec3 surfaceLight(vec3 n, float shadow, float torch, float skyLight, float occlusion) {
    // Deep inside, past the shadow map's reach, sky light is what tells that the sun cannot get there.
    vec3 direct = DirectLight.rgb * max(dot(n, LightDir.xyz), 0.0) * shadow * smoothstep(0.2, 0.6, skyLight);
    vec3 ambient = mix(GroundIrradiance.rgb, SkyIrradiance.rgb, n.y * 0.5 + 0.5) * skyLight * skyLight * occlusion;
    vec3 lamp = TorchLight.rgb * torch * occlusion;
    return (direct + ambient + lamp) / PI + TorchLight.w;
}

// Light-emitting blocks glow on top of what lights them.
const float EMISSION = 0.25;

// The game's distance fog ramp, faded toward the sky's light instead of its own LDR colour.
vec3 fogToSky(vec3 radiance, float amount) {
    return mix(radiance, SkyIrradiance.rgb / PI, amount);
}
