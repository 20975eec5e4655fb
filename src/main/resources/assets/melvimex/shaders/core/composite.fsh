#version 330
// Turns the lit scene into the final image: distance haze (or water / lava fog), then exposure and a tone curve.

#moj_import <melvimex:common.glsl>
#moj_import <melvimex:frame.glsl>
#moj_import <melvimex:sky.glsl>

uniform sampler2D SceneColor;
uniform sampler2D SceneDepth;
uniform sampler2D ShadowMap;
uniform sampler2D SkyLut;

in vec2 texCoord;

out vec4 fragColor;

// How much of the way to a point lies in the shadow caster's light: 4 shadow-map taps along the ray.
float litAlong(vec3 rel) {
    float lit = 0.0;
    for (int i = 0; i < 4; i++) {
        vec3 p = shadowProject(rel * ((float(i) + 0.5) / 4.0));
        bool inside = all(lessThanEqual(abs(p), vec3(1.0)));
        lit += !inside || p.z * 0.5 + 0.5 <= texture(ShadowMap, p.xy * 0.5 + 0.5).r ? 1.0 : 0.0;
    }
    return ShadowParams.w > 0.5 ? lit / 4.0 : 1.0;
}

void main() {
    vec3 color = decodeScene(texture(SceneColor, texCoord).rgb);
    float depth = texture(SceneDepth, texCoord).r;
    vec3 rel = screenToRel(texCoord, depth);
    vec3 dir = normalize(rel);
    bool sky = depth >= 1.0;
    float dist = sky ? ViewParams.x : length(rel);

    float density;
    vec3 fog;
    if (CameraState.z > 0.5) {
        // Lava, powder snow, blindness: a thick dark fog.
        density = 0.5;
        fog = vec3(0.002);
    } else if (CameraState.y > 0.5) {
        // Under water: light scattered by the water, dimmed toward blue-green.
        density = 0.06;
        fog = vec3(0.05, 0.2, 0.25) * (SkyIrradiance.rgb + DirectLight.rgb * max(LightDir.y, 0.0)) / PI;
    } else {
        // Haze takes the horizon's colour, darker where the view ray runs through shadow. The sky itself
        // already holds its in-scattering.
        density = sky ? 0.0 : ViewParams.y;
        fog = skyLookup(SkyLut, normalize(vec3(dir.x, max(dir.y, 0.03), dir.z))) * mix(0.15, 1.0, litAlong(rel));
    }
    color = mix(color, fog, 1.0 - exp(-density * dist));

    color *= ViewParams.z;
    color = 1.0 - exp(-color);
    fragColor = vec4(pow(color, vec3(1.0 / 2.2)), 1.0);
}
