// The game's ChunkSection block as DynamicUniforms.writeChunkSections writes it (std140, 96 bytes).
// ChunkPosition is the section's world block origin, so camera-relative = Position + vec3(ChunkPosition -
// CameraBlockPos) - CameraOffset. The mod passes detailMeshDistance in ChunkVisibility for detail draws and the
// block atlas size in TextureSize; shadow draws pass an identity ModelViewMat.
layout(std140) uniform ChunkSection {
    mat4 ModelViewMat;
    float ChunkVisibility;
    ivec2 TextureSize;
    ivec3 ChunkPosition;
};
