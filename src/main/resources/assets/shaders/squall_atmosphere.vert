#version 300 es
// Rain streaks: 161 drops of six corners each. a_seed places a drop and a_corner spans its quad.
// u_rain 1 rains around the camera; 0 fills a squall column across u_axis from u_origin.
// u_weather holds the intensity, the animation time and a phase.
precision highp float;

in vec2 a_corner;
in float a_seed;

uniform mat4 u_projection;
uniform vec2 u_camera;
uniform vec3 u_origin;
uniform vec2 u_axis;
uniform float u_height;
uniform vec3 u_weather;
uniform int u_rain;

out float v_alpha;

void main() {
    float a = fract(sin(a_seed * 12.9898 + u_weather.z) * 43758.5453);
    float b = fract(sin(a_seed * 78.233 + u_weather.z) * 43758.5453);
    float fall = fract(b + u_weather.y * 0.8);
    vec2 side = vec2(-u_axis.y, u_axis.x);
    vec2 spread = u_rain == 1
            ? (vec2(a, b) - 0.5) * 2048.0
            : u_axis * (a - 0.5) + side * (b - 0.5);
    vec3 pos = u_origin + vec3(spread.x + a_corner.x * 4.0, (1.0 - fall) * u_height + a_corner.y * 48.0, spread.y);
    v_alpha = u_weather.x * clamp(1.0 - distance(pos.xz, u_camera) / 4096.0, 0.0, 1.0);
    gl_Position = u_projection * vec4(pos, 1.0);
}
