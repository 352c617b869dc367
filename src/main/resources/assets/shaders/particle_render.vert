#version 300 es
// Point-sprite particles: a_pos in model space, a_color the tint, a_tex.z the atlas layer and
// a_tex.w the world size of the point. The point size is that world size projected to pixels,
// limited to MaxPointSize.
precision highp float;

in vec3 a_pos;
in vec4 a_color;
in vec4 a_tex;

uniform mat4 Model;
uniform mat4 View;
uniform mat4 Projection;
uniform float SizeMult;
uniform float WorldSizeProjection;
uniform float MaxPointSize;
uniform vec4 ClippingPlane;

out vec4 v_color;
out vec3 v_tex;
out vec3 v_world;
out float v_clip;

void main() {
    vec4 world = Model * vec4(a_pos, 1.0);
    gl_Position = Projection * (View * world);
    v_color = a_color;
    v_tex = a_tex.xyz;
    v_world = world.xyz;
    v_clip = dot(world, ClippingPlane);
    float size = a_tex.w * SizeMult * WorldSizeProjection / max(gl_Position.w, 0.0001);
    gl_PointSize = clamp(size, 1.0, MaxPointSize);
}
