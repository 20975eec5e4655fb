#version 330
// One step down the bloom chain: halves the source with a box filter. With BLOOM_THRESHOLD it is the first
// step, reading the composited image and keeping only what is near white.

#moj_import <melvimex:frame.glsl>

uniform sampler2D Source;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    // Four bilinear taps a source texel off the centre average a 4 x 4 block of the source.
    vec2 t = 1.0 / vec2(textureSize(Source, 0));
    vec3 color = 0.25 * (texture(Source, texCoord + vec2(-t.x, -t.y)).rgb + texture(Source, texCoord + vec2(t.x, -t.y)).rgb
        + texture(Source, texCoord + vec2(-t.x, t.y)).rgb + texture(Source, texCoord + vec2(t.x, t.y)).rgb);
#ifdef BLOOM_THRESHOLD
    // A soft knee so highlights fade in rather than switch on.
    color *= smoothstep(0.7, 1.0, max(max(color.r, color.g), color.b));
#endif
    fragColor = vec4(color, 1.0);
}
