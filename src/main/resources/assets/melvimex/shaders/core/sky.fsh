#version 330
// The sky behind the terrain: the sky-view table toward each pixel, plus the sun and moon discs.

#moj_import <melvimex:common.glsl>
#moj_import <melvimex:frame.glsl>
#moj_import <melvimex:sky.glsl>

uniform sampler2D SkyLut;

in vec2 texCoord;

out vec4 fragColor;

// A disc of this angular radius (a little larger than the real sun's) carries the body's whole irradiance.
const float DISC_RADIUS = 0.0093;

vec3 disc(vec3 dir, vec3 body, vec3 irradiance) {
    float edge = smoothstep(cos(DISC_RADIUS * 1.15), cos(DISC_RADIUS), dot(dir, body));
    return irradiance * edge / (PI * DISC_RADIUS * DISC_RADIUS);
}

void main() {
    vec3 dir = normalize(screenToRel(texCoord, 1.0));
    vec3 radiance = skyLookup(SkyLut, dir);
    // Clouds of rain hide the discs.
    float clear = 1.0 - SkyIrradiance.w;
    radiance += clear * disc(dir, SunDir.xyz, SunIrradiance.rgb);
    radiance += clear * disc(dir, MoonDir.xyz, MoonIrradiance.rgb);
    fragColor = vec4(encodeScene(radiance), 1.0);
}
