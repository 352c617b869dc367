// Composites the scaled scene: FXAAQuality blends edge texels with their neighbours, bloom is
// added by BloomExposure, the outline layer is laid over by OutlineExposure, and the result is
// scaled by Brightness. ScreenSize is the size of the sampled scene texture.
#ifdef GL_ES
precision mediump float;
#endif
uniform sampler2D Scene;
uniform sampler2D Bloom;
uniform sampler2D Outline;
uniform float Brightness;
uniform float BloomExposure;
uniform float OutlineExposure;
uniform float FXAAQuality;
uniform vec2 ScreenSize;
varying vec2 v_texCoord;

float luma(vec3 color) {
    return dot(color, vec3(0.299, 0.587, 0.114));
}

void main() {
    vec3 color = texture2D(Scene, v_texCoord).rgb;
    if (FXAAQuality > 0.0) {
        vec2 texel = 1.0 / ScreenSize;
        vec3 n = texture2D(Scene, v_texCoord + vec2(0.0, texel.y)).rgb;
        vec3 s = texture2D(Scene, v_texCoord - vec2(0.0, texel.y)).rgb;
        vec3 e = texture2D(Scene, v_texCoord + vec2(texel.x, 0.0)).rgb;
        vec3 w = texture2D(Scene, v_texCoord - vec2(texel.x, 0.0)).rgb;
        float lumaMin = min(luma(color), min(min(luma(n), luma(s)), min(luma(e), luma(w))));
        float lumaMax = max(luma(color), max(max(luma(n), luma(s)), max(luma(e), luma(w))));
        float edge = clamp((lumaMax - lumaMin) * 4.0, 0.0, 1.0);
        color = mix(color, (n + s + e + w + color) * 0.2, edge * FXAAQuality);
    }
    color += texture2D(Bloom, v_texCoord).rgb * BloomExposure;
    vec4 outline = texture2D(Outline, v_texCoord);
    color = mix(color, outline.rgb, outline.a * OutlineExposure);
    gl_FragColor = vec4(color * Brightness, 1.0);
}
