#version 330 core
// Stand-in for the host, Sodium: its terrain vertex program.

in vec3 a_Position;
in vec4 a_Color;
in vec2 a_TexCoord;
in ivec2 a_Light;
in uint a_Material;

layout(std140) uniform CameraMatrices {
    mat4 ModelViewMat;
    mat4 ProjMat;
};

uniform vec3 u_RegionOffset;

out vec4 v_Color;
out vec2 v_TexCoord;
out vec2 v_LightCoord;
out float v_Distance;
flat out uint v_Material;

void main() {
    vec4 position = ModelViewMat * vec4(a_Position + u_RegionOffset, 1.0);
    gl_Position = ProjMat * position;
    v_Color = a_Color;
    v_TexCoord = a_TexCoord;
    v_LightCoord = (vec2(a_Light) + 0.5) / 16.0;
    v_Distance = length(position.xyz);
    v_Material = a_Material;
}
