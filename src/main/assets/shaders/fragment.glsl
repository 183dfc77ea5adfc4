#ifdef GL_ES
precision mediump float;
#endif

uniform sampler2D u_texture;
uniform float eAlpha;

varying vec2 v_texCoord;
varying vec4 v_color;

void main() {
    vec4 color = texture2D(u_texture, v_texCoord) * v_color;
    gl_FragColor = vec4(color.rgb, color.a * eAlpha);
}
