#version 330
// Voxel meshes into the shadow map (depth only).

#moj_import <minecraft:globals.glsl>
#moj_import <melvimex:chunk_section.glsl>
#moj_import <melvimex:frame.glsl>

in vec3 Position;

void main() {
    vec3 rel = Position + vec3(ChunkPosition - CameraBlockPos) - CameraOffset;
    gl_Position = vec4(shadowProject(rel), 1.0);
}
