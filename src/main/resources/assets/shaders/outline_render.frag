#version 300 es
// Fills the outline target with OutlineColor; the post-process pass composites it over the scene.
precision highp float;

uniform vec4 OutlineColor;

out vec4 fragColor;

void main() {
    fragColor = OutlineColor;
}
