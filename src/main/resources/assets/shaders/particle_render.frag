#version 300 es
// Samples the particle's atlas layer (v_tex.z) across the point sprite, tints it, brightens it near the player's
// light and drops fragments under AlphaCutOff or behind the clipping plane.
precision highp float;

#define GLOBALS

uniform mediump sampler2DArray TexSampler;
uniform float Brightness;
uniform float AlphaCutOff;
uniform vec3 Player;

in vec4 v_color;
in vec3 v_tex;
in vec3 v_world;
in float v_clip;

out vec4 fragColor;

void main() {
    if (v_clip < 0.0) discard;
    vec4 texel = texture(TexSampler, vec3(gl_PointCoord, v_tex.z));
    vec4 color = texel * v_color;
    float near = clamp(1.0 - length(v_world - Player) / 4096.0, 0.0, 1.0);
    color.rgb *= Brightness * (1.0 + 0.25 * near);
    if (color.a < AlphaCutOff) discard;
    fragColor = color;
}
