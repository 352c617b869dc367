#version 300 es
// Scene geometry: a_pos in model space, a_color the vertex colour, a_normal the normal and a_tex
// the atlas u, v and layer (a negative layer means untextured). Model, View and Projection place
// the vertex; the normal is turned by Model for the light term.
precision highp float;

in vec3 a_pos;
in vec4 a_color;
in vec3 a_normal;
in vec3 a_tex;

uniform mat4 Model;
uniform mat4 View;
uniform mat4 Projection;

out vec4 v_color;
out vec3 v_tex;
out vec3 v_normal;

void main() {
    v_color = a_color;
    v_tex = a_tex;
    v_normal = mat3(Model) * a_normal;
    gl_Position = Projection * (View * (Model * vec4(a_pos, 1.0)));
}
