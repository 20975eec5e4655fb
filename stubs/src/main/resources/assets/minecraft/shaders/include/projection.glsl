// Stand-in for the host, Minecraft: the Projection block as RenderSystem.setProjectionMatrix writes it (std140, 64 bytes).
layout(std140) uniform Projection {
    mat4 ProjMat;
};
