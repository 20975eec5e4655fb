// Stand-in for the host, Minecraft: the entity program (fragment stage).
#version 330

#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:fog.glsl>

uniform sampler2D Sampler0;

in float vertexDistance;
in vec4 vertexColor;
in vec4 overlayColor;
in vec2 texCoord0;

out vec4 fragColor;

void main() {
    vec4 color = texture(Sampler0, texCoord0) * vertexColor * ColorModulator;
#ifdef ALPHA_CUTOUT
    if (color.a < 0.1) {
        discard;
    }
#endif
    color.rgb = mix(overlayColor.rgb, color.rgb, overlayColor.a);
    fragColor = apply_fog(color, vertexDistance);
}
