// Stand-in for the host, Minecraft: the item program (vertex stage).
#version 330

#moj_import <minecraft:globals.glsl>
#moj_import <minecraft:projection.glsl>
#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:light.glsl>

in vec3 Position;
in vec4 Color;
in vec2 UV0;
in ivec2 UV2;
in vec3 Normal;

uniform sampler2D Sampler2;

out float vertexDistance;
out vec4 vertexColor;
out vec2 texCoord0;

void main() {
    vec4 view = ModelViewMat * vec4(Position + ModelOffset, 1.0);
    gl_Position = ProjMat * view;
    vertexDistance = length(view.xyz);
    vertexColor = diffuse_light(Normal, Color) * texelFetch(Sampler2, UV2 / 16, 0);
    texCoord0 = (TextureMat * vec4(UV0, 0.0, 1.0)).xy;
}
