#version 300 es
// Outline target: the model drawn in place, coloured by OutlineColor in the fragment stage.
precision highp float;

in vec3 a_pos;

uniform mat4 Model;
uniform mat4 View;
uniform mat4 Projection;

void main() {
    gl_Position = Projection * (View * (Model * vec4(a_pos, 1.0)));
}
