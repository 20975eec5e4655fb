#version 330
// One step up the bloom chain: a 3 x 3 tent over the smaller level, added onto this level by the pipeline's
// additive blend. With BLOOM_APPLY it adds the gathered chain onto the final image, scaled down.

#moj_import <melvimex:frame.glsl>

uniform sampler2D Source;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec2 t = 1.0 / vec2(textureSize(Source, 0));
    vec3 color = 4.0 * texture(Source, texCoord).rgb;
    color += 2.0 * (texture(Source, texCoord + vec2(t.x, 0.0)).rgb + texture(Source, texCoord - vec2(t.x, 0.0)).rgb
        + texture(Source, texCoord + vec2(0.0, t.y)).rgb + texture(Source, texCoord - vec2(0.0, t.y)).rgb);
    color += texture(Source, texCoord + t).rgb + texture(Source, texCoord - t).rgb
        + texture(Source, texCoord + vec2(t.x, -t.y)).rgb + texture(Source, texCoord + vec2(-t.x, t.y)).rgb;
    color /= 16.0;
#ifdef BLOOM_APPLY
    // Level 0 holds the sum of all six levels by now.
    color *= 0.05;
#endif
    fragColor = vec4(color, 1.0);
}
