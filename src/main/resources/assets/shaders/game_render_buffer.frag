#version 300 es
// Vertex colour, times the atlas layer when the vertex has one, lit by a fixed overhead light.
precision highp float;

uniform mediump sampler2DArray TexSampler;

in vec4 v_color;
in vec3 v_tex;
in vec3 v_normal;

out vec4 fragColor;

void main() {
    vec4 color = v_color;
    if (v_tex.z >= 0.0) {
        color *= texture(TexSampler, v_tex);
    }
    float light = 0.6 + 0.4 * max(normalize(v_normal + vec3(0.0, 1e-4, 0.0)).y, 0.0);
    fragColor = vec4(color.rgb * light, color.a);
}
