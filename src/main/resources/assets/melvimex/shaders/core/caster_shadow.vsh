#version 330
// Block casters (section-local POSITION_TEX quads from CasterMesher) into the shadow map.

#moj_import <minecraft:globals.glsl>
#moj_import <melvimex:chunk_section.glsl>
#moj_import <melvimex:frame.glsl>

in vec3 Position;
in vec2 UV0;

out vec2 texCoord;

void main() {
    vec3 rel = Position + vec3(ChunkPosition - CameraBlockPos) - CameraOffset;
    gl_Position = vec4(shadowProject(rel), 1.0);
    texCoord = UV0;
}
