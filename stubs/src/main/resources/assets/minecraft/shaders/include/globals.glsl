// Stand-in for the host, Minecraft: the Globals block as RenderSystem.setGlobals writes it (std140, 48 bytes).
// World position of the camera = vec3(CameraBlockPos) + CameraOffset; GameTime is the fraction of the day (0..1).
layout(std140) uniform Globals {
    ivec3 CameraBlockPos;
    vec3 CameraOffset;
    vec2 ScreenSize;
    float GameTime;
};
