// Extract 1 keeps the scene texels brighter than Threshold, tinted by LightColor; otherwise one
// direction of a separable gaussian blur (Horizontal 1 along x) with the five BloomWeights.
#ifdef GL_ES
precision mediump float;
#endif
uniform sampler2D BloomImage;
uniform int Extract;
uniform int Horizontal;
uniform float Threshold;
uniform vec4 LightColor;
uniform vec2 BloomResolution;
uniform float BloomWeights[5];
varying vec2 v_texCoord;

void main() {
    if (Extract == 1) {
        vec3 color = texture2D(BloomImage, v_texCoord).rgb;
        float luma = dot(color, vec3(0.2126, 0.7152, 0.0722));
        gl_FragColor = vec4(luma > Threshold ? color * LightColor.rgb : vec3(0.0), 1.0);
        return;
    }
    vec2 texel = Horizontal == 1 ? vec2(1.0 / BloomResolution.x, 0.0) : vec2(0.0, 1.0 / BloomResolution.y);
    vec3 sum = texture2D(BloomImage, v_texCoord).rgb * BloomWeights[0];
    for (int i = 1; i < 5; i++) {
        sum += texture2D(BloomImage, v_texCoord + texel * float(i)).rgb * BloomWeights[i];
        sum += texture2D(BloomImage, v_texCoord - texel * float(i)).rgb * BloomWeights[i];
    }
    gl_FragColor = vec4(sum, 1.0);
}
