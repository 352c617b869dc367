#version 300 es
// Pale translucent rain, faded by the vertex stage with distance and intensity.
precision highp float;

in float v_alpha;

out vec4 fragColor;

void main() {
    fragColor = vec4(0.72, 0.76, 0.82, 0.35 * v_alpha);
}
