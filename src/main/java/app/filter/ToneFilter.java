package app.filter;

/**
 * A tone curve: an S-curve on each channel that deepens shadows and lifts highlights.
 */
public class ToneFilter extends GlFilter {
    public ToneFilter() {
        super(DEFAULT_VERTEX_SHADER, ""
                + "precision mediump float;\n"
                + "varying highp vec2 vTextureCoord;\n"
                + "uniform lowp sampler2D sTexture;\n"
                + "void main() {\n"
                + "lowp vec4 color = texture2D(sTexture, vTextureCoord);\n"
                + "lowp vec3 curve = smoothstep(0.0, 1.0, color.rgb);\n"
                + "gl_FragColor = vec4(mix(color.rgb, curve, 0.5), color.a);\n"
                + "}\n");
    }
}
