#version 330
// Cut-out texels (leaves, plants) cast no shadow.

uniform sampler2D Sampler0;

in vec2 texCoord;

void main() {
    if (texture(Sampler0, texCoord).a < 0.5) {
        discard;
    }
}
