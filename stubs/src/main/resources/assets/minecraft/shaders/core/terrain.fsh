// Stand-in for the host, Minecraft: the section terrain program (fragment stage).
#version 330

#moj_import <minecraft:fog.glsl>

uniform sampler2D Sampler0;

in float vertexDistance;
in vec4 vertexColor;
in vec2 texCoord0;

out vec4 fragColor;

void main() {
    vec4 color = texture(Sampler0, texCoord0) * vertexColor;
#ifdef ALPHA_CUTOUT
    if (color.a < 0.5) {
        discard;
    }
#endif
    fragColor = apply_fog(color, vertexDistance);
}
