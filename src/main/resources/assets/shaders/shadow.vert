#version 300 es
// Depth pass from the light: Projection and View are the light's matrices. v_tex carries the atlas
// coordinates so the fragment stage can drop hidden faces (layer below -1.5).
precision highp float;

in vec3 a_pos;
in vec3 a_tex;

uniform mat4 Model;
uniform mat4 View;
uniform mat4 Projection;

out vec3 v_tex;

void main() {
    v_tex = a_tex;
    gl_Position = Projection * (View * (Model * vec4(a_pos, 1.0)));
}
