// Stand-in for the host, Minecraft: the Lighting block (std140, 32 bytes: two unit directions toward the lights) and
// the diffuse shading of entities and items it is used for.
layout(std140) uniform Lighting {
    vec3 Light0_Direction;
    vec3 Light1_Direction;
};

vec4 diffuse_light(vec3 normal, vec4 color) {
    float light = 0.4 + 0.6 * (max(0.0, dot(Light0_Direction, normal)) + max(0.0, dot(Light1_Direction, normal)));
    return vec4(color.rgb * min(light, 1.0), color.a);
}
