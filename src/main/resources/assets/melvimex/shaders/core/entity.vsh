#version 330
// The lit replacement (EntityShading) for the game's core/entity: same inputs and blocks, shaded by the frame's
// lights and the shadow map in core/entity.fsh.

#moj_import <minecraft:globals.glsl>
#moj_import <minecraft:projection.glsl>
#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:light.glsl>
#moj_import <melvimex:frame.glsl>

in vec3 Position;
in vec4 Color;
in vec2 UV0;
in ivec2 UV1;
in ivec2 UV2;
in vec3 Normal;

uniform sampler2D Sampler1;
uniform sampler2D Sampler2;

out float vertexDistance;
out vec4 vertexColor;
out vec4 overlayColor;
out vec2 texCoord0;
out vec3 relPos;
out vec3 normal;
out vec2 light;
out float flicker;

void main() {
    vec4 view = ModelViewMat * vec4(Position + ModelOffset, 1.0);
    gl_Position = ProjMat * view;
    vertexDistance = length(view.xyz);
    // Back from view space through the frame's inverse view rotation: camera-relative world space, whatever
    // part of the pose ModelViewMat carries.
    relPos = mat3(FrameInvView) * view.xyz;
    normal = mat3(FrameInvView) * mat3(ModelViewMat) * Normal;
    vertexColor = Color;
    overlayColor = texelFetch(Sampler1, UV1, 0);
    texCoord0 = (TextureMat * vec4(UV0, 0.0, 1.0)).xy;
    light = clamp(vec2(UV2) / 240.0, 0.0, 1.0);
    // The lightmap's full torch corner carries the game's torch flicker.
    flicker = texelFetch(Sampler2, ivec2(15, 0), 0).r;
}
