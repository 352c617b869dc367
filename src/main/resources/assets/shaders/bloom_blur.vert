// Full-screen pass: a_pos runs over the unit square, which covers the target and is its texture
// coordinate.
attribute vec2 a_pos;
varying vec2 v_texCoord;

void main() {
    v_texCoord = a_pos;
    gl_Position = vec4(a_pos * 2.0 - 1.0, 0.0, 1.0);
}
