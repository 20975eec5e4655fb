// Stand-in for the host, Minecraft: the Fog block as RenderSystem.setShaderFog writes it (std140, 32 bytes), and the
// linear fog it describes: none before FogStart, full FogColor (weighted by its alpha) from FogEnd on, in blocks.
layout(std140) uniform Fog {
    vec4 FogColor;
    float FogStart;
    float FogEnd;
};

float fog_amount(float distance) {
    return clamp((distance - FogStart) / max(FogEnd - FogStart, 1e-4), 0.0, 1.0) * FogColor.a;
}

vec4 apply_fog(vec4 color, float distance) {
    return vec4(mix(color.rgb, FogColor.rgb, fog_amount(distance)), color.a);
}
