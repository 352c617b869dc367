#version 300 es
// Writes depth only; faces marked hidden (layer below -1.5) cast no shadow.
precision highp float;

in vec3 v_tex;

void main() {
    if (v_tex.z < -1.5) discard;
}
