// The sky-view table (SkyRenderer, 192 x 128 RGBA8, drawn by core/sky_lut): u runs once around the azimuth,
// v over the elevation, squeezed toward the horizon where the sky changes fastest. Each channel holds
// log2(radiance) over 2^-16 .. 2^4, which keeps night skies and the bright glow near the sun in 8 bits.
// (After common.glsl and frame.glsl.)

vec2 skyUv(vec3 dir) {
    float elevation = asin(clamp(dir.y, -1.0, 1.0));
    float v = 0.5 + 0.5 * sign(elevation) * sqrt(abs(elevation) / (0.5 * PI));
    return vec2(atan(dir.z, dir.x) / (2.0 * PI) + 0.5, v);
}

vec3 skyDir(vec2 uv) {
    float azimuth = (uv.x - 0.5) * 2.0 * PI;
    float s = uv.y * 2.0 - 1.0;
    float elevation = sign(s) * s * s * 0.5 * PI;
    return vec3(cos(elevation) * cos(azimuth), sin(elevation), cos(elevation) * sin(azimuth));
}

vec4 encodeSky(vec3 radiance) {
    return vec4((log2(max(radiance, vec3(exp2(-16.0)))) + 16.0) / 20.0, 1.0);
}

vec3 skyLookup(sampler2D skyLut, vec3 dir) {
    return exp2(texture(skyLut, skyUv(dir)).rgb * 20.0 - 16.0);
}

// Surfaces wet from rain mirror the sky: a Fresnel-weighted reflection from the table on upward faces.
vec3 wetSheen(sampler2D skyLut, vec3 rel, vec3 n, float skyLight) {
    float wet = WeatherParams.y * smoothstep(0.6, 1.0, skyLight) * max(n.y, 0.0);
    vec3 dir = normalize(rel);
    float fresnel = 0.02 + 0.98 * pow(1.0 - max(dot(-dir, n), 0.0), 5.0);
    return wet * fresnel * skyLookup(skyLut, reflect(dir, n));
}
