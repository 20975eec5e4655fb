// Stand-in for the host, Sodium: its fog include.
vec4 sodium_applyFog(vec4 color, float distance, vec4 fogColor, float fogStart, float fogEnd) {
    float fog = smoothstep(fogStart, fogEnd, distance);
    return vec4(mix(color.rgb, fogColor.rgb, fog * fogColor.a), color.a);
}
