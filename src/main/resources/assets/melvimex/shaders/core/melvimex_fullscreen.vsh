#version 330
// One triangle over the whole target from gl_VertexID alone (DefaultVertexFormat.EMPTY, 3 vertices). It lies on
// the far plane, so the sky pass's less-or-equal depth test passes only where no terrain was drawn.

out vec2 texCoord;

void main() {
    // Vertices 0, 1, 2 give (0, 0), (2, 0), (0, 2): the triangle's middle covers the target.
    texCoord = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);
    gl_Position = vec4(texCoord * 2.0 - 1.0, 1.0, 1.0);
}
