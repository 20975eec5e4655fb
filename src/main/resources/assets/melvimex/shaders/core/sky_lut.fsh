#version 330
// Fills the sky-view table: Atmosphere.java's single-scattering march (Rayleigh, Mie, ozone, and its flat
// multiple-scattering term) for the sun and the moon, toward the direction of each texel.

#moj_import <melvimex:common.glsl>
#moj_import <melvimex:frame.glsl>
#moj_import <melvimex:sky.glsl>

in vec2 texCoord;

out vec4 fragColor;

// Atmosphere.java's planet and media; one unit is its length unit (the shell is 100 thick).
const float GROUND_RADIUS = 6360.0;
const float TOP_RADIUS = 6460.0;
const vec3 RAYLEIGH_SCATTERING = vec3(5.802e-3, 13.558e-3, 33.100e-3);
const float MIE_SCATTERING = 3.996e-3;
const float MIE_EXTINCTION = 4.440e-3;
const float MIE_G = 0.8;
const vec3 OZONE_ABSORPTION = vec3(0.650e-3, 1.881e-3, 0.085e-3);
const float VIEW_ALTITUDE = 0.3;
const float MULTIPLE_SCATTERING = 0.35;

vec3 extinctionAt(float altitude) {
    float ozone = max(0.0, 1.0 - abs(altitude - 25.0) / 15.0);
    return RAYLEIGH_SCATTERING * exp(-altitude / 8.0) + MIE_EXTINCTION * exp(-altitude / 1.2) + OZONE_ABSORPTION * ozone;
}

// The nearer hit ahead of o, else the far root; -1 on a miss. c is factored to keep float precision this far
// from the planet's centre.
float raySphere(vec3 o, vec3 d, float radius) {
    float b = dot(o, d);
    float r = length(o);
    float discriminant = b * b - (r - radius) * (r + radius);
    if (discriminant < 0.0) {
        return -1.0;
    }
    float root = sqrt(discriminant);
    return -b - root > 0.0 ? -b - root : -b + root;
}

vec3 transmittanceToSpace(vec3 p, vec3 d) {
    // Heading into the ground: the planet blocks the light.
    if (raySphere(p, d, GROUND_RADIUS) > 0.0 && dot(p, d) < 0.0) {
        return vec3(0.0);
    }
    float top = raySphere(p, d, TOP_RADIUS);
    if (top <= 0.0) {
        return vec3(1.0);
    }
    float dt = top / 8.0;
    vec3 depth = vec3(0.0);
    for (int i = 0; i < 8; i++) {
        depth += extinctionAt(length(p + d * ((float(i) + 0.5) * dt)) - GROUND_RADIUS) * dt;
    }
    return exp(-depth);
}

float rayleighPhase(float mu) {
    return 3.0 / (16.0 * PI) * (1.0 + mu * mu);
}

float miePhase(float mu) {
    float g2 = MIE_G * MIE_G;
    return 3.0 / (8.0 * PI) * ((1.0 - g2) * (1.0 + mu * mu)) / ((2.0 + g2) * pow(1.0 + g2 - 2.0 * MIE_G * mu, 1.5));
}

void main() {
    vec3 d = skyDir(texCoord);
    vec3 o = vec3(0.0, GROUND_RADIUS + VIEW_ALTITUDE, 0.0);
    float ground = d.y < 0.0 ? raySphere(o, d, GROUND_RADIUS) : -1.0;
    float dist = ground > 0.0 ? ground : raySphere(o, d, TOP_RADIUS);
    // The moon lights the sky only while it is up, as FrameUniforms gates its irradiance.
    float moonPower = MoonDir.y > -0.1 ? SkyParams.w : 0.0;
    float sunMu = dot(d, SunDir.xyz);
    float moonMu = dot(d, MoonDir.xyz);

    vec3 radiance = vec3(0.0);
    vec3 viewTransmittance = vec3(1.0);
    float previous = 0.0;
    for (int i = 0; i < 12; i++) {
        // Quadratic spacing packs the samples near the viewer.
        float s = float(i + 1) / 12.0;
        float next = dist * s * s;
        float dt = next - previous;
        vec3 p = o + d * (previous + 0.5 * dt);
        previous = next;
        float altitude = length(p) - GROUND_RADIUS;
        vec3 rayleigh = RAYLEIGH_SCATTERING * exp(-altitude / 8.0);
        float mie = MIE_SCATTERING * exp(-altitude / 1.2);
        vec3 sun = transmittanceToSpace(p, SunDir.xyz);
        vec3 scattered = (rayleigh * rayleighPhase(sunMu) + mie * miePhase(sunMu)) * sun
            + (rayleigh + mie) * sun * (MULTIPLE_SCATTERING / (4.0 * PI));
        if (moonPower > 0.0) {
            scattered += (rayleigh * rayleighPhase(moonMu) + mie * miePhase(moonMu)) * transmittanceToSpace(p, MoonDir.xyz) * moonPower;
        }
        // Constant in-scattering integrated exactly over the step, dimmed by the light lost before it.
        vec3 extinction = max(extinctionAt(altitude), vec3(1e-7));
        vec3 through = exp(-extinction * dt);
        radiance += viewTransmittance * (scattered - scattered * through) / extinction;
        viewTransmittance *= through;
    }

    // Rain greys the sky toward its luminance, as FrameUniforms greys the sky light.
    float rain = SkyIrradiance.w;
    float luminance = dot(radiance, vec3(0.2126, 0.7152, 0.0722));
    radiance = mix(radiance, luminance * vec3(0.92, 0.96, 1.0), rain * 0.85) * (1.0 - 0.25 * rain);
    fragColor = encodeSky(radiance);
}
