// Stand-in for the host, Minecraft: the DynamicTransforms block as DynamicUniforms.writeTransform writes it (std140, 160 bytes).
layout(std140) uniform DynamicTransforms {
    mat4 ModelViewMat;
    vec4 ColorModulator;
    vec3 ModelOffset;
    mat4 TextureMat;
};
