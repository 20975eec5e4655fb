#version 330 core
// Stand-in for the host, Sodium: its terrain fragment program.

#import <sodium:include/fog.glsl>

uniform sampler2D u_BlockTex;
uniform sampler2D u_LightTex;
uniform vec4 u_FogColor;
uniform float u_FogStart;
uniform float u_FogEnd;

in vec4 v_Color;
in vec2 v_TexCoord;
in vec2 v_LightCoord;
in float v_Distance;
flat in uint v_Material;

out vec4 fragColor;

void main() {
    vec4 color = texture(u_BlockTex, v_TexCoord);
#ifdef USE_FRAGMENT_DISCARD
    // Material bits 0-1: alpha cutoff 0 none, 1 at 0.1, 2 at 0.5.
    uint cutoff = v_Material & 3u;
    if ((cutoff == 1u && color.a < 0.1) || (cutoff == 2u && color.a < 0.5)) discard;
#endif
    color *= v_Color * texture(u_LightTex, v_LightCoord);
    fragColor = sodium_applyFog(color, v_Distance, u_FogColor, u_FogStart, u_FogEnd);
}
